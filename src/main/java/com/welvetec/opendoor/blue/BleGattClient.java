package com.welvetec.opendoor.blue;

/**
 * GATT client events as the door session takes them (see BluetoothLeManager.GattCallback).
 */
public final class BleGattClient {

    /**
     * Adds no methods; it has exactly the methods of GattCallback.
     */
    public interface Listener extends BluetoothLeManager.GattCallback {
    }
}
