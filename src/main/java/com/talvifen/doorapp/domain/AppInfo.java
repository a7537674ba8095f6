/*
 * Holds one light app's fields, filled from a JSON object by initWithJson or through the setters.
 * The Column annotations on its getters map it to the app_info table, with appId marked as primary
 * key. No getter or setter checks or converts a value.
 */
package com.talvifen.doorapp.domain;

import com.talvifen.doorapp.db.annotation.Column;
import com.talvifen.doorapp.db.annotation.PrimaryKey;
import com.talvifen.doorapp.db.annotation.Table;

import org.json.JSONObject;

/**
 * 轻应用，appType "0" 网页应用，"1" 离线包
 */
@Table(name = "app_info")
public class AppInfo {

	private String appId;
	private String appName;
	private String appLogo;
	private String appUrl;
	private String appType;
	private String appDesc;
	private String companyName;
	private String version;
	private String updateTime;
	private String groupId;
	private String groupName;

	/**
	 * new JSONObject either succeeds before any field is set or throws, so either all eleven
	 * fields are set or, after a logged error, none. optString turns a missing key into an empty
	 * string and a JSON null into the text null.
	 */
	public void initWithJson(String json) {
		try {
			JSONObject object = new JSONObject(json);
			appId = object.optString("appId");
			appName = object.optString("appName");
			appLogo = object.optString("appLogo");
			appUrl = object.optString("appUrl");
			appType = object.optString("appType");
			appDesc = object.optString("appDesc");
			companyName = object.optString("companyName");
			version = object.optString("version");
			updateTime = object.optString("updateTime");
			groupId = object.optString("groupId");
			groupName = object.optString("groupName");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each Column name equals the JSON key that initWithJson reads into the same field.
	 */
	@PrimaryKey
	@Column(name = "appId")
	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	@Column(name = "appName")
	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	@Column(name = "appLogo")
	public String getAppLogo() {
		return appLogo;
	}

	public void setAppLogo(String appLogo) {
		this.appLogo = appLogo;
	}

	@Column(name = "appUrl")
	public String getAppUrl() {
		return appUrl;
	}

	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}

	@Column(name = "appType")
	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	@Column(name = "appDesc")
	public String getAppDesc() {
		return appDesc;
	}

	public void setAppDesc(String appDesc) {
		this.appDesc = appDesc;
	}

	@Column(name = "companyName")
	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	@Column(name = "version")
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Column(name = "updateTime")
	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	@Column(name = "groupId")
	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	@Column(name = "groupName")
	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
}
