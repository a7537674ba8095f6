package com.welvetec.opendoor.v4;

import android.bluetooth.BluetoothGatt;

import com.welvetec.opendoor.bean.PacketChunker;

/**
 * Session callbacks invoked by BleDoorFlow.
 */
public interface BleOpenDoorCallback {
    /**获取到服务并初始化完成后回调*/
    void start();
    /**读取写特征的数据后的回调*/
    void onDataRead(BluetoothGatt gatt, byte[] value, int status);
    /**[接收到通知数据]时回调*/
    void onDataReceived(BluetoothGatt gatt, byte[] value);
    /**[指令数据已全部写完]后的回调*/
    void onCommandPrepared(PacketChunker commandBuilder);
    /**是否开门成功*/
    boolean isOpenDoorSuccess();
}
