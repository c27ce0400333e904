package com.telvanix.lib.common;

import android.content.Context;

import com.telvanix.lib.comm.PingLocSensor;
import com.telvanix.lib.db.DeviceInfo;
import com.telvanix.lib.db.LocalSettings;
import com.telvanix.lib.util.AppLog;
import com.telvanix.lib.util.DeviceUtil;

/**
 * The device info last acknowledged by the server (saved) and the device's current one.
 */
public final class StateStore {

	/** Flag bits 0..7, then status bits 0..4, in the order the device info packets send them. */
	private static final String[] keys = { "model", "phonenum", "osver", "manufac", "netop", "swver", "simop",
			"wifimac", "networksupport", "apn", "lcdsize", "battery", "memory" };

	private Context context;
	private DeviceInfo saved = null;
	private DeviceInfo current = null;

	public StateStore(Context context) {
		this.context = context;
	}

	public static String describeCode(int code) {
		return PingLocSensor.describeError(code);
	}

	public final void load() {
		new LocalSettings(this.context);
		try { this.saved = LocalSettings.getDeviceInfo(); }
		catch (Exception e) { AppLog.warn("StateStore::load() " + e.toString()); }
		getDeviceInfo();
	}

	public final DeviceInfo getCurrentDeviceInfo() {
		return this.current;
	}

	/**
	 * Reads the device info again. Its flags and status mark each field that differs from the
	 * saved info (all of them when nothing is saved).
	 */
	public final DeviceInfo getDeviceInfo() {
		try { this.current = DeviceUtil.getDeviceInfo(this.context); }
		catch (Exception e) { AppLog.warn("StateStore::getDeviceInfo() " + e.toString()); }
		if (this.current != null) {
			for (int i = 0; i < keys.length; i++) {
				if (this.saved == null || !this.current.optString(keys[i]).equals(this.saved.optString(keys[i]))) {
					if (i < 8) this.current.addFlags(1 << i);
					else this.current.addStatus(1 << (i - 8));
				}
			}
		}
		return this.current;
	}

	public final void saveDeviceInfo(DeviceInfo deviceInfo) {
		try {
			LocalSettings.setDeviceInfo(deviceInfo);
			this.saved = deviceInfo;
		} catch (Exception e) { AppLog.warn("StateStore::saveDeviceInfo() " + e.toString()); }
	}
}
