/*
 * Owns one BluetoothAdapter, at most one LE scan and at most one BluetoothGatt for a door
 * operation, and forwards scan results and GATT events to whichever callbacks the session has set.
 * setupBluetooth must run first, since every later method gives up while the adapter is null. Each
 * forwarding handler copies its callback field into a local before the null check, so a concurrent
 * setter or release cannot null it between check and call. release marks the manager unusable for
 * new scans and connections and closes the GATT link.
 */
package com.welvetec.opendoor.blue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import com.welvetec.opendoor.Logger;
import com.welvetec.opendoor.blue.scan.BleScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One door operation's Bluetooth LE access: adapter, scan, advertised name and one GATT
 * connection, with its events handed to the callbacks the door session sets.
 */
public class BluetoothLeManager {
    private static final String TAG = "BluetoothLeManager";
    /**
     * The standard Client Characteristic Configuration descriptor (0x2902), written to make the
     * remote device push notifications.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final Context context;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private BluetoothGatt gatt;
    /**
     * Volatile, so a release on one thread is seen by startScan or connect on another.
     */
    private volatile boolean released;
    private BleScanner.ScanCallback scanCallback;
    private ConnectCallback connectCallback;
    private DisconnectCallback disconnectCallback;
    private ServicesCallback servicesCallback;
    private GattCallback gattCallback;

    private final android.bluetooth.le.ScanCallback leScanCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
            BleScanner.ScanCallback callback = scanCallback;
            // Results without a scan record are dropped; the advertised name, signal strength and
            // raw record bytes go to the callback.
            if (callback != null && result.getScanRecord() != null) {
                callback.onScanResult(result.getDevice(), result.getScanRecord().getDeviceName(), result.getRssi(),
                        result.getScanRecord().getBytes());
            }
        }
    };

    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            Logger.log(TAG, "onConnectionStateChange " + status + " -> " + newState);
            // Only CONNECTED and DISCONNECTED are forwarded; the status code is logged but not
            // passed on, so a disconnect with an error status looks the same to the session as a
            // normal one.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                ConnectCallback callback = connectCallback;
                if (callback != null) callback.onConnected();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                DisconnectCallback callback = disconnectCallback;
                if (callback != null) callback.onDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            ServicesCallback callback = servicesCallback;
            // A failed discovery is not reported at all, so the session hears nothing in that
            // case.
            if (callback != null && status == BluetoothGatt.GATT_SUCCESS) callback.onServicesDiscovered();
        }

        // A write ack paces the next chunk of the command.
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            GattCallback callback = gattCallback;
            if (callback != null) callback.onChunkAck(status);
        }

        // The session takes read results through its onCharacteristicRead.
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            GattCallback callback = gattCallback;
            if (callback != null) callback.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            GattCallback callback = gattCallback;
            if (callback != null) callback.onCharacteristicChanged(g, c);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            GattCallback callback = gattCallback;
            if (callback != null) callback.onReadRemoteRssi(g, rssi, status);
        }
    };

    public BluetoothLeManager(Context context) {
        this.context = context;
    }

    public boolean setupBluetooth() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing BluetoothManager or adapter, as on a device without Bluetooth, leaves adapter
        // null and returns false.
        adapter = manager == null ? null : manager.getAdapter();
        return adapter != null;
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public boolean requestEnable() {
        try {
            // enable() only starts turning Bluetooth on, so true does not mean isEnabled() is true
            // yet; a missing permission throws SecurityException and gives false.
            return adapter != null && adapter.enable();
        } catch (SecurityException e) {
            return false;
        }
    }

    public void release() {
        // released is set before anything stops, so startScan and connect refuse from this point
        // on; the connect, disconnect, services and GATT callbacks stay set.
        released = true;
        stopScan();
        scanCallback = null;
        close();
    }

    public boolean isReleased() {
        return released;
    }

    public void setScanCallback(BleScanner.ScanCallback scanCallback) {
        this.scanCallback = scanCallback;
    }

    /** Starts an LE scan, for the given services only when a filter is given. */
    public boolean startScan(UUID[] serviceUuids) {
        if (adapter == null || released) {
            return false;
        }
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }
        List<ScanFilter> filters = new ArrayList<>();
        // With no UUIDs the filter list is empty and the scan reports every advertiser.
        if (serviceUuids != null) {
            for (UUID uuid : serviceUuids) {
                filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
            }
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(filters, settings, leScanCallback);
        return true;
    }

    public void stopScan() {
        if (scanner != null) {
            // The same leScanCallback instance identifies the scan to stop; clearing scanner makes
            // a second stop a no-op.
            scanner.stopScan(leScanCallback);
            scanner = null;
        }
    }

    /** The phone's Bluetooth name, which advertising carries to the lock. */
    public void setLocalName(String name) {
        if (adapter != null) {
            // setName changes the adapter name for the whole phone, not only for this session.
            adapter.setName(name);
        }
    }

    public boolean connect(String address) {
        if (adapter == null || address == null || released) {
            return false;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // For the same address as the existing link, it reconnects that link rather than opening a
        // second one; otherwise a new direct (autoConnect false) connection replaces the gatt
        // field.
        if (gatt != null && gatt.getDevice().getAddress().equals(address)) {
            return gatt.connect();
        }
        gatt = device.connectGatt(context, false, bluetoothGattCallback);
        return gatt != null;
    }

    public void disconnect() {
        if (gatt != null) {
            // disconnect keeps the gatt object, so a later connect to the same address can reuse
            // it; close releases it and forgets it.
            gatt.disconnect();
        }
    }

    public void close() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    public void setConnectCallback(ConnectCallback connectCallback) {
        this.connectCallback = connectCallback;
    }

    public void setDisconnectCallback(DisconnectCallback disconnectCallback) {
        this.disconnectCallback = disconnectCallback;
    }

    public void setServicesCallback(ServicesCallback servicesCallback) {
        this.servicesCallback = servicesCallback;
    }

    public void setGattCallback(GattCallback gattCallback) {
        this.gattCallback = gattCallback;
    }

    public boolean discoverServices() {
        return gatt != null && gatt.discoverServices();
    }

    public List<BluetoothGattService> getServices() {
        // Null before connect or after close; services are only listed after onServicesDiscovered.
        return gatt == null ? null : gatt.getServices();
    }

    /** Turns notifications on or off, on the phone and in the characteristic's client configuration. */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (gatt == null) {
            return false;
        }
        // The phone-side registration alone does not make the remote send; the descriptor write
        // switches notifications on at the remote. Only the local result is returned, and the
        // outcome of the descriptor write is not checked.
        boolean result = gatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
        return result;
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Sends whatever value was set on the characteristic beforehand; the ack returns through
        // onCharacteristicWrite as onChunkAck.
        return gatt != null && gatt.writeCharacteristic(characteristic);
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return gatt != null && gatt.readCharacteristic(characteristic);
    }

    /**
     * Implemented by the session (BleGattClient.Listener extends it) to take characteristic
     * traffic and write acks from the GATT callback above.
     */
    public interface GattCallback {
        void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);

        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onChunkAck(int status);
    }

    public interface ConnectCallback {
        void onConnected();
    }

    public interface DisconnectCallback {
        void onDisconnected();
    }

    public interface ServicesCallback {
        void onServicesDiscovered();
    }
}
