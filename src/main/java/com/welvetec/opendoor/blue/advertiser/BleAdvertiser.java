/*
 * Starts and stops a non-connectable, low-latency Bluetooth LE advertisement whose data holds only
 * the adapter's device name, and reports a successful start through the public callback field.
 * start fetches the system advertiser each time and keeps it so that stop can end the same
 * advertisement. A failure is only logged, so a caller waiting on onSuccess hears nothing when
 * advertising fails to start or no advertiser exists.
 */
package com.welvetec.opendoor.blue.advertiser;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;

import com.welvetec.opendoor.Logger;

/**
 * Advertises the phone's Bluetooth name (set beforehand by BluetoothLeManager.setLocalName), which
 * carries the open-door request to a lock that scans for it.
 */
public class BleAdvertiser {
    /**
     * Read when the start result arrives; null means a success goes unreported.
     */
    public BleAdvertiserCallback callback;
    private BluetoothLeAdvertiser leAdvertiser;
    /**
     * One instance for the object's lifetime, because stopAdvertising identifies the advertisement
     * by the callback that was passed to startAdvertising.
     */
    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            if (callback != null) {
                callback.onSuccess();
            }
        }

        @Override
        public void onStartFailure(int errorCode) {
            Logger.log("BleAdvertiser", "onStartFailure " + errorCode);
        }
    };

    public static boolean isBleSupported() {
        return isSupported();
    }

    /** True when the adapter can advertise. */
    public static boolean isSupported() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isMultipleAdvertisementSupported() && adapter.getBluetoothLeAdvertiser() != null;
    }

    public void start() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        leAdvertiser = adapter == null ? null : adapter.getBluetoothLeAdvertiser();
        // Without an adapter or advertiser, start returns with no callback and leaves leAdvertiser
        // null, so a later stop does nothing.
        if (leAdvertiser == null) {
            return;
        }
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(false)
                .build();
        AdvertiseData data = new AdvertiseData.Builder().setIncludeDeviceName(true).build();
        leAdvertiser.startAdvertising(settings, data, advertiseCallback);
    }

    public void stop() {
        if (leAdvertiser != null) {
            leAdvertiser.stopAdvertising(advertiseCallback);
            leAdvertiser = null;
        }
    }

    public interface BleAdvertiserCallback {
        void onSuccess();
    }
}
