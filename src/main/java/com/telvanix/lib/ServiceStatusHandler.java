package com.telvanix.lib;

import android.os.Bundle;

/** data_type 2 (SERVICE_STATUS). */
final class ServiceStatusHandler extends PushManager.MessageHandler {
	ServiceStatusHandler(PushManager manager) {
		manager.super();
	}

	@Override
	void handle(Bundle bundle) {
		manager.onServiceStatus();
	}
}
