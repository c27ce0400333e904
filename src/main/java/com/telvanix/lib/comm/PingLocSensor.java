/*
 * Keeps one integer in system settings with an in-memory copy, and turns numeric result codes into
 * readable names for logging. The constructor reads the stored integer once; setValue updates the
 * copy and the setting together.
 */
package com.telvanix.lib.comm;

import android.content.Context;
import android.provider.Settings;

import com.telvanix.lib.common.KeyStrings;
import com.telvanix.lib.util.AppLog;

public final class PingLocSensor {
	
	private final String settingName = KeyStrings.get(4);

	private int value = 0;
	private Context context = null;
	
	public PingLocSensor(Context context) {
		this.context = context;
		// Settings.System.getInt throws when the setting is absent, so in that case the value
		// stays 0.
		try { this.value = Settings.System.getInt(this.context.getContentResolver(), this.settingName); }
		catch (Exception e) { AppLog.warn("PingLocSensor:: " + e.toString()); }
	}
	
	/**
	 * General results are 0, -1 to -6, -50 to -66 and -100. Network and socket names lie between
	 * -200 and -240, and file names between -300 and -361. Not every value in those ranges has a
	 * name: -204 or 1 gives "Unknown Code", while -222 gives N_CONNECT_TIMEOUT.
	 */
	public static final String describeError(int error) {
		String errorDetail = "";
		
		switch(error) {
		case 0		: errorDetail = "G_SUCCESS"; break;
		case -1		: errorDetail = "G_ERROR"; break;
		case -2		: errorDetail = "G_INVALID_FORMAT"; break;
		case -3		: errorDetail = "G_INVALID_DATA"; break;
		case -4		: errorDetail = "G_INVALID_SIZE"; break;
		case -5		: errorDetail = "G_TIMEOUT"; break;
		case -6		: errorDetail = "G_OVERFLOW"; break;
		case -50	: errorDetail = "G_INTERNAL"; break;
		case -51	: errorDetail = "G_GOTO_LB"; break;
		case -52	: errorDetail = "G_MSG_INVERSION"; break;
		case -53	: errorDetail = "G_LIB_RECEIVED"; break;
		case -54	: errorDetail = "G_LIB_NOTREADY"; break;
		case -55	: errorDetail = "G_CPID_NOTEXIST"; break;
		case -56	: errorDetail = "G_CPID_BLOCKED"; break;
		case -57	: errorDetail = "G_APP_NOTEXIST"; break;
		case -58	: errorDetail = "G_APP_BLOCKED"; break;
		case -59	: errorDetail = "G_APP_USEROFF"; break;
		case -60	: errorDetail = "G_LIB_ACCEPT_RULE"; break;
		case -61	: errorDetail = "G_CTRL_OTHER_NET"; break;
		case -62	: errorDetail = "G_CPID_WITHDRAW"; break;
		case -63	: errorDetail = "G_APP_SUSPENDUSE"; break;
		case -64	: errorDetail = "G_PUBLICID_DUPLICATE"; break;
		case -65	: errorDetail = "G_SERVICEID_NOTEXIST"; break;
		case -66	: errorDetail = "G_SERVICEID_BLOCKED"; break;
		case -100	: errorDetail = "G_DATABASE"; break;
		case -201	: errorDetail = "N_SOCK_OPEN_FAIL"; break;
		case -202	: errorDetail = "N_SOCK_ACCESS_DENIED"; break;
		case -203	: errorDetail = "N_SOCK_ADDRINUSE"; break;
		case -200	: errorDetail = "N_NETWORK_FAIL"; break;
		case -220	: errorDetail = "N_CONNECT_FAIL"; break;
		case -221	: errorDetail = "N_NETWORK_UNREACH"; break;
		case -222	: errorDetail = "N_CONNECT_TIMEOUT"; break;
		case -223	: errorDetail = "N_CONNECT_HOSTUNREACH"; break;
		case -224	: errorDetail = "N_CONNECT_REFUSED"; break;
		case -225	: errorDetail = "N_CONNECT_RESET"; break;
		case -226	: errorDetail = "N_DISCONNECT"; break;
		case -240	: errorDetail = "N_WOULDBLOCK"; break;
		case -300	: errorDetail = "F_FILE_FAIL"; break;
		case -301	: errorDetail = "F_FILE_NAME_TOO_LONG"; break;
		case -302	: errorDetail = "F_NOT_DIR"; break;
		case -303	: errorDetail = "F_NOT_FILE"; break;
		case -320	: errorDetail = "F_FILE_EXIST"; break;
		case -321	: errorDetail = "F_FILE_NOT_EXIST"; break;
		case -322	: errorDetail = "F_FILE_NOT_FOUND"; break;
		case -323	: errorDetail = "F_DIR_NOT_EXIST"; break;
		case -324	: errorDetail = "F_DIR_NOT_EMPTY"; break;
		case -340	: errorDetail = "F_FILE_READ_FAIL"; break;
		case -341	: errorDetail = "F_FILE_WRITE_FAIL"; break;
		case -360	: errorDetail = "F_TOO_MANY_OPEN_FILES"; break;
		case -361	: errorDetail = "F_BIG_FILE"; break;
		default		: errorDetail = "Unknown Code";	break;
		}

		return errorDetail;
	}

	/**
	 * Returns the in-memory copy, not a fresh read of the setting.
	 */
	public final int getValue() {
		return this.value;
	}

	/**
	 * The in-memory copy changes even when putInt returns false, so getValue can then differ from
	 * what the setting holds.
	 */
	public final boolean setValue(int error) {
		this.value = error;
		return Settings.System.putInt(this.context.getContentResolver(), this.settingName, error);
	}
}
