package com.telvanix.lib.internal;

/**
 * The actions the library service broadcasts to the apps' PushEventReceiver. The first one is
 * followed by the target app's package name.
 */
public final class ActionNames {
	private static final String[] ACTIONS = { "com.telvanix.lib_PUSH_RECEIVE_",
			"com.telvanix.lib_PUSH_DELIVERY", "com.telvanix.lib_PUSH_DISCONNECTED",
			"com.telvanix.lib_PUSH_CONNECTED", "com.telvanix.lib_PUSH_UNREGISTERED" };

	/** 0 receive, 1 delivery, 2 disconnect, 3 connected, 4 unregister. */
	public static String get(int index) {
		return ACTIONS[index];
	}
}
