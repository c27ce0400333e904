/*
 * Under the manager's connectLock, disconnects the LB client if one exists, ends the push client,
 * then sends a callback message with code 0.
 */
package com.telvanix.lib.comm;

import android.os.Message;

final class ResetTask implements Runnable {
private ConnectionManager connection = null;
	
	ResetTask(ConnectionManager connection) {
		this.connection = connection;
	}

	@Override
	public final void run() {
		synchronized(this.connection.connectLock) {
			if (this.connection.lbClient != null) {
				this.connection.lbClient.disconnect();
			}
			
			this.connection.terminatePushClient();

			Message msg = Message.obtain();
			msg.what = 0;
			this.connection.sendCallback(msg);
		}
	}
}
