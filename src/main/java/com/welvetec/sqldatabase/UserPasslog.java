/*
 * Carries one door pass record for Gson and for Parcelable transfer between Android components.
 * Fields marked Expose are the ones sent out, several under other JSON keys, while id, status and
 * index carry no Expose. The Parcel constructor and writeToParcel move all ten fields in one fixed
 * order. equals and hashCode treat two records as the same pass when user, device mac, creation
 * time and pass method match.
 */
package com.welvetec.sqldatabase;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserPasslog implements Parcelable {
    /**
     * id, status and index lack Expose, so a Gson built with excludeFieldsWithoutExposeAnnotation
     * skips them on both read and write.
     */
    public long id;
    public String status;
    public String index;
    @Expose
    public String app_user_id;
    @Expose
    public String room_id;
    @Expose
    public String server_id;
    /**
     * Sent and read under the JSON key "mac".
     */
    @Expose
    @SerializedName("mac")
    public String device_mac;
    /**
     * Sent and read under the JSON key "created_time".
     */
    @Expose
    @SerializedName("created_time")
    public String create_time;
    /**
     * Sent and read under the JSON key "pass_type".
     */
    @Expose
    @SerializedName("pass_type")
    public String pass_method;
    /**
     * A primitive int, so it reads 0 when absent from the JSON.
     */
    @Expose
    public int pass_result_code;

    public UserPasslog() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getAppUserID() {
        return app_user_id;
    }

    public void setAppUserID(String app_user_id) {
        this.app_user_id = app_user_id;
    }

    public String getRoomID() {
        return room_id;
    }

    public void setRoomID(String roomid) {
        this.room_id = roomid;
    }

    public String getServerID() {
        return server_id;
    }

    public void setServerID(String serverid) {
        this.server_id = serverid;
    }

    public String getDeviceMac() {
        return device_mac;
    }

    public void setDeviceMac(String devicemac) {
        this.device_mac = devicemac;
    }

    public String getCreateTime() {
        return create_time;
    }

    public void setCreateTime(String time) {
        this.create_time = time;
    }

    public String getPassMethod() {
        return pass_method;
    }

    public void setPassMethod(String method) {
        this.pass_method = method;
    }

    public int getPass_result_code() {
        return pass_result_code;
    }

    public void setPass_result_code(int pass_result_code) {
        this.pass_result_code = pass_result_code;
    }

    /**
     * The read order is one long, then eight strings from status to pass_method, then one int. It
     * must match writeToParcel exactly, since parcels are positional.
     */
    public UserPasslog(Parcel in) {
        id = in.readLong();
        status = in.readString();
        index = in.readString();
        app_user_id = in.readString();
        room_id = in.readString();
        server_id = in.readString();
        device_mac = in.readString();
        create_time = in.readString();
        pass_method = in.readString();
        pass_result_code = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract with the Parcel constructor.
        dest.writeLong(id);
        dest.writeString(status);
        dest.writeString(index);
        dest.writeString(app_user_id);
        dest.writeString(room_id);
        dest.writeString(server_id);
        dest.writeString(device_mac);
        dest.writeString(create_time);
        dest.writeString(pass_method);
        dest.writeInt(pass_result_code);
    }

    /**
     * Android finds this field by its name when rebuilding a UserPasslog from a parcel.
     */
    public static final Creator<UserPasslog> CREATOR = new Creator<UserPasslog>() {
        @Override
        public UserPasslog createFromParcel(Parcel source) {
            return new UserPasslog(source);
        }

        @Override
        public UserPasslog[] newArray(int size) {
            return new UserPasslog[size];
        }
    };

    @Override
    public String toString() {
        return "UserPasslog{" +
                "id=" + id +
                ", status='" + status + '\'' +
                ", index='" + index + '\'' +
                ", app_user_id='" + app_user_id + '\'' +
                ", room_id='" + room_id + '\'' +
                ", server_id='" + server_id + '\'' +
                ", device_mac='" + device_mac + '\'' +
                ", create_time='" + create_time + '\'' +
                ", pass_method='" + pass_method + '\'' +
                ", pass_result_code=" + pass_result_code +
                '}';
    }


    /**
     * Compares only app_user_id, device_mac, create_time and pass_method, each null-safe, so two
     * nulls count as equal. Records that differ only in id, status, index, room_id, server_id or
     * pass_result_code are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserPasslog that = (UserPasslog) o;

        if (app_user_id != null ? !app_user_id.equals(that.app_user_id) : that.app_user_id != null)
            return false;
        if (device_mac != null ? !device_mac.equals(that.device_mac) : that.device_mac != null)
            return false;
        if (create_time != null ? !create_time.equals(that.create_time) : that.create_time != null)
            return false;
        return pass_method != null ? pass_method.equals(that.pass_method) : that.pass_method == null;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, in the same order, so equal records hash alike. For
        // example, all four being null gives 0.
        int result = app_user_id != null ? app_user_id.hashCode() : 0;
        result = 31 * result + (device_mac != null ? device_mac.hashCode() : 0);
        result = 31 * result + (create_time != null ? create_time.hashCode() : 0);
        result = 31 * result + (pass_method != null ? pass_method.hashCode() : 0);
        return result;
    }
}
