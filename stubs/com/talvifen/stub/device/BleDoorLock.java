/*
 * Stand-in for a Bluetooth LE door lock (the device can't be had here): not the real firmware.
 * It advertises as the locks do ("QD", one char, Base64 of its 6 MAC bytes), offers service ffe0 with
 * notify ffe4, write/read ffe9 and disconnect ff89, takes the phone's commands written to ffe9 and
 * answers with the frames the SDK decodes (QDAccessMsgHandler): open result, pass records, state report,
 * card read/write acks, standalone card results. It opens only for the user ids it is given. It takes
 * firmware (0x15): a descriptor, then file frames at offsets, kept across connections; a whole file whose
 * md5 matches becomes its firmware and its version code (201 is "V2.0.1") its version.
 * Plain Android API; tests put it on the air through Robolectric's Bluetooth shadows.
 */
package com.talvifen.stub.device;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BleDoorLock {
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");
    public static final UUID DISCONNECT = UUID.fromString("0000ff89-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String mac;
    public final String address;
    /** The firmware's version code (its text: "V" and the digits joined by dots) and image. */
    public int versionCode = 201;
    public byte[] firmware = new byte[0];
    private final byte[] macBytes = new byte[6];
    private final Set<Long> permittedUsers = new LinkedHashSet<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private byte[] readValue = new byte[0];
    private int recordIndex;
    private int updateVersion;
    private int updatePos;
    private String updateMd5;
    private byte[] updateFile;

    /** Opens counted per user id; cards the lock took with open commands (number to state). */
    public final Map<Long, Integer> opens = new LinkedHashMap<>();
    public final Map<Long, Integer> syncedCards = new LinkedHashMap<>();
    /** The card held to the reader (null: none) and what was written onto cards. */
    public volatile String cardOnReader;
    public final Map<String, String> writtenCards = new LinkedHashMap<>();
    /** Offline cards the lock itself keeps. */
    public final Set<Long> standaloneCards = new LinkedHashSet<>();

    public BleDoorLock(String mac, long... permittedUserIds) {
        this.mac = mac;
        StringBuilder colons = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            macBytes[i] = (byte) Integer.parseInt(mac.substring(2 * i, 2 * i + 2), 16);
            colons.append(i == 0 ? "" : ":").append(mac, 2 * i, 2 * i + 2);
        }
        address = colons.toString();
        for (long id : permittedUserIds) {
            permittedUsers.add(id);
        }
    }

    public String advertisedName() {
        return "QDX" + Base64.encodeToString(macBytes, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /** Advertisement: flags, 16-bit service ffe0, complete local name. */
    public byte[] scanRecord() {
        byte[] name = advertisedName().getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xe0, (byte) 0xff}, 0, 7);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    public BluetoothGattService newService() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ));
        service.addCharacteristic(new BluetoothGattCharacteristic(DISCONNECT,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    /** What ffe9 reads: after an open, Base64 of status and the user id's two low bytes, padded to 8 bytes. */
    public synchronized byte[] readValue() {
        return readValue.clone();
    }

    /** Takes bytes written to a characteristic; returns the notifications to send on ffe4 (20 bytes at most each). */
    public synchronized List<byte[]> onWrite(UUID characteristic, byte[] value) {
        List<byte[]> replies = new ArrayList<>();
        if (!WRITE.equals(characteristic)) {
            received.reset();
            return replies;
        }
        received.write(value, 0, value.length);
        byte[] data = received.toByteArray();
        if (data.length < 4 || (data[0] & 0xFF) != 0xA5) {
            received.reset();
            return replies;
        }
        int len = (data[2] & 0xFF) | (data[3] & 0xFF) << 8;
        if (data.length < len + 5) {
            return replies;
        }
        received.reset();
        byte check = 0;
        for (int i = 0; i < len + 4; i++) {
            check ^= data[i];
        }
        if (check != data[len + 4] || !Arrays.equals(Arrays.copyOfRange(data, 4, 10), macBytes)) {
            return replies;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        handle(data[1] & 0xFF, Arrays.copyOfRange(data, 10, len + 4), out);
        byte[] all = out.toByteArray();
        for (int i = 0; i < all.length; i += 20) {
            replies.add(Arrays.copyOfRange(all, i, Math.min(all.length, i + 20)));
        }
        return replies;
    }

    private void handle(int command, byte[] p, ByteArrayOutputStream out) {
        switch (command) {
            case 0x05: {
                long user = number(p, 0, 4);
                for (int i = 0, n = p[4] & 0xFF; i < n; i++) {
                    syncedCards.put(number(p, 5 + 17 * i, 8), (int) p[5 + 17 * i + 16]);
                }
                boolean permitted = permittedUsers.contains(user);
                int status = permitted ? 113 : 114;
                readValue = Arrays.copyOf(Base64.encode(new byte[]{(byte) status, (byte) user, (byte) (user >> 8)},
                        Base64.NO_PADDING | Base64.NO_WRAP), 8);
                frame(out, 0x05, (byte) status);
                if (permitted) {
                    opens.merge(user, 1, Integer::sum);
                    long now = System.currentTimeMillis() / 1000;
                    ByteArrayOutputStream records = new ByteArrayOutputStream();
                    records.write(2);
                    record(records, ++recordIndex, user, 10, now);
                    record(records, ++recordIndex, status, 12, now);
                    frame(out, 0x06, records.toByteArray());
                }
                stateReport(out);
                break;
            }
            case 0x15:
                if (p[0] == 0) {
                    updateVersion = (int) number(p, 1, 4);
                    updateFile = new byte[(int) number(p, 5, 4)];
                    updateMd5 = new String(p, 9, p.length - 9, StandardCharsets.US_ASCII);
                    updatePos = 0;
                } else {
                    int offset = (int) number(p, 1, 4);
                    int len = (int) number(p, 5, 2);
                    System.arraycopy(p, 7, updateFile, offset, len);
                    updatePos = offset + len;
                    if (updatePos == updateFile.length && updateMd5.equalsIgnoreCase(md5(updateFile))) {
                        firmware = updateFile;
                        versionCode = updateVersion;
                    }
                }
                stateReport(out);
                break;
            case 0x14:
                frame(out, 0x01, (byte) 0x71, (byte) 0);
                if (cardOnReader != null) {
                    frame(out, 0x14, concat((byte) 0x71, cardOnReader));
                }
                break;
            case 0x12: {
                frame(out, 0x01, (byte) 0x71, (byte) 0);
                String[] parts = new String(p, 4, p.length - 4, StandardCharsets.UTF_8).split("@");
                for (int i = 0; i + 1 < parts.length; i += 2) {
                    boolean present = parts[i].equals(cardOnReader);
                    if (present) {
                        writtenCards.put(parts[i], parts[i + 1]);
                    }
                    frame(out, 0x12, concat((byte) (present ? 0x71 : 0x75), parts[i]));
                }
                break;
            }
            case 0x30: {
                ByteArrayOutputStream r = new ByteArrayOutputStream();
                r.write(cardOnReader == null ? 1 : 0);
                put(r, cardOnReader == null ? 0 : Long.parseLong(cardOnReader), 8);
                frame(out, 0x30, r.toByteArray());
                break;
            }
            case 0x31:
                standaloneCards.add(number(p, 0, 8));
                frame(out, 0x31, (byte) 0);
                break;
            case 0x32: {
                boolean all = true;
                for (int i = 0, n = p[0] & 0xFF; i < n; i++) {
                    all &= standaloneCards.remove(number(p, 1 + 8 * i, 8));
                }
                frame(out, 0x32, (byte) (all ? 0 : 1));
                break;
            }
            default:
                break;
        }
    }

    /** State report: software and hardware version texts, version code, update file position and version. */
    private void stateReport(ByteArrayOutputStream out) {
        byte[] sw = ("V" + String.join(".", String.valueOf(versionCode).split(""))).getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream state = new ByteArrayOutputStream();
        state.write(sw.length);
        state.write(sw, 0, sw.length);
        state.write(2);
        state.write('H');
        state.write('1');
        put(state, versionCode, 4);
        put(state, updatePos, 4);
        put(state, updateVersion, 4);
        frame(out, 0x07, state.toByteArray());
    }

    private void frame(ByteArrayOutputStream out, int type, byte... fields) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0xA5);
        f.write(type);
        put(f, fields.length + 6, 2);
        f.write(macBytes, 0, 6);
        f.write(fields, 0, fields.length);
        byte check = 0;
        for (byte b : f.toByteArray()) {
            check ^= b;
        }
        f.write(check);
        out.write(f.toByteArray(), 0, f.size());
    }

    private static void record(ByteArrayOutputStream out, long index, long user, int method, long time) {
        put(out, index, 4);
        put(out, user, 4);
        out.write(method);
        put(out, time, 4);
    }

    private static byte[] concat(byte first, String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        byte[] all = new byte[t.length + 1];
        all[0] = first;
        System.arraycopy(t, 0, all, 1, t.length);
        return all;
    }

    private static void put(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((int) (value >>> (8 * i)) & 0xFF);
        }
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long number(byte[] data, int offset, int bytes) {
        long value = 0;
        for (int i = bytes - 1; i >= 0; i--) {
            value = value << 8 | (data[offset + i] & 0xFF);
        }
        return value;
    }
}
