package com.telvanix.lib.db;

/**
 * Defaults keep unset fields non-null: -1 for type and format, empty body.
 */
public final class MsgRecord {
	/**
	 * 메시지를 가져올 APP 패키지명
	 */
	public String packageName = "";
	public String msgId = "";
	public int msgType = -1;
	public String senderPhone = "";
	public String title = "";
	public int msgFormat = -1;
	/**
	 * 수신한 메시지 바이트 데이터
	 */
	public byte[] msgBody = new byte[0];
}
