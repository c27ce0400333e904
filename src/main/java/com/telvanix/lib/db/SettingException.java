package com.telvanix.lib.db;

import com.telvanix.lib.util.AppLog;

/**
 * Setting information error exception
 */
public final class SettingException extends Exception
{
	/**
	 * SettingException Constructor 
	 * 
	 * @param detailMessage error message 
	 */
	public SettingException(String detailMessage)
	{
		super(detailMessage);
		// Logs at construction, so every instance is logged even if it is never thrown.
		AppLog.debug("SettingException: detailMessage = " + detailMessage);
	}
}
