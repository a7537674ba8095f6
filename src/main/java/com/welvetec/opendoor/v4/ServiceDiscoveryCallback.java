/*
 * Runs after GATT service discovery and wires the results into the owning BleDoorFlow. It scans
 * every characteristic of every service and picks three by UUID: a notify one with notifications
 * switched on, a write one and a disconnect one. It then marks the device V2 if the write
 * characteristic supports reads, and V1 otherwise, and calls the session callback's start().
 * Without a write characteristic start() is never called, and the flow's pending disconnect
 * deadline ends the session.
 */
package com.welvetec.opendoor.v4;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.welvetec.opendoor.Logger;
import com.welvetec.opendoor.bean.Contants;
import com.welvetec.opendoor.blue.BluetoothLeManager;

import java.util.List;

/*package*/ final class ServiceDiscoveryCallback implements BluetoothLeManager.ServicesCallback {
    final BleDoorFlow helper;
    ServiceDiscoveryCallback(BleDoorFlow helper) { this.helper = helper; }

    @Override
    public void onServicesDiscovered() {
        // helper.bleManager is read without a null check, so this relies on the manager still
        // being bound when discovery completes.
        List<BluetoothGattService> gattServices = helper.bleManager.getServices();
        if (gattServices != null) {
            try{
                // If a UUID appears in more than one service, the last match found overwrites the
                // earlier one on the helper.
                for (BluetoothGattService gattService : gattServices) {
                    List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                        final String uuid = gattCharacteristic.getUuid().toString();
                        //获取read特征
                        if ("0000ffe4-0000-1000-8000-00805f9b34fb".equals(uuid)) {
                            Logger.log("BleConnectOpenDoorHelper", "mBLE.displayGattServices read read read read : ");
                            //打开通知
                            helper.bleManager.setCharacteristicNotification(gattCharacteristic, true);
                            helper.notifyCharacteristic = gattCharacteristic;
                        }
                        //获取write特征
                        else if ("0000ffe9-0000-1000-8000-00805f9b34fb".equals(uuid)){
                            Logger.log("BleConnectOpenDoorHelper", "mBLE.displayGattServices write write write write:");
                            helper.writeCharacteristic = gattCharacteristic;
                        } else if ("0000ff89-0000-1000-8000-00805f9b34fb".equals(uuid)) {
                            Logger.log("BleConnectOpenDoorHelper", "mBLE.displayGattServices disconnect disconnect disconnect disconnect : ");
                            helper.disconnectCharacteristic = gattCharacteristic;
                        }
                    }
                }
                // 通过设备的writeCharacteristic是否有READ属性来区分新版和旧版设备
                Contants.DeviceEdition deviceEdition = Contants.DeviceEdition.V1;
                // The edition is stored before start(), because the start code builds its command
                // from it and chunk acks pick their delay from it.
                if (helper.writeCharacteristic != null) {
                    // 如果包含read属性，则为新版，反之是旧版
                    if ((helper.writeCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) {
                        deviceEdition = Contants.DeviceEdition.V2;
                    }
                    helper.deviceInfo.setDeviceEdition(deviceEdition);
                    helper.callback.start();
                }
            } catch (Exception e) {
                // Any exception during the scan is logged and swallowed, so start() is skipped and
                // the session ends through the disconnect deadline.
                Logger.logError("BleConnectOpenDoorHelper", "displayGattServices...Exception;", e);
            }
        }
    }
}
