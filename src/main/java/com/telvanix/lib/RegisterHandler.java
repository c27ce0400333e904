package com.telvanix.lib;

import android.os.Bundle;

/** data_type 0 (REGISTER), with the keys TelvaNixApis puts in the bundle. */
final class RegisterHandler extends PushManager.MessageHandler {
	RegisterHandler(PushManager manager) {
		manager.super();
	}

	@Override
	void handle(Bundle bundle) {
		manager.onRegister(bundle.getString("cp_id"), bundle.getString("service_id"),
				bundle.getString("additional_info"), bundle.getString("public_reg_id"),
				bundle.getBooleanArray("cate_reject_set"), bundle.getString("phone_num"));
	}
}
