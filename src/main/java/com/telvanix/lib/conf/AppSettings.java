package com.telvanix.lib.conf;

/**
 * The library's run-time settings, shared in memory by the whole process.
 */
public final class AppSettings {
	/** Package of the app the library runs in; set by the receivers and the connection handler. */
	public static String packageName = null;

	// the last registration request (PushManager.onRegister), saved with the reg id it gets
	public static String cpId = "";
	public static String serviceId = "";
	public static String additionalInfo = "";
	public static String publicRegId = "";
	public static int categoryRejectFlags = 0;
	public static String phoneNumber = "";

	// device properties, filled by PropertyLoader and read under DeviceUtil.syncLock
	public static String manufacturer = "";
	public static String swVersion = "";
	public static String networkSpec = "";
	public static boolean loadPropertiesEnabled = true;

	public static String logLabel = "TelvaNix";
	public static boolean testMode = false;
	public static boolean developMode = false;
	public static boolean publishAllowed = true;
	public static boolean initialized = false;
}
