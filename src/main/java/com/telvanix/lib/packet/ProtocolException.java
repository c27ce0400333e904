package com.telvanix.lib.packet;

import com.telvanix.lib.util.AppLog;

/**
 * 
 * thrown when the push protocol state or data is invalid
 * 
 */
public final class ProtocolException extends Exception {

	/**
	 * Every construction is logged, so each protocol error shows up even when it is caught.
	 */
	public ProtocolException(String detailMessage) {
		super(detailMessage);
		AppLog.error("PushProtocolException:: detailMessage = " + detailMessage);
	}
}
