/*
 * Runs the service link on a background HandlerThread. The public entry points (start,
 * onServiceMessage, requestPing) turn work into numbered messages posted to workHandler: 101 to
 * connect, 202 to register, 203 to unregister, 206 to ping, 207 for the validity check after a
 * connect, and 208 for feedback. The handle* overrides react to timers and to replies from the
 * push session. startConnect uses connectType to choose between the LB request and the push
 * connect, and each reply handler then decides whether to stay connected, move to the next server,
 * go back to LB, or wait for a scheduled retry. Teardown and restart run under lock, and the
 * connect attempts run under connectLock. start must run before anything that posts to
 * workHandler, because the thread, the handler and both timer maps are created there.
 */
package com.telvanix.lib.comm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.telvanix.lib.ServiceClient;
import com.telvanix.lib.client.ConnectionListener;
import com.telvanix.lib.client.ServiceMessage;
import com.telvanix.lib.conf.AppSettings;
import com.telvanix.lib.conf.ServiceConstants;
import com.telvanix.lib.conf.VersionInfo;
import com.telvanix.lib.common.LbServers;
import com.telvanix.lib.common.StateStore;
import com.telvanix.lib.db.AdaptRuleInfo;
import com.telvanix.lib.db.DefectStore;
import com.telvanix.lib.db.DeviceInfo;
import com.telvanix.lib.db.LocalSettings;
import com.telvanix.lib.db.Notice;
import com.telvanix.lib.db.PushInfo;
import com.telvanix.lib.packet.PushClient;
import com.telvanix.lib.pushinfo.PushInfoClient;
import com.telvanix.lib.pushinfo.PushInfoResponse;
import com.telvanix.lib.util.AppLog;
import com.telvanix.lib.util.DeviceUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;

import org.json.JSONException;

/**
 * Drives one client's link to the service in two phases: a CONNECT_LB request that fetches push
 * server info, then a CONNECT_PUSH session that sends pings, registrations, feedback and device
 * info. Most failures end in stopHandler() followed by restartHandler(), which tears everything
 * down and then queues a fresh connect.
 */
