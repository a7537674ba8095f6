package com.welvetec.opendoor.v4;

/**
 * The user opening a door: the host app's (outer) user id and the numeric id the locks know.
 */
public class UserInfo {
    private String outer_app_user_id;
    private long userId;

    public String getOuter_app_user_id() {
        return outer_app_user_id;
    }

    public void setOuter_app_user_id(String outer_app_user_id) {
        this.outer_app_user_id = outer_app_user_id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
