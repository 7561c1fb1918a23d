/*
 * Passes error and debug messages on to android.util.Log with the same tag and text.
 */
package com.welvefen.tcardbackup.util;

/**
 * The app's log, handed on to android.util.Log.
 */
public class Log {

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}
}
