package com.telvanix.lib.protocol;

import com.telvanix.lib.util.NativeLib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The socket under the push clients: TLS (trusted through the platform's trust store) or plain
 * TCP, and the frame cipher: int32 big-endian length (packet + 2), 0x2C, 0x5E, then the packet
 * ciphered by NativeLib with its fixed key.
 */
public class BaseClient {
	private static final int CONNECT_TIMEOUT = 30 * 1000;
	private final boolean tls;
	private Socket socket;

	public BaseClient(boolean tls) {
		this.tls = tls;
	}

	protected final void connect(String host, int port) throws IOException {
		socket = tls ? SSLSocketFactory.getDefault().createSocket() : new Socket();
		socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
	}

	/**
	 * read timeout in milliseconds.
	 */
	protected final void setTimeout(int timeout) throws IOException {
		socket.setSoTimeout(timeout);
	}

	protected final InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	protected final OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	protected final void startHandshake() throws IOException {
		if (tls) {
			((SSLSocket) socket).startHandshake();
		}
	}

	protected final void shutdownInput() throws IOException {
		socket.shutdownInput();
	}

	protected final void shutdownOutput() throws IOException {
		socket.shutdownOutput();
	}

	protected final void closeSocket() throws IOException {
		socket.close();
	}

	/**
	 * @return the whole frame for the first len bytes of packet
	 */
	protected final byte[] encrypt(byte[] packet, int len) throws Exception {
		return ByteBuffer.allocate(len + 6).putInt(len + 2).put((byte) 0x2C).put((byte) 0x5E)
				.put(NativeLib.encrypt(packet, NativeLib.getFixedKey(), len)).array();
	}

	/**
	 * @return the packet deciphered from frame[6 .. frameLen)
	 */
	protected final byte[] decrypt(byte[] frame, int frameLen) throws Exception {
		byte[] data = new byte[frameLen - 6];
		System.arraycopy(frame, 6, data, 0, data.length);
		return NativeLib.decrypt(data, NativeLib.getFixedKey(), data.length);
	}
}
