/*
 * Drives the keyboard through its show, editor-change and hide calls and records what reaches its
 * three listeners. The listeners are called from work posted to the main looper, so idle() runs
 * before each assertion. The showing and currentEditor fields are read directly from the same
 * package, with -1 meaning no editor.
 */
package com.unionpay.tsmservice.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UPSaftyKeyboardTest {

	@Test
	public void showEditorChangeAndHideReachListeners() {
		UPSaftyKeyboard keyboard = new UPSaftyKeyboard(RuntimeEnvironment.getApplication());
		final List<String> events = new ArrayList<String>();
		keyboard.changeEditor(5); // no editor listener yet: ignored
		idle();
		// Without an editor listener, the change is dropped and currentEditor stays at -1.
		assertEquals(-1, keyboard.currentEditor);

		keyboard.setOnShowListener(new UPSaftyKeyboard.OnShowListener() {
			@Override
			public void onShow() {
				events.add("show");
			}
		});
		keyboard.setOnHideListener(new UPSaftyKeyboard.OnHideListener() {
			@Override
			public void onHide() {
				events.add("hide");
			}
		});
		keyboard.setOnEditorChangeListener(new UPSaftyKeyboard.OnEditorChangeListener() {
			@Override
			public void onEditorChanged(int editor) {
				events.add("editor " + editor);
			}
		});
		keyboard.show();
		keyboard.changeEditor(2);
		idle();
		assertTrue(keyboard.showing);
		assertEquals(2, keyboard.currentEditor);

		keyboard.hide();
		// The second hide adds no second "hide" event.
		keyboard.hide();
		idle();
		assertEquals("[show, editor 2, hide]", events.toString());
		assertFalse(keyboard.showing);
		// Hiding resets currentEditor to -1.
		assertEquals(-1, keyboard.currentEditor);

		// A message with code 9 is not handled, so handleMessage returns false.
		assertFalse(new UPSaftyKeyboard$1(keyboard).handleMessage(Message.obtain(null, 9)));
	}

	/**
	 * Runs every task posted to the main looper that is due now.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
