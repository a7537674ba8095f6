/*
 * Bridges an RxJava stream to the UI by posting every UI effect as a numbered message to a
 * main-looper handler, so callbacks from any thread toast, show or dismiss the progress dialog on
 * the main thread. Failures become EbeiErrorCode values passed to the overridable
 * onError(EbeiErrorCode). The last successful item is held in mData and handed to onLoadData only
 * in onCompleted. Message 0 shows the dialog, 1 dismisses it, and -1, -2 and -3 report errors.
 */
package com.talvifen.doorapp.http.service;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.model.BaseModel;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ViewUtil;

import org.json.JSONObject;

import rx.Subscriber;

/**
 * Subclasses override onLoadData and onError(EbeiErrorCode); the Throwable onError is what the
 * stream itself calls.
 */
public class BaseSubscriber<T extends Object> extends Subscriber<T> {

	/**
	 * Gates both the progress dialog and the error toasts; error codes are still delivered when it
	 * is false.
	 */
	public boolean isProgressDialogVisible = true;


	private T mData;

	private Context mContext;
	private Activity mActivity;
	private BaseActivity mBaseActivity;
	private CommonAlertDialogFragment mProgressDialog;

	/**
	 * Messages are handled in the order sent, so an error posted before message 1 is reported
	 * before the dialog is dismissed.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case -1:
					if (isProgressDialogVisible) {
						ViewUtil.toastMsg(mContext, R.string.ebei_network_load_failure);
					}
					// This call resolves to the EbeiErrorCode overload, so subclasses receive code
					// -2 rather than a Throwable.
					onError(new EbeiErrorCode(-2));
					break;
				case -2:
					if (isProgressDialogVisible) {
						ViewUtil.toastMsg(mContext, msg.obj.toString());
					}
					EbeiErrorCode errorCode = new EbeiErrorCode();
					errorCode.setErrorMsg(msg.obj.toString());
					onError(errorCode);
					break;
				case -3:
					// Code -4 carries the failed model as its result, for a non-success status
					// that came without a message.
					EbeiErrorCode ebeiErrorCode = new EbeiErrorCode(-4);
					ebeiErrorCode.setResult(msg.obj);
					onError(ebeiErrorCode);
					break;
				case 0:
					// Only an unfinished Activity context gets a dialog; a paused BaseActivity
					// gets none and the stored dialog is cleared.
					if (isProgressDialogVisible && mActivity != null && !mActivity.isFinishing()) {
						if (mBaseActivity != null && mBaseActivity.isOnPause()) {
							mProgressDialog = null;
						} else {
							mProgressDialog = ViewUtil.showProgressDialog(mContext, -1, R.string.ebei_loading);
						}
					}
					break;
				case 1:
					if (isProgressDialogVisible) {
						ViewUtil.dismissDialog(mProgressDialog);
					}
					break;
				default:
					break;
			}
		}
	};

	public BaseSubscriber(Context context) {
		mContext = context;
		if (mContext instanceof Activity) {
			mActivity = (Activity) mContext;
			if (mActivity instanceof BaseActivity) {
				mBaseActivity = (BaseActivity) mActivity;
			}
		}
	}

	public void setIsProgressDialogVisible(boolean isProgressDialogVisible) {
		this.isProgressDialogVisible = isProgressDialogVisible;
	}

	@Override
	public void onStart() {
		super.onStart();
		mHandler.sendEmptyMessage(0);
	}

	@Override
	public void onError(Throwable e) {
		// Without a network the cause is ignored and only a disconnect message is reported.
		if (!CommonUtil.isNetworkAvailable(mContext)) {
			Message message = Message.obtain();
			message.what = -2;
			message.obj = mContext.getString(R.string.ebei_network_disconnect);
			mHandler.sendMessage(message);
			mHandler.sendEmptyMessage(1);
			return;
		}
		try {
			String errorMsg = e.getMessage();
			// Example: a message of {"ErrorCode":"401","ErrorMsg":"expired"} yields code 401 with
			// text "expired"; invalid JSON or a non-numeric ErrorCode throws, is swallowed, and
			// falls through to the generic -1 failure.
			if (!StringUtil.isStringNullOrEmpty(errorMsg) && errorMsg.contains("ErrorCode")) {
				JSONObject jsonObject = new JSONObject(errorMsg);
				EbeiErrorCode errorCode = new EbeiErrorCode();
				errorCode.setErrorCode(Integer.valueOf(jsonObject.optString("ErrorCode")));
				errorCode.setErrorMsg(jsonObject.optString("ErrorMsg"));
				// On this path onError(EbeiErrorCode) runs directly on the calling thread rather
				// than through the handler, and no toast is shown.
				mHandler.sendEmptyMessage(1);
				onError(errorCode);
				return;
			}
		} catch (Exception e1) {
		}
		mHandler.sendEmptyMessage(-1);
		mHandler.sendEmptyMessage(1);
	}

	@Override
	public void onCompleted() {
		// The dialog is dismissed even when nothing succeeded; onLoadData runs only if onNext
		// stored a successful item.
		mHandler.sendEmptyMessage(1);
		if (mData != null) {
			onLoadData(mData);

		}
	}

	@Override
	public void onNext(T model) {
		// A null item counts as failure: -1 toasts and reports code -2 via the handler.
		if (model == null) {
			mHandler.sendEmptyMessage(-1);
			return;
		}
		if (model instanceof BaseModel) {
			BaseModel baseModel = (BaseModel) model;
			if (!(HttpService.RESULT_CODE_SUCCESS.equals(baseModel.getStatus()))) {
				if (!StringUtil.isStringNullOrEmpty(baseModel.getMessage())) {
					Message message = Message.obtain();
					message.what = -2;
					message.obj = baseModel.getMessage();
					mHandler.sendMessage(message);
				} else {
					Message message = Message.obtain();
					message.what = -3;
					if (!StringUtil.isStringNullOrEmpty(baseModel.getMessage())) {
						message.obj = baseModel.getMessage();
					} else {
						// The message is empty on this branch, so the model itself becomes the -4
						// result.
						message.obj = model;
					}
					mHandler.sendMessage(message);
				}
				return;
			}
		}
		// Each successful item overwrites the previous one, so only the last reaches onLoadData;
		// items that are not a BaseModel skip the status check.
		mData = model;
	}

	public void onLoadData(T t) {
	}

	public void onError(EbeiErrorCode errorCode) {
	}
}
