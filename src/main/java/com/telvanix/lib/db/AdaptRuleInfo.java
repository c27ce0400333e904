/*
 * Keeps adaptive keep-alive and connection settings as fields of a JSON object. For network type 0
 * and for type 6 it holds separate keys for a max, min, increase and decrease value and a last
 * value, plus two version numbers and a connection values string. The no-argument constructor
 * seeds every key so reads find a value, and the String constructor rebuilds an instance from
 * toJsonString output. Setters pass JSONException on, while getters catch it, log a warning and
 * fall back to 0, "" or null. Network types other than 0 and 6 are ignored by setters and read
 * back as zeros.
 */
package com.telvanix.lib.db;

import org.json.JSONException;
import org.json.JSONObject;

import com.telvanix.lib.util.AppLog;

public final class AdaptRuleInfo extends JSONObject {

	/**
	 * Because every key starts as 0, "" or false, getKeepAliveValues on a fresh instance returns
	 * four zeros rather than null.
	 */
	public AdaptRuleInfo() throws JSONException {
		super();

		super.put("ka_ver", 0);
		super.put("ka_max", 0);
		super.put("ka_min", 0);
		super.put("ka_inc", 0);
		super.put("ka_dec", 0);
		super.put("wibro_ka_max", 0);
		super.put("wibro_ka_min", 0);
		super.put("wibro_ka_inc", 0);
		super.put("wibro_ka_dec", 0);
		super.put("conn_ver", 0);
		super.put("conn_vals", "");
		super.put("ka_last", 0);
		super.put("wibro_ka_last", 0);
		super.put("is_chaged", false);
	}

	/**
	 * Keys missing from the parsed text read back as 0 or "", or as null from getKeepAliveValues.
	 */
	public AdaptRuleInfo(String str) throws JSONException {
		super(str);
	}

	public final int getKeepAliveVersion() {
		AppLog.debug("AdaptRuleInfo::getKeepAliveVersion()");

		int ret = 0;
		// isNull is true for both an absent key and a JSON null, so either returns 0 quietly; only
		// a value getInt cannot convert reaches the warning.
		if (!super.isNull("ka_ver")) {
			try {
				ret = super.getInt("ka_ver");
			} catch (JSONException e) {
				AppLog.warn("AdaptRuleInfo::getKeepAliveVersion() "
						+ e.toString());
			}
		}

		return ret;
	}

	public final void setKeepAliveVersion(int version) throws JSONException {
		AppLog.debug("AdaptRuleInfo::setKeepAliveVersion() version = "
				+ version);

		super.put("ka_ver", version);
	}

	public final void setLastKeepAlive(int networkType, int value)
			throws JSONException {
		AppLog.debug("AdaptRuleInfo::setLastKeepAlive() period = " + value);

		// Any network type besides 0 and 6 matches no case, and the call stores nothing without
		// raising an error.
		switch (networkType) {
		case 0: // mobile
			super.put("ka_last", value);
			break;
		case 6: // wibro
			super.put("wibro_ka_last", value);
			break;
		}
	}

	public final void setKeepAliveValues(int networkType, int max, int min,
			int inc, int dec) throws JSONException {
		AppLog.debug("AdaptRuleInfo::setKeepAliveValues() netType>"
				+ networkType + ",value>" + max + "," + min + "," + inc + ","
				+ dec);

		// Same network rule as setLastKeepAlive: only types 0 and 6 write their four keys, and any
		// other type is silently dropped.
		switch (networkType) {
		case 0: // mobile
			super.put("ka_max", max);
			super.put("ka_min", min);
			super.put("ka_inc", inc);
			super.put("ka_dec", dec);
			break;
		case 6: // wibro
			super.put("wibro_ka_max", max);
			super.put("wibro_ka_min", min);
			super.put("wibro_ka_inc", inc);
			super.put("wibro_ka_dec", dec);
			break;
		}
	}

	public final void setConnectionValues(String value) throws JSONException {
		AppLog.debug("AdaptRuleInfo::setConnectionValues() values = " + value);

		super.put("conn_vals", value);
	}

	public final int getConnectionVersion() {
		AppLog.debug("AdaptRuleInfo::getConnectionVersion()");

		int ret = 0;
		if (!super.isNull("conn_ver")) {
			try {
				ret = super.getInt("conn_ver");
			} catch (JSONException e) {
				AppLog.warn("AdaptRuleInfo::getConnectionVersion() "
						+ e.toString());
			}
		}

		return ret;
	}

	/**
	 * The result order is max, min, inc, dec, matching the parameter order of setKeepAliveValues.
	 */
	public final int[] getKeepAliveValues(int networkType) {
		AppLog.debug("AdaptRuleInfo::getKeepAliveValues()");

		int[] ret = null;

		// The array exists before the switch so the default case can return it as four zeros. If
		// any getInt throws partway, ret is never assigned and the caller gets null, not a partly
		// filled array; for example a missing ka_min leaves values[0] set but still returns null.
		int[] values = new int[4];
		switch (networkType) {
		case 0: // mobile
			try {
				values[0] = super.getInt("ka_max");
				values[1] = super.getInt("ka_min");
				values[2] = super.getInt("ka_inc");
				values[3] = super.getInt("ka_dec");
				ret = values;
			} catch (JSONException e) {
				AppLog.warn("AdaptRuleInfo::getKeepAliveValues() mobile "
						+ e.toString());
			}
			break;
		case 6: // wibro
			try {
				values[0] = super.getInt("wibro_ka_max");
				values[1] = super.getInt("wibro_ka_min");
				values[2] = super.getInt("wibro_ka_inc");
				values[3] = super.getInt("wibro_ka_dec");
				ret = values;
			} catch (JSONException e) {
				AppLog.warn("AdaptRuleInfo::getKeepAliveValues() wibro "
						+ e.toString());
			}
			break;
		default:
			// other network types get all zero values
			ret = values;
			break;
		}

		return ret;
	}

	public final String getConnectionValues() {
		AppLog.debug("AdaptRuleInfo::getConnectionValues()");

		String ret = "";
		if (super.isNull("conn_vals")) {
			ret = "";
		} else {
			try {
				ret = super.getString("conn_vals");
			} catch (JSONException e) {
				AppLog.warn("AdaptRuleInfo::getConnectionValues() "
						+ e.toString());
			}
		}

		return ret;
	}

	public final void setConnectionVersion(int version) throws JSONException {
		AppLog.debug("AdaptRuleInfo::setConnectionVersion() version = "
				+ version);

		super.put("conn_ver", version);
	}

	/**
	 * An unknown network type, an absent key or a JSON null all return 0.
	 */
	public final int getLastKeepAlive(int networkType) {
		AppLog.debug("AdaptRuleInfo::getLastKeepAlive()");

		int ret = 0;
		switch (networkType) {
		case 0: // mobile
			try {
				if (!super.isNull("ka_last")) {
					ret = super.getInt("ka_last");
				}
			} catch (JSONException e) {
				AppLog.warn("AdaptRuleInfo::getLastKeepAlive() mobile "
						+ e.toString());
			}
			break;
		case 6: // wibro
			try {
				if (!super.isNull("wibro_ka_last")) {
					ret = super.getInt("wibro_ka_last");
				}
			} catch (JSONException e) {
				AppLog.warn("AdaptRuleInfo::getLastKeepAlive() wibro "
						+ e.toString());
			}
			break;
		}

		return ret;
	}

	/**
	 * Returns the compact JSON text, which the String constructor parses back into an equivalent
	 * instance.
	 */
	public final String toJsonString() {
		return super.toString();
	}
}
