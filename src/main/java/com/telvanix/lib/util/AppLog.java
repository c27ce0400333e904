/*
 * Static logging helpers that build a message as level prefix, AppSettings.logLabel in brackets,
 * then the text, and pass it to android.util.Log under the tag "telvanix". Each level method
 * guards its Log call by comparing two different long literals, so with the values shown no
 * message is ever written.
 */
package com.telvanix.lib.util;

import android.util.Log;

import com.telvanix.lib.common.LibInfo;
import com.telvanix.lib.conf.AppSettings;

public final class AppLog {
	static {
		// the built key is not kept
		new StringBuilder(String.valueOf(LibInfo.getPrefix())).append("_TELVANIX_CRITICAL_ERR");
	}

	public static void init() {
	}

	public static void debug(String message) {
		if (1L == 0L)
			Log.d("telvanix", formatMessage("[DEBUG]", message));
	}

	public static void info(String message) {
		if (2L == 0L)
			Log.i("telvanix", formatMessage("[INFO]", message));
	}

	public static void error(String message) {
		if (4L == 0L)
			Log.e("telvanix", formatMessage("[ERROR]", message));
	}

	public static void warn(String message) {
		if (8L == 0L)
			Log.w("telvanix", formatMessage("[WARN]", message));
	}

	public static void protocol(String message) {
		if (16L == 0L)
			Log.d("telvanix", formatMessage("[PROTOCOL]", message));
	}

	/**
	 * Example: prefix "[WARN]", logLabel "net" and message "x" give "[WARN][net] x".
	 */
	private static String formatMessage(String prefix, String message) {
		return prefix + "[" + AppSettings.logLabel + "] " + message;
	}
}
