package com.telvanix.lib.common;

/**
 * Prefixes of the library's own names.
 */
public final class LibInfo {
	/** Prefix of preference files and log keys. */
	public static String getPrefix() {
		return "telvanix";
	}

	/** Prefix of the library's internal intent actions. */
	public static String getActionPrefix() {
		return AppIdProvider.getAppId();
	}
}
