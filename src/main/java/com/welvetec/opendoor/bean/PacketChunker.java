/*
 * Splits one byte array into consecutive slices of at most 20 bytes, tagged with a caller-chosen
 * packet id. Each nextChunk call hands out one slice.
 */
package com.welvetec.opendoor.bean;

import java.util.Arrays;

public final class PacketChunker {

    private int packetId;
    private byte[] data;
    private int chunkSize;
    private int chunkCount;
    private int chunkIndex;

    public PacketChunker(int packetId, byte[] data) {
        this.packetId = packetId;
        this.data = data;
        this.chunkSize = 20;
        // One more than the number of full chunks: 45 bytes gives 3 (20, 20, 5), and 40 bytes also
        // gives 3. In the 40-byte case the start check in nextChunk returns null on the third
        // call, so no empty chunk is produced.
        this.chunkCount = (data.length / chunkSize) + 1;
        this.chunkIndex = 0;
    }

    public final int getPacketId() {
        return packetId;
    }

    public final byte[] getData() {
        return data;
    }

    // Returns the next slice of at most chunkSize bytes, or null once all data has been handed out
    public final byte[] nextChunk() {

        // With an empty array, start is 0, which is not less than 0, so the first call already
        // returns null.
        int start = chunkIndex * chunkSize;
        int end = start + chunkSize > data.length ? data.length : start + chunkSize;
        byte[] chunk;
        if (chunkIndex < chunkCount && start < data.length) {
            chunk = Arrays.copyOfRange(data, start, end);
        } else {
            return null;
        }

        ++chunkIndex;
        return chunk;
    }


}
