package com.telvanix.lib;

import com.telvanix.lib.client.ServiceMessage;
import com.telvanix.lib.comm.ConnectionManager;
import com.telvanix.lib.util.AppLog;

import java.util.Locale;

/**
 * An app's handle on the running connection: its state, and the app's commands to it.
 */
public final class ServiceClient {

	private final String appId;

	public ServiceClient(String appId) {
		this.appId = appId;
	}

	/** Device IDs go to the servers without separators and in upper case. */
	public static String formatDeviceId(String deviceId) {
		return deviceId == null ? "" : deviceId.replace(":", "").replace("-", "").toUpperCase(Locale.US);
	}

	/** -1 disconnected or not running, 0 connecting, 1 connected. */
	public final int getState() {
		String state = ALLIMService.connection == null ? null : ALLIMService.connectionState;
		return "CONNECT".equals(state) ? 1 : "CONECTING".equals(state) ? 0 : -1;
	}

	public final boolean register(String cpId, String serviceId, String addInfo, String publicRegId, int cateRejectSet, String phoneNum) {
		return send("MQTT_REGISTER", "CP_ID", cpId, "SERVICE_ID", serviceId, "ADD_INFO", addInfo,
				"PUBLIC_REG_ID", publicRegId, "CATE_REJ_SET", cateRejectSet, "PHONE_NUM", phoneNum);
	}

	public final boolean deregister(String serviceId) {
		return send("MQTT_UNREGISTER", "SERVICE_ID", serviceId);
	}

	public final boolean sendMsgFeedback(int status, String msgId) {
		return send("AT_MSGFEEDBACK", "FEEDBACK_STATUS", status, "FEEDBACK_MSGID", msgId);
	}

	/** fields: name, value pairs. */
	private boolean send(String command, Object... fields) {
		ConnectionManager cm = ALLIMService.connection;
		try {
			ServiceMessage msg = new ServiceMessage(this.appId, command);
			for (int i = 0; i < fields.length; i += 2) msg.put((String) fields[i], fields[i + 1]);
			return cm != null && cm.onServiceMessage(msg);
		} catch (Exception e) {
			AppLog.warn("ServiceClient::send() " + e.toString());
			return false;
		}
	}
}
