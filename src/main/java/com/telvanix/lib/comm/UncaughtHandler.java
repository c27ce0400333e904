/*
 * Logs the thread and throwable of an uncaught exception, and does nothing else.
 */
package com.telvanix.lib.comm;

import com.telvanix.lib.util.AppLog;

/**
 * unhandled exception handler
 */
final class UncaughtHandler implements Thread.UncaughtExceptionHandler {
	
	@Override
	public final void uncaughtException(Thread thread, Throwable ex) {
		AppLog.error("ConnectionHandler::uncaughtException: " + thread + ", " + ex.toString());
	}
}
