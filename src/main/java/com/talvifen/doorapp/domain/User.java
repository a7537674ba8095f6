/*
 * Holds the logged-in user's profile for the user table, keyed by account. It is filled from the
 * server's login JSON by initWithJson or through the setters. Columns are declared by Column
 * annotations on the getters. ownerInfos has neither a Column annotation nor a setter and is set
 * only by initWithJson.
 */
package com.talvifen.doorapp.domain;

import com.talvifen.doorapp.bean.Owner;
import com.talvifen.doorapp.db.annotation.Column;
import com.talvifen.doorapp.db.annotation.PrimaryKey;
import com.talvifen.doorapp.db.annotation.Table;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 登录用户，账号为主键
 */
@Table(name = "user")
public class User implements Serializable {

	private String userId;
	private String userAccount;
	private String token;
	private String userName;
	private String fullName;
	private String adapterAccount;
	private String isBind;
	/** "1" 已登录，"0" 已退出 */
	private String loginStatus;
	private String userAvatar;
	private String projectName;
	private List<Owner> ownerInfos;

	/**
	 * 由服务器返回的用户json初始化
	 */
	public void initWithJson(String json) {
		// Missing keys become empty strings. loginStatus is not in the JSON mapping and keeps its
		// earlier value. If the text is not a JSON object, nothing is set.
		try {
			JSONObject object = new JSONObject(json);
			// The server key memberId feeds userId and nickname feeds userName; the other keys
			// match their field names.
			userId = object.optString("memberId");
			userAccount = object.optString("userAccount");
			token = object.optString("token");
			userName = object.optString("nickname");
			fullName = object.optString("fullName");
			adapterAccount = object.optString("adapterAccount");
			isBind = object.optString("isBind");
			userAvatar = object.optString("userAvatar");
			projectName = object.optString("projectName");
			JSONArray owners = object.optJSONArray("ownerInfos");
			// ownerInfos is replaced only when the key holds an array and otherwise keeps its
			// earlier value. Gson needs the TypeToken to know the element type is Owner, since the
			// generic type is erased at runtime. A Gson failure is caught after the other fields
			// are already set and leaves the list unchanged.
			if (owners != null) {
				ownerInfos = new Gson().fromJson(owners.toString(), new TypeToken<List<Owner>>() {
				}.getType());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Column(name = "userId")
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * The account, not userId, is the primary key; EbeiApplication also looks users up and names
	 * databases by account.
	 */
	@PrimaryKey
	@Column(name = "userAccount")
	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	@Column(name = "token")
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	@Column(name = "userName")
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Column(name = "fullName")
	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	@Column(name = "adapterAccount")
	public String getAdapterAccount() {
		return adapterAccount;
	}

	public void setAdapterAccount(String adapterAccount) {
		this.adapterAccount = adapterAccount;
	}

	@Column(name = "isBind")
	public String getIsBind() {
		return isBind;
	}

	public void setIsBind(String isBind) {
		this.isBind = isBind;
	}

	@Column(name = "loginStatus")
	public String getLoginStatus() {
		return loginStatus;
	}

	public void setLoginStatus(String loginStatus) {
		this.loginStatus = loginStatus;
	}

	@Column(name = "userAvatar")
	public String getUserAvatar() {
		return userAvatar;
	}

	public void setUserAvatar(String userAvatar) {
		this.userAvatar = userAvatar;
	}

	@Column(name = "projectName")
	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public List<Owner> getOwnerInfos() {
		return ownerInfos;
	}
}
