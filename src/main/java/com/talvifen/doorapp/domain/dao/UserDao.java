/*
 * Provides a shared DAO for User rows looked up by userAccount. It is registered with
 * CommonDBHelper, so DBChange() drops the cached instance and a later getInstance() opens it on
 * the current database helper.
 */
package com.talvifen.doorapp.domain.dao;

import android.content.ContentValues;

import com.talvifen.doorapp.db.CommonDBHelper;
import com.talvifen.doorapp.db.DBChangeInterface;
import com.talvifen.doorapp.db.dao.BaseDBDaoImpl;
import com.talvifen.doorapp.domain.User;

/**
 * 用户表操作，数据库随账号切换
 */
public class UserDao extends BaseDBDaoImpl<User> implements DBChangeInterface {

	private static UserDao mUserDao;

	public static synchronized UserDao getInstance() {
		if (mUserDao == null) {
			mUserDao = new UserDao();
		}
		return mUserDao;
	}

	private UserDao() {
		super(CommonDBHelper.getDBHelper(), User.class);
		CommonDBHelper.addToDaoManager(this);
	}

	@Override
	public void DBChange() {
		mUserDao = null;
	}

	public User getUserByAccount(String account) {
		return query(null, "userAccount = ?", new String[]{account});
	}

	/**
	 * 标记该账号已退出
	 */
	public long setUserLogout(String account) {
		ContentValues cv = new ContentValues();
		cv.put("loginStatus", "0");
		// Sets loginStatus to '0' on every row with this account and returns the base update
		// result as a long.
		return update(cv, "userAccount = ?", new String[]{account});
	}
}