public final class ConnectionManager extends ConnectionHandler
implements Handler.Callback, PingScheduler.Listener {

	/**
	 * Bit 1 is set when the stored device ID changed on connect. Bit 2 is set when DeviceInfo has
	 * nonzero flags or status. tryDeviceInfo sends device info only while one of these bits is set,
	 * and a successful connect resets the value to 0.
	 */
	private int		deviceInfoFlags	= 0;
	/**
	 * Set by start and cleared by stop. restartHandler and restartConnection queue a new connect
	 * only while this is true.
	 */
	private boolean	started		= false;

	/**
	 * Built with the constructing thread's looper, so the messages posted through sendCallback are
	 * handled by handleMessage on that thread rather than on the work thread.
	 */
	private Handler	callbackHandler	= new Handler(this);
	/**
	 * Counts how often a defect report has been resent after a -50 or -100 reply. It is capped at
	 * 3 in handleDefectReplied and reset to 0 by a successful connect.
	 */
	private int		defectRetries	= 0;
	/**
	 * Counts device info resends after a -50 or -100 reply. It is capped at 3 in
	 * handleDeviceInfoReplied and reset to 0 by a successful connect.
	 */
	private int		deviceInfoRetries	= 0;
	/**
	 * True when the device ID changed on the last connect. tryDeviceInfo then marks every device info
	 * flag and status bit so the full record is resent.
	 */
	private boolean	deviceIdChanged	= false;
	/**
	 * Holds the last device ID seen, so that handleConnectionReplied can detect a change on each
	 * successful connect.
	 */
	private DeviceIdStore   deviceIdStore;
	/**
	 * Set once by the first stop and never cleared here. startConnect checks it so that no new LB
	 * or push attempt starts after a stop.
	 */
	private boolean	stopping	= false;
	/**
	 * A value of 1 makes sendKeepAlive attach real cell info to pings. Control command 2 sets it.
	 */
	private PingLocSensor locationSettings;
	/**
	 * Serializes the LB and push connect attempts in startConnect. It is separate from lock, which
	 * guards teardown and the request maps.
	 */
	Object connectLock = new Object();
	/**
	 * Also calls back into this class through requestPing and onResponseExpired.
	 */
	private PingScheduler pingScheduler;
	/**
	 * Host and port of the last push connect attempt. The empty string and 0 mean none was tried,
	 * and in that case the connect error defect is not recorded.
	 */
	private String	pushHost	= "";
	private int		pushPort	= 0;

	/**
	 * Handles message 206. It works only in PUSH_CONNECTED and under lock. A ping not sent by the
	 * client first raises the ping time for the current network type through increasePingTime, and
	 * then the keep-alive is read.
	 */
	private void sendKeepAlive(Bundle bundle) {
		AppLog.debug("ConnectionManager::sendKeepAlive()");
		synchronized (lock) {
			if (this.clientState == ClientState.PUSH_CONNECTED) {
				int netType = this.networkInfo.getNetType();
				boolean clientSent = bundle.getBoolean("client_sent");
				if (!clientSent) {
					this.sessionStore.increasePingTime(netType);
				}
				short keepAlive = this.sessionStore.mKeepAliveTime;

				short[] cellInfo;
				boolean onOff = false;
				// A keep-alive of 0 means none has been chosen yet. Net types 0 and 6 load it from
				// the adaptive rules, with fallbacks of 2940 and 300 in loadKeepAlive, and every
				// other type starts at 45.
				if (keepAlive == 0) {
					switch (netType) {
						default:
							this.sessionStore.mKeepAliveTime = 45;
							break;
						case 0:
						case 6:
							AdaptRuleInfo adaptInfo = this.sessionStore.getRules();
							loadKeepAlive(netType, adaptInfo);
							break;
					}
					keepAlive = this.sessionStore.mKeepAliveTime;
				}
				// Cell info is sent only when current device info exists and the location setting
				// is 1. Otherwise both values are 0 and onOff stays false.
				if ((this.stateStore.getCurrentDeviceInfo() == null) || (this.locationSettings.getValue() != 1)) {
					cellInfo = new short[2];
				} else {
					cellInfo = DeviceUtil.getCellInfo();
					onOff = true;
				}
				int cellId = cellInfo[0];
				int LAC = cellInfo[1];
				AppLog.debug("ConnectionManager::sendPing() netType = " + netType + ", keepalive = " + keepAlive +
						", cellId = " + cellId + ", LAC = " + LAC + ", OnOff = " + onOff);
				try {
					// The ping goes out first. Then the session and the scheduler both take the
					// same keep-alive, the next ping is scheduled, and the reply timeout is armed.
					// If any of these steps throws, defect 2 is stored and the link is torn down
					// and restarted.
					this.pushSession.sendPing(keepAlive,(short)cellId,(short)LAC,onOff);
					this.pushSession.setKeepAlive(keepAlive);
					this.pingScheduler.setPingPeriod(keepAlive);
					// This is the time the request waited in the queue. For example, start_time
					// 1000 and now 1040 give 40 ms, which scheduleNext receives.
					int waitedMs = (int)(System.currentTimeMillis() - bundle.getLong("start_time"));
					this.pingScheduler.scheduleNext(true, waitedMs);
					this.pingScheduler.scheduleRespTimeout();
				} catch (Exception e) {
					DefectStore.saveDefects(2, "Ping send error.");
					AppLog.warn("ConnectionManager::sendPing() >> RESTART " + e.toString());
					stopHandler();
					restartHandler();
				}
			}
		}
	}

	/**
	 * Only builds the helpers. No thread or receiver exists until start.
	 */
	public ConnectionManager(Context context, ConnectionListener listener) {
		super(context, listener);
		// This object is the scheduler's listener, so scheduled pings and reply timeouts come back
		// through requestPing and onResponseExpired.
		this.pingScheduler = new PingScheduler(context, this);
		this.deviceIdStore = new DeviceIdStore(context);
		this.locationSettings = new PingLocSensor(context);
	}

	/**
	 * Registers the network receiver, starts the work thread and posts message 101. restartHandler
	 * and restartConnection post the same code to start connecting. Always returns 0.
	 */
	public final int start() {
		AppLog.debug("ConnectionManager::Start() BEGIN - " + AppSettings.packageName);
		synchronized (lock) {
			registerConnectionReceiver();
			this.started = true;
			// scheduleHandler(false, 0) cancels any connect scheduled earlier, so that only
			// message 101 below starts the first attempt.
			scheduleHandler(false, 0);
			// A background-priority thread. Its looper drives workHandler, and both TimerMaps are
			// given workHandler, so they have to be built after it.
			this.handlerThread = new HandlerThread("WorkThread", Process.THREAD_PRIORITY_BACKGROUND);
			this.handlerThread.start();
			this.looper = this.handlerThread.getLooper();
			this.workHandler = new WorkHandler(this.looper);
			this.registerTimers = new TimerMap(this.workHandler);
			this.unregisterTimers = new TimerMap(this.workHandler);

			Message msg = Message.obtain();
			msg.what = 101;
			// A message time of 0 puts the message at the head of the queue, ahead of any that are
			// already waiting. The same pattern is used for every immediate post in this class.
			this.workHandler.sendMessageAtTime(msg, 0L);
			AppLog.debug("ConnectionManager::Start() END - " + StateStore.describeCode(0));
		}
		return 0;
	}

	/**
	 * Returns -5 whenever the work thread exists, including on repeated calls, and returns 0 when
	 * it does not. Only the first call with a thread does the teardown. After that stopping stays
	 * set, and started is false, so restartHandler does nothing more.
	 */
	public final int stop() {
		int ret = 0;
		synchronized (lock) {
			AppLog.debug("ConnectionManager::Stop() BEGIN");

			if (this.handlerThread != null) {
				if (!this.stopping) {
					this.stopping = true;
					this.started = false;
					// The order matters: the state goes to disconnected, pings stop, the queue is
					// emptied, and every pending register and unregister request gets a failure
					// result before the receiver is removed.
					setDispersed(false);
					setClientState(ClientState.PUSH_DISCONNECTED);
					this.pingScheduler.stop();
					releaseResources();
					cancelAllTimers();
					unregisterConnectionReceiver();

					// The final reset runs on its own thread, so stop does not block while
					// holding lock.
					Thread stopThread = new Thread(new ResetTask(this));
					stopThread.start();
				}
				ret = -5;
			} else {
				// With no work thread, the only thing left to drop is a pending callback message 0
				// or 1 on callbackHandler.
				removeCallbacks();
			}
			AppLog.debug("ConnectionManager::Stop() END - " + StateStore.describeCode(ret));
		}
		return ret;
	}

	/**
	 * Cancels a scheduled connect and empties the work queue. stop and callback 0 both use it
	 * before the thread goes away.
	 */
	private void releaseResources() {
		AppLog.debug("ConnectionManager::dup_finalize_resources()");
		scheduleHandler(false, 0);
		if (this.workHandler != null) {
			this.workHandler.clearMessages();
		}
	}
	/**
	 * Cancels the device info and defect reply timers, then gives a failure result to every app
	 * that is still waiting for a register or unregister reply. This way no caller is left waiting
	 * after a disconnect. Exceptions from the loops are ignored.
	 */
	private void cancelAllTimers() {
		AppLog.debug("ConnectionManager::cancelAllTimer()");

		if (this.deviceInfoExpireTimer != null) {
			this.deviceInfoExpireTimer.cancelTimer();
		}
		if (this.defectExpireTimer != null) {
			this.defectExpireTimer.cancelTimer();
		}

		try {
			// registerTimers holds one entry per app with a register request in flight. Each entry gets
			// a data_type 0 failure result.
			Set<String> appIdSet = this.registerTimers.keySet();
			for (String appId : appIdSet) {
				Timer timer = this.registerTimers.remove(appId);
				if (timer != null) {
					Bundle bundle = new Bundle();
					bundle.putInt("data_type", 0);
					bundle.putInt("result", 0);
					bundle.putString("detail", "disconnected with server");
					// client_linkage tells whether the app holds the receive permission. Every
					// result bundle in this class sets it the same way.
					boolean isClient = DeviceUtil.checkPermission(ServiceConstants.receivePermission, appId);
					bundle.putBoolean("client_linkage", isClient);
					timer.cancel();
					this.listener.sendResult(appId, bundle);
				}
			}
		} catch (Exception e) {
		}
		cancelUnregisterTimers();
	}
	/**
	 * unregisterTimers holds one entry per app with an unregister request in flight. Each entry gets
	 * a data_type 4 failure result.
	 */
	private void cancelUnregisterTimers() {
		try {
			Set<String> appIdSet = this.unregisterTimers.keySet();
			for (String appId : appIdSet) {
				Timer timer = this.unregisterTimers.remove(appId);
				if (timer != null) {
					Bundle bundle = new Bundle();
					bundle.putInt("data_type", 4);
					bundle.putInt("result", 0);
					bundle.putString("detail", "disconnected with server");
					boolean isClient = DeviceUtil.checkPermission(ServiceConstants.receivePermission, appId);
					bundle.putBoolean("client_linkage", isClient);
					timer.cancel();
					this.listener.sendResult(appId, bundle);
				}
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Used by restartConnection. stopHandler repeats the same steps inline under lock.
	 */
	final void terminatePushClient() {
		AppLog.debug("ConnectionManager::terminatePushClient() mPushClient > " + this.pushSession);
		try	{
			if (this.pushSession != null) {
				this.pushSession.terminate();
			}
		} catch (Exception e)	{
			AppLog.warn("ConnectionManager::terminatePushClient() " + e.toString());
		}
		// The reference is dropped even when terminate threw, so the next connect always builds a
		// new client.
		if (this.pushSession != null) {
			this.pushSession = null;
		}
		AppLog.debug("ConnectionManager::terminatePushClient() return...");
	}
	/**
	 * Handles control command 1. Bit 0x1 of the mask announces a client version, bit 0x2 carries a
	 * connect rule, and bit 0x4 carries a keep-alive rule. The ack code starts at -1 and stays
	 * there when no bit is set. It becomes 0 or -53 from the version bit, and then 0 or -60 when a
	 * rule bit is present. For example, mask 0x5 outside develop mode gives -53 and then -60.
	 */
	private void processAdaptiveRule(Bundle bundle) throws Exception {
		int ruleFlag = bundle.getInt("control_adaptrule_mask");
		int[] newVersion = bundle.getIntArray("control_client_version");
		int connectRuleVersion = bundle.getInt("control_connect_rule_version");
		int keepAliveRuleVersion = bundle.getInt("control_keepalive_rule_version");
		String connectRule = bundle.getString("control_connect_rule");
		String keepAliveRule = bundle.getString("control_keepalive_rule");

		AppLog.debug("ConnectionManager::adaptiveRuleProcess() mask = " + ruleFlag +
				"; connect = ver-" + connectRuleVersion + ",rule-" + connectRule +
				"; keepalive = ver-" + keepAliveRuleVersion + ",rule-" + keepAliveRule);

		int retCode = -1;
		if ((ruleFlag & 0x1) != 0) {
			if (AppSettings.developMode) {
				AppLog.debug("ConnectionManager::update newVer = " + newVersion[0] + "." + newVersion[1] + "." + newVersion[2] +
						", oldVer = " + VersionInfo.marketVersionMajor + "." + VersionInfo.marketVersionMinor + "." + VersionInfo.marketVersionPatch);
				// The version is packed as major<<16 | minor<<8 | patch. For example, 1.2.3 gives
				// 0x010203, which is 66051. The comparison orders correctly while minor and patch
				// stay below 256. Only a strictly newer version sends data_type 20 to the agent
				// package.
				int newMarketVersion = newVersion[0] << 16 | newVersion[1] << 8 | newVersion[2];
				int oldMarketVersion = VersionInfo.marketVersionMajor << 16 | VersionInfo.marketVersionMinor << 8 | VersionInfo.marketVersionPatch;
				if (newMarketVersion > oldMarketVersion) {
					Bundle updateBundle = new Bundle();
					updateBundle.putInt("data_type", 20);
					this.listener.sendResult(ServiceConstants.agentPackageName, updateBundle);
				}
				retCode = 0;
			} else {
				retCode = -53;
			}
		}
		boolean isConnectRule = (ruleFlag & 0x2) != 0;
		boolean isKeepAliveRule = (ruleFlag & 0x4) != 0;

		boolean isSaved = false;
		short[] respValues = new short[2];
		if ((isConnectRule) || (isKeepAliveRule)) {
			AdaptRuleInfo adaptInfo = this.sessionStore.getRules();
			String[] mobilePeriods = null;
			String[] wimaxPeriods = null;
			if (adaptInfo != null) {
				if (isConnectRule) {
					adaptInfo.setConnectionVersion(connectRuleVersion);
					// A new connect rule also resets the session's state and call count, so the
					// retry sequence starts over under the new rule.
					adaptInfo.setConnectionValues(connectRule);
					isSaved = true;
					this.sessionStore.resetState();
					this.sessionStore.resetCallCount();
				}
				if (isKeepAliveRule) {
					// The keep-alive rule is a list split on ':'. A segment starting with C holds
					// the periods for net type 0, and one starting with B holds those for net type
					// 6, each as comma-separated numbers. For example, "C10,20,30,40:B5,6,7,8".
					// Segments with any other first letter are ignored.
					String[] adaptRules = keepAliveRule.split(":");
					for (String adaptRule : adaptRules) {
						if (adaptRule.startsWith("C")) {
							mobilePeriods = adaptRule.substring(1).split(",");
						} else if (adaptRule.startsWith("B")) {
							wimaxPeriods = adaptRule.substring(1).split(",");
						}
					}
					if (mobilePeriods != null) {
						applyKeepAliveRule(0, adaptInfo, mobilePeriods, keepAliveRuleVersion);
						isSaved = true;
					}
					if (wimaxPeriods != null) {
						applyKeepAliveRule(6, adaptInfo, wimaxPeriods, keepAliveRuleVersion);
						isSaved = true;
					}
				}
			}
			// A saved rule is written, reloaded into the session and followed by initKeepMax. When
			// keep-alive periods changed, a pingAction broadcast with prev_cancel goes to this
			// package only.
			if (isSaved) {
				this.sessionStore.saveRules(adaptInfo);
				this.sessionStore.loadAdaptiveRules();
				this.sessionStore.initKeepMax();
				if ((mobilePeriods != null) || (wimaxPeriods != null)) {
					if (this.context != null) {
						Intent intent = new Intent(PingScheduler.pingAction);
						intent.setPackage(AppSettings.packageName);
						intent.putExtra("prev_cancel", true);
						this.context.sendBroadcast(intent);
					}
				}
			}
			retCode = retCode == -53 ? -60 : 0;
		}
		// The ack is sent for every mask, with the code worked out above. The 100 ms pause comes
		// between the ack and the device info message that follows when rules were saved.
		this.pushSession.sendCtrlAck(1, retCode, 0, 0, respValues, null);
		try  {
			Thread.sleep(100L);
		}
		catch (Exception e) {
		}
		if (isSaved) {
			int connectVersion = this.sessionStore.getConnectVersion();
			int keepAliveVersion = this.sessionStore.getKeepAliveVersion();
			// Flag 1 sends only the current connect and keep-alive rule versions, with no device
			// record.
			this.pushSession.sendDeviceInfo(1, connectVersion, keepAliveVersion, null);
		}
	}
	/**
	 * Reads the first four entries as whole numbers and multiplies each by 60. For example, "5"
	 * becomes 300, the same unit as the 300 default for net type 6. Fewer than four entries, or
	 * text that is not a number, throws out to handleControlArrived, which restarts. A zero entry
	 * stores defect 1 and restarts without changing adaptInfo.
	 */
	private void applyKeepAliveRule(int netType, AdaptRuleInfo adaptInfo, String[] rules, int ruleVersion) throws IOException, JSONException {
		int[] periods = new int[4];
		int currentNet = this.networkInfo.getNetType();

		int i = 0;
		for (i = 0; i < periods.length; i++) {
			periods[i] = Integer.parseInt(rules[i]) * 60;
			if (periods[i] == 0) {
				DefectStore.saveDefects(1, "Invalid protocol while Control.");
				AppLog.debug("ConnectionManager::setKeepAdaptiveRule() 0 >> RESTART");
				stopHandler();
				restartHandler();
				return;
			}
		}
		adaptInfo.setKeepAliveVersion(ruleVersion);
		adaptInfo.setKeepAliveValues(netType, periods[0], periods[1], periods[2], periods[3]);

		// The new periods take effect at once only when the rule is for the network in use. Net
		// type 0 uses periods[0] and net type 6 uses periods[1], and the ping cycle is stopped and
		// restarted with that value.
		if (netType == currentNet) {
			switch (netType) {
				case 0:
					adaptInfo.setLastKeepAlive(netType, periods[0]);
					this.sessionStore.mKeepAliveTime = (short) periods[0];
					this.pingScheduler.stop();
					this.pingScheduler.setPingPeriod(periods[0]);
					this.pushSession.setKeepAlive(periods[0]);
					this.pingScheduler.start(0);
					return;
				case 6:
					adaptInfo.setLastKeepAlive(netType, periods[1]);
					this.sessionStore.mKeepAliveTime = (short) periods[1];
					this.pingScheduler.stop();
					this.pingScheduler.setPingPeriod(periods[1]);
					this.pushSession.setKeepAlive(periods[1]);
					this.pingScheduler.start(0);
					return;
			}
		}
	}
	/**
	 * Picks the keep-alive for net types 0 and 6. The order is: the last keep-alive recorded for
	 * that type, then the rule value (index 0 for type 0, index 1 for type 6), then the default of
	 * 2940 or 300. For example, type 6 with no last value and rule values {600, 0, ...} falls
	 * through to 300. Other net types leave mKeepAliveTime unchanged.
	 */
	private void loadKeepAlive(int netType, AdaptRuleInfo adaptInfo) {
		if (adaptInfo != null) {
			short keepAlive = (short)adaptInfo.getLastKeepAlive(netType);
			if (keepAlive > 0) {
				this.sessionStore.mKeepAliveTime = keepAlive;
			} else {
				int[] adaptValues = adaptInfo.getKeepAliveValues(netType);
				switch (netType) {
					case 0:
						if ((adaptValues != null) && (adaptValues[0] > 0)) {
							this.sessionStore.mKeepAliveTime = (short)adaptValues[0];
						} else {
							this.sessionStore.mKeepAliveTime = 2940;
						}
						break;
					case 6:
						if ((adaptValues != null) && (adaptValues[1] > 0)) {
							this.sessionStore.mKeepAliveTime = (short)adaptValues[1];
						} else {
							this.sessionStore.mKeepAliveTime = 300;
						}
						break;
				}
			}
		} else {
			switch (netType) {
				case 0:
					this.sessionStore.mKeepAliveTime = 2940;
					break;
				case 6:
					this.sessionStore.mKeepAliveTime = 300;
					break;
			}
		}
	}
	/**
	 * Called by stop only when no work thread exists.
	 */
	private void removeCallbacks() {
		AppLog.debug("ConnectionManager::removeCallbacks()");
		// callback messages 0 (thread terminated) and 1 (force disconnect)
		for (int i = 0; i < 2; i++) {
			if (this.callbackHandler.hasMessages(i)) {
				this.callbackHandler.removeMessages(i);
			}
		}
	}

	/**
	 * Both reply timers end in a full teardown and reconnect. Any other key is ignored.
	 */
	@Override
	protected final void handleResponseExpired(Bundle bundle) {
		// 1: device info reply timer, 2: defect reply timer
		switch (bundle.getInt("expired_key")) {
			case 1:
				AppLog.debug("ConnectionManager::responseExpired() device >> RESTART");
				stopHandler();
				restartHandler();
				break;
			case 2:
				AppLog.debug("ConnectionManager::responseExpired() defect >> RESTART");
				stopHandler();
				restartHandler();
				break;
			default:
				break;
		}
	}

	/**
	 * Reached through message 207, which handleConnectionReplied posts when the validity check is
	 * due. A send failure is only logged and does not restart the link.
	 */
	@Override
	protected final void requestConnValid() {
		AppLog.debug("ConnectionManager::requestConnectionValid()");
		if (this.clientState == ClientState.PUSH_CONNECTED) {
			try {
				this.pushSession.sendConnValid(AppSettings.packageName);
			} catch (Exception e) {
				AppLog.warn("ConnectionManager::requestConnValid() exception = " + e.toString());
			}
		}
	}
	/**
	 * Ping reply timeout from the scheduler. It lowers the ping time for the current network and
	 * then records the lowered keep-alive: as the last value in the rules for net types 0 and 6,
	 * or per Wi-Fi BSSID for other types when it is at least 45. After that it stores defect 2 and
	 * restarts.
	 */
	@Override
	public final void onResponseExpired() {
		AppLog.debug("ConnectionManager::responsePingExpired()");
		synchronized (lock) {
			if (this.clientState == ClientState.PUSH_CONNECTED) {
				int netType = this.networkInfo.getNetType();
				this.sessionStore.decreasePingTime(netType);
				AdaptRuleInfo adaptInfo = this.sessionStore.getRules();
				switch (netType) {
					case 0:
					case 6:
					if (adaptInfo != null) {
						try {
							adaptInfo.setLastKeepAlive(netType, this.sessionStore.mKeepAliveTime);
							this.sessionStore.saveRules(adaptInfo);
						} catch (JSONException e) {
							AppLog.warn("ConnectionManager::responsePingExpired() " + e.toString());
						}
					}
					break;
					default:
						short keepAlive = this.sessionStore.mKeepAliveTime;
						String bssid = DeviceUtil.getWifiBssid();
						if ((bssid != null) && (bssid.length() > 0)) {
							if (keepAlive >= 45) {
								new LocalSettings(this.context).saveWifiPeriod(bssid, keepAlive);
							}
						}
				}
				DefectStore.saveDefects(2, "Ping expired error.");
				AppLog.debug("ConnectionManager::responsePingExpired() >> RESTART");
				stopHandler();
				restartHandler();
			}
		}
	}

	/**
	 * Turns a scheduler request into message 206. start_time lets sendKeepAlive measure how long
	 * the request waited in the queue. Nothing is posted unless the state is PUSH_CONNECTED.
	 */
	@Override
	public final void requestPing(boolean clientSent) {
		AppLog.debug("ConnectionManager::requestPing(" + clientSent + ")");
		if (this.clientState == ClientState.PUSH_CONNECTED) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("client_sent", clientSent);
			bundle.putLong("start_time", System.currentTimeMillis());

			Message msg = Message.obtain();
			msg.setData(bundle);
			msg.what = 206;
			this.workHandler.sendMessageAtTime(msg, 0L);
		}
	}
	@Override
	protected final boolean tryDeviceInfo() {
		boolean ret = true;

		AppLog.debug("ConnectionManager::tryDeviceInfo");
		DeviceInfo deviceInfo = this.stateStore.getDeviceInfo();
		if (deviceInfo != null) {
			if (this.deviceIdChanged) {
				// 255 and 31 mark every flag and status bit, so the full record is sent after an
				// ID change.
				deviceInfo.addFlags(255);
				deviceInfo.addStatus(31);
			}
			int status = deviceInfo.getStatus();
			int flags = deviceInfo.getFlags();
			if ((flags != 0) || (deviceInfo.getStatus() != 0)) {
				this.deviceInfoFlags |= 2;
				// Any pending flag or status also adds status bits 8 and 16 and sets bit 2 of
				// deviceInfoFlags.
				deviceInfo.setStatus(status | 8);
				deviceInfo.addStatus(16);
			}
			if ((this.deviceInfoFlags & 0x3) != 0) {
				try {
					int connectVersion = this.sessionStore.getConnectVersion();
					int keepAliveVersion = this.sessionStore.getKeepAliveVersion();
					this.pushSession.sendDeviceInfo(this.deviceInfoFlags, connectVersion, keepAliveVersion, deviceInfo);
					// The reply is guarded by expire timer key 1. If no reply arrives,
					// handleResponseExpired restarts the link, and handleDeviceInfoReplied cancels
					// the timer.
					this.deviceInfoExpireTimer = new ExpireTimer(1, this.workHandler);
					this.deviceInfoExpireTimer.schedule();
				} catch (Exception e) {
					AppLog.warn("ConnectionManager::connectionReplied() deviceInfo " + e.toString());
					ret = false;
				}
			}
		}
		return ret;
	}
	@Override
	public final boolean handleMessage(Message msg) {
		AppLog.debug("ConnectionManager::handleMessage() >> " + msg.what);
		switch (msg.what) {
			case 0:
				AppLog.debug("ConnectionManager::handleMessage: CALLBACK_MSG_THREAD_TERMINATED");
				setClientState(ClientState.PUSH_DISCONNECTED);
				releaseResources();
				// Quits the work looper and then waits up to 15 s for the thread to end before
				// dropping the thread, looper and handler. After this, restartHandler cannot post
				// again until start runs.
				if (this.looper != null) {
					this.looper.quit();
					if (this.handlerThread != null) {
						try {
							this.handlerThread.join(15000L);
						} catch (InterruptedException e) {
							AppLog.warn("ConnectionManager::handleMessage: " + e.toString());
						}
						this.handlerThread = null;
					}
					this.looper = null;
				}
				this.workHandler = null;
				this.pingScheduler.stop();
				this.listener.notifyStopped();
				break;
			case 1:
				AppLog.debug("ConnectionManager::handleMessage: CALLBACK_MSG_FORCE_DISCONNECT");
				stopHandler();
				restartHandler();
				break;
		}
		return true;
	}

	/**
	 * Converts a client command into a bundle and posts it: MQTT_REGISTER as 202, MQTT_UNREGISTER
	 * as 203, AT_MSGFEEDBACK as 208. A missing optional field becomes "" or 0. An unknown command
	 * posts nothing and still returns true. Any exception, including the post throwing because
	 * workHandler is null before start, returns false.
	 */
	public final boolean onServiceMessage(ServiceMessage serviceMessage) {
		Message msg = null;
		
		String appId = serviceMessage.getAppId();
		String command = serviceMessage.getCommand();
		AppLog.debug("ConnectionManager::onMessage() " + appId + " : " + command + ", " + serviceMessage.toString());
		msg = Message.obtain();
		Bundle bundle = new Bundle();
		try
		{
			String serviceId = null;
			if (serviceMessage.isNull("SERVICE_ID"))
				serviceId = "";
			else {
				serviceId = (String)serviceMessage.get("SERVICE_ID");
			}
			if ("MQTT_REGISTER".equals(command)) {
				// CP_ID has no null check, unlike the optional fields below it.
				String CPId = (String)serviceMessage.get("CP_ID");
				String addInfo = null;
				if (serviceMessage.isNull("ADD_INFO"))
					addInfo = "";
				else {
					addInfo = (String)serviceMessage.get("ADD_INFO");
				}
				String publicId = null;
				if (serviceMessage.isNull("PUBLIC_REG_ID"))
					publicId = "";
				else {
					publicId = (String)serviceMessage.get("PUBLIC_REG_ID");
				}
				int rejectCate = 0;
				if (serviceMessage.isNull("CATE_REJ_SET"))
					rejectCate = 0;
				else {
					rejectCate = serviceMessage.getInt("CATE_REJ_SET");
				}
				String phoneNumber = null;
				if (serviceMessage.isNull("PHONE_NUM"))
					phoneNumber = "";
				else {
					phoneNumber = (String)serviceMessage.get("PHONE_NUM");
				}
				String cpId = CPId;
				bundle.putString("cp_id", cpId);
				bundle.putString("service_id", serviceId == null ? "" : serviceId);
				bundle.putString("app_id", appId);
				bundle.putString("add_info", addInfo == null ? "" : addInfo);
				bundle.putString("public_reg_id", publicId == null ? "" : publicId);
				bundle.putInt("cate_reject_set", rejectCate);
				bundle.putString("phone_num", phoneNumber == null ? "" : phoneNumber);
				msg.setData(bundle);
				msg.what = 202;
				this.workHandler.sendMessageAtTime(msg, 0L);
			} else if ("MQTT_UNREGISTER".equals(command)) {
				bundle.putString("service_id", serviceId == null ? "" : serviceId);
				bundle.putString("app_id", appId);
				msg.setData(bundle);
				msg.what = 203;
				this.workHandler.sendMessageAtTime(msg, 0L);
			} else if ("AT_MSGFEEDBACK".equals(command)) {
				bundle.putString("app_id", appId);
				int status = serviceMessage.getInt("FEEDBACK_STATUS");
				String msgId = serviceMessage.getString("FEEDBACK_MSGID");
				bundle.putInt("fb_status", status);
				bundle.putString("fb_msgid", msgId);
				msg.setData(bundle);
				msg.what = 208;
				this.workHandler.sendMessageAtTime(msg, 0L);
			} 
		}
		catch (Exception e) {
			AppLog.warn("ConnectionManager::onMessage() " + e.toString());
			return false;
		}
		return true;
	}
	/**
	 * Messages 0 and 1 sent here are handled by handleMessage on callbackHandler's thread.
	 */
	public final void sendCallback(Message msg) {
		AppLog.debug("ConnectionManager::sendCallback(" + msg.what + ")");
		this.callbackHandler.sendMessage(msg);
	}
	/**
	 * Full teardown without a reconnect. It stops pings, closes the session, cancels the scheduled
	 * connect and the LB request, fails pending requests and clears the queue. Callers add
	 * restartHandler when they want a reconnect.
	 */
	@Override
	protected final void stopHandler() {
		AppLog.debug("ConnectionManager::stopHandler()");
		synchronized (lock) {
			setDispersed(false);
			this.pingScheduler.stop();
			// The same steps as terminatePushClient, done here while lock is already held.
			AppLog.debug("ConnectionManager::terminatePushClient() mPushClient > " + this.pushSession);
			try	{
				if (this.pushSession != null) {
					this.pushSession.terminate();
				}
			} catch (Exception e)	{
				AppLog.warn("ConnectionManager::terminatePushClient() " + e.toString());
			}
			if (this.pushSession != null) {
				this.pushSession = null;
			}
			AppLog.debug("ConnectionManager::terminatePushClient() return...");
			scheduleHandler(false, 0);
			if (this.lbClient != null) {
				this.lbClient.disconnect();
			}
			cancelAllTimers();
			if (this.workHandler != null) {
				this.workHandler.clearMessages();
			}
			// The state becomes disconnected only after the session, timers and queue are cleared.
			setClientState(ClientState.PUSH_DISCONNECTED);
		}
	}

	/**
	 * Queues a new connect only while started is set and the work handler still exists. After
	 * stop this does nothing.
	 */
	@Override
	protected final void restartHandler() {
		AppLog.debug("ConnectionManager::restartHandler()");
		synchronized (lock) {
			if (this.started) {
				Message msg = Message.obtain();
				msg.what = 101;
				if (this.workHandler != null) {
					// The new connect goes to the head of the queue. stopHandler has just emptied
					// the queue in the usual stopHandler-then-restartHandler pair.
					this.workHandler.sendMessageAtTime(msg, 0L);
				}
			}
		}
	}

	/**
	 * Same teardown as stopHandler plus the reconnect, all under one hold of lock. It neither
	 * clears dispersed nor cancels a scheduled connect.
	 */
	@Override
	protected final void restartConnection() {
		synchronized (lock) {
			this.pingScheduler.stop();
			terminatePushClient();
			if (this.lbClient != null) {
				this.lbClient.disconnect();
			}
			cancelAllTimers();
			if (this.workHandler != null) {
				this.workHandler.clearMessages();
			}
			setClientState(ClientState.PUSH_DISCONNECTED);
			if (this.started) {
				Message msg = Message.obtain();
				msg.what = 101;
				if (this.workHandler != null) {
					this.workHandler.sendMessageAtTime(msg, 0L);
				}
			}
		}
	}

	@Override
	protected final void handleMessageFeedback(Bundle bundle) {
		boolean failed = false;
		String strAppId = bundle.getString("app_id");
		int status = bundle.getInt("fb_status");
		String msgId = bundle.getString("fb_msgid");
		AppLog.debug("ConnectionManager::requestMessageFeedback() appId = " + strAppId + ", status = " + status
				+ ", msgId = " + msgId);
		if (this.clientState == ClientState.PUSH_CONNECTED) {
			synchronized (lock) {
				Bundle resultBundle = new Bundle();
				resultBundle.putInt("data_type", 7);
				resultBundle.putString("push_msg_id", msgId);
				resultBundle.putBoolean("client_linkage", DeviceUtil.checkPermission(ServiceConstants.receivePermission, strAppId));
				try {
					this.pushSession.sendFeedback(status, msgId);
					resultBundle.putInt("result", 1);
				} catch (Exception e) {
					AppLog.warn("ConnectionManager::requestMessageFeedback() >> RESTART " + e.toString());
					resultBundle.putInt("result", 0);
					resultBundle.putString("detail", "disconnected with server");
					failed = true;
				}
				this.listener.sendResult(strAppId, resultBundle);
				if (failed) {
					stopHandler();
					restartHandler();
				}
			}
		}
	}

	@Override
	protected final boolean tryDefect() {
		AppLog.debug("ConnectionManager::tryDefect");
		boolean ret = true;
		try {
			Map<Integer, String> defectMap = this.logDatabase.getAllDefects();
			Set<Integer> keySet = defectMap.keySet();
			int count = keySet.size();
			if (count > 0) {
				int[] errCodes = new int[count];
				String[] errMsgs = new String[count];

				int idx = 0;
				for (Integer key : keySet) {
					errCodes[idx]	= key.intValue();
					errMsgs[idx]	= defectMap.get(key);
					AppLog.error("ConnectionManager::connectionReplied() defect = " + errCodes[idx] + ", " + errMsgs[idx]);
					idx++;
				}
				try {
					this.pushSession.sendDefects(count, errCodes, errMsgs);
					this.defectExpireTimer = new ExpireTimer(2, this.workHandler);
					this.defectExpireTimer.schedule();
				} catch (Exception e) {
					AppLog.warn("ConnectionManager::connectionReplied() defect " + e.toString());
					ret = false;
				}
			}
		} catch (Exception e) {
		}
		return ret;
	}
	@Override
	protected final boolean startConnect() {
		// When connected, the network details are recorded first. Net type 0 stores the extra info
		// and the mobile IP, and every other type stores the Wi-Fi SSID, BSSID and IP.
		DeviceUtil.NetworkStatus netStatus = DeviceUtil.getNetworkStatus();
		DeviceUtil.NetworkState state = netStatus.status;
		if (state == DeviceUtil.NetworkState.CONNECTED) {
			this.networkInfo.setNetType(netStatus.type);
			if (this.networkInfo.netType == 0) {
				String extra = netStatus.extraInfo;
				this.networkInfo.setExtraInfo(extra);
				this.networkInfo.setIpAddress(DeviceUtil.getMobileIpAddress());
			} else {
				String ssid = DeviceUtil.getWifiSsid();
				this.networkInfo.setSSID(ssid);
				String bssid = DeviceUtil.getWifiBssid();
				this.networkInfo.setBSSID(bssid);
				this.networkInfo.setIpAddress(DeviceUtil.getWifiIpAddress());
			}
			// Marks the link as dispersed for handleConnectionLost, which can then use a random
			// reconnect delay. stopHandler clears this mark on each teardown, and the next attempt
			// sets it again.
			setDispersed(true);
			switch (this.connectType) {
				case CONNECT_LB:
					synchronized (connectLock) {
						if (!this.stopping) {
							setClientState(ClientState.LB_CONNECTING);

							this.lbClient = new PushInfoClient();
							// A pending retry schedule takes priority over a new LB request. The
							// attempt is deferred by lbDelayMs and the schedule is marked as
							// used.
							if (this.sessionStore.updateLBConnectTime()) {
								AppLog.debug("ConnectionManager::connectLB() >> RESTART SCHEDULE");
								stopHandler();
								setClientState(ClientState.LB_CONNECTING);
								scheduleHandler(true, this.sessionStore.lbDelayMs);
								this.sessionStore.advanceLBDelayIndex();
							} else {
								String deviceId = "";
								int returnCode = -1;
								int infoCount = 0;
								int[][] serverInfos = null;
								int timeRange = 0;
								try {
									// The formatted device ID identifies the client in the LB
									// request.
									DeviceInfo deviceInfo = this.stateStore.getCurrentDeviceInfo();
									deviceId = deviceInfo.getDeviceId();
									deviceId = ServiceClient.formatDeviceId(deviceId);

									String lbHost = this.sessionStore.getLbHost();
									int lbPort = this.sessionStore.getLbPort();

									PushInfoResponse pushResp = this.lbClient.requestPushInfo(deviceId, lbHost, lbPort);
									returnCode = pushResp.getReturnCode();
									infoCount = pushResp.getServerCount();
									serverInfos = pushResp.getServerInfos();
									timeRange = pushResp.getTimeRange();
									if (serverInfos != null) {
										AppLog.info("######## SERVER INFO LOG ########");
										for (int row = 0; row < serverInfos.length; row++) {
											for (int col = 0; col < serverInfos[0].length; col++) {
												AppLog.info("serverInfos[" + row + "][" + col + "] = " + serverInfos[row][col]);
											}
										}
										AppLog.info("#################################");
									}
									String infoMsg = "connectLB() returnCode = " + PingLocSensor.describeError(returnCode) +
											",infoCount = " + infoCount + ", timeRange = " + timeRange;
									AppLog.info("ConnectionManager::" + infoMsg);

									// Only code 0 with a positive server count, a non-empty server
									// table and a positive time range saves the push info and
									// switches to CONNECT_PUSH. Every other outcome, including
									// code 0 with incomplete data and any exception, advances the
									// LB index and restarts. Codes -50, -1 and -100 also call
									// AppLog.init.
									switch (returnCode) {
										case 0:
											this.sessionStore.resetCallCount();
											this.sessionStore.resetState();
											if ((infoCount > 0) && (serverInfos.length > 0) && (timeRange > 0)) {
												String[] ipAddrs = LbServers.hosts;
												PushInfo pushInfo = new PushInfo(ipAddrs, infoCount, serverInfos, timeRange);
												this.pushKeeper.savePushInfo(pushInfo);
												this.pushKeeper.setPushInfo(pushInfo);

												setConnectType(ConnectType.CONNECT_PUSH);
												stopHandler();
												restartHandler();
												return true;
											}
											break;
										case -50:
										case -1:
										case -100:
											AppLog.init();
									}
								} catch (Exception e) {
									AppLog.warn("ConnectionManager::connectLB() >> RESTART " + e.toString());
									AppLog.init();
								}
								this.sessionStore.advanceLBIndex();
								stopHandler();
								restartHandler();
							}
						}
						// Every LB path returns true, including when stopping skips the attempt.
						return true;
					}
				case CONNECT_PUSH:
					synchronized (connectLock) {
						if (!this.stopping)
						{
							setClientState(ClientState.PUSH_CONNECTING);
							// With stored push info, a valid host and a positive port lead to a
							// new push session bound to workHandler. An empty host or a port of 0
							// resets the server index and goes back to LB. A connect error stores
							// a defect naming the host and port. Both failures then move to the
							// next server and restart.
							if (this.pushKeeper.hasPushInfo())
							{
								this.pushHost = this.pushKeeper.getHost();
								this.pushPort = this.pushKeeper.getPort();
								boolean success = (this.pushHost != null) && (this.pushHost.length() > 0) && (this.pushPort > 0);
								if (success) {
									try {
										if ((this.pushSession != null) && this.pushSession.isConnected()) {
											AppLog.debug("ConnectionManager::Push client was aleady connected");
											return true;
										}
										long startTime = System.currentTimeMillis();
										
										AdaptRuleInfo adaptInfo = this.sessionStore.getRules();
										int netType = this.networkInfo.getNetType();
										// Net types 0 and 6 take their keep-alive from
										// loadKeepAlive. Other types start at 45 and use a saved
										// per-BSSID period only when it is at least 45.
										switch (netType) {
											case 0:
											case 6:
												loadKeepAlive(netType, adaptInfo);
												break;
											default:
												this.sessionStore.mKeepAliveTime = 45;
												String bssid = DeviceUtil.getWifiBssid();
												if ((bssid != null) && (bssid.length() > 0)) {
													short wifiKeepAlive = new LocalSettings(this.context).getWifiPeriod(bssid);
													if (wifiKeepAlive >= 45) {
														this.sessionStore.mKeepAliveTime = wifiKeepAlive;
													}
												}
										}
										short keepAlive = this.sessionStore.mKeepAliveTime;
										AppLog.debug(new StringBuilder("ConnectionManager::Push Client : ").append(this.pushSession != null ? Integer.valueOf(this.pushSession.hashCode()) : null).toString());
										AppLog.debug("ConnectionManager::Push Ip&Port >> tcp://" + this.pushHost + ":" + this.pushPort + ", keepAlive >> " + keepAlive);

										// A fresh client is created for every attempt. A client
										// that is already connected makes this method return
										// early, before this point.
										this.pushSession = PushClient.create();
										this.pushSession.attachHandler(this.workHandler);

										int networkType = DeviceUtil.getNetworkType();
										DeviceInfo deviceInfo = this.stateStore.getCurrentDeviceInfo();
										String deviceId = deviceInfo.getDeviceId();

										deviceId = ServiceClient.formatDeviceId(deviceId);
										String modelName = this.stateStore.getCurrentDeviceInfo().getModel();
										this.pushSession.sendConnect(this.pushHost, this.pushPort, networkType, keepAlive, deviceId, modelName);
										this.pingScheduler.stop();
										// The delay is the time spent preparing and sending the
										// connect. For example, 120 ms passes start(120), so the
										// ping schedule accounts for it.
										long delay = System.currentTimeMillis() - startTime;
										this.pingScheduler.setPingPeriod(keepAlive);
										this.pingScheduler.start((int)delay);
										return true;
									} catch (Exception e) {
										AppLog.init();
										if ((!"".equals(this.pushHost)) && (this.pushPort != 0)) {
											DefectStore.saveDefects(1, "Connect Error Ip=" + this.pushHost + ",Port=" + this.pushPort);
										}
									}
								} else {
									this.pushKeeper.resetServerIndex();
									setConnectType(ConnectType.CONNECT_LB);
								}
								this.pushKeeper.nextServer();
								AppLog.debug("ConnectionManager::connectPush() >> RESTART");
								stopHandler();
								restartHandler();
							} else {
								// Without push info, the cached info is dropped and the next LB
								// attempt is scheduled after 200 ms, or after the table delay for
								// the stored retry index.
								this.pushKeeper.markFailed();
								this.pushKeeper.clearPushCache();
								setConnectType(ConnectType.CONNECT_LB);
								int newDelay = 200;
								if (this.pushKeeper.hasRetryDelay()) {
									int oldDelay = this.pushKeeper.getRetryDelayIndex();
									newDelay = this.sessionStore.getDelayForIndex(oldDelay);
								}
								AppLog.debug("ConnectionManager::connectPush() >> RESTART SCHEDULE");
								stopHandler();
								setClientState(ClientState.LB_CONNECTING);
								scheduleHandler(true, newDelay);
							}
						}
						return true;
					}
			}
		} else {
			// Offline: the network info is cleared, and each attempt takes the next call count and
			// its delay from the session's table. Successive offline attempts can therefore wait
			// longer. The connect is then scheduled in the LB state.
			this.networkInfo.netType = -1;
			this.networkInfo.typeName = "";
			this.networkInfo.ssid = "";
			this.networkInfo.bssid = "";
			this.networkInfo.extraInfo = "";

			int delayIndex = this.sessionStore.nextCallCount();
			int delay = this.sessionStore.getDelayForIndex(delayIndex);
			AppLog.debug("ConnectionManager::startConnect() NET_STATE DISABLE >> index = " +
					delayIndex + ", delay = " + delay);
			stopHandler();
			setClientState(ClientState.LB_CONNECTING);
			scheduleHandler(true, delay);
		}
		return true;
	}

	@Override
	protected final void handleRegisterExpired(Bundle param) {
		AppLog.debug("ConnectionManager::regiTimerExpired() >> RESTART " +
				param.getString("regi_package_name"));
		stopHandler();
		restartHandler();
	}
	@Override
	protected final void handleRegisterRequested(Bundle param) {
		String strCpId = param.getString("cp_id");
		String strServiceId = param.getString("service_id");
		String strAppId = param.getString("app_id");
		String strAddInfo = param.getString("add_info");
		String strPublicRegId = param.getString("public_reg_id");
		int cateRejectSet = param.getInt("cate_reject_set");
		String strPhoneNum = param.getString("phone_num");
		AppLog.debug("ConnectionManager::requestRegister() cpId = " + strCpId + ", serviceId = " + strServiceId + ", appId = " + strAppId + ", addInfo = " + strAddInfo + ", publicID = " + strPublicRegId + ", cateRejectSet = " + cateRejectSet + ", phoneNum = " + strPhoneNum);
		if (this.clientState == ClientState.PUSH_CONNECTED) {
			synchronized (lock) {
				try	{
					if (!this.registerTimers.containsKey(strAppId)) {
						String phoneNumber = "".equals(strPhoneNum) ? DeviceUtil.getPhoneNumber(this.context) : strPhoneNum;
						
						this.pushSession.sendRegister(1, strCpId, strServiceId, strAppId, strAddInfo, strPublicRegId, cateRejectSet, phoneNumber);
						this.registerTimers.scheduleTimer(204, strAppId);
					} else {
						AppLog.debug("ConnectionManager::requestRegister() waiting to be registed.");
						Bundle bundle = new Bundle();
						bundle.putInt("data_type", 0);
						bundle.putInt("result", 0);
						bundle.putString("detail", "waiting for the previous response");
						boolean isClient = DeviceUtil.checkPermission(ServiceConstants.receivePermission, strAppId);
						bundle.putBoolean("client_linkage", isClient);
						this.listener.sendResult(strAppId, bundle);
					}
				} catch (Exception e) {
					AppLog.warn("ConnectionManager::requestRegister() >> RESTART " + e.toString());
					stopHandler();
					restartHandler();
				}
			}
		}
	}
	@Override
	protected final void handleUnregisterRequested(Bundle param) {
		String strServiceId = param.getString("service_id");
		String strAppId = param.getString("app_id");
		AppLog.debug("ConnectionManager::requestUnregister() serviceId = " + strServiceId + ", appId = " + strAppId);
		if (this.clientState == ClientState.PUSH_CONNECTED) {
			synchronized (lock) {
				try	{
					if (!this.unregisterTimers.containsKey(strAppId)) {
						this.pushSession.sendRegister(2, "", strServiceId, strAppId, "", "", 0, "");
						this.unregisterTimers.scheduleTimer(205, strAppId);
					} else {
						AppLog.debug("ConnectionManager::requestRegister() waiting to be registed.");
						Bundle bundle = new Bundle();
						bundle.putInt("data_type", 4);
						bundle.putInt("result", 0);
						bundle.putString("detail", "waiting for the previous response");
						boolean isClient = DeviceUtil.checkPermission(ServiceConstants.receivePermission, strAppId);
						bundle.putBoolean("client_linkage", isClient);
						this.listener.sendResult(strAppId, bundle);
					}
				} catch	(Exception e) {
					AppLog.warn("ConnectionManager::requestUnregister() >> RESTART " + e.toString());
					stopHandler();
					restartHandler();
				}
			}
		}
	}
	@Override
	protected final void handlePingRequested(Bundle bundle) {
		sendKeepAlive(bundle);
	}
	@Override
	protected final void handleUnregisterExpired(Bundle param) {
		AppLog.debug("ConnectionManager::unRegiTimerExpired() >> RESTART " + param.getString("regi_package_name"));
		stopHandler();
		restartHandler();
	}
	@Override
	protected final void handleRegistrationReplied(Bundle bundle) {
		byte[] data = null;
		int regType = bundle.getInt("regires_reg_type");
		int retCode = bundle.getInt("regires_return_code");
		String strAppId = bundle.getString("regires_app_id");
		data = bundle.getByteArray("regires_reg_id");
		String strRegId = data == null ? null : new String(data);
		String infoMsg = "registrationReplied() regType = " + regType + ", returnCode = " + PingLocSensor.describeError(retCode) + ", appId = " + strAppId + ", regId = " + strRegId;
		AppLog.debug("ConnectionManager::" + infoMsg);
		if (retCode != 0) AppLog.init();

		bundle = new Bundle();
		synchronized (lock) {
			if (regType == 1) {
				Timer timer = this.registerTimers.remove(strAppId);
				if (timer != null) timer.cancel();
				bundle.putInt("data_type", 0);
				if (retCode == 0) bundle.putString("reg_id", strRegId);
			} else if (regType == 2) {
				Timer timer = this.unregisterTimers.remove(strAppId);
				if (timer != null) timer.cancel();
				bundle.putInt("data_type", 4);
			}
		}
		if (retCode == 0) {
			bundle.putInt("result", 1);
		} else {
			String detail = "server internal error occurred";
			bundle.putInt("result", 0);
			// Known codes get a specific detail. For example, -64 gives "Public REG ID is
			// duplicated". Any other nonzero code keeps the generic server error text.
			switch (retCode) {
				case -66:
					detail = "blocked Service by server";
					break;
				case -65:
					detail = "Service ID is not exist";
					break;
				case -64:
					detail = "Public REG ID is duplicated";
					break;
				case -58:
					detail = "blocked application by server";
					break;
				case -57:
					detail = "package name is not exist";
					break;
				case -56:
					detail = "blocked CP by server";
					break;
				case -55:
					detail = "CP ID is not exist";
					break;
				case -50:
					detail = "server internal error occurred";
					break;
				case -100:
					detail = "not supported device condition";
					break;
			}
			bundle.putString("detail", detail);
		}
		boolean isClient = DeviceUtil.checkPermission(ServiceConstants.receivePermission, strAppId);
		bundle.putBoolean("client_linkage", isClient);
		this.listener.sendResult(strAppId, bundle);
	}
	@Override
	protected final void handlePingReplied() {
		AppLog.debug("ConnectionManager::pingReplied()");
		this.sessionStore.mIncreased = false;
		this.pingScheduler.receivedReply();

		AdaptRuleInfo adaptInfo = this.sessionStore.getRules();
		int netType = this.networkInfo.getNetType();
		switch (netType) {
			case 0:
			case 6:
				if (adaptInfo != null) {
					try {
						adaptInfo.setLastKeepAlive(netType, this.sessionStore.mKeepAliveTime);
						this.sessionStore.saveRules(adaptInfo);
					} catch (JSONException e) {
						AppLog.warn("ConnectionManager::pingReplied() " + e.toString());
					}
				}
				break;
			default:
				if (this.sessionStore.isGrowthEnabled()) {
					String bssid = DeviceUtil.getWifiBssid();
					short keepAlive = this.sessionStore.mKeepAliveTime;
					if ((bssid != null) && (bssid.length() > 0)) {
						if (keepAlive >= 45) {
							new LocalSettings(this.context).saveWifiPeriod(bssid, keepAlive);
						}
					}
				}
				break;
		}
	}
	@Override
	protected final void handleDisconnectRequested(Bundle bundle) {
		int retCode = bundle.getInt("disconnect_reason");
		String infoMsg = "disconnectRequested() reason = " + PingLocSensor.describeError(retCode);
		AppLog.debug("ConnectionManager::" + infoMsg);
		switch (retCode) {
			case -50:
			case -51:
				try	{
					this.pushSession.sendDisconnAck();
				} catch (Exception e) {
					AppLog.warn("ConnectionManager::disconnectRequested() disconnAck " + e.toString());
				}
				this.pushKeeper.markFailed();
				this.pushKeeper.clearPushCache();
				setConnectType(ConnectType.CONNECT_LB);

				int newDelay = 0;
				if (this.pushKeeper.hasRetryDelay()) {
					int oldDelay = this.pushKeeper.getRetryDelayIndex();
					newDelay = this.sessionStore.getDelayForIndex(oldDelay);
				}
				AppLog.debug("ConnectionManager::connectPush() >> RESTART SCHEDULE");
				stopHandler();
				setClientState(ClientState.LB_CONNECTING);
				scheduleHandler(true, newDelay);
				break;
			default:
				AppLog.debug("ConnectionManager::disconnectRequested() >> RESTART");
				this.pushKeeper.nextServer();
				stopHandler();
				restartHandler();
		}
	}
	@Override
	protected final void handleConnectionReplied(Bundle bundle) {
		int retCode = bundle.getInt("connack_return_code");
		int newRange = bundle.getInt("connack_time_range");
		String infoMsg = "connectionReplied() returnCode = " + PingLocSensor.describeError(retCode) + ", timeRange = " + newRange;
		AppLog.debug("ConnectionManager::" + infoMsg);
		switch (retCode) {
		case -51:
			this.pushKeeper.resetServerIndex();
			setConnectType(ConnectType.CONNECT_LB);
			AppLog.debug("ConnectionManager::connectionReplied() >> G_GOTO_LB RESTART");
			stopHandler();
			restartHandler();
			break;
		case 0:
			setClientState(ClientState.PUSH_CONNECTED);
			this.deviceIdChanged = false;
			this.deviceInfoRetries = 0;
			this.defectRetries = 0;
			this.deviceInfoFlags = 0;
			String deviceID = this.stateStore.getCurrentDeviceInfo().getDeviceId();
			// A changed device ID is saved and announced. It also sets bit 1, which makes
			// tryDeviceInfo resend the full device info.
			if (this.deviceIdStore.isIdChanged(deviceID)) {
				this.deviceIdStore.saveId(deviceID);
				this.listener.notifyIdChanged();
				this.deviceInfoFlags |= 1;
				this.deviceIdChanged = true;
			}
			this.pushKeeper.resetServerIndex();
			this.pushKeeper.setRetryBlocked(false);
			PushInfo pushInfo = this.pushKeeper.loadPushInfo();
			// A changed time range rebuilds the stored info with the same server rows. For
			// example, a stored range of 3 and an ack of 5 save the info with 5.
			if ((pushInfo != null) && (newRange != pushInfo.getTimeRange())) {
				String[] ipAddrs = LbServers.hosts;
				int[][] serverInfo = pushInfo.getServerInfos();
				try {
					int infoCount = serverInfo.length;
					pushInfo = new PushInfo(ipAddrs, infoCount, serverInfo, newRange);
					this.pushKeeper.savePushInfo(pushInfo);
					this.pushKeeper.setPushInfo(pushInfo);
				} catch (JSONException e) {
					AppLog.warn("ConnectionManager::connectionReplied() " + e.getMessage());
				}
			}
			boolean isSent = tryDeviceInfo();
			if (!isSent) {
				this.pushKeeper.nextServer();
				stopHandler();
				restartHandler();
			}
			ConnValidChecker checker = new ConnValidChecker(this.context);
			// When the validity check period has passed, message 207 is posted so requestConnValid
			// runs next.
			if (checker.isCheckTimeExpired(DeviceUtil.getCurrentUtcTime())) {
				Message msg = Message.obtain();
				msg.what = 207;
				this.workHandler.sendMessageAtTime(msg, 0L);
			}
			break;
		default:
			AppLog.debug("ConnectionManager::connectionReplied() >> RESTART");
			this.pushKeeper.nextServer();
			stopHandler();
			restartHandler();
		}
	}
	@Override
	protected final void handleDefectReplied(Bundle bundle) {
		int ret_code = bundle.getInt("defack_return_code");
		String infoMsg = "defectReplied() returnCode = " + PingLocSensor.describeError(ret_code);
		AppLog.debug("ConnectionManager::" + infoMsg);
		if (this.defectExpireTimer != null) {
			this.defectExpireTimer.cancelTimer();
		}
		switch (ret_code) {
			case 0:
				this.logDatabase.clearDefects();
				break;
			case -50:
			case -100:
				AppLog.debug("ConnectionManager::deffectReplied: retry > " + this.defectRetries + ", max > " + 3);
				if (this.defectRetries < 3) {
					Message msg = Message.obtain();
					msg.what = 105;
					this.workHandler.sendMessageAtTime(msg, 300000L);
					this.defectRetries += 1;
				}
				break;
		}
	}
	/**
	 * Delivers one pushed message to its app and acknowledges it. A publish handled without error
	 * then restarts the ping cycle with the current keep-alive. Nothing happens unless the state is PUSH_CONNECTED.
	 */
	@Override
	protected final void handlePublishArrived(Bundle bundle) throws IOException {
		byte[] data = null;

		int messageType = bundle.getInt("publish_message_type");
		String strMessageId = bundle.getString("publish_message_id");
		String strAppId = bundle.getString("publish_app_id");
		String strIconUrl = bundle.getString("publish_icon_url");
		int messageFormat = bundle.getInt("publish_message_format");
		data = bundle.getByteArray("publish_message");
		String strSender = bundle.getString("publish_sender");
		String strTitle = bundle.getString("publish_title");
		int contentsCategory = bundle.getInt("publish_category");
		int noticeLifespan = bundle.getInt("publish_notice_lifespan");
		boolean overflow = bundle.getBoolean("publish_overflow");
		AppLog.debug("ConnectionManager::publishArrived() messageType = " + messageType + ", messageId = " + strMessageId + ", appId = " + strAppId + ", iconUri = " + strIconUrl + ", sender = " + strSender + ", title = " + strTitle + ", category = " + contentsCategory + ", message format = " + messageFormat + ", message = " + (data == null ? null : new String(data)) + ", noticeLifespan = " + noticeLifespan);
		if (this.clientState == ClientState.PUSH_CONNECTED) {
			try {
				DeviceUtil.PublishResult publishResult = new DeviceUtil.PublishResult();
				// checkPublishErrorCode fills the ack code and the app match. A nonzero code is
				// acked without delivery and returns before the ping restart below.
				DeviceUtil.checkPublishErrorCode(messageType, strAppId, this.database, publishResult, overflow);
				int ackCode = publishResult.errorCode;
				boolean isAppClient = publishResult.matched;
				AppLog.debug("ConnectionManager::checkPublishErrorCode() status > " + ackCode + ", isClientApp > " + isAppClient);

				if (ackCode != 0) {
					this.pushSession.sendPubAck(messageType, ackCode, strMessageId);
					return;
				} else {
					Bundle bundlePublish = new Bundle();
					bundlePublish.putInt("data_type", 1);
					bundlePublish.putString("push_msg_id", strMessageId);
					bundlePublish.putInt("push_msg_type", messageType);
					bundlePublish.putString("push_icon_url", strIconUrl);
					bundlePublish.putByteArray("push_msg_data", data);
					bundlePublish.putString("push_msg_sender", strSender);
					bundlePublish.putString("push_msg_title", strTitle);
					bundlePublish.putInt("push_msg_category", contentsCategory);
					bundlePublish.putInt("push_msg_format", messageFormat);
					bundlePublish.putInt("push_life_span", noticeLifespan);
					bundlePublish.putBoolean("client_linkage", isAppClient);
					// In develop mode, message types 4, 5, 8 and 9 go to the agent package and are
					// also stored as a Notice. Null fields are replaced by empty values.
					if ((AppSettings.developMode) && ((messageType == 4) || (messageType == 5) || (messageType == 8) || (messageType == 9))) {
						strAppId = ServiceConstants.agentPackageName;
						Notice notice = new Notice(ServiceConstants.agentPackageName);
						notice.notificationId = strMessageId != null ? strMessageId : "";
						notice.uri = strIconUrl != null ? strIconUrl : "";
						notice.sender = strSender != null ? strSender : "";
						notice.title = strTitle != null ? strTitle : "";
						notice.category = contentsCategory;
						notice.message = data != null ? data : new byte[0];
						notice.lifespan = noticeLifespan;
						notice.msgType = messageType;
						notice.msgFormat = messageFormat;
						this.dbManager.insert(notice);
					}
					// The app gets the message before the server gets the ack.
					this.listener.sendResult(strAppId, bundlePublish);
					this.pushSession.sendPubAck(messageType, ackCode, strMessageId);
				}
			} catch (Exception e) {
				AppLog.warn("ConnectionManager::publishArrived() >> RESTART " + e.toString());
				stopHandler();
				restartHandler();
				return;
			}
			
			// The keep-alive is chosen as in sendKeepAlive, and the ping cycle restarts with it.
			short keepAlive = this.sessionStore.mKeepAliveTime;
			int netType = this.networkInfo.getNetType();
			if (keepAlive == 0) {
				switch (netType) {
					case 0:
					case 6:
						AdaptRuleInfo adaptInfo = this.sessionStore.getRules();
						loadKeepAlive(netType, adaptInfo);
						break;
					default:
						this.sessionStore.mKeepAliveTime = 45;
						break;
				}
				keepAlive = this.sessionStore.mKeepAliveTime;
			}
			this.pingScheduler.stop();
			this.pingScheduler.setPingPeriod(keepAlive);
			this.pushSession.setKeepAlive(keepAlive);
			this.pingScheduler.start(0);
		}
	}
	@Override
	protected final void handleConnValidReplied(Bundle bundle) {
		int retcode = bundle.getInt("connvalidack_return_code");
		String infoMsg = "connValidReplied() returnCode = " + PingLocSensor.describeError(retcode);
		AppLog.debug("ConnectionManager::" + infoMsg);
		switch (retcode) {
			case -65:
			case -62:
			case -57:
			case -55:
				stopHandler();
				setValidationError(retcode);
				break;
			case 0:
				ConnValidChecker chkValidator = new ConnValidChecker(this.context);
				chkValidator.updateValidation(DeviceUtil.getCurrentUtcTime());
		}
	}
	@Override
	protected final void handleControlArrived(Bundle bundle) {
		int commandType = bundle.getInt("control_command_type");
		AppLog.debug("ConnectionManager::controlArrived() commandType = " + commandType);
		if (this.clientState == ClientState.PUSH_CONNECTED) {
			try {
				switch (commandType) {
					case 1:
						processAdaptiveRule(bundle);
						break;
					case 2:
						AppLog.debug("ConnectionManager::clientProcess()");
						if (this.stateStore.getCurrentDeviceInfo() != null) {
							int locationOnOff = bundle.getInt("control_location_on_off");
							// The location switch changes only when current device info exists,
							// but the ack is sent either way.
							this.locationSettings.setValue(locationOnOff);
						}
						this.pushSession.sendCtrlAck(2, 0, 0, 0, new short[2], null);
						break;
					case 3:
						int devInfoType = bundle.getInt("control_device_info_type");
						int connectVersion = this.sessionStore.getConnectVersion();
						int keepAliveVersion = this.sessionStore.getKeepAliveVersion();
						DeviceInfo deviceInfo = this.stateStore.getDeviceInfo();
						AppLog.debug("ConnectionManager::deviceInfoProcess() devInfoType = " + devInfoType + ", connVer = " + connectVersion + ", keepVer = " + keepAliveVersion);
						short[] cellInfo = DeviceUtil.getCellInfo();
						this.pushSession.sendCtrlAck(3, 0, connectVersion, keepAliveVersion, cellInfo, deviceInfo);
				}
			} catch (Exception e) {
				AppLog.warn("ConnectionManager::controlArrived() >> RESTART " + e.toString());
				stopHandler();
				restartHandler();
			}
		}
	}
	@Override
	protected final void handleConnectionLost(Bundle bundle) {
		String strMessage = bundle.getString("connection_lost_message");
		AppLog.debug("ConnectionManager::connectionLost() errorMsg = " + strMessage);
		if (strMessage != null) {
			if (strMessage.startsWith("Invalid protocol")) {
				DefectStore.saveDefects(1, strMessage);
			}
			else if (this.clientState == ClientState.PUSH_CONNECTED) {
				if (strMessage.equals("DataInputStream.read returned -1")) {
					if (isDispersed()) {
						int timeRange = this.pushKeeper.getTimeRange();
						if (timeRange > 0) {
							// The limit is in minutes and the delay is drawn from [0, limit). For
							// example, 3 gives a delay below 180000 ms. The check timeRange > 0 keeps
							// nextInt's bound positive. Limits above 35791 minutes overflow int.
							int rangeMs = timeRange * 60000;
							int delay = new Random(System.currentTimeMillis()).nextInt(rangeMs);
							AppLog.debug("ConnectionManager::connectionLost() >> RESTART SCHEDULE");
							stopHandler();
							setClientState(ClientState.LB_CONNECTING);
							scheduleHandler(true, delay);
							return;
						}
					}
				}
			}
			if (this.clientState != ClientState.PUSH_CONNECTED) {
				this.pushKeeper.nextServer();
			}
		}
		AppLog.debug("ConnectionManager::connectionLost() >> RESTART");
		stopHandler();
		restartHandler();
	}
	@Override
	protected final void handleIpPushLost(Bundle bundle) {
		String strMessage = bundle.getString("ippush_lost");
		if ((strMessage != null) && (strMessage.length() > 0)) {
			DefectStore.saveDefects(1, strMessage);
		}
	}
	@Override
	protected final void handleDeviceInfoReplied(Bundle bundle) {
		int retCode = bundle.getInt("devinfoack_return_code");
		int infoFlags = bundle.getInt("devinfoack_version_set");
		int infoStatus = bundle.getInt("devinfoack_device_set");
		String infoMsg = "deviceInfoReplied() returnCode = " + PingLocSensor.describeError(retCode) + ", versionSet = " + infoFlags + ", deviceSet = " + infoStatus;
		AppLog.debug("ConnectionManager::" + infoMsg);
		if (this.deviceInfoExpireTimer != null) {
			this.deviceInfoExpireTimer.cancelTimer();
		}
		switch (retCode) {
			case 0:
				if (infoStatus == 2) {
					DeviceInfo deviceInfo = this.stateStore.getCurrentDeviceInfo();
					if (deviceInfo != null) {
						this.stateStore.saveDeviceInfo(deviceInfo);
					}
				}
				break;
			case -100:
			case -50:
				if (this.deviceInfoRetries < 3) {
					Message msg = Message.obtain();
					msg.what = 104;
					this.workHandler.sendMessageAtTime(msg, 300000L);
					this.deviceInfoRetries += 1;
				}
				break;
		}
	}
}
