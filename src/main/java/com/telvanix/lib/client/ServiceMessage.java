package com.telvanix.lib.client;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One command from an app to the connection: its app ID, the command name and the command's
 * fields, all as JSON.
 */
public final class ServiceMessage extends JSONObject {

	public ServiceMessage(String appId, String command) throws JSONException {
		put("APP_ID", appId);
		put("COMMAND", command);
	}

	public final String getAppId() {
		return optString("APP_ID");
	}

	public final String getCommand() {
		return optString("COMMAND");
	}
}
