package com.telvanix.lib.packet;

import com.telvanix.lib.comm.ConnectionHandler;
import com.telvanix.lib.db.DeviceInfo;

import java.io.IOException;

/**
 * what the connection side asks of a push session: each call sends one packet, except attachHandler,
 * setKeepAlive (follows a keep-alive change), isConnected and terminate.
 */
public interface PushSession {
	void sendCtrlAck(int commandType, int returnCode, int connectRuleVersion, int keepAliveRuleVersion, short[] cellInfo, DeviceInfo device) throws Exception;

	void sendDeviceInfo(int flags, int connectRuleVersion, int keepAliveRuleVersion, DeviceInfo device) throws Exception;

	void sendPubAck(int messageType, int ackCode, String msgId) throws Exception;

	void sendFeedback(int status, String msgId) throws Exception;

	void sendRegister(int registrationType, String cpId, String serviceId, String appId, String addInfo, String publicRegId, int cateRejectSet, String phoneNumber) throws Exception;

	void sendDefects(int count, int[] codes, String[] messages) throws Exception;

	void attachHandler(ConnectionHandler.WorkHandler handler);

	void sendConnValid(String packageName) throws Exception;

	void sendConnect(String host, int port, int netType, short keepAlive, String deviceId, String model) throws Exception;

	void sendPing(short keepAlive, short cellId, short lac, boolean locationOn) throws Exception;

	void setKeepAlive(int keepAlive) throws IOException;

	void sendDisconnAck() throws Exception;

	boolean isConnected();

	void terminate();
}
