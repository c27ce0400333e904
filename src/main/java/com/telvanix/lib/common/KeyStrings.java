package com.telvanix.lib.common;

/**
 * Names of the library's entries in Settings.System.
 */
public final class KeyStrings {
	private static final String[] KEYS = { "telvanix_push_info", "telvanix_device_info",
			"telvanix_adaptive_info", "telvanix_device_id", "telvanix_ping_loc" };

	/** 0 push info, 1 device info, 2 adaptive info, 3 device id, 4 ping location. */
	public static String get(int index) {
		return KEYS[index];
	}
}
