package com.telvanix.lib;

import android.os.Bundle;

/** data_type 2 (SERVICE_STATUS). */
final class ServiceStatusHandler extends PushManager.MessageHandler {
	private final PushManager manager;

	ServiceStatusHandler(PushManager manager) {
		manager.super();
		this.manager = manager;
	}

	@Override
	void handle(Bundle bundle) {
		manager.onServiceStatus();
	}
}
