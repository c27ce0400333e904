/*
 * Parses a registration response at a given offset of a byte array. It expects a type byte of 1 or
 * 2, then a return code byte checked against a list allowed for that type. An app id follows,
 * prefixed by an unsigned byte length, and only for type 1 with code 0 a registration id prefixed
 * by an unsigned 16-bit big-endian length comes after it. Any other type, an unlisted code or a
 * zero length throws ProtocolException, and the parsed values are kept in fields read by the
 * getters.
 */
package com.telvanix.lib.packet;

import com.telvanix.lib.protocol.Packet;
import com.telvanix.lib.util.AppLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class RegiResPacket extends Packet {

	private int registrationType;

	private int returnCode;

	private String appId;

	private byte[] registrationId;

	public RegiResPacket(byte[] data, int offset) throws ProtocolException {
		super(data);

		setType((short) 6);

		AppLog.protocol("RegiResPacket: registration type = " + data[offset]
				+ ", return code = " + data[offset + 1]);

		// only these return codes are accepted for each registration type
		if (data[offset] == 1) {
			switch (data[offset + 1]) {
			case 0:
			case -100:
			case -66:
			case -65:
			case -64:
			case -58:
			case -57:
			case -56:
			case -55:
			case -50:
				break;
			default:
				throw new ProtocolException(
						"Invalid protocol while Registration Id.");
			}
		} else if (data[offset] == 2) {
			switch (data[offset + 1]) {
			case 0:
			case -100:
			case -66:
			case -65:
			case -58:
			case -57:
			case -56:
			case -55:
			case -50:
				break;
			default:
				throw new ProtocolException(
						"Invalid protocol while Registration Id.");
			}
		} else {
			throw new ProtocolException(
					"Invalid protocol while Registration Id.");
		}

		// The whole array is copied and read from offset, so multi-byte lengths are big-endian:
		// bytes 0x01 0x2C give 300.
		ByteBuffer buf = ByteBuffer.allocate(data.length);
		buf.order(ByteOrder.BIG_ENDIAN);
		buf.put(data);

		((Buffer) buf).position(offset);
		registrationType = buf.get();
		returnCode = buf.get();

		int len;

		// Masking makes the byte unsigned, so lengths run from 1 to 255 rather than turning
		// negative above 127.
		len = ((int) buf.get()) & 0xff;
		AppLog.protocol("RegiResPacket: app id length = " + len);
		if (len == 0) {
			throw new ProtocolException(
					"Invalid protocol while Registration Id.");
		}
		byte[] src = new byte[len];
		// If fewer than len bytes remain, get throws BufferUnderflowException, which is unchecked
		// and not a ProtocolException.
		buf.get(src);
		// Decoded with the platform default charset.
		appId = new String(src);

		// a registration id follows only for a successful type 1 response
		if (registrationType == 1 && returnCode == 0) {
			len = ((int) buf.getShort()) & 0xffff;
			AppLog.protocol("RegiResPacket: regi id length = " + len);
			if (len == 0) {
				throw new ProtocolException(
						"Invalid protocol while Registration Id.");
			}
			byte[] reg = new byte[len];
			buf.get(reg);
			registrationId = reg;
		}
	}

	public final int getRegistrationType() {
		return registrationType;
	}

	public final int getReturnCode() {
		return returnCode;
	}

	public final String getAppId() {
		return appId;
	}

	/**
	 * Returns the stored array itself, which stays null unless the response was type 1 with code
	 * 0.
	 */
	public final byte[] getRegistrationId() {
		return registrationId;
	}

}
