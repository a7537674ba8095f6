/*
 * Holds one visitor record as strings: name, phone, reason, expiry date, record id, available
 * count and creation date. It is filled either field by field through setters or from a JSON
 * string through initWithJson. Because it is Serializable, it can be put into an Intent extra, as
 * the record list screen does when a row is picked.
 */
package com.talvifen.doorapp.view.opendoor;

import com.talvifen.library.util.StringUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitiorRecord implements Serializable {

    /**
     * The fields are package-private, so classes in the same package can read or write them
     * directly, bypassing the setters.
     */
    String nid;
    String visitorName;
    String visitorPhone;
    String visitorReason;
    String expiryDate;
    /**
     * The count is kept as text. The list adapter parses it and shows half of it. A record built
     * from a number gets it through string concatenation, so 4 becomes "4".
     */
    String availableNum;
    String createDate;

    /**
     * Every field starts null until a setter or initWithJson fills it.
     */
    public VisitiorRecord() {

    }

    public String getVisitorName() {
        return visitorName;
    }

    public void setVisitorName(String visitorName) {
        this.visitorName = visitorName;
    }

    public String getVisitorReason() {
        return visitorReason;
    }

    public void setVisitorReason(String visitorReason) {
        this.visitorReason = visitorReason;
    }

    public String getVisitorPhone() {
        return visitorPhone;
    }

    public void setVisitorPhone(String visitorPhone) {
        this.visitorPhone = visitorPhone;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getNid() {
        return nid;
    }

    public void setNid(String nid) {
        this.nid = nid;
    }

    public String getAvailableNum() {
        return availableNum;
    }

    public void setAvailableNum(String availableNum) {
        this.availableNum = availableNum;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    /**
     * Reads "visitor", "visitReason", "telephone", "availDate", "visitId", "availNumber" and
     * "createDate" into the corresponding fields. Missing keys leave their fields as they were, and null
     * or empty input returns at once. A parse error is only printed, so the object may end up
     * partly filled.
     */
    public void initWithJson(String jsonString) {

        if (StringUtil.isStringNullOrEmpty(jsonString)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            if (jsonObject.has("visitor")) {
                setVisitorName(jsonObject.optString("visitor"));
            }

            if (jsonObject.has("visitReason")) {
                setVisitorReason(jsonObject.optString("visitReason"));
            }

            if (jsonObject.has("telephone")) {
                setVisitorPhone(jsonObject.optString("telephone"));
            }

            // The availDate key becomes expiryDate, which the adapter cuts to its first ten
            // characters for display.
            if (jsonObject.has("availDate")) {
                setExpiryDate(jsonObject.optString("availDate"));
            }

            // The visitId key becomes nid, the record's identifier.
            if (jsonObject.has("visitId")) {
                setNid(jsonObject.optString("visitId"));
            }

            if (jsonObject.has("availNumber")) {
                setAvailableNum(jsonObject.optString("availNumber"));
            }

            if (jsonObject.has("createDate")) {
                setCreateDate(jsonObject.optString("createDate"));
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

}
