package com.telvanix.lib.util;

import com.telvanix.lib.conf.AppSettings;

/**
 * Reads the device properties DeviceUtil reports (manufacturer, software version, network spec)
 * once, in the background; loading is blocked afterwards.
 */
final class PropertyLoader implements Runnable {
	@Override
	public void run() {
		String manufacturer = DeviceUtil.getSystemProperty("ro.product.manufacturer");
		String swVersion = DeviceUtil.getSystemProperty("ro.build.display.id");
		String networkSpec = DeviceUtil.getSystemProperty("gsm.network.type");
		synchronized (DeviceUtil.syncLock) {
			AppSettings.manufacturer = (manufacturer == null) ? "" : manufacturer;
			AppSettings.swVersion = (swVersion == null) ? "" : swVersion;
			AppSettings.networkSpec = (networkSpec == null) ? "" : networkSpec;
			AppSettings.loadPropertiesEnabled = false;
		}
	}
}
