/*
 * Gates debug output behind one global flag and prefixes every tag with tagPrefix. After
 * disableLogging, log and logError print nothing.
 */
package com.welvetec.opendoor;

import android.util.Log;

public final class Logger {

	public static String tagPrefix = "opendoor_clientApp";

	public static boolean enabled = true;

	public static void disableLogging() {
		enabled = false;
	}

	public static void log(String tag, String message) {
		if (enabled) {
			// The full tag is tagPrefix plus the caller's tag, for example "opendoor_clientApp" +
			// "QC202/OpenDoorManager".
			Log.d(tagPrefix + tag, message);
		}
	}

	public static void logError(String tag, String message, Throwable error) {
		if (enabled) {
			Log.d(tagPrefix + tag, message, error);
		}
	}
}
