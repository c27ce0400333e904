package com.telvanix.lib.common;

/**
 * The library's name in preference files and databases.
 */
public final class AppIdentity {
	public static String getId() {
		return LibInfo.getPrefix();
	}

	public static String getStoragePrefix() {
		return getId();
	}
}
