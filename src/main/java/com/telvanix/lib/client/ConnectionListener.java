package com.telvanix.lib.client;

import android.os.Bundle;

/**
 * What a running connection reports to the service that owns it.
 */
public interface ConnectionListener {
	void sendResult(String appId, Bundle bundle);
	void notifyStopped();
	void notifyIdChanged();
	void onInfo(String key, String value);
	void onValidationError(int error);
}
