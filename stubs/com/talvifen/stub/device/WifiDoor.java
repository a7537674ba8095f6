/*
 * Stand-in for a Wi-Fi door (the device can't be had here): not the real firmware. It listens for the
 * SDK's open command on UDP port 30000 of the address the SDK's door-address setting names (127.0.0.1 in
 * runs and tests), checks the frame, the MAC and the user id, and answers the phone on its port 30000 with a
 * 10-byte header and an open-result frame (status 113 opened, 114 refused). It opens only for the user ids
 * it is given.
 */
package com.talvifen.stub.device;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class WifiDoor implements AutoCloseable {
    private final InetAddress address;
    private final byte[] macBytes = new byte[6];
    private final List<Long> permittedUsers = new ArrayList<>();
    private volatile boolean running = true;
    /** User ids of the opens the door did. */
    public final List<Long> opens = Collections.synchronizedList(new ArrayList<Long>());

    public WifiDoor(String address, String mac, long... permittedUserIds) throws Exception {
        this.address = InetAddress.getByName(address);
        for (int i = 0; i < 6; i++) {
            macBytes[i] = (byte) Integer.parseInt(mac.substring(2 * i, 2 * i + 2), 16);
        }
        for (long id : permittedUserIds) {
            permittedUsers.add(id);
        }
        Thread thread = new Thread(this::serve, "WifiDoor " + mac);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The phone's reply socket shares port 30000 on the same machine, so the door holds its port only while
     * it waits for a command and answers after letting it go.
     */
    private void serve() {
        byte[] buffer = new byte[1024];
        while (running) {
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            try (DatagramSocket socket = new DatagramSocket(null)) {
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(address, 30000));
                socket.setSoTimeout(200);
                socket.receive(request);
            } catch (SocketTimeoutException e) {
                continue;
            } catch (Exception e) {
                return;
            }
            byte[] reply = answer(Arrays.copyOf(request.getData(), request.getLength()));
            if (reply != null) {
                try (DatagramSocket out = new DatagramSocket()) {
                    out.send(new DatagramPacket(reply, reply.length, new InetSocketAddress(request.getAddress(), 30000)));
                } catch (Exception ignored) {
                }
            }
        }
    }

    private byte[] answer(byte[] data) {
        if (data.length < 15 || (data[0] & 0xFF) != 0xA5 || data[1] != 0x05
                || !Arrays.equals(Arrays.copyOfRange(data, 4, 10), macBytes)) {
            return null;
        }
        long user = (data[10] & 0xFFL) | (data[11] & 0xFFL) << 8 | (data[12] & 0xFFL) << 16 | (data[13] & 0xFFL) << 24;
        boolean permitted = permittedUsers.contains(user);
        if (permitted) {
            opens.add(user);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("QDWIFI0001".getBytes(), 0, 10);
        int start = out.size();
        out.write(0xA5);
        out.write(0x05);
        out.write(7);
        out.write(0);
        out.write(macBytes, 0, 6);
        out.write(permitted ? 113 : 114);
        byte[] all = out.toByteArray();
        byte check = 0;
        for (int i = start; i < all.length; i++) {
            check ^= all[i];
        }
        out.write(check);
        return out.toByteArray();
    }

    @Override
    public void close() {
        running = false;
    }
}
