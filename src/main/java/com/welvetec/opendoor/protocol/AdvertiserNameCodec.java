package com.welvetec.opendoor.protocol;

import android.util.Base64;

import com.welvetec.opendoor.bean.Contants;
import com.welvetec.opendoor.v4.UserInfo;
import com.welvetec.qdaccess.QDRFCardItem;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Builds the messages sent to a lock. Each is one frame: 0xA5, the command (the packet id the
 * handlers use: 5 open, 0x12 write card, 0x13 cancel, 0x14 read card, 0x15 firmware, 0x30/0x31/0x32
 * standalone read/add/delete), the payload length (2 bytes, little end first), the payload, which
 * starts with the lock's 6 MAC bytes, and the XOR of all bytes before it. Numbers are little-endian.
 * A build returns null when the MAC is not 12 hex digits.
 */
public final class AdvertiserNameCodec {
    public static final int HEAD = 0xA5;
    private static final AdvertiserNameCodec instance = new AdvertiserNameCodec();

    public static AdvertiserNameCodec getInstance() {
        return instance;
    }

    /** Nothing to load: the protocol is built here. */
    public static void init() {
    }

    /** The phone's advertised name for an open by broadcast: "QDA" + Base64 of the MAC and the user id's low 3 bytes. */
    public static String buildAdvertiserName(String mac, long userId) {
        byte[] macBytes = macBytes(mac);
        if (macBytes == null) {
            return null;
        }
        byte[] raw = new byte[9];
        System.arraycopy(macBytes, 0, raw, 0, 6);
        for (int i = 0; i < 3; i++) {
            // Low 3 bytes of userId, little-endian; higher bits are dropped. 0x01020304 gives 04
            // 03 02.
            raw[6 + i] = (byte) (userId >>> (8 * i));
        }
        // 9 bytes are exactly 12 Base64 characters, so no padding arises and the name is always 15
        // characters; NO_WRAP keeps out a trailing newline.
        return "QDA" + Base64.encodeToString(raw, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /** Open door: user id (4 bytes), card count, then per card its number (8), timestamp (8) and state (1). */
    public static byte[] buildCommand(Contants.DeviceEdition edition, String mac, UserInfo userInfo, List<QDRFCardItem> cards) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // Only the low 4 bytes of the user id are sent.
        putLong(payload, userInfo.getUserId(), 4);
        int count = cards == null ? 0 : cards.size();
        // write keeps only the low 8 bits, so the count byte is right only up to 255 cards.
        payload.write(count);
        for (int i = 0; i < count; i++) {
            putLong(payload, cards.get(i).getCardNo(), 8);
            putLong(payload, cards.get(i).getCardTimestamp(), 8);
            // The state is sent as its low 8 bits.
            payload.write(cards.get(i).getCardState());
        }
        // Returns null, after building the payload, when the MAC is malformed.
        return frame(5, mac, payload);
    }

    public byte[] buildOpenDoorMessage(Contants.DeviceEdition edition, String mac, UserInfo userInfo, List<QDRFCardItem> cards) {
        return buildCommand(edition, mac, userInfo, cards);
    }

    /** True for a well-formed open-door reply of this lock whose status is 113 or 116 (opened). */
    public boolean checkOpenDoorResponse(Contants.DeviceEdition edition, String mac, byte[] reply) {
        // null unless head, command 5, length and checksum all hold.
        byte[] payload = payload(reply, 5);
        byte[] macBytes = macBytes(mac);
        // At least 6 MAC bytes and a status byte are needed.
        if (payload == null || macBytes == null || payload.length < 7) {
            return false;
        }
        for (int i = 0; i < 6; i++) {
            if (payload[i] != macBytes[i]) {
                return false;
            }
        }
        int status = payload[6] & 0xFF;
        return status == 113 || status == 116;
    }

    /** Firmware descriptor: 0, version code (4), file size (4), MD5 text. */
    public static byte[] buildFileDesc(String mac, int versionCode, int fileSize, String md5) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(0);
        putLong(payload, versionCode, 4);
        putLong(payload, fileSize, 4);
        // A null md5 sends no text, leaving a 9-byte descriptor after the MAC.
        byte[] text = md5 == null ? new byte[0] : md5.getBytes(StandardCharsets.US_ASCII);
        payload.write(text, 0, text.length);
        return frame(0x15, mac, payload);
    }

