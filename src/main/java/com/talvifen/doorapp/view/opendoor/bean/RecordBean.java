/*
 * Wraps the visitor list in data, with one DataBean per pass: visitor, phone, reason, usage count
 * and dates. status and message have no getters, so callers can read only getData(); every field
 * has a getter and no setter.
 */
package com.talvifen.doorapp.view.opendoor.bean;

import java.util.List;

/**
 * Response of the owner's past visitors (crmVisitPass/getVisitors): one entry per pass issued.
 */
public class RecordBean {

    private String status;
    private String message;
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private String visitId;
        private String visitor;
        private String telephone;
        private String visitReason;
        /**
         * A primitive int, so it reads 0 when never set, while the String fields read null.
         */
        private int availNumber;
        private String availDate;
        private String createDate;

        public String getVisitId() {
            return visitId;
        }

        public String getVisitor() {
            return visitor;
        }

        public String getTelephone() {
            return telephone;
        }

        public String getVisitReason() {
            return visitReason;
        }

        public int getAvailNumber() {
            return availNumber;
        }

        public String getAvailDate() {
            return availDate;
        }

        public String getCreateDate() {
            return createDate;
        }
    }
}
