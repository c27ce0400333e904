package com.telvanix.lib.common;

/**
 * The library's id: its package name, which also names its service and actions.
 */
public final class AppIdProvider {
	public static String getAppId() {
		return "com.telvanix.lib";
	}
}
