package com.telvanix.lib;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Broadcasts inside this process only (device events are passed on under their own system action
 * names, which must not go out to the system again).
 */
public final class LocalBroadcaster {
	private static LocalBroadcaster instance = null;
	private final LocalBroadcastManager manager;

	private LocalBroadcaster(Context context) {
		manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
	}

	public static synchronized LocalBroadcaster getInstance(Context context) {
		if (instance == null)
			instance = new LocalBroadcaster(context);
		return instance;
	}

	/** Queued: the receivers run later on the main thread. */
	public final void send(String action) {
		manager.sendBroadcast(new Intent(action));
	}

	/** Delivered to the receivers before this returns. */
	public final void broadcast(String action) {
		manager.sendBroadcastSync(new Intent(action));
	}
}
