package com.telvanix.lib;

import com.telvanix.lib.conf.VersionInfo;

/**
 * The library's public names: the app sends its commands as ACTION_SEND broadcasts (category =
 * package, extra data_type) and receives results and messages as ACTION_RECEIVE broadcasts.
 */
public final class PushApis {
	public static final String VERSION_NAME = VersionInfo.getVersionName();

	public static final class INTENT {
		public static final String ACTION_SEND = "com.telvanix.lib.intent.SEND";
		public static final String ACTION_RECEIVE = "com.telvanix.lib.intent.RECEIVE";
	}
}
