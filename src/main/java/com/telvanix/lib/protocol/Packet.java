package com.telvanix.lib.protocol;

import java.io.ByteArrayOutputStream;

/**
 * A push protocol packet: a type byte, an MQTT-style remaining length (7 bits per byte, high bit
 * marks continuation), then the rest of the header and the body. The remaining length counts
 * every byte after itself.
 */
public class Packet {
	private short type;
	private byte[] body;
	protected byte[] header;
	protected byte[] headerBuffer;

	public Packet() {
	}

	/**
	 * a received packet: buf[0] is its type.
	 */
	public Packet(byte[] buf) {
		this.type = buf[0];
	}

	public final void setType(short type) {
		this.type = type;
	}

	public final short getType() {
		return type;
	}

	public final void setBody(byte[] body) {
		this.body = body;
	}

	public final byte[] getBody() {
		return body;
	}

	/**
	 * the header: the type byte, the remaining length and what a subclass adds after it. Here only
	 * the type byte; the field header is left to the subclass.
	 */
	public byte[] buildHeader() {
		return new byte[] { (byte) type };
	}

	public byte[] getHeader() {
		return buildHeader();
	}

	/**
	 * puts the remaining length of header[1..] and the body right after the type byte of header.
	 */
	protected final void appendRemainingLength() {
		int remain = header.length - 1 + (body != null ? body.length : 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header[0]);
		do {
			int digit = remain & 0x7f;
			remain >>>= 7;
			out.write(remain > 0 ? digit | 0x80 : digit);
		} while (remain > 0);
		out.write(header, 1, header.length - 1);
		header = out.toByteArray();
	}

	protected final void encodeRemainingLength() {
		header = headerBuffer;
		appendRemainingLength();
		headerBuffer = header;
	}
}
