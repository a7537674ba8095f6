/*
 * Stores the strings for one visitor entry (visitor name, dates, day limit, telephone, reason,
 * address, use count and several ids), each starting as null. Values come in and go out only
 * through matching getter and setter pairs, with no checks, conversion or defaults.
 */
package com.talvifen.doorapp.view.opendoor.bean;

public class PostVisitorBean {

    private String visitor;
    /**
     * The field name begins with a capital letter, but its accessors are getExpiryDate and
     * setExpiryDate, so any code that maps fields by their declared name sees ExpiryDate, not
     * expiryDate.
     */
    private String ExpiryDate;
    private String limitDay;
    private String telephone;
    private String availDate;
    private String visitReason;
    private String appletId;
    /**
     * The field is spelled houseinfoId in lower case, while its accessors use the mixed-case
     * spelling getHouseInfoId and setHouseInfoId.
     */
    private String houseinfoId;
    private String ownerId;
    private String projectId;

    private String address;
    /**
     * Kept here as a String, whereas VisitorBean.DataBean stores availNumber as an int, so code
     * moving the value between the two beans has to convert it.
     */
    private String availNumber;

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getHouseInfoId() {
        return houseinfoId;
    }

    public void setHouseInfoId(String houseinfoId) {
        this.houseinfoId = houseinfoId;
    }

    public String getAvailNumber() {
        return availNumber;
    }

    public void setAvailNumber(String availNumber) {
        this.availNumber = availNumber;
    }

    public String getVisitor() {
        return visitor;
    }

    public void setVisitor(String visitor) {
        this.visitor = visitor;
    }

    public String getExpiryDate() {
        return ExpiryDate;
    }

    public void setExpiryDate(String ExpiryDate) {
        this.ExpiryDate = ExpiryDate;
    }

    public String getLimitDay() {
        return limitDay;
    }

    public void setLimitDay(String limitDay) {
        this.limitDay = limitDay;
    }

    public String getAvailDate() {
        return availDate;
    }

    public void setAvailDate(String availDate) {
        this.availDate = availDate;
    }

    public String getVisitReason() {
        return visitReason;
    }

    public void setVisitReason(String visitReason) {
        this.visitReason = visitReason;
    }

    public String getAppletId() {
        return appletId;
    }

    public void setAppletId(String appletId) {
        this.appletId = appletId;
    }

}
