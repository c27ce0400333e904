package com.telvanix.lib;

import android.os.Bundle;

import com.telvanix.lib.conf.AppSettings;

/** data_type 4 (DEREGISTER). */
final class DeregisterHandler extends PushManager.MessageHandler {
	DeregisterHandler(PushManager manager) {
		manager.super();
	}

	@Override
	void handle(Bundle bundle) {
		// the app names no service: the one it registered
		manager.onDeregister(bundle.getString("service_id", AppSettings.serviceId));
	}
}
