/*
 * Holds one room location entry for a user: an app user id, a build unit id and a password digit
 * count. Gson maps two of the fields to JSON keys with the same names.
 */
package com.welvetec.sqldatabase;

import com.google.gson.annotations.SerializedName;

public final class UserRoomLocationInfo {
	private String app_user_id;// 帐号 ID
	/**
	 * Boxed, so it can be null; insertRoomLocationInfos never writes it.
	 */
	private  Integer id;
	@SerializedName("password_num")
	private int password_num;// 密码位数
	@SerializedName("project_group_build_unit_id")
	private long project_group_build_unit_id;// 单位ID

	public final Integer getId() {
		return id;
	}

	public final void setId(Integer id) {
		this.id = id;
	}

	public final String getApp_user_id() {
		return app_user_id;
	}

	public final void setApp_user_id(String app_user_id) {
		this.app_user_id = app_user_id;
	}

	public final long getProject_group_build_unit_id() {
		return project_group_build_unit_id;
	}

	public final void setProject_group_build_unit_id(
			long project_group_build_unit_id) {
		this.project_group_build_unit_id = project_group_build_unit_id;
	}

	public final int getPassword_num() {
		return password_num;
	}

	public final void setPassword_num(int password_num) {
		this.password_num = password_num;
	}

}
