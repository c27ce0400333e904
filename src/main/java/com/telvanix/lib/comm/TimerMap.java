package com.telvanix.lib.comm;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One response timer per app ID. An expired timer posts its code to the handler with
 * regi_package_name set to the app ID; the entry stays until it is removed.
 */
final class TimerMap extends ConcurrentHashMap<String, Timer> {

	private final Handler handler;

	TimerMap(Handler handler) {
		this.handler = handler;
	}

	final void scheduleTimer(final int what, final String appId) {
		Timer timer = new Timer();
		put(appId, timer);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message m = Message.obtain();
				Bundle b = new Bundle();
				b.putString("regi_package_name", appId);
				m.what = what;
				m.setData(b);
				handler.sendMessageAtTime(m, 0);
			}
		}, 30000);
	}
}
