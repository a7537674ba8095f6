/*
 * Keeps process-wide static state: the application context, a cached current user, the list of
 * live activities and a map of global dialogs. A lifecycle callback registered in onCreate keeps
 * that list ordered with the most recently resumed activity last. The same callback counts started
 * activities to store foreground or background in a preference, and starts vendor push once when
 * an activity is created while logged in. Login state comes from the IS_LOGIN_OFFLINE preference,
 * where a missing value counts as logged out. The static methods rely on mContext, which onCreate
 * sets.
 */
package com.talvifen.doorapp.application;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talvifen.doorapp.constants.ActionConstants;
import com.talvifen.doorapp.constants.CommonConstants;
import com.talvifen.doorapp.db.CommonDBHelper;
import com.talvifen.doorapp.domain.User;
import com.talvifen.doorapp.domain.dao.UserDao;
import com.talvifen.doorapp.mqtt.MQTTHelper;
import com.talvifen.doorapp.push.xiaomi.PushUtils;
import com.talvifen.doorapp.util.MtaUtil;
import com.talvifen.library.constant.SPConstants;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用程序：保存全局上下文、当前用户、界面栈和全局弹框
 */
public class EbeiApplication extends Application {

	private static Context mContext;
	/**
	 * Volatile so other threads see a newly set user; written by setUser and by the lazy load in
	 * getLoginUser.
	 */
	private static volatile User mUser;
	/** 打开中的界面，最后一个为最上层 */
	private static final List<Activity> mActivities = new ArrayList<>();
	/**
	 * Each key is also stored as a boolean preference, which setDialog sets and removeDialog
	 * clears.
	 */
	private static final Map<String, Dialog> mDialogs = new HashMap<>();
	/** 处于started状态的界面数 */
	private static int mStartedCount;
	private static boolean isPushStarted;
	/**
	 * Set when the started count reaches zero and cleared only in onCreate, so every later return
	 * to the foreground sends the broadcast.
	 */
	private static boolean isInBackground;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		mUser = null;
		mStartedCount = 0;
		isPushStarted = false;
		isInBackground = false;
		mActivities.clear();
		mDialogs.clear();
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				// All list access goes through this lock, as in getTopActivity and exit.
				synchronized (mActivities) {
					mActivities.add(activity);
				}
				// 已登录时启动厂商推送（需要界面）
				if (!isPushStarted && !SPManager.getInstance(activity).get(CommonConstants.IS_LOGIN_OFFLINE, true)) {
					isPushStarted = true;
					PushUtils.startPushService(activity);
				}
			}

			@Override
			public void onActivityStarted(Activity activity) {
				// Post-increment compares the old count, so 0 means this is the first started
				// activity. Example: A starts (0 to 1, foreground), B starts (1 to 2), A stops (2
				// to 1), and the app is still in the foreground.
				if (mStartedCount++ == 0) {
					SPManager.getInstance(activity).put(CommonConstants.IS_APP_FOREGROUND, true);
					// 从后台切回前台
					if (isInBackground) {
						activity.sendBroadcast(new Intent(ActionConstants.APP_BACKGROUND_ACTION));
					}
				}
			}

			@Override
			public void onActivityResumed(Activity activity) {
				synchronized (mActivities) {
					// Removing then adding moves an activity that is already listed to the end, so
					// the last entry is the top screen.
					mActivities.remove(activity);
					mActivities.add(activity);
				}
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
				// Pre-decrement: reaching zero means no activity is started, so the app is marked
				// as in the background.
				if (--mStartedCount == 0) {
					isInBackground = true;
					SPManager.getInstance(activity).put(CommonConstants.IS_APP_FOREGROUND, false);
				}
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				synchronized (mActivities) {
					mActivities.remove(activity);
				}
			}
		});
		MtaUtil.init(this);
		// 已登录的用户重新打开程序时连接消息服务
		if (!SPManager.getInstance(this).get(CommonConstants.IS_LOGIN_OFFLINE, true)) {
			MQTTHelper.startWork(this);
		}
	}

	public static Context getContext() {
		return mContext;
	}

	/**
	 * 最上层的界面
	 */
	public static Activity getTopActivity() {
		synchronized (mActivities) {
			// Null when no activity is listed, for example before the first onActivityCreated.
			return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1);
		}
	}

	/**
	 * 当前用户的账号，没有用户时读取上次登录的账号
	 */
	public static String getUserAccount() {
		// Read once into a local, so a concurrent setUser cannot change it between the check and
		// the return.
		User user = mUser;
		if (user != null && !StringUtil.isStringNullOrEmpty(user.getUserAccount())) {
			return user.getUserAccount();
		}
		// The fallback keeps the last saved account available after a restart, before any user is
		// loaded.
		return SPManager.getInstance(mContext).get(SPConstants.USER_ACCOUNT, "");
	}

	/**
	 * 当前登录的用户，未登录时为null
	 */
	public static User getLoginUser() {
		// A stored logged-out state wins over any cached user.
		if (SPManager.getInstance(mContext).get(CommonConstants.IS_LOGIN_OFFLINE, true)) {
			return null;
		}
		if (mUser == null) {
			String account = getUserAccount();
			if (!StringUtil.isStringNullOrEmpty(account)) {
				// Lazy load by account; if the DAO returns null, mUser stays null and the lookup
				// repeats on the next call.
				mUser = UserDao.getInstance().getUserByAccount(account);
			}
		}
		return mUser;
	}

	/**
	 * 设置当前用户，保存用户id和账号，切换到该账号的数据库并连接消息服务
	 */
	public static void setUser(User user) {
		mUser = user;
		// Null only clears the cache; the saved id, name and account stay.
		if (user == null) {
			return;
		}
		SPManager sp = SPManager.getInstance(mContext);
		sp.put(SPConstants.USER_ID, StringUtil.getDefaultString(user.getUserId()));
		sp.put(SPConstants.USER_NAME, StringUtil.getDefaultString(user.getUserName()));
		String account = StringUtil.getDefaultString(user.getUserAccount());
		sp.put(SPConstants.USER_ACCOUNT, account);
		// Example: for account a1 the expected name is a1 + DB_NAME_SUFFIX + .db; the helper
		// switches only when the current name differs, so setting the same account again keeps the
		// open database.
		if (!(account + CommonDBHelper.DB_NAME_SUFFIX + ".db").equals(CommonDBHelper.getDbName())) {
			CommonDBHelper.changeDBHelper(account);
		}
		MQTTHelper.startWork(mContext);
	}

	/**
	 * 关闭所有界面
	 */
	public static void exit() {
		List<Activity> activities;
		synchronized (mActivities) {
			// Copies under the lock, then finishes outside it; onActivityDestroyed removes the
			// entries from the list later.
			activities = new ArrayList<>(mActivities);
		}
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		mContext.sendBroadcast(new Intent(ActionConstants.ACTION_EXIT_APP));
	}

	public static Dialog getDialog(String key) {
		return mDialogs.get(key);
	}

	/**
	 * 保存显示中的全局弹框，同名的存储标志置为true
	 */
	public static void setDialog(String key, Dialog dialog) {
		mDialogs.put(key, dialog);
		SPManager.getInstance(mContext).put(key, true);
	}

	public static void removeDialog(String key) {
		mDialogs.remove(key);
		SPManager.getInstance(mContext).put(key, false);
	}

	public static void removeAllDialog() {
		// Iterates over a copy of the map, so a change to mDialogs during a dismiss does not break
		// the loop.
		for (Map.Entry<String, Dialog> entry : new HashMap<>(mDialogs).entrySet()) {
			if (entry.getValue() != null && entry.getValue().isShowing()) {
				entry.getValue().dismiss();
			}
		}
		mDialogs.clear();
		// Only these two named flags are reset; the preference flags of other keys keep their last
		// value.
		SPManager.getInstance(mContext).put("tokenValidDialog", false);
		SPManager.getInstance(mContext).put("paramValidDialog", false);
	}
}
