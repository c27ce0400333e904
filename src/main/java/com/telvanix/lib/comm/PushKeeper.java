package com.telvanix.lib.comm;

import android.content.Context;

import com.telvanix.lib.db.LocalSettings;
import com.telvanix.lib.db.PushInfo;
import com.telvanix.lib.util.AppLog;
import com.telvanix.lib.util.DeviceUtil;

/**
 * The push servers from the LB and which of them is tried next. A failed attempt moves on to the
 * next server; when none is left the LB is asked again, with a growing wait after each further
 * round that fails before a connect succeeds.
 */
final class PushKeeper {

	private PushInfo pushInfo;
	private int serverIndex = 0;
	private int failedRounds = 0;
	private boolean retryBlocked = false;
	private boolean resetFlag = false;

	PushKeeper(Context context) {
		new LocalSettings(context);
		this.pushInfo = loadPushInfo();
	}

	final PushInfo loadPushInfo() {
		try { return LocalSettings.getPushInfo(); }
		catch (Exception e) { AppLog.warn("PushKeeper::loadPushInfo() " + e.toString()); }
		return null;
	}

	final void savePushInfo(PushInfo info) {
		try { LocalSettings.setPushInfo(info); }
		catch (Exception e) { AppLog.warn("PushKeeper::savePushInfo() " + e.toString()); }
	}

	final void setPushInfo(PushInfo info) {
		this.pushInfo = info;
		this.serverIndex = 0;
	}

	private int[][] servers() {
		return this.pushInfo == null ? null : this.pushInfo.getServerInfos();
	}

	final boolean hasPushInfo() {
		int[][] servers = servers();
		return servers != null && this.serverIndex < servers.length;
	}

	final String getHost() {
		return DeviceUtil.intToIpAddress(servers()[this.serverIndex][0]);
	}

	final int getPort() {
		return servers()[this.serverIndex][1];
	}

	final void resetServerIndex() {
		this.serverIndex = 0;
	}

	/** The current server failed: the next attempt takes the next one. */
	final void nextServer() {
		this.serverIndex++;
	}

	final void clearPushCache() {
		this.pushInfo = null;
		this.serverIndex = 0;
	}

	/** Every server failed. The first round since the last connect asks the LB without a wait. */
	final void markFailed() {
		if (this.retryBlocked) this.failedRounds++;
		this.retryBlocked = true;
	}

	final boolean hasRetryDelay() {
		return this.failedRounds > 0;
	}

	/** Index into the connect schedule. */
	final int getRetryDelayIndex() {
		return this.failedRounds - 1;
	}

	final void setRetryBlocked(boolean blocked) {
		this.retryBlocked = blocked;
		if (!blocked) this.failedRounds = 0;
	}

	/** Minutes over which reconnects are spread: the push info's time range. */
	final int getTimeRange() {
		return this.pushInfo == null ? 0 : this.pushInfo.getTimeRange();
	}

	final void setResetFlag(boolean flag) {
		this.resetFlag = flag;
	}

	/** After a network change every server and the LB are tried afresh. */
	final void reset() {
		if (this.resetFlag) {
			this.resetFlag = false;
			this.serverIndex = 0;
			setRetryBlocked(false);
		}
	}
}
