/*
 * Routes Handler messages to the keyboard's optional listeners and returns true for the three
 * known codes, so the Handler treats them as consumed.
 */
package com.unionpay.tsmservice.widget;

import android.os.Handler;
import android.os.Message;

// Handles keyboard messages: 0 = shown, 1 = hidden, 2 = editor changed.
final class UPSaftyKeyboard$1 implements Handler.Callback {
    /**
     * The keyboard whose listener fields and current editor this callback reads and updates.
     */
    final UPSaftyKeyboard keyboard;

    UPSaftyKeyboard$1(UPSaftyKeyboard uPSaftyKeyboard) {
        this.keyboard = uPSaftyKeyboard;
    }

    @Override
    public final boolean handleMessage(Message message) {
        switch (message.what) {
            case 0:
                if (this.keyboard.onShowListener != null) {
                    this.keyboard.onShowListener.onShow();
                }
                return true;
            case 1:
                if (this.keyboard.onHideListener != null) {
                    this.keyboard.onHideListener.onHide();
                }
                // Runs after the hide listener, even when no hide listener is set.
                UPSaftyKeyboard.access$3600(this.keyboard);
                return true;
            case 2:
                if (this.keyboard.onEditorChangeListener != null) {
                    // currentEditor takes arg1 only when a listener exists; otherwise it keeps its
                    // old value.
                    this.keyboard.currentEditor = message.arg1;
                    this.keyboard.onEditorChangeListener.onEditorChanged(this.keyboard.currentEditor);
                }
                return true;
            default:
                // Returning false lets the Handler fall back to its own handleMessage.
                return false;
        }
    }
}
