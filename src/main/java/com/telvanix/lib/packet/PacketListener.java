package com.telvanix.lib.packet;

import com.telvanix.lib.comm.ConnectionHandler;
import com.telvanix.lib.db.DeviceInfo;

import java.io.IOException;

/**
 * what the connection side asks of a push session: each call sends one packet, except attachHandler,
 * sendPing (follows a keep-alive change), isConnected and onClose.
 */
public interface PacketListener {
	void onBatchRequest(int flags, int packetId, int batchCount, int batchSize, short[] batch, DeviceInfo device) throws Exception;

	void onRequestWithPayload(int flags, int reqType, int packetId, DeviceInfo device) throws Exception;

	void onTextMessage(int messageType, int messageId, String messageBody) throws Exception;

	void sendFeedback(int eventType, String message) throws Exception;

	void onRegistration(int flag, String appId, String secretKey, String cid, String pushId, String osVersion, int sdkVersion, String phoneNumber) throws Exception;

	void onListResult(int length, int[] port, String[] host) throws Exception;

	void attachHandler(ConnectionHandler.WorkHandler handler);

	void onTopic(String name) throws Exception;

	void onConnectionInfo(String hostname, int port, int flags, short ttl, String clientId, String topic) throws Exception;

	void onLimitsChanged(short adaptRule, short kaBoundary, short reconnectBoundary, boolean isImmediate) throws Exception;

	void sendPing(int keepAlive) throws IOException;

	void flush() throws Exception;

	boolean isConnected();

	void onClose();
}
