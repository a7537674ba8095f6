package com.welvetec.opendoor.blue;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Gives empty bodies for every BleGattClient.Listener callback so subclasses override only the
 * ones they need.
 */
public class BleCallbackAdapter implements BleGattClient.Listener {

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int status, int mtu) {
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    public void onChunkAck(int chunk_count) {
    }
}
