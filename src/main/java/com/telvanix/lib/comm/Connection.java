package com.telvanix.lib.comm;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The handshake watchdog: once started, tells its listener the handshake expired unless stop()
 * comes first.
 */
public final class Connection {
	private static final long HANDSHAKE_TIMEOUT = 30 * 1000;

	public interface ConnectionListener {
		void onHandshakeExpired();
	}

	private final ConnectionListener listener;
	private Timer timer;

	public Connection(ConnectionListener listener) {
		this.listener = listener;
	}

	public final synchronized void start() {
		timer = new Timer("handshake", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				listener.onHandshakeExpired();
			}
		}, HANDSHAKE_TIMEOUT);
	}

	public final synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
