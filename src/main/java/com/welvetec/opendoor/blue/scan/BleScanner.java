/*
 * Runs one Bluetooth LE scan at a time through a process-wide singleton, turning advertised names
 * into door MACs and passing each one to the listener as a ScanResult with its signal strength. A
 * timer posted on the shared AppLooper thread ends the scan after the timeout in milliseconds.
 * stopScan cancels that timer, stops the system scan and calls onScanFinish once for the listener
 * of the scan it ends.
 */
package com.welvetec.opendoor.blue.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import com.welvetec.opendoor.core.AppLooper;

import org.apache.commons.codec.binary.Hex;

/**
 * Plain scan for doors ("QD" names), reporting each door's MAC until the timeout or stopScan.
 */
public final class BleScanner {
    private final Handler handler = new Handler(AppLooper.getLooper());
    private BluetoothLeScanner scanner;
    private android.bluetooth.le.ScanCallback leCallback;
    private ScanListener listener;

    private static final class InstanceHolder {
        static final BleScanner instance = new BleScanner();
    }

    public static BleScanner getInstance() {
        return InstanceHolder.instance;
    }

    public synchronized void startScan(Context context, int timeout, final ScanListener scanListener) {
        // Ending any earlier scan first fires the earlier listener's onScanFinish before this
        // listener is stored.
        stopScan();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        listener = scanListener;
        if (scanner == null) {
            // With no scanner, the new listener still gets onScanFinish at once and receives no
            // results.
            stopScan();
            return;
        }
        leCallback = new android.bluetooth.le.ScanCallback() {
            @Override
            public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                // The name in the scan record is preferred, and the device's own name is the
                // fallback.
                String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
                String mac = parseMac(name != null ? name : result.getDevice().getName());
                if (mac != null && scanListener != null) {
                    scanListener.onScanResult(new ScanResult(mac, result.getRssi()));
                }
            }
        };
        scanner.startScan(leCallback);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScan();
            }
        }, timeout);
    }

    public synchronized void stopScan() {
        // A null token removes every pending message, so an old timeout cannot end a scan started
        // later.
        handler.removeCallbacksAndMessages(null);
        if (scanner != null && leCallback != null) {
            scanner.stopScan(leCallback);
        }
        scanner = null;
        leCallback = null;
        // The listener is cleared before it is called, so a listener that starts a new scan from
        // onScanFinish is not finished again by this call.
        ScanListener finished = listener;
        listener = null;
        if (finished != null) {
            finished.onScanFinish();
        }
    }

    /** "QD_" + MAC text, or "QD" + one char + 8 Base64 chars of the 6 MAC bytes; null for other names. */
    static String parseMac(String name) {
        if (name == null || !name.trim().startsWith("QD") || name.length() < 4) {
            return null;
        }
        if (name.startsWith("QD_")) {
            return name.substring(3);
        }
        // For example, "QD_AABBCCDDEEFF" gives "AABBCCDDEEFF"; otherwise characters 3 to 10 are
        // decoded, so 8 Base64 characters give 6 bytes and 12 uppercase hex digits.
        return name.length() < 11 ? null
                : new String(Hex.encodeHex(Base64.decode(name.substring(3, 11), Base64.NO_PADDING))).toUpperCase();
    }

    public interface ScanListener {
        void onScanResult(ScanResult result);

        void onScanFinish();
    }

    /** A raw scan hit: the device, the local name in its advertisement, its signal and the record. */
    public interface ScanCallback {
        void onScanResult(BluetoothDevice device, String advertisedName, int rssi, byte[] scanRecord);
    }
}