    /** Firmware frame: 1, offset (4), length (2), bytes. */
    public static byte[] buildFileFrame(String mac, int offset, byte[] frame, int len) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(1);
        putLong(payload, offset, 4);
        // len must fit in 2 bytes; a len beyond the array makes the write below throw.
        putLong(payload, len, 2);
        payload.write(frame, 0, len);
        return frame(0x15, mac, payload);
    }

    public static byte[] buildReadCardMsg(String mac) {
        // Payload is only the MAC: A5 14 06 00, 6 MAC bytes, checksum, 11 bytes in all.
        return frame(0x14, mac, new ByteArrayOutputStream());
    }

    /** Write card: time per card in ms (4), then "KEY@value@..." text. */
    public static byte[] buildWriteCardMsg(String mac, int timeout, String keyValues) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        putLong(payload, timeout, 4);
        // keyValues must not be null.
        byte[] text = keyValues.getBytes(StandardCharsets.UTF_8);
        payload.write(text, 0, text.length);
        return frame(0x12, mac, payload);
    }

    public static byte[] buildCancelWriteCardMsg(String mac) {
        return frame(0x13, mac, new ByteArrayOutputStream());
    }

    /** Standalone read: seconds to wait for a card (2). */
    public static byte[] buildStandaloneReadCardMsg(String mac, int timeoutSeconds) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // Only the low 16 bits are sent, so at most 65535 seconds.
        putLong(payload, timeoutSeconds, 2);
        return frame(0x30, mac, payload);
    }

    /** Standalone add: card number (8), end time (8), floor count, floors (1 byte each). */
    public static byte[] buildStandaloneAddCardMsg(String mac, long cardNo, long endTime, int[] floors) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        putLong(payload, cardNo, 8);
        putLong(payload, endTime, 8);
        // The floor count and each floor are single bytes, so up to 255 floors of 0 to 255.
        payload.write(floors.length);
        for (int floor : floors) {
            payload.write(floor);
        }
        return frame(0x31, mac, payload);
    }

    /** Standalone delete: card count, card numbers (8 each). */
    public static byte[] buildStandaloneDelCardMsg(String mac, long[] cardNos) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // One count byte, so at most 255 card numbers.
        payload.write(cardNos.length);
        for (long cardNo : cardNos) {
            putLong(payload, cardNo, 8);
        }
        return frame(0x32, mac, payload);
    }

    private static byte[] frame(int command, String mac, ByteArrayOutputStream body) {
        byte[] macBytes = macBytes(mac);
        if (macBytes == null) {
            return null;
        }
        byte[] data = body.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(HEAD);
        out.write(command);
        // The length covers MAC plus body; the whole frame is that length plus 5 (head, command, 2
        // length bytes, checksum).
        putLong(out, data.length + 6, 2);
        out.write(macBytes, 0, 6);
        out.write(data, 0, data.length);
        byte check = 0;
        // XOR over head, command, length, MAC and body, everything written so far.
        for (byte b : out.toByteArray()) {
            check ^= b;
        }
        out.write(check);
        return out.toByteArray();
    }

    /** The payload of a frame of this command, or null. */
    private static byte[] payload(byte[] frame, int command) {
        // Below 5 bytes there is not even an empty frame.
        if (frame == null || frame.length < 5 || (frame[0] & 0xFF) != HEAD || (frame[1] & 0xFF) != command) {
            return null;
        }
        // Little-endian: bytes 06 00 give 6.
        int len = (frame[2] & 0xFF) | (frame[3] & 0xFF) << 8;
        // Bytes beyond the checksum are allowed and ignored.
        if (frame.length < len + 5) {
            return null;
        }
        byte check = 0;
        // The checksum sits right after the first len+4 bytes.
        for (int i = 0; i < len + 4; i++) {
            check ^= frame[i];
        }
        if (check != frame[len + 4]) {
            return null;
        }
        byte[] payload = new byte[len];
        // The returned payload still starts with the MAC.
        System.arraycopy(frame, 4, payload, 0, len);
        return payload;
    }

    private static byte[] macBytes(String mac) {
        if (mac == null) {
            return null;
        }
        // Colons are dropped, so "AA:BB:CC:DD:EE:FF" and "aabbccddeeff" both pass; any other
        // separator fails the check.
        String hex = mac.replace(":", "");
        if (!hex.matches("[0-9A-Fa-f]{12}")) {
            return null;
        }
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static void putLong(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            // Little-endian and cut to the given width: putLong(0x1234, 2) writes 34 12.
            out.write((int) (value >>> (8 * i)) & 0xFF);
        }
    }
}
