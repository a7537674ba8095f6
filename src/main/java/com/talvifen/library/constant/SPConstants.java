/*
 * String keys for channel, style, user, token and project values, many named for shared
 * preferences, together with two login-state codes and the int request codes for camera, video,
 * voice, pick and other requests.
 */
package com.talvifen.library.constant;

public class SPConstants {

    public static final String SHARED_PRE_CHANNEL_ID_KEY = "channel_id";
    public static final String SHARED_PRE_CHANNEL_STYLE = "channel_style";

    /**
     * Login and logout states are the strings "0" and "1", not booleans or ints, so compare them
     * with equals.
     */
    public static final String LOGIN_STATE = "0";
    public static final String LOGOUT_STATE = "1";
    public static final String IS_LIGHT_STATUS_BAR = "IS_LIGHT_STATUS_BAR";
    public static final String IS_FIT_STATUS_BAR = "IS_FIT_STATUS_BAR";

    public static final String APP_ID = "appId";
    public static final String USER_ACCOUNT = "userAccount";
    public static final String USER_ID = "userId";
    public static final String USER_NAME = "userName";
    public static final String USER_SIG = "userSig";
    public static final String CLIENT_TOKEN = "token";
    public static final String PROJECT = "project";
    public static final String PROJECT_ID = "projectId";

    public static final String PHOTOS_KEY = "PHOTOS_KEY";
    public static final String FILE_TYPE = "fileType";

    /**
     * The request codes are consecutive, 0x112 to 0x116 (274 to 278), so each one can be told
     * apart when a result comes back.
     */
    public static final int REQUEST_CAMERA = 0x112;
    public static final int REQUEST_VIDEO = 0x113;
    public static final int REQUEST_VOICE = 0x114;
    public static final int REQUEST_PICK = 0x115;
    public static final int REQUEST_OTHER = 0x116;

}
