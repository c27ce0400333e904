package com.telvanix.lib;

import android.os.Bundle;

/** data_type 5 (START). */
final class StartHandler extends PushManager.MessageHandler {
	private final PushManager manager;

	StartHandler(PushManager manager) {
		manager.super();
		this.manager = manager;
	}

	@Override
	void handle(Bundle bundle) {
		manager.start();
	}
}
