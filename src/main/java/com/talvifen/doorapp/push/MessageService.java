/*
 * Queues payload strings delivered in "messageStr" start intents and passes them, one worker
 * thread at a time, to MessageHelper.receiveMessage. The queue list is guarded by a lock on the
 * MessageThread class. A new worker starts only when none is running; otherwise the running worker
 * is flagged that more arrived, so it starts a successor after it finishes.
 */
package com.talvifen.doorapp.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.talvifen.library.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MessageService extends Service {

	private Context mContext;
	private MessageHelper mMessageHelper;
	private List<String> mMessageStrs = new ArrayList<>();
	private MessageThread mMessageThread;

	@Override
	public void onCreate() {
		super.onCreate();

		Log.i("MessageService onCreate");
		mContext = MessageService.this;
		mMessageHelper = MessageHelper.getInstance(MessageService.this);
	}

	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {
		if (intent != null) {
			String messageStr = intent.getStringExtra("messageStr");
			handleMessage(messageStr);
		}
		// START_STICKY lets the system recreate the service after it is killed, and such a restart
		// can pass a null intent, hence the null check above.
		return START_STICKY;
	}

	private void handleMessage(String messageStr) {
		synchronized (MessageThread.class) {
			mMessageStrs.add(messageStr);
		}
		startMessageThread();
	}

	private void startMessageThread() {
		// The string is added under the lock before this check, so a running worker's drain loop
		// can pick it up itself.
		if (mMessageThread == null || !mMessageThread.isRunning()) {
			mMessageThread = new MessageThread();
			mMessageThread.start();
		} else {
			mMessageThread.setHasMore(true);
		}
	}

	@Override
	public boolean stopService(Intent name) {
		Log.i("MessageService stopService");
		return super.stopService(name);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private class MessageThread extends Thread {
		private volatile boolean isRunning = false;
		private volatile boolean isHasMore = false;

		public boolean isRunning() {
			return isRunning;
		}

		public void setHasMore(boolean isHasMore) {
			this.isHasMore = isHasMore;
		}

		public void run() {
			isRunning = true;
			// Keep draining the queue until no messages are left
			do {
				handleMessage();
			} while (mMessageStrs.size() > 0);

			isRunning = false;
			Log.i("message thread is running finished");

			// A message flagged just after the drain loop ended is handled by a fresh worker
			// instead of waiting for the next start command.
			if (isHasMore) {
				startMessageThread();
			}
		}

		private void handleMessage() {
			synchronized (MessageThread.class) {
				String messageStr;
				// receiveMessage runs while the lock is held, so the service thread's
				// handleMessage waits until the whole batch is done.
				for (int i = 0; i < mMessageStrs.size(); i++) {
					messageStr = mMessageStrs.get(i);
					mMessageHelper.receiveMessage(messageStr);
					mMessageStrs.remove(messageStr);
				}
			}

		}
	}
}
