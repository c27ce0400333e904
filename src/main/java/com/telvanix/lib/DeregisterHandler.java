package com.telvanix.lib;

import android.os.Bundle;

/** data_type 4 (DEREGISTER). */
final class DeregisterHandler extends PushManager.MessageHandler {
	private final PushManager manager;

	DeregisterHandler(PushManager manager) {
		manager.super();
		this.manager = manager;
	}

	@Override
	void handle(Bundle bundle) {
		manager.onDeregister(bundle.getString("service_id"));
	}
}
