package com.telvanix.lib;

import android.os.Bundle;

/** data_type 6 (STOP). */
final class StopHandler extends PushManager.MessageHandler {
	StopHandler(PushManager manager) {
		manager.super();
	}

	@Override
	void handle(Bundle bundle) {
		manager.onStop();
	}
}
