/*
 * Declares the door-access operations a caller drives: setting user and device data, opening a
 * door by MAC, running standalone card work, and writing, cancelling and reading cards. Each
 * operation reports through its own callback, and the interface also defines result codes for
 * success, failure and a write that finds no matching card.
 */
package com.welvetec.opendoor;

import com.welvetec.opendoor.callback.IReadCardCallback;
import com.welvetec.opendoor.callback.IStandaloneCardCallback;
import com.welvetec.opendoor.callback.IWriteCardCallback;
import com.welvetec.opendoor.impl.OpenDoorCallBackImpl;
import com.welvetec.opendoor.v4.DeviceInfo;
import com.welvetec.opendoor.v4.StandaloneCardBundle;
import com.welvetec.opendoor.v4.UserInfo;

import java.util.HashMap;
import java.util.List;

public interface IQDAccessBusiness {

    /**
     * 开门返回成功
     */
    int QD_ACCESS_SUCCESS = 113;
    /**
     * 开门返回异常
     */

    int QD_ACCESS_FAILED = 114;
    /**
     * 写卡时未找到对应的卡
     */
    int QD_ACCESS_WRITE_CARD_NO_TARGET_CARD = 117;

    /**
     * 设置用户信息
     */
    void setUserInfo(UserInfo userInfo);

    /**
     * 执行开门
     */
    void openDoor(String mac, OpenDoorCallBackImpl openDoorCallBack);

    /**
     * 执行动作 ： 写卡或者 设置信息到设备
     */
    void executeStandaloneCard(StandaloneCardBundle cardBundleList, IStandaloneCardCallback iStandaloneCardCallback);


    /** 写卡入口
     *
     */
    void writeCard(HashMap<String,String> listCardSNs, int timeout, IWriteCardCallback iWriteCardCallback);

    /**  取消写卡
     *
     */
    void cancelWriteCard();

    /**
     * 设置开门设备列表
     */

    void setDeviceList(List<DeviceInfo> devicesList);

    /**
     * Takes target devices as plain MAC strings, where setDeviceList takes DeviceInfo objects.
     */
    void setDeviceMacList(List<String> macList);

    /**
     * 读卡
     */
    void readCard(int time, IReadCardCallback iReadCardCallback);
}
