package com.welvetec.qdaccess;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Decodes what a lock sends back (GATT notifications, as they come) into the callback of the
 * running operation. Frames are those of AdvertiserNameCodec: 0xA5, reply type, payload length (2),
 * payload starting with the lock's 6 MAC bytes, XOR check. Reply types: 0x01 ack (command, param),
 * 0x05 open result (status), 0x06 pass records (count, then per record index 4, user id 4, method 1,
 * time 4), 0x07 state report (software and hardware version texts with a length byte each, device
 * status 4, update file position 4, update version 4), 0x12 card written and 0x14 card read (result,
 * card id text), 0x30 standalone read (result, card number 8), 0x31/0x32 standalone add/delete (result).
 */
public final class QDAccessMsgHandler {
    private static final int HEAD = 0xA5;
    private static IQDAccessMsgCallback callback;
    private static final Map<String, ByteArrayOutputStream> buffers = new HashMap<>();

    /** The running operation's callback; it replaces the previous one. */
    public static synchronized void registCallback(IQDAccessMsgCallback msgCallback) {
        callback = msgCallback;
        buffers.clear();
    }

    /** Takes the next bytes from a lock and reports every frame they complete. */
    public static void QDAccessJNIPushData(String mac, byte[] data) {
        if (data == null) {
            return;
        }
        java.util.List<byte[]> frames = new ArrayList<>();
        IQDAccessMsgCallback target;
        synchronized (QDAccessMsgHandler.class) {
            target = callback;
            ByteArrayOutputStream buffer = buffers.get(mac);
            if (buffer == null) {
                buffer = new ByteArrayOutputStream();
                buffers.put(mac, buffer);
            }
            buffer.write(data, 0, data.length);
            byte[] bytes = buffer.toByteArray();
            int start = 0;
            while (true) {
                while (start < bytes.length && (bytes[start] & 0xFF) != HEAD) {
                    start++;
                }
                if (bytes.length - start < 4) {
                    break;
                }
                int len = (bytes[start + 2] & 0xFF) | (bytes[start + 3] & 0xFF) << 8;
                if (bytes.length - start < len + 5) {
                    break;
                }
                byte check = 0;
                for (int i = start; i < start + len + 4; i++) {
                    check ^= bytes[i];
                }
                if (check == bytes[start + len + 4]) {
                    byte[] frame = new byte[len + 1];
                    frame[0] = bytes[start + 1];
                    System.arraycopy(bytes, start + 4, frame, 1, len);
                    frames.add(frame);
                    start += len + 5;
                } else {
                    start++;
                }
            }
            buffer.reset();
            buffer.write(bytes, start, bytes.length - start);
        }
        if (target != null) {
            for (byte[] frame : frames) {
                dispatch(target, mac, frame);
            }
        }
    }

    /** frame[0] is the reply type, then the payload: 6 MAC bytes and the reply's fields. */
    private static void dispatch(IQDAccessMsgCallback target, String mac, byte[] frame) {
        int p = 7;
        switch (frame[0] & 0xFF) {
            case 0x01:
                target.onReceiveAck(frame[p] & 0xFF, frame[p + 1]);
                break;
            case 0x05:
                target.onOpenDoorAck(frame[p] & 0xFF);
                break;
            case 0x06: {
                ArrayList<QDPassRecordEntity> records = new ArrayList<>();
                int count = frame[p++] & 0xFF;
                for (int i = 0; i < count; i++, p += 13) {
                    QDPassRecordEntity record = new QDPassRecordEntity();
                    record.record_index = String.valueOf(number(frame, p, 4));
                    record.app_user_id = String.valueOf(number(frame, p + 4, 4));
                    record.passby_method = String.valueOf(frame[p + 8] & 0xFF);
                    record.create_time = String.valueOf(number(frame, p + 9, 4));
                    record.mac_addr = mac;
                    records.add(record);
                }
                target.onPassRecordsAck(records);
                break;
            }
            case 0x07: {
                int swLen = frame[p] & 0xFF;
                String software = new String(frame, p + 1, swLen, StandardCharsets.US_ASCII);
                p += 1 + swLen;
                int hwLen = frame[p] & 0xFF;
                String hardware = new String(frame, p + 1, hwLen, StandardCharsets.US_ASCII);
                p += 1 + hwLen;
                target.onUpdateStateReportAck(software, hardware, (int) number(frame, p, 4), (int) number(frame, p + 4, 4),
                        (int) number(frame, p + 8, 4));
                break;
            }
            case 0x12:
                target.onDistributeCardAck(frame[p] & 0xFF, text(frame, p + 1));
                break;
            case 0x14:
                target.onReadCardAck(frame[p] & 0xFF, text(frame, p + 1));
                break;
            case 0x30:
                target.onStandaloneReadCardAck(frame[p] & 0xFF, number(frame, p + 1, 8));
                break;
            case 0x31:
                target.onStandaloneAddCardAck(frame[p] & 0xFF);
                break;
            case 0x32:
                target.onStandaloneDelCardAck(frame[p] & 0xFF);
                break;
            default:
                break;
        }
    }

    private static long number(byte[] data, int offset, int bytes) {
        long value = 0;
        for (int i = bytes - 1; i >= 0; i--) {
            value = value << 8 | (data[offset + i] & 0xFF);
        }
        return value;
    }

    private static String text(byte[] data, int offset) {
        return new String(data, offset, data.length - offset, StandardCharsets.UTF_8);
    }

    public interface IQDAccessMsgCallback {
        void onReceiveAck(int ack, byte param);

        void onOpenDoorAck(int result);

        void onPassRecordsAck(ArrayList<QDPassRecordEntity> passRecordList);

        void onDistributeCardAck(int result, String cardId);

        void onReadCardAck(int result, String cardId);

        void onUpdateStateReportAck(String softwareVersion, String hardwareVersion, int deviceStatus, int currentUpdateFilePos,
                                    int currentUpdateVersionNum);

        void onStandaloneReadCardAck(int result, long cardNo);

        void onStandaloneAddCardAck(int result);

        void onStandaloneDelCardAck(int result);
    }
}
