package com.telvanix.lib.packet;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.telvanix.lib.comm.ConnectionHandler;
import com.telvanix.lib.protocol.Packet;
import com.telvanix.lib.db.DeviceInfo;
import com.telvanix.lib.util.AppLog;

import java.io.IOException;

/**
 * The reader thread starts in the constructor and waits on lock until the socket is connected. It
 * then reads and dispatches packets until the first error or terminate.
 */
public final class PushClient extends PushBaseClient implements PushSession, Runnable {

	private Object lock = new Object();
	private Thread thread;
	private boolean terminated = false;
	private ConnectionHandler.WorkHandler handler;

	public PushClient() {
		this.thread = new Thread(this);
		this.thread.start();
	}

	private void sendMessageToHandler(Message m) {
				AppLog.protocol("PushClient::sendMessageToHandler() delayTime = 0");
		
		// With no handler, or when the handler's looper thread is gone, the message is dropped
		// without error.
		if (handler != null) {
			Looper lp = handler.getLooper();
			if (lp == null)
				return;
			Thread t = lp.getThread();
			if (t == null) {
				return;
			}
			if (!t.isAlive()) {
				return;
			}
			handler.sendMessageAtTime(m, 0);
		}
	}

	public static final PushSession create() {
		return new PushClient();
	}

	@Override
	public final void sendCtrlAck(int commandType, int returnCode, int connectRuleVersion, int keepAliveRuleVersion, short[] cellInfo, DeviceInfo device) throws Exception {
		final CtrlAckPacket packet = new CtrlAckPacket();
		packet.setPayload(commandType, returnCode, connectRuleVersion, keepAliveRuleVersion, cellInfo, device);
		writePacket(packet);
	}

	@Override
	public final void sendDeviceInfo(int flags, int connectRuleVersion, int keepAliveRuleVersion, DeviceInfo device) throws Exception {
		final DeviceInfoPacket packet = new DeviceInfoPacket();
		packet.buildPacket(flags, connectRuleVersion, keepAliveRuleVersion, device);
		writePacket(packet);
	}

	@Override
	public final void sendPubAck(int messageType, int ackCode, String msgId) throws Exception {
		final MessageAckPacket packet = new MessageAckPacket();
		packet.setPayload(messageType, ackCode, msgId);
		writePacket(packet);
	}

	@Override
	public final void sendFeedback(int status, String msgId) throws Exception {
		final MsgFeedbackPacket packet = new MsgFeedbackPacket();
		packet.setPayload(status, msgId);
		writePacket(packet);
	}

	@Override
	public final void sendRegister(int registrationType, String cpId, String serviceId, String appId, String addInfo, String publicRegId, int cateRejectSet, String phoneNumber) throws Exception {
		final RegisterRequest packet = new RegisterRequest();
		packet.setPayload(registrationType, cpId, serviceId, appId, addInfo, publicRegId, cateRejectSet, phoneNumber);
		writePacket(packet);
	}

	@Override
	public final void sendDefects(int count, int[] codes, String[] messages) throws Exception {
		final DefectPacket packet = new DefectPacket();
		packet.setDefects(count, codes, messages);
		writePacket(packet);
	}

