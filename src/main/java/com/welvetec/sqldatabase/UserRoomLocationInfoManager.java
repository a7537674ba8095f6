/*
 * Stores room location entries in the userroomlocationinfo table and replaces what is already
 * stored for a user. The one public write method deletes that user's rows and then bulk-inserts
 * the new list through DatabaseManager.
 */
package com.welvetec.sqldatabase;

import android.content.ContentValues;

import com.welvetec.opendoor.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 用户房间位置信息管理
 * 
 * 
 */
public final class UserRoomLocationInfoManager {

	private UserRoomLocationInfoManager() {
	}

	private static final class UserRoomLocationInfoManagerHolder {
		public static UserRoomLocationInfoManager instance = new UserRoomLocationInfoManager();
	}

	public static UserRoomLocationInfoManager getInstance() {
		return UserRoomLocationInfoManagerHolder.instance;
	}

	/**
	 * 替换该用户的房间位置信息
	 */
	public final synchronized void insertRoomLocationInfos(
			List<UserRoomLocationInfo> list) {
		// Null or empty input returns without deleting anything; the method is synchronized on the
		// single instance, so two calls cannot interleave their delete and insert.
		if (list != null && list.size() > 0) {
			// The user id comes from the first element only, so entries for other users in the
			// same list are inserted without their old rows being removed.
			String app_user_id = list.get(0).getApp_user_id();
			DatabaseManager.getInstance().deleteWhere(
					"userroomlocationinfo",
					"app_user_id = ?",
					new String[] { app_user_id });
			List<ContentValues> cvs = new ArrayList<ContentValues>();
			for (UserRoomLocationInfo mRoomLocationInfo : list) {
				ContentValues p_cv = new ContentValues();
				p_cv.put("app_user_id", mRoomLocationInfo.getApp_user_id());
				p_cv.put("project_group_build_unit_id", mRoomLocationInfo.getProject_group_build_unit_id());
				p_cv.put("password_num", mRoomLocationInfo.getPassword_num());
				cvs.add(p_cv);
			}
			boolean result = DatabaseManager.getInstance().insertAll(
					"userroomlocationinfo", cvs);
			Logger.log("QC202/UserRoomLocationInfoManager",
					"insertUserRoomLocationInfos...result:" + result);
		}
	}


}
