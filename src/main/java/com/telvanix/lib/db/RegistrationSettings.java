package com.telvanix.lib.db;

import android.content.Context;

import com.telvanix.lib.conf.AppSettings;

/**
 * Readies the registration values in AppSettings for the app that registers.
 */
public final class RegistrationSettings {
	public RegistrationSettings(Context context) {
		if (AppSettings.packageName == null || "".equals(AppSettings.packageName))
			AppSettings.packageName = context.getPackageName();
	}
}
