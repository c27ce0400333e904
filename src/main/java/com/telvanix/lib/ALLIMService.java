package com.telvanix.lib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.telvanix.lib.client.ConnectionListener;
import com.telvanix.lib.comm.ConnectionManager;
import com.telvanix.lib.conf.AppSettings;
import com.telvanix.lib.conf.ServiceConstants;
import com.telvanix.lib.db.LocalSettings;
import com.telvanix.lib.util.AppLog;
import com.telvanix.lib.util.DeviceUtil;

/**
 * The library's service: runs the ConnectionManager and turns what it reports into the
 * broadcasts PushEventReceiver reads.
 */
public final class ALLIMService extends Service implements ConnectionListener {

	public static final String ACTION_START = ServiceConstants.serviceAction + ".START";
	public static final String ACTION_STOP = ServiceConstants.serviceAction + ".STOP";
	public static final String selfStartAction = ServiceConstants.serviceAction + "_SELF_START";
	public static final String clientCheckAction = ServiceConstants.serviceAction + "_CLIENT_CHECK";

	/** The running connection and its last state text (CONECTING, CONNECT, DISCONNECT). */
	static volatile ConnectionManager connection = null;
	static volatile String connectionState = "DISCONNECT";
	private static volatile boolean libraryStarted = false;

	/** Started (in this app or by the client) or stopped without this service. */
	public static void onLibraryStarted() {
		libraryStarted = true;
	}

	public static void onLibraryStopped() {
		libraryStarted = false;
		if (connection != null) connection.stop();
	}

	/** Brings the service back when the library is started but no connection runs. */
	public static void checkService() {
		Context ctx = DeviceUtil.getAppContext();
		AppLog.debug("ALLIMService::checkService() started = " + libraryStarted + ", running = " + (connection != null));
		if (libraryStarted && connection == null && ctx != null && !DeviceUtil.isClientRunning()) {
			ctx.startService(new Intent(ctx, ALLIMService.class).setAction(selfStartAction).putExtra("self_start", true));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		AppLog.debug("ALLIMService::onStartCommand() action = " + action);
		if (DeviceUtil.getAppContext() == null) DeviceUtil.setAppContext(getApplicationContext());
		if (AppSettings.packageName == null || "".equals(AppSettings.packageName)) AppSettings.packageName = getPackageName();

		if (ACTION_STOP.equals(action)) {
			if (connection != null) connection.stop();
			else notifyStopped();
		} else {
			if (connection == null) {
				connection = new ConnectionManager(this, this);
				connection.start();
			}
			libraryStarted = true;
			new LocalSettings(this);
			boolean saved = LocalSettings.setLibState(2);
			synchronized (PushManager.stateLock) {
				PushManager.state = saved ? 2 : LocalSettings.getLibState();
			}
			if (intent == null || !intent.getBooleanExtra("self_start", false)) {
				new PushManager(this).sendStartResult(saved ? 1 : 0, saved ? null : "library internal error occurred");
			}
		}
		return START_STICKY;
	}

	private void broadcast(Intent intent, String appId) {
		intent.putExtra("ID", appId);
		intent.setPackage(appId);
		sendBroadcast(intent);
	}

	@Override
	public void sendResult(String appId, Bundle bundle) {
		AppLog.debug("ALLIMService::sendResult() " + appId + " type " + bundle.getInt("data_type"));
		broadcast(new Intent(ServiceConstants.pushReceiveAction + appId).putExtras(bundle), appId);
	}

	/** The connection has ended. A requested stop (state 3) is saved and answered here. */
	@Override
	public void notifyStopped() {
		connection = null;
		connectionState = "DISCONNECT";
		if (PushManager.state == 3) {
			libraryStarted = false;
			new LocalSettings(this);
			boolean saved = LocalSettings.setLibState(4);
			PushManager.state = saved ? 4 : LocalSettings.getLibState();
			new PushManager(this).sendStopResult(saved ? 1 : 0, saved ? null : "library internal error occurred");
		}
		stopSelf();
	}

	/** A new device ID voids the registrations made under the old one. */
	@Override
	public void notifyIdChanged() {
		broadcast(new Intent(ServiceConstants.unregisterAction), getPackageName());
	}

	@Override
	public void onInfo(String key, String value) {
		AppLog.debug("ALLIMService::onInfo() " + key + " = " + value);
		if (!"STATE_INFO".equals(key)) return;
		connectionState = value;
		if ("CONNECT".equals(value)) broadcast(new Intent(ServiceConstants.connectedAction), getPackageName());
		else if ("DISCONNECT".equals(value)) broadcast(new Intent(ServiceConstants.disconnectAction), getPackageName());
	}

	@Override
	public void onValidationError(int error) {
		broadcast(new Intent(ServiceConstants.disconnectAction).putExtra("err_code", error), getPackageName());
	}
}
