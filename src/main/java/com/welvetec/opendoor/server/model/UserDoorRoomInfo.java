/*
 * Server reply with the user's usable door devices and room locations; ServiceFactory stamps both
 * with the external user id through setAppUserId before storing them.
 */
package com.welvetec.opendoor.server.model;

import com.google.gson.annotations.SerializedName;
import com.welvetec.sqldatabase.UserDoorDeviceInfo;
import com.welvetec.sqldatabase.UserRoomLocationInfo;

import java.util.List;

/**
 * 用户可用的门禁的信息
 */
public class UserDoorRoomInfo extends BaseResponse {

    /**
     * The JSON key door_list maps to doorList, and room_info below maps to roomList.
     */
    @SerializedName("door_list")
    private List<UserDoorDeviceInfo> doorList;

    @SerializedName("room_info")
    private List<UserRoomLocationInfo> roomList;

    public List<UserDoorDeviceInfo> getDoorList() {
        return doorList;
    }

    public void setDoorList(List<UserDoorDeviceInfo> doorList) {
        this.doorList = doorList;
    }

    public List<UserRoomLocationInfo> getRoomList() {
        return roomList;
    }

    public void setRoomList(List<UserRoomLocationInfo> roomList) {
        this.roomList = roomList;
    }

    /**
     * 为门禁和房间信息设置App用户ID
     * @param app_user_id App用户ID
     */
    public void setAppUserId(String app_user_id) {
        // Null lists are skipped; each entry of a non-null list gets the same id in place.
        if (this.doorList != null) {
            for (UserDoorDeviceInfo doorDeviceInfo: this.doorList) {
                doorDeviceInfo.setApp_user_id(app_user_id);
            }
        }

        if (this.roomList != null) {
            for (UserRoomLocationInfo roomLocationInfo: this.roomList) {
                roomLocationInfo.setApp_user_id(app_user_id);
            }
        }
    }
}
