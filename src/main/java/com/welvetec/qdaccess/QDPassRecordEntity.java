package com.welvetec.qdaccess;

/**
 * One pass record: reported by a lock, or made by the app for a failed attempt
 * (passby_method "0"). A record with method "12" carries the result code of the method-"10"
 * record of the same time in app_user_id.
 */
public class QDPassRecordEntity {
    public String record_index;
    public String app_user_id;
    public String server_id;
    public String room_id;
    public String mac_addr;
    /** Epoch seconds as text. */
    public String create_time;
    public String passby_method;
    public int pass_result_code;

    @Override
    public String toString() {
        return "QDPassRecordEntity{record_index=" + record_index + ", app_user_id=" + app_user_id + ", mac_addr=" + mac_addr
                + ", create_time=" + create_time + ", passby_method=" + passby_method + ", pass_result_code=" + pass_result_code + '}';
    }
}
