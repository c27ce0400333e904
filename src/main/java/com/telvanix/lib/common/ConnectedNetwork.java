package com.telvanix.lib.common;

/**
 * The network the push connection was made on, kept to tell when it has changed.
 */
public final class ConnectedNetwork {
	public int netType = -1;
	public String typeName = "";
	public String ip = "";
	public String ssid = "";
	public String bssid = "";
	public String extraInfo = "";

	public final int getNetType() {
		return netType;
	}

	public final void setNetType(int netType) {
		this.netType = netType;
	}

	public final void setIpAddress(String ip) {
		this.ip = (ip == null) ? "" : ip;
	}

	public final void setSSID(String ssid) {
		this.ssid = (ssid == null) ? "" : ssid;
	}

	public final void setBSSID(String bssid) {
		this.bssid = (bssid == null) ? "" : bssid;
	}

	public final void setExtraInfo(String extraInfo) {
		this.extraInfo = (extraInfo == null) ? "" : extraInfo;
	}

	/** Names a library state (PushManager.state) for the log. */
	public static String toStateString(int state) {
		switch (state) {
		case 1: return "STARTING";
		case 2: return "STARTED";
		case 3: return "STOPPING";
		case 4: return "STOPPED";
		default: return "NONE(" + state + ")";
		}
	}
}
