package com.telvanix.lib;

import android.os.Bundle;

/** data_type 6 (STOP). */
final class StopHandler extends PushManager.MessageHandler {
	private final PushManager manager;

	StopHandler(PushManager manager) {
		manager.super();
		this.manager = manager;
	}

	@Override
	void handle(Bundle bundle) {
		manager.onStop();
	}
}
