package com.telvanix.lib;

import android.os.Bundle;

/** data_type 7 (MSGFEEDBACK). */
final class MsgFeedbackHandler extends PushManager.MessageHandler {
	MsgFeedbackHandler(PushManager manager) {
		manager.super();
	}

	@Override
	void handle(Bundle bundle) {
		manager.onMsgFeedback(bundle.getInt("feedback"), bundle.getString("push_msg_id"));
	}
}
