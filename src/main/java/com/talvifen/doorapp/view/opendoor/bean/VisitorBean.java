/*
 * Holds a status string, a message string and a nested DataBean. The DataBean carries one visit's
 * details: ids, names, location, telephones, device passwords, a code path, dates and two
 * counters. Both classes only store values through plain getters and setters. Both are
 * Serializable, so a whole VisitorBean, including its nested data, can be written with Java object
 * serialization.
 */
package com.talvifen.doorapp.view.opendoor.bean;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM computes one from the class structure. Adding,
 * removing or retyping a field changes that value, and serialized copies made before the change
 * then fail to deserialize.
 */
public class VisitorBean implements Serializable {

    private String status;
    private String message;
    /**
     * Stays null until setData is called, and getData returns it as stored. Callers must check for
     * null before reading any visit field through it.
     */
    private DataBean data;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * This class must itself implement Serializable because VisitorBean holds it in a
     * non-transient field. Without that, serializing the outer bean throws
     * NotSerializableException.
     */
    public static class DataBean implements Serializable {

        private String visitId;
        private String ownerName;
        private String location;
        private String visitor;
        private String createDate;
        private String devicePwds;
        private String telephone;
        private String visitReason;
        /**
         * availNumber and leaveNumber are primitive ints, so when unset they read as 0 rather than
         * null, unlike every String field in this class.
         */
        private int availNumber;
        private String availDate;
        private int leaveNumber;
        private String ownerTel;
        private String codePath;

        public int getLeaveNumber() {
            return leaveNumber;
        }

        public void setLeaveNumber(int leaveNumber) {
            this.leaveNumber = leaveNumber;
        }

        public String getDevicePwds() {
            return devicePwds;
        }

        public void setDevicePwds(String devicePwds) {
            this.devicePwds = devicePwds;
        }

        public String getAvailDate() {
            return availDate;
        }

        public void setAvailDate(String availDate) {
            this.availDate = availDate;
        }

        public String getOwnerTel() {
            return ownerTel;
        }

        public void setOwnerTel(String ownerTel) {
            this.ownerTel = ownerTel;
        }

        public String getTelephone() {
            return telephone;
        }

        public void setTelephone(String telephone) {
            this.telephone = telephone;
        }

        public String getVisitReason() {
            return visitReason;
        }

        public void setVisitReason(String visitReason) {
            this.visitReason = visitReason;
        }

        public int getAvailNumber() {
            return availNumber;
        }

        public void setAvailNumber(int availNumber) {
            this.availNumber = availNumber;
        }

        public String getCodePath() {
            return codePath;
        }

        public void setCodePath(String codePath) {
            this.codePath = codePath;
        }

        public String getVisitId() {
            return visitId;
        }

        public void setVisitId(String visitId) {
            this.visitId = visitId;
        }

        public String getOwnerName() {
            return ownerName;
        }

        public void setOwnerName(String ownerName) {
            this.ownerName = ownerName;
        }

        public String getLocation() {
            return location;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public String getVisitor() {
            return visitor;
        }

        public void setVisitor(String visitor) {
            this.visitor = visitor;
        }

        public String getCreateDate() {
            return createDate;
        }

        public void setCreateDate(String createDate) {
            this.createDate = createDate;
        }
    }

}
