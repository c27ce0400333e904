package com.telvanix.lib.packet;

import com.telvanix.lib.protocol.Packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 
 * this class is the msg for push client
 * 
 */
public final class RegisterRequest extends Packet {
	/**
	 * Defaults to 1; setPayload overwrites it, and getHeader sends it as the second header byte.
	 */
	private int protocolVersion = 1;

	public RegisterRequest() {
		setType((short) 5);
	}

	/**
	 * Each string is a one-byte length plus bytes, and sdkVersion is a 4-byte big-endian int.
	 * Version 1 sends all fields, version 2 only secretKey and cid, and any other version an empty
	 * payload. The prefix keeps only the low 8 bits, so 300 bytes is prefixed 44.
	 */
	public final void setPayload(int protocolVersion, String appId,
			String secretKey, String cid, String pushId, String osVersion,
			int sdkVersion, String phoneNum) {
		this.protocolVersion = protocolVersion;

		byte appidBuff[] = null;
		// secretKey and cid are read for every version; the other strings are read only for
		// version 1.
		byte[] skeyBuff = secretKey.getBytes();
		byte cidBuff[] = cid.getBytes();
		byte pidBuff[] = null;
		byte osBuff[] = null;
		byte phnBuff[] = null;

		int totalLen = 0;
		// Example: appId 3, skey 4, cid 5, pushId 0, os 2, phone 0 bytes total 4 + 5 + 6 + 1 + 3 +
		// 4 + 1 = 24.
		if (this.protocolVersion == 1) {
			appidBuff = appId.getBytes();
			pidBuff = pushId.getBytes();
			osBuff = osVersion.getBytes();
			phnBuff = phoneNum.getBytes();

			// appid
			totalLen += 1 + appidBuff.length;
			// skey
			totalLen += 1 + skeyBuff.length;
			// cid
			totalLen += 1 + cidBuff.length;
			// pushid
			totalLen += 1 + pidBuff.length;
			// osversion
			totalLen += 1 + osBuff.length;
			// sdkversion
			totalLen += 4;
			// phone number
			totalLen += 1 + phnBuff.length;
		} else if (this.protocolVersion == 2) {
			// skey
			totalLen += 1 + skeyBuff.length;
			// cid
			totalLen += 1 + cidBuff.length;
		}

		ByteBuffer buffer = ByteBuffer.allocate(totalLen);
		buffer.order(ByteOrder.BIG_ENDIAN);

		// appid
		if (this.protocolVersion == 1) {
			buffer.put((byte) appidBuff.length);
			buffer.put(appidBuff);
		}
		// skey
		buffer.put((byte) skeyBuff.length);
		// An empty field is written as a lone zero length byte.
		if (skeyBuff.length > 0) {
			buffer.put(skeyBuff);
		}
		// cid
		buffer.put((byte) cidBuff.length);
		buffer.put(cidBuff);
		if (this.protocolVersion == 1) {
			// pushid
			buffer.put((byte) pidBuff.length);
			if (pidBuff.length > 0) {
				buffer.put(pidBuff);
			}
			// osversion
			buffer.put((byte) osBuff.length);
			if (osBuff.length > 0) {
				buffer.put(osBuff);
			}
			buffer.putInt(sdkVersion);

			// phone number
			buffer.put((byte) phnBuff.length);
			if (phnBuff.length > 0) {
				buffer.put(phnBuff);
			}
		}
		super.setData(buffer.array());
	}

	@Override
	public final byte[] getHeader() {
		particle1 = new byte[2];
		particle1[0] = super.getHeader()[0];
		particle1[1] = (byte) protocolVersion;

		encodeRemainingLength();

		return particle1;
	}
}
