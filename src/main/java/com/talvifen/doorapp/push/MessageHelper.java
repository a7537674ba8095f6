/*
 * Stores each raw push payload as an unread message, broadcasts it inside the app, then rings and
 * vibrates unless that already happened within the last three seconds. A single lazily created
 * instance lives until stopMessage clears it. Broadcasts go through the context given at its first
 * creation, while storage and preferences use the application context.
 */
package com.talvifen.doorapp.push;

import android.content.Context;
import android.content.Intent;

import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.domain.EMessage;
import com.talvifen.doorapp.domain.dao.EMessageDao;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.TimeUtil;

import org.json.JSONObject;

public class MessageHelper {

	public static final String SEND_FROM = "send_from";

	public static MessageHelper mInstance;
	private EMessageDao mMessageDao;
	private Context mContext;

	public static MessageHelper getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new MessageHelper(ctx);
		}
		return mInstance;
	}

	private MessageHelper(Context ctx) {
		mContext = ctx;
	}

	public static void stopMessage() {
		mInstance = null;
	}

	public void receiveMessage(String str) {
		try {
			JSONObject jsonObject = new JSONObject(str);
			String messageType = jsonObject.optString("messageType");
		} catch (Exception e) {
		}
		mMessageDao = EMessageDao.getInstance();
		Context context = EbeiApplication.getContext();
		EMessage message = new EMessage();
		message.initWithJson(str);
		// The message is marked unread and saved before the broadcast, so listeners can already
		// find it in storage.
		message.setReadFlag("0");
		mMessageDao.insertOrUpdate(message);

		Intent intent = new Intent("ACTION_MESSAGE_RECEIVE");
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("MESSAGE", message);
		mContext.sendBroadcast(intent);

		// Ring and vibrate at most once every 3 seconds
		String currentTime = TimeUtil.getCurrentTime();
		// This value is empty before the first ring. Example: last ring 10:00:01, now 10:00:03,
		// difference 2 < 3, so the method returns silently and does not move the stored time.
		String dTime = SPManager.getInstance(context).get("msgRingTime", "");
		if (!StringUtil.isEmpty(dTime)) {
			long time = TimeUtil.calculateDiffTime(dTime, currentTime, "second");
			if (time < 3) {
				return;
			}
		}
		SPManager.getInstance(context).put("msgRingTime", currentTime);
		CommonUtil.playVibrator(context);
		CommonUtil.playNotification(context);
	}

}
