/*
 * Stand-in for the Lope smart-lock SDK (com.lope.smartlife, not served anywhere): not the vendor's code.
 * It works over plain Android Bluetooth LE against the same door as the door SDK (the stand-in lock
 * com.talvifen.stub.device.BleDoorLock): a scan collects the doors offering the lock service ffe0;
 * openLock connects to the door, writes the open command (0x05 frame: A5, type, length, door MAC,
 * the key, a number of up to 4 bytes, as the user id the lock checks, no cards, XOR check) to ffe9 and
 * reads the door's open result from the notifications on ffe4 (status 0x71 opened; any other status
 * is the error code).
 * Every listener call is made on the main thread.
 */
package com.lope.smartlife.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.lope.smartlife.frame.model.Lock;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LopeAPI {
    public static final int ERROR_NOT_INIT = 1;
    public static final int ERROR_BLUETOOTH_OFF = 2;
    public static final int ERROR_NO_LOCK = 3;
    public static final int ERROR_BAD_LOCK = 4;
    public static final int ERROR_BAD_KEY = 5;
    public static final int ERROR_CONNECT = 6;
    public static final int ERROR_TIMEOUT = 7;

    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");
    private static final int OPENED = 0x71;
    private static final int OPEN_TIMEOUT = 8000;

    private static LopeAPI instance;

    private final Context context;
    private final boolean debug;
    private final Handler main = new Handler(Looper.getMainLooper());
    private ILopeStateListener listener;
    private boolean initialized;
    private ScanCallback scanCallback;
    private BluetoothGatt gatt;

    private LopeAPI(Context context, boolean debug) {
        this.context = context.getApplicationContext();
        this.debug = debug;
    }

    public static void create(Context context, boolean debug) {
        instance = new LopeAPI(context, debug);
    }

    public static LopeAPI get() {
        return instance;
    }

    public void setListener(ILopeStateListener listener) {
        this.listener = listener;
    }

    public void init(final String appKey) {
        initialized = appKey != null && !appKey.isEmpty();
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (initialized) {
                    listener.onInitSuccess();
                } else {
                    listener.onInitFail();
                }
            }
        });
    }

    /**
     * Scans for durationMs. Found locks are reported each as seen (immediately) or all together at
     * the end; a scan that finds none, or cannot run, ends in onScanFail after durationMs.
     */
    public synchronized void startScan(int durationMs, final boolean immediately) {
        stopScan();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (!initialized || scanner == null) {
            fail(initialized ? ERROR_BLUETOOTH_OFF : ERROR_NOT_INIT, false, durationMs);
            return;
        }
        final Map<String, Lock> found = new LinkedHashMap<>();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                String mac = result.getDevice().getAddress();
                String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
                final Lock lock = new Lock(mac, name != null && name.length() > 2 ? name.substring(2, 3) : "");
                boolean isNew;
                synchronized (found) {
                    isNew = found.put(mac, lock) == null;
                }
                if (isNew && immediately) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onScanDetectedImmediately(lock);
                            }
                        }
                    });
                }
            }
        };
        final ScanCallback thisScan = scanCallback;
        log("scan " + durationMs + " ms");
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onScanning();
                }
            }
        });
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE)).build();
        scanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), scanCallback);
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (LopeAPI.this) {
                    if (scanCallback != thisScan) {
                        return;
                    }
                    stopScan();
                }
                final List<Lock> locks;
                synchronized (found) {
                    locks = new ArrayList<>(found.values());
                }
                log("scan found " + locks.size());
                if (locks.isEmpty()) {
                    fail(ERROR_NO_LOCK, false, 0);
                } else if (!immediately && listener != null) {
                    listener.onScanDetectedTogether(locks);
                }
            }
        }, durationMs);
    }

    private synchronized void stopScan() {
        if (scanCallback != null) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && adapter.getBluetoothLeScanner() != null) {
                adapter.getBluetoothLeScanner().stopScan(scanCallback);
            }
            scanCallback = null;
        }
    }

    /** Connects to the lock at mac and opens it with key; the answer is onOpenSuccess or onOpenFailed. */
    public synchronized void openLock(String mac, String key, String fwVersion) {
        closeGatt();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!initialized || adapter == null || !adapter.isEnabled()) {
            fail(initialized ? ERROR_BLUETOOTH_OFF : ERROR_NOT_INIT, true, 0);
            return;
        }
        if (mac == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            fail(ERROR_BAD_LOCK, true, 0);
            return;
        }
        long user;
        try {
            user = Long.parseLong(key);
        } catch (NumberFormatException e) {
            user = -1;
        }
        if (user < 0 || user > 0xFFFFFFFFL) {
            // the lock takes a 4-byte user id
            fail(ERROR_BAD_KEY, true, 0);
            return;
        }
        log("open " + mac + " fw " + fwVersion);
        final byte[] command = openCommand(mac, user);
        final ByteArrayOutputStream replies = new ByteArrayOutputStream();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
            private boolean answered;

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onConnected();
                            }
                        }
                    });
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED && !answered) {
                    answered = true;
                    finish(g, ERROR_CONNECT);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                BluetoothGattService service = g.getService(SERVICE);
                if (service == null || service.getCharacteristic(WRITE) == null) {
                    answered = true;
                    finish(g, ERROR_BAD_LOCK);
                    return;
                }
                g.setCharacteristicNotification(service.getCharacteristic(NOTIFY), true);
                BluetoothGattCharacteristic write = service.getCharacteristic(WRITE);
                write.setValue(command);
                g.writeCharacteristic(write);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                if (answered || !NOTIFY.equals(c.getUuid())) {
                    return;
                }
                byte[] value = c.getValue();
                replies.write(value, 0, value.length);
                int status = openStatus(replies.toByteArray());
                if (status >= 0) {
                    answered = true;
                    finish(g, status == OPENED ? 0 : status);
                }
            }
        });
        final BluetoothGatt thisGatt = gatt;
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (LopeAPI.this) {
                    if (gatt != thisGatt) {
                        return;
                    }
                }
                finish(thisGatt, ERROR_TIMEOUT);
            }
        }, OPEN_TIMEOUT);
    }

    /** Ends one open: closes the connection and reports; error 0 means opened. */
    private void finish(BluetoothGatt g, final int error) {
        synchronized (this) {
            if (gatt != g) {
                return;
            }
            closeGatt();
        }
        log("open result " + error);
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onDisconnected();
                if (error == 0) {
                    listener.onOpenSuccess();
                } else {
                    listener.onOpenFailed(error);
                }
            }
        });
    }

    private synchronized void closeGatt() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    private void fail(final int error, final boolean open, int delayMs) {
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (open) {
                    listener.onOpenFailed(error);
                } else {
                    listener.onScanFail(error);
                }
            }
        }, delayMs);
    }

    /** A5, 0x05, length (LE, 6 + payload), MAC bytes, payload (user id LE 4 bytes, 0 cards), XOR of all before. */
    private static byte[] openCommand(String mac, long user) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xA5);
        out.write(0x05);
        out.write(11);
        out.write(0);
        String hex = mac.replace(":", "");
        for (int i = 0; i < 6; i++) {
            out.write(Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16));
        }
        for (int i = 0; i < 4; i++) {
            out.write((int) (user >>> (8 * i)) & 0xFF);
        }
        out.write(0);
        byte check = 0;
        for (byte b : out.toByteArray()) {
            check ^= b;
        }
        out.write(check);
        return out.toByteArray();
    }

    /** Status byte of the first complete open-result frame (type 0x05) in data, or -1 if none yet. */
    private static int openStatus(byte[] data) {
        int at = 0;
        while (at + 4 <= data.length) {
            if ((data[at] & 0xFF) != 0xA5) {
                at++;
                continue;
            }
            int len = (data[at + 2] & 0xFF) | (data[at + 3] & 0xFF) << 8;
            if (at + len + 5 > data.length) {
                return -1;
            }
            if ((data[at + 1] & 0xFF) == 0x05 && len > 6) {
                return data[at + 10] & 0xFF;
            }
            at += len + 5;
        }
        return -1;
    }

    private void log(String message) {
        if (debug) {
            Log.d("LopeAPI", message);
        }
    }
}
