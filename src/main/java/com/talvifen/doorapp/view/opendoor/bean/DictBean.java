package com.talvifen.doorapp.view.opendoor.bean;

import java.util.List;

/**
 * Response of the dictionary list (tsDictDetail/getListByMap): one entry per detail, its text in
 * detail_name.
 */
public class DictBean {

    private String status;
    private List<DataBean> data;

    /**
     * Null when the response has no data list.
     */
    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        /**
         * Named after the response key detail_name, hence the snake_case.
         */
        private String detail_name;

        public String getDetail_name() {
            return detail_name;
        }
    }
}
