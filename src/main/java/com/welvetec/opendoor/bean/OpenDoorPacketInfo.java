/*
 * Carries the fields of one door-open exchange as strings and moves them between Android
 * components through a Parcel. Each field is reachable directly or through a getter and setter,
 * and toString joins all nine with their labels for logging. writeToParcel and the Parcel
 * constructor are a pair that must handle the same fields in the same order. The raw commandPacket
 * byte array is not part of that pair.
 */
package com.welvetec.opendoor.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class OpenDoorPacketInfo implements Parcelable {

    /**
     * Lets Android rebuild instances from a Parcel. createFromParcel delegates to the Parcel
     * constructor, and newArray only allocates an empty typed array.
     */
    public static final Creator<OpenDoorPacketInfo> CREATOR = new Creator<OpenDoorPacketInfo>() {
        @Override
        public OpenDoorPacketInfo[] newArray(int size) {
            return new OpenDoorPacketInfo[size];
        }

        @Override
        public OpenDoorPacketInfo createFromParcel(Parcel in) {
            return new OpenDoorPacketInfo(in);
        }
    };

    public String version;

    public String command_type;

    public String ack_type;

    public String app_user_id;

    public String server_id;

    public String open_keep_timer;

    public String create_time;

    public String device_mac;

    public String result_data;

    /**
     * Raw command bytes kept apart from the string fields. They stay with the object itself and
     * are never written to the Parcel.
     */
    private byte[] commandPacket;

    /**
     * Starts with a zero-filled 1024-byte buffer for the command packet, while every string field
     * starts null.
     */
    public OpenDoorPacketInfo() {
        commandPacket = new byte[1024];
    }

    /**
     * Reads the nine strings in exactly the order writeToParcel writes them. commandPacket is not
     * assigned here, so it is null on an unparcelled copy.
     */
    public OpenDoorPacketInfo(Parcel in) {
        version = in.readString();
        command_type = in.readString();
        ack_type = in.readString();
        app_user_id = in.readString();
        server_id = in.readString();
        open_keep_timer = in.readString();
        create_time = in.readString();
        device_mac = in.readString();
        result_data = in.readString();
    }

    @Override
    public String toString() {
        return " version " +  version
                + " command_type " + command_type
                + " ack_type " + ack_type
                + " app_user_id " + app_user_id
                + " server_id " + server_id
                + " open_keep_timer " + open_keep_timer
                + " create_time " + create_time
                + " device_mac " + device_mac
                + " result_data " + result_data;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCommandType() {
        return command_type;
    }

    public void setCommandType(String command_type) {
        this.command_type = command_type;
    }

    public String getAckType() {
        return ack_type;
    }

    public void setAckType(String ack_type) {
        this.ack_type = ack_type;
    }

    public String getAppUserID() {
        return app_user_id;
    }

    public void setAppUserID(String app_user_id) {
        this.app_user_id = app_user_id;
    }

    public String getServerID() {
        return server_id;
    }

    public void setServerID(String server_id) {
        this.server_id = server_id;
    }

    public String getOpenKeepTimer() {
        return open_keep_timer;
    }

    public void setOpenKeepTimer(String open_keep_timer) {
        this.open_keep_timer = open_keep_timer;
    }

    public String getCreateTime() {
        return create_time;
    }

    public void setCreateTime(String create_time) {
        this.create_time = create_time;
    }

    public String getDeviceMac() {
        return device_mac;
    }

    public void setMac(String device_mac) {
        this.device_mac = device_mac;
    }

    public String getResultData() {
        return result_data;
    }

    public void setResultData(String result_data) {
        this.result_data = result_data;
    }

    public byte[] getCommandPacket() {
        return commandPacket;
    }

    public void setCommandPacket(byte[] commandPacket) {
        this.commandPacket = commandPacket;
    }

    /**
     * Zero means the parcelled form holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here defines the layout the Parcel constructor expects, so adding, removing
     * or reordering a field means changing both places together. A null string is written as null
     * and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(version);
        dest.writeString(command_type);
        dest.writeString(ack_type);
        dest.writeString(app_user_id);
        dest.writeString(server_id);
        dest.writeString(open_keep_timer);
        dest.writeString(create_time);
        dest.writeString(device_mac);
        dest.writeString(result_data);
    }
}
