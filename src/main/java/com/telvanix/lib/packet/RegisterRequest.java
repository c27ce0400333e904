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
	private int registrationType = 1;

	public RegisterRequest() {
		setType((short) 5);
	}

	/**
	 * Each string is a one-byte length plus bytes, and cateRejectSet is a 4-byte big-endian int.
	 * Type 1 (register) sends all fields, type 2 (deregister) only serviceId and appId, and any other type an empty
	 * payload. The prefix keeps only the low 8 bits, so 300 bytes is prefixed 44.
	 */
	public final void setPayload(int registrationType, String cpId,
			String serviceId, String appId, String addInfo, String publicRegId,
			int cateRejectSet, String phoneNum) {
		this.registrationType = registrationType;

		byte cpIdBuff[] = null;
		// serviceId and appId are read for every type; the other strings are read only for
		// type 1.
		byte[] serviceIdBuff = serviceId.getBytes();
		byte appIdBuff[] = appId.getBytes();
		byte addInfoBuff[] = null;
		byte publicRegIdBuff[] = null;
		byte phnBuff[] = null;

		int totalLen = 0;
		// Example: cpId 3, serviceId 4, appId 5, addInfo 0, publicRegId 2, phone 0 bytes total 4 + 5 + 6 + 1 + 3 +
		// 4 + 1 = 24.
		if (this.registrationType == 1) {
			cpIdBuff = cpId.getBytes();
			addInfoBuff = addInfo.getBytes();
			publicRegIdBuff = publicRegId.getBytes();
			phnBuff = phoneNum.getBytes();

			// cp id
			totalLen += 1 + cpIdBuff.length;
			// service id
			totalLen += 1 + serviceIdBuff.length;
			// app id
			totalLen += 1 + appIdBuff.length;
			// add info
			totalLen += 1 + addInfoBuff.length;
			// public reg id
			totalLen += 1 + publicRegIdBuff.length;
			// cate reject set
			totalLen += 4;
			// phone number
			totalLen += 1 + phnBuff.length;
		} else if (this.registrationType == 2) {
			// service id
			totalLen += 1 + serviceIdBuff.length;
			// app id
			totalLen += 1 + appIdBuff.length;
		}

		ByteBuffer buffer = ByteBuffer.allocate(totalLen);
		buffer.order(ByteOrder.BIG_ENDIAN);

		// cp id
		if (this.registrationType == 1) {
			buffer.put((byte) cpIdBuff.length);
			buffer.put(cpIdBuff);
		}
		// service id
		buffer.put((byte) serviceIdBuff.length);
		// An empty field is written as a lone zero length byte.
		if (serviceIdBuff.length > 0) {
			buffer.put(serviceIdBuff);
		}
		// app id
		buffer.put((byte) appIdBuff.length);
		buffer.put(appIdBuff);
		if (this.registrationType == 1) {
			// add info
			buffer.put((byte) addInfoBuff.length);
			if (addInfoBuff.length > 0) {
				buffer.put(addInfoBuff);
			}
			// public reg id
			buffer.put((byte) publicRegIdBuff.length);
			if (publicRegIdBuff.length > 0) {
				buffer.put(publicRegIdBuff);
			}
			buffer.putInt(cateRejectSet);

			// phone number
			buffer.put((byte) phnBuff.length);
			if (phnBuff.length > 0) {
				buffer.put(phnBuff);
			}
		}
		super.setBody(buffer.array());
	}

	@Override
	public final byte[] getHeader() {
		headerBuffer = new byte[2];
		headerBuffer[0] = super.getHeader()[0];
		headerBuffer[1] = (byte) registrationType;

		encodeRemainingLength();

		return headerBuffer;
	}
}
