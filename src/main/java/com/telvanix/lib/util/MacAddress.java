/*
 * Reads the device Wi-Fi MAC address through WifiManager and returns it with the colons removed.
 * When the address is missing and Wi-Fi is off, it turns Wi-Fi on if needed and polls every 100 ms
 * until Wi-Fi reports enabled. A Timer running WifiTimeoutTask sets the shared timeoutFired flag
 * after one second, which ends the polling. Wi-Fi is then switched back off if this call switched
 * it on.
 */
package com.telvanix.lib.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Timer;
import java.util.TimerTask;

public final class MacAddress {
	private Timer timer;

	/**
	 * Volatile because the Timer thread writes it while the calling thread reads it in the polling
	 * loop.
	 */
	private volatile boolean timeoutFired = false;

	private Context context;

	final class WifiTimeoutTask extends TimerTask {
		private MacAddress owner;

		private WifiTimeoutTask() {
			this.owner = MacAddress.this;
		}

		public final void run() {
			AppLog.debug("MacTimerTask::run()");
			this.owner.timeoutFired = true;
		}
	}

	public MacAddress(Context context) {
		AppLog.debug("MacAddr::MacAddr()");
		this.context = context;
	}

	/**
	 * Throws if Wi-Fi is on but reports no address, or if the wait times out or still gives no
	 * address. Example: "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
	 */
	public final String getMacAddress() throws Exception {
		AppLog.debug("MacAddr::getMacAddress()");
		boolean needWifiOff = false;
		WifiManager wifiManager = (WifiManager) this.context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String macAddress = wifiInfo.getMacAddress();
		if ((macAddress == null) || (macAddress.length() <= 0))
		{
			if (wifiManager.isWifiEnabled()) // ON
			{
				throw new Exception("wifi is enabled, but mac address is null");
			}

			// wifi is disabled...
			int wifiState = wifiManager.getWifiState();
			AppLog.debug("getMacAddress : current wifi state > " + wifiState);
			// Only these three states make this call switch Wi-Fi on and later off again; in the
			// other states it only waits.
			switch (wifiState) {
			case WifiManager.WIFI_STATE_DISABLED:
			case WifiManager.WIFI_STATE_DISABLING:
			case WifiManager.WIFI_STATE_UNKNOWN: {
				AppLog.debug("getMacAddress : enable Wifi...");
				wifiManager.setWifiEnabled(true);
				needWifiOff = true;
			}
				break;
			}

			// Reset before scheduling, so a flag left true by an earlier call cannot end the new
			// wait at once.
			this.timeoutFired = false;
			timer = new Timer();
			timer.schedule(new WifiTimeoutTask(), 1000L);
			while (this.timeoutFired == false) {
				try {
					Thread.sleep(100L);
				} catch (Exception sleepEx) {
					AppLog.warn("MacAddr::getMacAddress() "
							+ sleepEx.toString());
					break;
				}

				// The address is read as soon as Wi-Fi reports enabled; it may still be empty, and
				// the check below catches that.
				if (wifiManager.isWifiEnabled()) {
					WifiInfo currentWifiInfo = wifiManager
							.getConnectionInfo();
					macAddress = currentWifiInfo.getMacAddress();
					break;
				}
			}
			try {
				// Stops the timer thread when the loop ended before the one-second task ran.
				timer.cancel();
			} catch (Exception timeEx) {
				AppLog.warn("MacAddr::getMacAddress()2 " + timeEx.toString());
			}

			if (needWifiOff)
				wifiManager.setWifiEnabled(false);

			// An expired wait counts as failure, as does a null or empty address.
			if ((this.timeoutFired) || (macAddress == null)
					|| (macAddress.length() <= 0))
				throw new Exception("can not get mac address...");
		}

		return macAddress.replace(":", "");
	}
}
