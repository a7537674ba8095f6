/*
 * Provides one shared DAO for stored AppInfo rows, bound to the helper from
 * CommonDBHelper.getDBHelper() when the instance is built. The DAO registers itself with
 * CommonDBHelper, so DBChange() can drop the cached instance and the next getInstance() builds one
 * on the current database.
 */
package com.talvifen.doorapp.domain.dao;

import com.talvifen.doorapp.db.CommonDBHelper;
import com.talvifen.doorapp.db.DBChangeInterface;
import com.talvifen.doorapp.db.dao.BaseDBDaoImpl;
import com.talvifen.doorapp.domain.AppInfo;

import java.util.List;

/**
 * 已安装的轻应用
 */
public class AppInfoDao extends BaseDBDaoImpl<AppInfo> implements DBChangeInterface {

	private static AppInfoDao mAppInfoDao;

	public static synchronized AppInfoDao getInstance() {
		if (mAppInfoDao == null) {
			mAppInfoDao = new AppInfoDao();
		}
		return mAppInfoDao;
	}

	private AppInfoDao() {
		super(CommonDBHelper.getDBHelper(), AppInfo.class);
		CommonDBHelper.addToDaoManager(this);
	}

	@Override
	public void DBChange() {
		mAppInfoDao = null;
	}

	/**
	 * 应用列表，groupId 为空时返回全部
	 */
	public List<AppInfo> getAppList(String groupId) {
		if (groupId == null) {
			return queryList(null, null, null);
		}
		return queryList(null, "groupId = ?", new String[]{groupId});
	}
}
