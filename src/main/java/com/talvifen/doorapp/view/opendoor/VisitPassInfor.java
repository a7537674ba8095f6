/*
 * Holds one visitor pass as strings and can fill itself from a JSON object string. Instances are
 * Serializable, so they can be stored in an Intent or Bundle. initWithJson copies only the keys
 * that are present and leaves every other field untouched, so it can be applied on top of values
 * set earlier through the setters.
 */
package com.talvifen.doorapp.view.opendoor;

import com.talvifen.library.util.StringUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitPassInfor implements Serializable{

	/**
	 * A fixed serial version keeps the serialized form stable for as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String houseInfoId;
	private String ownerId;
	private String projected;
	private String visitor;
	private String telephone;
	private String availNumber;
	private String availDate;
	private String visitReason;

	private String houseInfoName;
	private String passId;
	private String createDate;
	private String picPath;

	public String getHouseInfoName() {
		return houseInfoName;
	}

	public void setHouseInfoName(String houseInfoName) {
		this.houseInfoName = houseInfoName;
	}

	public String getPicPath() {
		return picPath;
	}

	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}

	public String getPassId() {
		return passId;
	}

	public void setPassId(String passId) {
		this.passId = passId;
	}

	public String getProjected() {
		return projected;
	}

	public void setProjected(String projected) {
		this.projected = projected;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getHouseInfoId() {
		return houseInfoId;
	}

	public void setHouseInfoId(String houseInfoId) {
		this.houseInfoId = houseInfoId;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getVisitor() {
		return visitor;
	}

	public void setVisitor(String visitor) {
		this.visitor = visitor;
	}

	public String getAvailNumber() {
		return availNumber;
	}

	public void setAvailNumber(String availNumber) {
		this.availNumber = availNumber;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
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

	/**
	 * Six keys go into the fields of the same name. "codePath" lands in picPath and "location" in
	 * houseInfoName. ownerId, houseInfoId, projected and passId are never read here and keep
	 * whatever the setters gave them. Null or empty input returns at once. Malformed JSON throws
	 * while the JSONObject is being built, before any field changes, and the error is only
	 * printed.
	 */
	public void initWithJson(String jsonString) {

		if (StringUtil.isStringNullOrEmpty(jsonString)) {
			return;
		}

		try {
			JSONObject jsonObject = new JSONObject(jsonString);

			// The has() check matters because optString returns an empty string for a missing key.
			// For example, {"visitor":"A"} sets only visitor and leaves an availDate set earlier
			// in place instead of blanking it.
			if (jsonObject.has("availDate")) {
				setAvailDate(jsonObject.optString("availDate"));
			}

			if (jsonObject.has("availNumber")) {
				setAvailNumber(jsonObject.optString("availNumber"));
			}

			if (jsonObject.has("codePath")) {
				setPicPath(jsonObject.optString("codePath"));
			}

			if (jsonObject.has("createDate")) {
				setCreateDate(jsonObject.optString("createDate"));
			}

			if (jsonObject.has("location")) {
				setHouseInfoName(jsonObject.optString("location"));
			}

			if (jsonObject.has("visitReason")) {
				setVisitReason(jsonObject.optString("visitReason"));
			}

			if (jsonObject.has("telephone")) {
				setTelephone(jsonObject.optString("telephone"));
			}

			if (jsonObject.has("visitor")) {
				setVisitor(jsonObject.optString("visitor"));
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

}
