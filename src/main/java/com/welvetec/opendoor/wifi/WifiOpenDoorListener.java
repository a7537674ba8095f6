/*
 * Events the Wi-Fi helper reports: device found, sockets ready, device data and result codes, plus
 * the user id and open-door callback handed over on each openDoor.
 */
package com.welvetec.opendoor.wifi;

import com.welvetec.opendoor.IOpenDoorCallback;
import com.welvetec.opendoor.bean.Contants;
import com.welvetec.qdaccess.QDAccessResult;

public interface WifiOpenDoorListener {

    void onWifiConnected();

    /*
    WIFI场景下，设备发过来的数据
     */
    void onDataReceived(byte[] data);

    void onDeviceFound(String deviceId, Contants.DeviceEdition edition);

    void setOpenDoorCallback(IOpenDoorCallback callback);
    void onUserId(String userid);
    void onOpenDoorResult(QDAccessResult result);
}
