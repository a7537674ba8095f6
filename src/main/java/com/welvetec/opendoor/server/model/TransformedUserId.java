/*
 * Reply carrying the server's numeric app_user_id, which ServiceFactory saves against the external
 * id.
 */
package com.welvetec.opendoor.server.model;

public class TransformedUserId extends BaseResponse {
    private long app_user_id;

    public long getApp_user_id() {
        return app_user_id;
    }

    public void setApp_user_id(long app_user_id) {
        this.app_user_id = app_user_id;
    }
}
