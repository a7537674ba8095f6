/*
 * Stand-in for UPSaftyKeyboard of the UnionPay TSM SDK (not served by any registry), with just what
 * its given message handler UPSaftyKeyboard$1 reaches. It has no anonymous class: javac would name
 * one UPSaftyKeyboard$1 and overwrite the given handler class.
 */
package com.unionpay.tsmservice.widget;

import android.content.Context;
import android.os.Handler;

/**
 * Show, hide and editor changes are sent as messages 0, 1 and 2 and reported to the listeners on
 * the main thread.
 */
public class UPSaftyKeyboard {

	public interface OnShowListener {
		void onShow();
	}

	public interface OnHideListener {
		void onHide();
	}

	public interface OnEditorChangeListener {
		void onEditorChanged(int editor);
	}

	static final int MSG_SHOW = 0;
	static final int MSG_HIDE = 1;
	static final int MSG_EDITOR_CHANGED = 2;

	OnShowListener onShowListener;
	OnHideListener onHideListener;
	OnEditorChangeListener onEditorChangeListener;
	int currentEditor = -1;
	boolean showing = false;
	private final Handler handler;

	public UPSaftyKeyboard(Context context) {
		handler = new Handler(context.getMainLooper(), new UPSaftyKeyboard$1(this));
	}

	public void setOnShowListener(OnShowListener listener) {
		onShowListener = listener;
	}

	public void setOnHideListener(OnHideListener listener) {
		onHideListener = listener;
	}

	public void setOnEditorChangeListener(OnEditorChangeListener listener) {
		onEditorChangeListener = listener;
	}

	public void show() {
		if (!showing) {
			showing = true;
			handler.sendEmptyMessage(MSG_SHOW);
		}
	}

	/** The keyboard counts as hidden once the hide listener has run (access$3600). */
	public void hide() {
		if (showing && !handler.hasMessages(MSG_HIDE)) {
			handler.sendEmptyMessage(MSG_HIDE);
		}
	}

	/** Moves input to the editor with this index. */
	public void changeEditor(int editor) {
		handler.obtainMessage(MSG_EDITOR_CHANGED, editor, 0).sendToTarget();
	}

	/** Cleanup after hide: the keyboard is no longer shown and no editor is current. */
	static void access$3600(UPSaftyKeyboard keyboard) {
		keyboard.showing = false;
		keyboard.currentEditor = -1;
	}
}
