/*
 * Describes one door device as Gson reads it from JSON and as Android passes it between components
 * as a Parcelable. Several fields take different JSON keys through SerializedName, such as
 * devicemac from "mac", type from "brake_type" and timer from "open_time". writeToParcel and the
 * Parcel constructor move the same fourteen strings in one fixed order, and CREATOR ties the
 * constructor into Android's unparcelling.
 */
package com.welvetec.sqldatabase;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * 开门设备数据表
 * 
 */
public class UserDoorDeviceInfo implements Parcelable {
	
	//产品使用 id
	public String id;

	//设备房间id
	public String roomid;
	
	// 设备mac：后台使用的是mac
	@SerializedName("mac")
	public String devicemac;

	// 设备信息描述
	public String description;

	// 热点的名字
	public String ssid;

	// brake_type：后台使用的是brake_type
	@SerializedName("brake_type")
	public String type;

	// open_time：后台使用的是open_time
	@SerializedName("open_time")
	public String timer;

	// wifi的信号强度
	@SerializedName("wifi_rssi")
	public String wifi_rssi;

	// 蓝牙的信号强度
	@SerializedName("bluetooth_rssi")
	public String bluetooth_rssi;

	// 固件版本
	@SerializedName("version")
	public String version;

	// 用户id
	public String app_user_id;

	/**
	 * These three fields are the columns that OpenDoorDbHelper adds to userbluetoothdeviceinfo in
	 * upgrade step 11.
	 */
	@SerializedName("province")
	public String province;
	@SerializedName("city")
	public String city;
	@SerializedName("project")
	public String project;

	/**
	 * Reads fields in exactly the order writeToParcel writes them, which is id, province, city,
	 * project, roomid and then the rest. Parcel values carry no names, so any change to one method
	 * must be mirrored in the other or the fields shift.
	 */
	public UserDoorDeviceInfo(Parcel in) {

		id = in.readString();
		province = in.readString();
		city = in.readString();
		project = in.readString();
		roomid = in.readString();
		devicemac = in.readString();

		description = in.readString();

		ssid = in.readString();
		type = in.readString();

		timer = in.readString();
		wifi_rssi = in.readString();
		bluetooth_rssi = in.readString();
		version = in.readString();
		app_user_id = in.readString();

	}

	/**
	 * Leaves every field null. Needed by code that builds instances directly and then sets fields.
	 */
	public UserDoorDeviceInfo() {
	}

	/**
	 * Leaves out province, city and project, so log output shows no location fields.
	 */
	@Override
	public String toString() {
		return "UserDoorDeviceInfo [id=" + id + ", roomid=" + roomid
				+ ", devicemac=" + devicemac + ", description=" + description
				+ ", ssid=" + ssid + ", type=" + type + ", timer=" + timer
				+ ", wifi_rssi=" + wifi_rssi + ", bluetooth_rssi="
				+ bluetooth_rssi + ", version=" + version + ", app_user_id="
				+ app_user_id + "]";
	}

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getRoomID() {
		return roomid;
	}

	public void setRoomID(String roomid) {
		this.roomid = roomid;
	}

	public String getDeviceMAC() {
		return devicemac;
	}

	public void setDeviceMAC(String devicemac) {
		this.devicemac = devicemac;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSSID() {
		return ssid;
	}

	public void setSSID(String ssid) {
		this.ssid = ssid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTimer() {
		return timer;
	}

	public void setTimer(String timer) {
		this.timer = timer;
	}

	public String getWifiRssi() {
		return wifi_rssi;
	}

	public void setWifiRssi(String wifi_rssi) {
		this.wifi_rssi = wifi_rssi;
	}

	public String getBluetoothRssi() {
		return bluetooth_rssi;
	}

	public void setBluetoothRssi(String bluetooth_rssi) {
		this.bluetooth_rssi = bluetooth_rssi;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getApp_user_id() {
		return app_user_id;
	}

	public void setApp_user_id(String app_user_id) {
		this.app_user_id = app_user_id;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	@Override
	public int describeContents() {

		// Returns 0 because the parcel carries only strings and no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the contract with the Parcel constructor.
		dest.writeString(id);
		dest.writeString(province);
		dest.writeString(city);
		dest.writeString(project);
		dest.writeString(roomid);

		dest.writeString(devicemac);
		dest.writeString(description);
		dest.writeString(ssid);
		dest.writeString(type);

		dest.writeString(timer);
		dest.writeString(wifi_rssi);
		dest.writeString(bluetooth_rssi);
		dest.writeString(version);
		dest.writeString(app_user_id);

	}

	/**
	 * Android locates this field by the name CREATOR when unparcelling, so it must stay public
	 * static.
	 */
	public static final Creator<UserDoorDeviceInfo> CREATOR = new Creator<UserDoorDeviceInfo>() {

		@Override
		public UserDoorDeviceInfo[] newArray(int size) {

			return new UserDoorDeviceInfo[size];
		}

		@Override
		public UserDoorDeviceInfo createFromParcel(Parcel source) {

			return new UserDoorDeviceInfo(source);
		}

	};

}