	@Override
	public final void attachHandler(ConnectionHandler.WorkHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onConnack(ConnAckPacket packet) {
		// The three failure codes clear connAcked and close the socket. 0 sets connAcked, so
		// readPacket starts accepting other types. Other codes leave state unchanged. The message
		// is sent in every case.
		switch (packet.getReturnCode()) {
		case -100:
		case -51:
		case -50:
			// connack fail
			setConnAcked(false);
			tcpipDisconnect();
			break;
		case 0:
			// connack ok
			setConnAcked(true);
			break;
		}

		Message m = Message.obtain();

		Bundle b = new Bundle();
		b.putInt("connack_return_code", packet.getReturnCode());
		b.putInt("connack_time_range", packet.getTimeRange());

		m.what = 1/* CONNACK */;
		m.setData(b);
		sendMessageToHandler(m);
	}

	@Override
	public final void onConnvalidAck(ConnValidAckPacket packet) {
		Message m = Message.obtain();

		Bundle b = new Bundle();
		b.putInt("connvalidack_return_code", packet.getReturnCode());

		m.what = 11/* CONNVALIDACK */;
		m.setData(b);
		sendMessageToHandler(m);
	}

	@Override
	public final void onControl(ControlPacket packet) {
		Message m = Message.obtain();

		Bundle b = new Bundle();
		b.putInt("control_command_type", packet.getCommandType());
		b.putIntArray("control_client_version", packet.getClientVersion());
		b.putInt("control_adaptrule_mask", packet.getRuleMask());
		b.putInt("control_connect_rule_version", packet.getConnectRuleVersion());
		b.putInt("control_keepalive_rule_version", packet.getKeepAliveRuleVersion());
		b.putString("control_connect_rule", packet.getConnectRule());
		b.putString("control_keepalive_rule", packet.getKeepAliveRule());
		b.putInt("control_device_info_type", packet.getDeviceInfoType());
		b.putInt("control_location_on_off", packet.getLocationSetting());

		m.what = 7/* CONTROL */;
		m.setData(b);
		sendMessageToHandler(m);
	}

	@Override
	public final void onDefAck(DefAckPacket packet) {
		Message m = Message.obtain();

		Bundle b = new Bundle();
		b.putInt("defack_return_code", packet.getReturnCode());

		m.what = 8/* DEFACK */;
		m.setData(b);
		sendMessageToHandler(m);
	}

	@Override
	public final void onDevInfoAck(DevInfoAckPacket packet) {
		Message m = Message.obtain();

		Bundle b = new Bundle();
		b.putInt("devinfoack_return_code", packet.getReturnCode());
		b.putInt("devinfoack_version_set", packet.getVersionSet());
		b.putInt("devinfoack_device_set", packet.getDeviceSet());

		m.what = 6/* DEVINFOACK */;
		m.setData(b);
		sendMessageToHandler(m);
	}

	@Override
	public final void onDisconnect(DisconnectPacket packet) {
		Message m = Message.obtain();

		Bundle b = new Bundle();
		b.putInt("disconnect_reason", packet.getReason());

		m.what = 9/* DISCONNECT */;
		m.setData(b);
		sendMessageToHandler(m);
	}

	@Override
	public final void onPublish(PublishPacket packet) {
		Message m = Message.obtain();

		Bundle b = new Bundle();
		b.putInt("publish_message_type", packet.getMessageType());
		b.putString("publish_message_id", packet.getMsgId());
		b.putString("publish_app_id", packet.getAppId());
		b.putString("publish_sender", packet.getSender());
		b.putString("publish_title", packet.getTitle());
		b.putInt("publish_category", packet.getCategory());
		b.putInt("publish_message_format", packet.getFormat());
		b.putByteArray("publish_message", packet.getBody());
		b.putString("publish_icon_url", packet.getIconUrl());
		b.putInt("publish_notice_lifespan", packet.getLifespan());
		b.putBoolean("publish_overflow", false);

		m.what = 2/* PUBLISH */;
		m.setData(b);
		sendMessageToHandler(m);
	}

	@Override
	public final void onRegiRes(RegiResPacket packet) {
		Message m = Message.obtain();

		Bundle b = new Bundle();
		b.putInt("regires_reg_type", packet.getRegistrationType());
		b.putInt("regires_return_code", packet.getReturnCode());
		b.putString("regires_app_id", packet.getAppId());
		b.putByteArray("regires_reg_id", packet.getRegistrationId());

		m.what = 3/* REGIRES */;
		m.setData(b);
		sendMessageToHandler(m);
	}

	@Override
	public final void sendConnValid(String packageName) throws Exception {
		final ConnValidPacket packet = new ConnValidPacket();
		packet.setPackageName(packageName);
		writePacket(packet);
	}

	@Override
	public final void sendConnect(String host, int port, int netType, short keepAlive, String deviceId, String model) throws Exception {
		if( keepAlive == 0 )
			throw new Exception("keep alive time is invalid");

		if (deviceId == null || "".equals(deviceId)) {
			throw new Exception("invalid device id.");
		}

		// Only connects when neither acked nor socket-open, so a repeat call on a live session
		// does nothing.
		if (!isConnected() && !isConnectedFlag() ) {
			ConnectPacket packet = new ConnectPacket();
			packet.setConnectParams(netType, keepAlive, deviceId, model);
			try {
				synchronized (lock) { // hangup thread until construction is completed.
					// lock is held across the connect, so run() cannot leave its wait until
					// tcpipConnect returns. If it throws, no notify is sent and the reader keeps
					// waiting.
					tcpipConnect(packet, host, port);
					lock.notify();
				}
			} catch (Exception e) {
				throw e;
			}
		}
	}

	@Override
	public final void sendPing(short keepAlive, short cellId, short lac, boolean locationOn) throws Exception {
		final PingRequestPacket packet = new PingRequestPacket();
		packet.setPayload(keepAlive, cellId, lac, locationOn);
		writePacket(packet);
	}

	/**
	 * this method terminates the push client
	 */
	@Override
	public final void terminate() {
		AppLog.protocol("PushClient::terminate() isConnected > " + isConnected());
		if (isConnectedFlag()) {
			// connAcked is cleared before closing, so isConnected reports false from here on.
			setConnAcked(false);
			tcpipDisconnect();
		}

		/**
		 * 최대 15초간 쓰레드 유지
		 */
		try {
			synchronized (lock) {
				// Setting terminated under lock wakes a run() still waiting for a connection, and
				// that run() returns.
				terminated = true;
				lock.notify();
				
			}

		} catch (Exception e) {
		}


		try {
			// The interrupt comes first, and the join waits at most 15 s; terminate returns even if
			// the reader is still blocked.
			thread.interrupt();
			thread.join(15 * 1000);
		} catch (Exception e) {

		}

	}

	@Override
	public final void sendDisconnAck() throws Exception {
		final DisconnAckPacket packet = new DisconnAckPacket();
		writePacket(packet);
	}

	/**
	 * the read timeout follows the keep-alive period (seconds).
	 */
	@Override
	public final void setKeepAlive(int keepAlive) throws IOException {
		setTimeout(keepAlive * 1000);
	}

	@Override
	public final void onKeepAlive() {
		Message m = Message.obtain();
		m.what = 5/* PINGRES */;
		sendMessageToHandler(m);
	}

	@Override
	public final void run() {
		synchronized (lock) {
			// The loop re-checks both conditions after every wakeup.
			while (!isConnectedFlag() && !terminated) {
				try {
					lock.wait();
				} catch (Exception e) {
				}
			}
		}
		
		// in case, terminate() method is called before thread is running
		if (terminated) {
			return;
		}

		// Each pass reads and dispatches one packet. The first exception ends the loop: the socket
		// is closed, the handler is told, and terminated is set.
		for (; !terminated;) {
			Exception exception = null;

			Packet packet;
			try {
				packet = readPacket();
				// null from readPacket (socket flag cleared) counts as a failure.
				if (packet == null) {
					throw new Exception("readPacket() return null(PublicPacket)");
				}

				switch (packet.getType()) {
				case 2/* CONNACK */: {
					onConnack((ConnAckPacket) packet);
					break;
				}
				case 3/* PUBLISH */: {
					onPublish((PublishPacket) packet);
					break;
				}
				case 6/* REGIRES */: {
					onRegiRes((RegiResPacket) packet);
					break;
				}
				case 10/* DEVINFOACK */: {
					onDevInfoAck((DevInfoAckPacket) packet);
					break;
				}
				case 11/* CONTROL */: {
					onControl((ControlPacket) packet);
					break;
				}
				case 14/* DEFACK */: {
					onDefAck((DefAckPacket) packet);
					break;
				}
				case 15/* DISCONNECT */: {
					onDisconnect((DisconnectPacket) packet);
					break;
				}
				case 18/* CONNVALIDACK */: {
					onConnvalidAck((ConnValidAckPacket) packet);
					break;
				}
				case 8/* PINGRES */: {
					onKeepAlive();
					break;
				}
				default: {
					throw new Exception("Invalid protocol exception");
				}
				}

			} catch (Exception e) {
				exception = e;
				AppLog.debug("PushClient::run() " + e.getMessage());
			}

			if (exception != null) {
				synchronized (lock) {
					tcpipDisconnect();
					try {
						lock.notify();
					} catch (Exception e) {
					}
				}
				
				// While still acked, the thread pauses 500 ms before reporting the loss.
				if (isConnected()) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException eq) {
					}
				} else {
					synchronized (lock) {
						try {
							lock.notify();
						} catch (Exception e) {
						}
					}
				}

				// The loss is reported only if terminate has not already set terminated.
				if( !terminated ){
					try {
						AppLog.protocol("PushClient::notifiyException()");
						Message m = Message.obtain();

						Bundle b = new Bundle();
						b.putString("connection_lost_message", exception.getMessage());
						m.what = 10/* exception */;
						m.setData(b);
						sendMessageToHandler(m);
					} catch (Exception eq) {
					}		
				}
				
				terminated = true;
			}
		}
	}
}
