package com.telvanix.lib;

import android.os.Bundle;

/** data_type 5 (START). */
final class StartHandler extends PushManager.MessageHandler {
	StartHandler(PushManager manager) {
		manager.super();
	}

	@Override
	void handle(Bundle bundle) {
		manager.start();
	}
}
