package com.telvanix.lib;

import android.os.Bundle;

import com.telvanix.lib.conf.AppSettings;
import com.telvanix.lib.db.RegidManager;

/** data_type 4 (DEREGISTER). */
final class DeregisterHandler extends PushManager.MessageHandler {
	DeregisterHandler(PushManager manager) {
		manager.super();
	}

	@Override
	void handle(Bundle bundle) {
		// the app names no service: the one it registered, in this process or stored
		String serviceId = bundle.getString("service_id", AppSettings.serviceId);
		if (serviceId == null || serviceId.isEmpty()) serviceId = new RegidManager(manager.context).getServiceId();
		manager.onDeregister(serviceId);
	}
}
