/*
 * Keeps one process-wide SQLite helper whose file is named after a user account, so each account
 * has its own database with the User, AppInfo, EMessage and CrashInfo tables. getDBHelper derives
 * the name, creates the helper lazily and rebuilds it when the name differs from the open one.
 * changeDBHelper notifies registered listeners, closes the helper and forgets the name, then opens
 * the database for the new account.
 */
package com.talvifen.doorapp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.domain.AppInfo;
import com.talvifen.doorapp.domain.CrashInfo;
import com.talvifen.doorapp.domain.EMessage;
import com.talvifen.doorapp.domain.User;
import com.talvifen.library.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class CommonDBHelper extends DBSQLiteOpenHelper {

	private static final Class<?>[] model_Classes = { User.class,
			AppInfo.class, EMessage.class, CrashInfo.class };
	private static CommonDBHelper DBHelper;

	private static Context mContext;
	/**
	 * 用户数据库名称
	 */
	private static String DB_NAME = "";
	public static final String DB_NAME_SUFFIX = "_ebei";

	/**
	 * 数据库版本
	 */
	private final static int DB_VERSION = 4;

	private static List<DBChangeInterface> daoManager = new ArrayList<DBChangeInterface>();

	public CommonDBHelper() {
		super(mContext, DB_NAME, null, DB_VERSION, model_Classes);
		// Opening the writable database here makes onCreate or onUpgrade run during construction
		// rather than on the first query.
		getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		super.onCreate(db);
	}

	/**
	 * 获取数据库操作对象
	 * 
	 * @return
	 */
	public static CommonDBHelper getDBHelper(String account) {
		if (mContext == null) {
			mContext = EbeiApplication.getContext();
		}
		if (StringUtil.isStringNullOrEmpty(account)) {
			account = EbeiApplication.getUserAccount();
		}
		// The name is derived only while it is empty, so for account "user01" it becomes
		// "user01_ebei.db". After that it stays fixed until changeDBHelper clears it, which means
		// a different account passed here alone does not switch databases.
		if (StringUtil.isStringNullOrEmpty(DB_NAME) && !StringUtil.isStringNullOrEmpty(account)) {
			DB_NAME = account + DB_NAME_SUFFIX + ".db";
		}
		if (mContext != null && !StringUtil.isStringNullOrEmpty(DB_NAME)) {
			if (DBHelper == null) {
				DBHelper = new CommonDBHelper();
			} else if (DBHelper != null
					&& !DB_NAME.equals(DBHelper.getDatabaseName())) {
				DBHelper.close();
				DBHelper = new CommonDBHelper();
			}

		}
		// This is null when no context or account is available, because no helper is built then.
		return DBHelper;
	}

	public static CommonDBHelper getDBHelper() {
		return getDBHelper(null);
	}

	/**
	 * 切换数据库成另一个用户
	 */
	public static void changeDBHelper(String account) {

		if (DBHelper != null) {
			// Listeners are told before the close so they can let go of the old database; the list
			// is then cleared, so each listener must register again.
			for (DBChangeInterface dbManager : daoManager) {
				dbManager.DBChange();
			}
			DBHelper.close();
			// Clearing the name lets the following getDBHelper call derive it from the new
			// account.
			DB_NAME = null;
			DBHelper = null;
		}
		daoManager.clear();
		getDBHelper(account);
	}

	/**
	 * 获取数据库名
	 * 
	 * @return
	 */
	public static String getDbName() {
		return DB_NAME;
	}

	/**
	 * 添加操作对象
	 * 
	 * @param dbChange
	 */
	public static void addToDaoManager(DBChangeInterface dbChange) {
		daoManager.add(dbChange);
	}

	/**
	 * 获取数据库版本
	 * 
	 * @return
	 */
	public static int getDbVersion() {
		return DB_VERSION;
	}
}
