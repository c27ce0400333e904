/*
 * Stores an encrypted, Base64 form of a device id in system settings. Later it checks a new id
 * against the stored one by encrypting the new id the same way and comparing the two strings.
 */
package com.telvanix.lib.comm;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.telvanix.lib.common.KeyStrings;
import com.telvanix.lib.util.AppLog;
import com.telvanix.lib.util.NativeLib;

public final class DeviceIdStore {
	
	private static final String settingName = KeyStrings.get(3);

	private Context context = null;
	
	public DeviceIdStore(Context context) {
		this.context = context;
	}
	
	private static String encryptId(byte[] input) {
		byte[] bResult = null;
		
		try {
			bResult = NativeLib.encrypt(input, NativeLib.getFixedKey(), input.length);
		} catch (Exception e) { AppLog.warn("DeviceIdSensor::encryptId() " + e.toString()); }

		// The cipher text as Base64; empty when the native call throws or returns nothing.
		String result = (null != bResult && 0 < bResult.length) ? Base64.encodeToString(bResult, Base64.NO_WRAP) : "";
		AppLog.debug("DeviceIdSensor::encryptId() return " + result);
		
		return result;
	}
		
	public final boolean saveId(String deviceId) {
		if (null != deviceId && 0 < deviceId.length()) {
			// Returns false without writing anything for a null or empty id.
			return Settings.System.putString(this.context.getContentResolver(), settingName, encryptId(deviceId.getBytes()));
		}
		return false;
	}
	
	/**
	 * A null or empty id counts as unchanged, and a missing stored value counts as changed. The
	 * comparison holds only if encryptId gives the same output for the same input.
	 */
	public final boolean isIdChanged(String deviceId) {
		boolean rc = true;
		if (null != deviceId && 0 < deviceId.length()) {
			String s = Settings.System.getString(this.context.getContentResolver(), settingName);
			if (null != s && 0 < s.length() && s.equals(encryptId(deviceId.getBytes()))) {
				rc = false;
			}
		}
		else rc = false;
		return rc;
	}
}
