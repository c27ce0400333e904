/*
 * Drives the ping cycle with a one-shot wake-up alarm, a wake lock and a reply timeout. start
 * registers this receiver for pingAction and arms the alarm through scheduleNext. When the alarm
 * fires, onReceive marks the ping unreplied, holds a partial wake lock and asks the listener to
 * ping. scheduleRespTimeout then posts a check that, if no reply has come, reports expiry 20
 * seconds later. receivedReply cancels those messages and drops the wake lock, and stop undoes
 * everything start set up. The next alarm is set only by further scheduleNext calls.
 */
package com.telvanix.lib.comm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import com.telvanix.lib.common.AppIdProvider;
import com.telvanix.lib.conf.AppSettings;
import com.telvanix.lib.util.AppLog;

/**
 * 핑 주기를 관리하는 클래스
 * 
 */
public class PingScheduler extends BroadcastReceiver implements Handler.Callback {

	private static final int CALLBACK_RESP_SCHED = 0;
	private static final int CALLBACK_RESP_EXPIRED = 1;

	public static final String pingAction = AppIdProvider.getAppId() + "_PING";
	
	private int period;
	private Context context;

	private Listener listener;
	private Handler handler;
	private boolean replied;
	private boolean started;
	private PowerManager.WakeLock wakeLock;

	public interface Listener {
        void requestPing(boolean checkSend);
		void onResponseExpired();
	}

	public PingScheduler(Context context, Listener listener) {
		this.period = 0;
		this.context = context;
		this.listener = listener;
		this.handler = new Handler(this);
		this.replied = true;
		this.started = false;
		this.wakeLock = null;
	}

	private void clearMessages() {
		if (handler.hasMessages(CALLBACK_RESP_SCHED)) {
			handler.removeMessages(CALLBACK_RESP_SCHED);
		}
		if (handler.hasMessages(CALLBACK_RESP_EXPIRED)) {
			handler.removeMessages(CALLBACK_RESP_EXPIRED);
		}
	}

	private void releaseWakeLock() {
		AppLog.debug("PingScheduler::releaseWakeLock()");
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	public final void setPingPeriod(int pingPeriod) {
        AppLog.info("PingScheduler::setPingPeriod() period = " + pingPeriod);
		period = pingPeriod;
	}

    public final void scheduleNext(boolean checkSchedule, int pingInterval) {
        AppLog.debug("PingScheduler::scheduleNext(" + checkSchedule + ","
                + pingInterval + ")");
        // Example: period 300 and pingInterval 5000 give 295,000 ms. A result of zero or less puts
        // the trigger time at or before now.
        int ms = period * 1000 - pingInterval;
		if (checkSchedule) {
			AppLog.debug("ping interval >>> " + ms);
		}

		long nextTime = SystemClock.elapsedRealtime() + ms;
        Intent intent = new Intent(pingAction);
        intent.setPackage(AppSettings.packageName);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// The same request code and intent are used each time, so the PendingIntent passed to
		// cancel matches the one set earlier.
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_ONE_SHOT);

		if (checkSchedule) {
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTime, pending);
		} else {
			am.cancel(pending);
		}
	}

	public final void start(int pingInterval) {
        synchronized (this) {
			if (!started) {
                AppLog.debug("PingScheduler::start() reduced = "
                        + pingInterval);
				started = true;
				context.registerReceiver(this, new IntentFilter(pingAction));
				scheduleNext(true, pingInterval);
			}
		}
	}

	public final void stop() {
        synchronized (this) {
			if (started) {
                AppLog.debug("PingScheduler::stop()");
				started = false;
				scheduleNext(false, 0);
				clearMessages();
				try {
					context.unregisterReceiver(this);
				} catch (Exception e) {
                    AppLog.warn("PingScheduler::stop Exception >> "
                            + e.toString());
				}
				releaseWakeLock();
			}
		}
	}

	public final void receivedReply() {
        AppLog.debug("PingScheduler::receivedReply()");
		replied = true;
		clearMessages();
		synchronized (this) {
			releaseWakeLock();
		}
	}

	public final void scheduleRespTimeout() {
        AppLog.debug("PingScheduler::scheduleRespTimeout()");
		handler.sendEmptyMessage(CALLBACK_RESP_SCHED);
	}

	@Override
	public boolean handleMessage(Message msg) {
        AppLog.debug("PingScheduler::handleMessage() what = " + msg.what);
		switch (msg.what) {
		// Only arms the expiry when onReceive has cleared the reply flag and no reply has come
		// since.
		case CALLBACK_RESP_SCHED:
            AppLog.debug("PingScheduler: CALLBACK_RESP_SCHED, IsReplied = "
					+ replied);
			if (!replied) {
				handler.sendEmptyMessageDelayed(CALLBACK_RESP_EXPIRED,
						20000L);
			}
			break;
		case CALLBACK_RESP_EXPIRED:
            AppLog.debug("PingScheduler: CALLBACK_RESP_EXPIRED");
			listener.onResponseExpired();
			break;
		default:
			break;
		}
		// Returning true marks every message as handled by this callback.
		return true;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        AppLog.debug("PingScheduler::onReceive() action = "
                + intent.getAction());
		boolean isClientSent = intent.getBooleanExtra("client_sent", false);
		boolean isPrevCancel = intent.getBooleanExtra("prev_cancel", false);
        AppLog.debug("isClientSent >> " + isClientSent + ", isPrevCancel >> "
				+ isPrevCancel);
		// An intent carrying prev_cancel drops any armed alarm and a pending timeout check before
		// the new ping starts.
		if (isPrevCancel) {
			scheduleNext(false, 0);
			if (handler.hasMessages(CALLBACK_RESP_SCHED)) {
				handler.removeMessages(CALLBACK_RESP_SCHED);
			}
		}
		// Cleared before the listener sends, so a reply that arrives during requestPing is not
		// overwritten.
		replied = false;
		synchronized (this) {
            AppLog.debug("PingScheduler::acquireWakeLock()");
			// Only one wake lock is held at a time. A second ping before a reply reuses it, and it
			// is released by receivedReply or stop.
			if (wakeLock == null) {
				PowerManager pm = (PowerManager) this.context
						.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        pingAction);
				wakeLock.acquire();
			}
		}

		listener.requestPing(isClientSent);
	}
}
