/*
 * Implements BleGattClient.Listener with empty bodies so a caller can subclass it and override
 * only the callbacks it needs. Any event that is not overridden is ignored.
 */
package com.welvetec.opendoor.blue;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class BleCallbackAdapter implements BleGattClient.Listener {

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    public void onChunkAck(int status) {
    }
}
