/*
 * Abstract base for a push connection client. Subclasses supply the connect, retry and reply
 * handlers, and this class routes work to them through a WorkHandler running on a background
 * looper. Each message posted to WorkHandler carries an integer code, which handleMessage maps to
 * one abstract method. ExpireTimer posts code 201 when a reply does not arrive in time. An alarm
 * set by scheduleHandler broadcasts handlerAction, which the registered ConnectionReceiver turns
 * into restartHandler; the same receiver also reacts to connectivity changes. Client state changes
 * go to the ConnectionListener, and the constructor creates the stores that subclasses and the
 * receiver share.
 */
package com.telvanix.lib.comm;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.telvanix.lib.client.ConnectionListener;
import com.telvanix.lib.common.LibInfo;
import com.telvanix.lib.common.ConnectedNetwork;
import com.telvanix.lib.common.StateStore;
import com.telvanix.lib.db.DefectStore;
import com.telvanix.lib.db.MsgStore;
import com.telvanix.lib.db.NoticeStore;
import com.telvanix.lib.pushinfo.PushInfoClient;
import com.telvanix.lib.packet.PushSession;
import com.telvanix.lib.conf.AppSettings;
import com.telvanix.lib.conf.ServiceConstants;
import com.telvanix.lib.util.AppLog;
import com.telvanix.lib.util.DeviceUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ConnectionHandler {

	/**
	 * Operations dispatched by the work handler.
	 */
	protected abstract boolean startConnect();
	protected abstract boolean tryDefect();
	protected abstract boolean tryDeviceInfo();
	protected abstract void requestConnValid();
	protected abstract void restartConnection();
	protected abstract void restartHandler();
	protected abstract void stopHandler();

	/**
	 * handleMessage wraps the reply and arrival handlers in try/catch and only logs their
	 * exceptions. The request and expiry handlers (codes 201 to 208) and startConnect,
	 * restartConnection, tryDeviceInfo and tryDefect are called without a catch, so an exception
	 * from them propagates out of handleMessage.
	 */
	protected abstract void handleConnectionLost(Bundle data);
	protected abstract void handleMessageFeedback(Bundle data);
	protected abstract void handleRegisterExpired(Bundle data);
	protected abstract void handleRegisterRequested(Bundle data);
	protected abstract void handleConnectionReplied(Bundle data);
	protected abstract void handleUnregisterRequested(Bundle data);
	protected abstract void handleResponseExpired(Bundle data);
	protected abstract void handleUnregisterExpired(Bundle data);
	protected abstract void handleRegistrationReplied(Bundle data);
	protected abstract void handleDeviceInfoReplied(Bundle data);
	protected abstract void handlePingRequested(Bundle data);
	protected abstract void handlePingReplied();
	protected abstract void handlePublishArrived(Bundle data) throws IOException;
	protected abstract void handleControlArrived(Bundle data);
	protected abstract void handleIpPushLost(Bundle data);
	protected abstract void handleDisconnectRequested(Bundle data);
	protected abstract void handleDefectReplied(Bundle data);
	protected abstract void handleConnValidReplied(Bundle data);
	
	/**
	 * The broadcast action fired by the scheduleHandler alarm, and one of the two actions the
	 * shared receiver listens for.
	 */
	public final static String handlerAction = LibInfo.getActionPrefix() + "_HANDLER";
	
	public enum ConnectType { CONNECT_LB, CONNECT_PUSH }
	public enum ClientState { LB_CONNECTING, PUSH_CONNECTING, PUSH_CONNECTED, PUSH_DISCONNECTED }
	
	/**
	 * Class variables
	 */
	protected Context context = null;
	protected ConnectionListener listener = null;
	protected PushSession pushSession = null;
	protected PushInfoClient lbClient = null;
	/**
	 * Starts disconnected. ConnectionReceiver ignores connectivity broadcasts while the state is
	 * PUSH_DISCONNECTED.
	 */
	protected ClientState clientState = ClientState.PUSH_DISCONNECTED;
	/**
	 * ConnectionReceiver sets this back to CONNECT_PUSH every time it resets the connection.
	 */
	protected ConnectType connectType = ConnectType.CONNECT_PUSH;
	
	/**
	 * Operate with background thread
	 */
	protected volatile Looper looper = null;
	/**
	 * Declared volatile, so a write to any of these references is visible to reads on other
	 * threads without locking.
	 */
	protected volatile WorkHandler workHandler = null;
	protected volatile HandlerThread handlerThread = null;
	
	/**
	 * Expire timers
	 */
	protected ExpireTimer deviceInfoExpireTimer = null;
	protected ExpireTimer defectExpireTimer = null;
	
	/**
	 * Push Info
	 */
	protected String host = "";
	protected int retryCount = 0;
	/**
	 * The network the connection was made on. ConnectionReceiver compares its type, IP, SSID,
	 * BSSID and extra info with the live network to decide whether to reset.
	 */
	protected ConnectedNetwork networkInfo = null;
	protected int maxRetries = 3;
	
	/**
	 * Defaults to true. Only setDispersed changes it, and isDispersed logs every read.
	 */
	private boolean dispersed = true;
	
	/**
	 * Logs the readable name from PingLocSensor.describeError, then passes the raw code to the
	 * listener. The listener is dereferenced without a null check.
	 */
	protected final void setValidationError(int error) {
		AppLog.debug("ConnectionHandler::setConnectionValidationError(" + PingLocSensor.describeError(error) + ")");
		
		this.listener.onValidationError(error);
	}
	
	protected final void setConnectType(ConnectType connectType) {
		AppLog.debug("ConnectionHandler::setConnectServer(" + connectType + ")");
		
		this.connectType = connectType;
	}

	/**
	 * The new state is stored before the notify decision, so the field always changes even when
	 * the listener is not told.
	 */
	protected final void setClientState(ClientState clientState) {
		AppLog.debug("ConnectionHandler::setClientState(" + clientState + ")");
		
		final ClientState pre = this.clientState;
		
		this.clientState = clientState;		
		
		// A move to PUSH_DISCONNECTED is reported only when the previous state was PUSH_CONNECTED.
		// For example, PUSH_CONNECTING to PUSH_DISCONNECTED is silent, while PUSH_CONNECTED to
		// PUSH_DISCONNECTED sends "DISCONNECT".
		if (clientState == ClientState.PUSH_DISCONNECTED && pre != ClientState.PUSH_CONNECTED)
			return;
		
		// The label table is rebuilt on each call and looked up by the new state. Both connecting
		// states share one label.
		this.listener.onInfo("STATE_INFO", new ConcurrentHashMap<ClientState, String>() { {
			put(ClientState.LB_CONNECTING, "CONECTING");
			put(ClientState.PUSH_CONNECTING, "CONECTING");
			put(ClientState.PUSH_CONNECTED, "CONNECT");
			put(ClientState.PUSH_DISCONNECTED, "DISCONNECT");
		} }.get(this.clientState));
	}

	protected final void setDispersed(boolean dsp) {
		AppLog.debug("ConnectionHandler::setDispersed(" + dsp + ")");
		
		dispersed = dsp;
	}
	
	protected final boolean isDispersed() {
		AppLog.debug("ConnectionHandler::getDispersed() return " + dispersed);

		return dispersed;
	}
	
	/**
	 * Sets or cancels the alarm that broadcasts handlerAction.
	 */
	protected final boolean scheduleHandler(boolean bStarted, int delay) {
		// Holding lock serialises set and cancel calls. The PendingIntent is built the same way in
		// both cases (request code 0, same action and package), so a cancel matches an alarm set
		// earlier. The delay is in milliseconds on the elapsed-realtime clock, which keeps
		// counting during sleep. For example, a delay of 60000 fires one minute from now and wakes
		// the device to deliver it.
		synchronized (lock) {
			AppLog.debug("ConnectionHandler::scheduleHandler(" + bStarted + ", " + delay + ")");
			
			long fireTime = SystemClock.elapsedRealtime() + delay;
			Intent intent = new Intent(handlerAction);

			intent.setPackage(AppSettings.packageName);

			AlarmManager alarmMgr = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
			PendingIntent pi = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
			
			if (bStarted) {
				alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, fireTime, pi);
			}
			else {
				alarmMgr.cancel(pi);
			}
		}

		// Always true, whether the alarm was set or cancelled.
		return true;
	}
	
	/**
	 * One receiver handles both connectivity changes and the alarm broadcast. Returns true without
	 * checking the result of the registration.
	 */
	protected final boolean registerConnectionReceiver() {
		AppLog.debug("ConnectionHandler::registerConnectionReceiver()");
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(handlerAction);
		this.context.registerReceiver(this.mConnectionReceiver, filter);
		
		return true;
	}
	
	/**
	 * Returns false after logging when unregisterReceiver throws, as Android does for a receiver
	 * that is not registered, so a second call only logs a warning.
	 */
	protected final boolean unregisterConnectionReceiver() {
		AppLog.debug("ConnectionHandler::unregisterConnectionReceiver()");
		
		boolean rc = false;

		try {
			this.context.unregisterReceiver(this.mConnectionReceiver);
			rc = true;
		} catch (Exception e) { AppLog.warn("ConnectionHandler::unregisterConnectionReceiver() " + e.toString());}
		
		return rc;
	}
	
	/**
	 * Common Object
	 */
	protected AdaptiveRules sessionStore = null;
	protected StateStore stateStore = null;
	protected PushKeeper pushKeeper = null;
	protected TimerMap registerTimers = null;
	protected TimerMap unregisterTimers = null;
	
	/**
	 * Database
	 */
	protected MsgStore	database = null;
	/**
	 * Set only when this app is the agent package; otherwise it stays null.
	 */
	protected NoticeStore dbManager = null;
	protected DefectStore logDatabase = null;
	
	/**
	 * For synchronized block
	 */
	protected Object lock = null;

	/**
	 * Connection receiver
	 */
	private BroadcastReceiver mConnectionReceiver = new ConnectionReceiver(this);

	/**
	 * Constructor
	 */
	public ConnectionHandler(Context context, ConnectionListener listener) {
		new UncaughtHandler();

		/* initiate variables */
		this.context = context;
		// lock must exist before scheduleHandler runs, since that method synchronizes on it.
		this.listener = listener;
		this.lock = new Object();

		/* initiate agent */
		if (ServiceConstants.agentPackageName.equals(AppSettings.packageName)) {
			// In the agent package, marks the settings as initialized and opens the notice store
			// on the app-wide context instead of the context passed in.
			AppSettings.initialized = true;
			this.dbManager = NoticeStore.getInstance(DeviceUtil.getAppContext());
		}
		
		/* initiate rest objects */
		this.networkInfo = new ConnectedNetwork();
		this.sessionStore = new AdaptiveRules(context);
		this.stateStore = new StateStore(context);
		this.stateStore.load();
		this.pushKeeper = new PushKeeper(context);
		// The message store is keyed by the calling context's package name.
		this.database = new MsgStore(context, context.getPackageName());
		this.logDatabase = new DefectStore(context);
	}
	
	/**
	 * Runs on the looper it is given and records every message code it queues, so clearMessages
	 * can remove them without a fixed list of codes. Its lock is its own object, separate from the
	 * outer lock used by scheduleHandler.
	 */
	@SuppressLint("HandlerLeak")
	public final class WorkHandler extends Handler {
		
		private final ConnectionHandler connection;
		/**
		 * Guarded by this class's lock. A code stays in the set until a dispatch of that code
		 * finds none of its messages still queued.
		 */
		private Set<Integer> pendingMessages = new HashSet<Integer>();
		private Object lock = new Object();
		
		public WorkHandler(Looper looper) {
			super(looper);
			
			this.connection = ConnectionHandler.this;
		}
		
		/**
		 * Removes queued messages for every recorded code but does not empty pendingMessages
		 * itself. Any exception is swallowed.
		 */
		public final void clearMessages() {
			synchronized (this.lock) {
				try {
					for (int what : pendingMessages) removeMessages(what);
				} catch (Exception e) { /* Ignore */ }
			}
		}

		@Override
		public final void handleMessage(Message msg) {
			int what = msg.what;
			Bundle data = msg.getData();
			
			AppLog.debug("WorkHandler::handleMessage() msg = " + what);
			
			// Codes with no case, such as 4, do nothing, but they still pass through the cleanup
			// below.
			switch (what) {
			case 1		:
				try { this.connection.handleConnectionReplied(data); }
				catch (Exception e) { AppLog.warn("WorkHandler::CONNECTION_REPLIED " + e.toString()); }
				break;
			case 2		:
				try { this.connection.handlePublishArrived(data); }
				catch (Exception e) { AppLog.warn("WorkHandler::PUBLISH_ARRIVED " + e.toString()); }
				break;
			case 3		:
				try { this.connection.handleRegistrationReplied(data); }
				catch (Exception e) { AppLog.warn("WorkHandler::REGISTRATION_REPLIED " + e.toString()); }
				break;
			case 5		:
				try { this.connection.handlePingReplied(); }
				catch (Exception e) { AppLog.warn("WorkHandler::PING_REPLIED " + e.toString()); }
				break;
			case 6		:
				try { this.connection.handleDeviceInfoReplied(data); }
				catch (Exception e) { AppLog.warn("WorkHandler::DEVICEINFO_REPLIED " + e.toString()); }
				break;
			case 7		:
				try { this.connection.handleControlArrived(data); }
				catch (Exception e) { AppLog.warn("WorkHandler::CONTROL_ARRIVED " + e.toString()); }
				break;
			case 8		:
				try { this.connection.handleDefectReplied(data); }
				catch (Exception e) { AppLog.warn("WorkHandler::DEFECT_REPLIED " + e.toString()); }
				break;
			case 9		:
				try { this.connection.handleDisconnectRequested(data); }
				catch (Exception e) { AppLog.warn("WorkHandler::DISCONNECT_REQUESTED " + e.toString()); }
				break;
			case 10		:
				try { this.connection.handleConnectionLost(data); }
				catch (Exception e) { AppLog.warn("WorkHandler::CONNECTION_LOST " + e.toString()); }
				break;
			case 11		:
				try { this.connection.handleConnValidReplied(data); }
				catch (Exception e) { AppLog.warn("WorkHandler::CONNVALID_REPLIED " + e.toString()); }
				break;
			case 101	:
				this.connection.startConnect();
				break;
			case 102	:
				this.connection.restartConnection();
				break;
			case 103	:
				try { this.connection.handleIpPushLost(data); }
				catch (Exception e) { AppLog.warn("WorkHandler::IPPUSH_LOST " + e.toString()); }
				break;
			case 104	:
				this.connection.tryDeviceInfo();
				break;
			case 105	:
				this.connection.tryDefect();
				break;
			case 201	:
				this.connection.handleResponseExpired(data);
				break;
			case 202	:
				this.connection.handleRegisterRequested(data);
				break;
			case 203	:
				this.connection.handleUnregisterRequested(data);
				break;
			case 204	:
				this.connection.handleRegisterExpired(data);
				break;
			case 205	:
				this.connection.handleUnregisterExpired(data);
				break;
			case 206	:
				this.connection.handlePingRequested(data);
				break;
			case 207	:
				this.connection.requestConnValid();
				break;
			case 208	:
				this.connection.handleMessageFeedback(data);
				break;
			}
			
			// This runs after every dispatch, so a code leaves the set once none of its messages is
			// queued.
			synchronized (this.lock) {
				if (!hasMessages(what)) this.pendingMessages.remove(what);
			}
		}

		/**
		 * Treats its time argument as a delay from now, not as an absolute uptime: 0 posts for
		 * immediate handling and 500 posts about half a second later. The code is recorded before
		 * queuing, under the same lock as the cleanup in handleMessage, so the cleanup cannot drop
		 * a code whose message is being added.
		 */
		@Override
		public final boolean sendMessageAtTime(Message msg, long uptimeMillis) {
			boolean bResult = false;
			
			synchronized (this.lock) {
				this.pendingMessages.add(msg.what);
				bResult = super.sendMessageAtTime(msg, SystemClock.uptimeMillis() + uptimeMillis);
			}
			
			return bResult;
		}
	}

	/**
	 * One-shot timer that posts code 201 with expired_key set to its type after 30 seconds, so
	 * handleResponseExpired can tell the LB and push expiries apart.
	 */
	final class ExpireTimer extends TimerTask {
		
		private Handler handler = null;
		private Timer timer = null;
		private int type = 0;

		/**
		 * The handler may be null, in which case run builds the message and then drops it.
		 */
		public ExpireTimer(int type, Handler handler) {
			this.type = type;
			this.handler = handler;
		}
		
		/**
		 * The delay is fixed at 30 seconds. A TimerTask can be scheduled only once, so calling
		 * schedule again on the same instance makes Timer throw IllegalStateException, even after
		 * cancelTimer.
		 */
		public final void schedule() {
			final int delay = 30000;
			AppLog.debug("ExpireTimer::schedule() type = " + this.type + ", delay = " + delay);
			
			// Each schedule gets a new Timer, and cancelTimer stops only the latest one.
			this.timer = new Timer();
			this.timer.schedule(this, delay);
		}
		
		/**
		 * Cancelling the Timer discards this task if it has not run yet. The null check makes
		 * repeat calls do nothing.
		 */
		public final void cancelTimer() {
			AppLog.debug("ExpireTimer::cancelTimer() type = " + this.type);
			
			if (null != this.timer) { 
				this.timer.cancel();
				this.timer = null;
			}
		}
		
		@Override
		public final void run() {
			// Runs on the Timer's own thread and hands the message to the handler's looper. Under
			// WorkHandler's override, time 0 means now.
			Message m = Message.obtain();
			Bundle b = new Bundle();
			b.putInt("expired_key", this.type);
			m.what = 201;
			m.setData(b);
			if (null != this.handler) {
				this.handler.sendMessageAtTime(m, 0);
			}
		}
	}
}
