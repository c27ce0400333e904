/*
 * Reacts to two broadcasts on behalf of a ConnectionHandler. The scheduled alarm action restarts
 * the handler. A connectivity change tears down and restarts the connection when the current
 * network no longer matches the one the connection was made on. Connectivity changes are ignored
 * while the client is PUSH_DISCONNECTED.
 */
package com.telvanix.lib.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.telvanix.lib.util.AppLog;
import com.telvanix.lib.util.DeviceUtil;

/**
 * Connection receiver
 */
@SuppressWarnings("deprecation")
final class ConnectionReceiver extends BroadcastReceiver {
	
	private ConnectionHandler connection;
	
	ConnectionReceiver(ConnectionHandler connection) {
		this.connection = connection;
	}
	
	/**
	 * Stops the handler before clearing session state, call count and the push keeper. It then
	 * forces the CONNECT_PUSH type before restarting, so the restart never reuses an earlier
	 * connect type.
	 */
	private void resetConnection() {
		this.connection.stopHandler();
		this.connection.sessionStore.resetState();
		this.connection.sessionStore.resetCallCount();
		this.connection.pushKeeper.setResetFlag(true);
		this.connection.pushKeeper.reset();

		this.connection.setConnectType(ConnectionHandler.ConnectType.CONNECT_PUSH);
		this.connection.restartHandler();
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {				
		// A null intent gives a null action, which matches neither branch, so nothing happens.
		String action = (null != intent) ? intent.getAction() : null;

		AppLog.debug("ConnectionHandler::mConnectionReceiver() action = " + action);
		
		/**
		 * handlerAction is broadcast by the alarm set in scheduleHandler
		 */
		if(ConnectionHandler.handlerAction.equals(action)) {
			this.connection.restartHandler();
		}
		else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action) && this.connection.clientState != ConnectionHandler.ClientState.PUSH_DISCONNECTED) {
			AppLog.debug("ConnectionHandler::ConnectionReceiver : client state > " + this.connection.clientState);
			
			final DeviceUtil.NetworkStatus networkStatus = DeviceUtil.getNetworkStatus();
			
			AppLog.info("ConnectionHandler:: network status > " + networkStatus.status + ", type > " + networkStatus.type + ", extra info > " + networkStatus.extraInfo);
			AppLog.info("########## ConnectedInfo Object ##########");
			AppLog.info("Type       : " + this.connection.networkInfo.netType);
			AppLog.info("IP         : " + this.connection.networkInfo.ip);
			AppLog.info("SSID       : " + this.connection.networkInfo.ssid);
			AppLog.info("BSSID      : " + this.connection.networkInfo.bssid);
			AppLog.info("Extra Info : " + this.connection.networkInfo.extraInfo);
			AppLog.info("##########################################");
			
			// A change of network type always resets, for example moving from mobile to Wi-Fi.
			if (networkStatus.type != this.connection.networkInfo.netType) {
				this.resetConnection();
			}
			else {
				if (networkStatus.status == DeviceUtil.NetworkState.CONNECTED) {
					boolean hasToStop = false;
					
					// On the same connected type, mobile is checked by its extra info and by
					// whether the saved IP is still on the device. Every other type is checked by
					// SSID, BSSID and IP, so roaming to another access point with the same SSID
					// still resets.
					switch(networkStatus.type) {
					case ConnectivityManager.TYPE_MOBILE:
						if (!this.connection.networkInfo.extraInfo.equals(networkStatus.extraInfo) || !DeviceUtil.isIpAddressExist(this.connection.networkInfo.ip)) {
							hasToStop = true;
						}
						break;
					default:
						if (
							!this.connection.networkInfo.ssid.equals(DeviceUtil.getWifiSsid()) ||
							!this.connection.networkInfo.bssid.equals(DeviceUtil.getWifiBssid()) ||
							!DeviceUtil.isIpAddressExist(this.connection.networkInfo.ip)
						) {
							hasToStop = true;
						}
						break;
					}
					
					AppLog.info("ConnectionHandler:: hasToStop >> " + hasToStop);
					if (hasToStop) {
						this.resetConnection();
					}
				}
				else if (this.connection.clientState == ConnectionHandler.ClientState.PUSH_CONNECTED) {
					this.resetConnection();
				}
			}
		}
	}
};
