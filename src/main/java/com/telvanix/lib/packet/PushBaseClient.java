package com.telvanix.lib.packet;

import com.telvanix.lib.comm.Connection;
import com.telvanix.lib.protocol.BaseClient;
import com.telvanix.lib.protocol.Packet;
import com.telvanix.lib.util.AppLog;
import com.telvanix.lib.util.DeviceUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Each frame is a 4-byte big-endian length, two marker bytes, then the payload. The length counts
 * the markers and the payload but not itself, so a 10-byte payload gives a length of 12 and a
 * 16-byte frame.
 */
public class PushBaseClient extends BaseClient implements Connection.ConnectionListener {

	private Connection handshake = null;
	private DataInputStream inputStream;
	private DataOutputStream outputStream;
	private boolean handshakeExpired = false;
	/**
	 * readLock serializes readers; writeLock serializes writes, connect and disconnect, and also
	 * guards the connected flag.
	 */
	private Object readLock = new Object();
	private Object writeLock = new Object();
	/**
	 * connected follows the socket (set after connect, cleared on disconnect); connAcked follows a
	 * successful CONNACK and is what isConnected reports.
	 */
	private boolean connected = false;
	private boolean connAcked = false;

	public PushBaseClient() {
		super(true);
	}

	/**
	 * return packet type name.
	 */
	private static String packetTypeName(short type) {
		// Unknown codes become "UNDEFINED n", so logging works for any type value.
		String rv = "UNDEFINED " + type;
		switch (type) {
		case 1:
			rv = "CONNECT";
			break;
		case 2:
			rv = "CONNACK";
			break;
		case 3:
			rv = "PUBLISH";
			break;
		case 4:
			rv = "PUBACK";
			break;
		case 5:
			rv = "REGIREQ";
			break;
		case 6:
			rv = "REGIRES";
			break;
		case 7:
			rv = "PINGREQ";
			break;
		case 8:
			rv = "PINGRES";
			break;
		case 9:
			rv = "DEVICEINFO";
			break;
		case 10:
			rv = "DEVINFOACK";
			break;
		case 11:
			rv = "CONTROL";
			break;
		case 12:
			rv = "CTRLACK";
			break;
		case 13:
			rv = "DEFECT";
			break;
		case 14:
			rv = "DEFACK";
			break;
		case 15:
			rv = "DISCONNECT";
			break;
		case 16:
			rv = "DISCONNACK";
			break;
		case 17:
			rv = "CONNVALID";
			break;
		case 18:
			rv = "CONNVALIDACK";
			break;
		case 19:
			rv = "MSGFEEDBACK";
			break;
		}
		return rv;
	}

	/**
	 * Callers that already hold writeLock can call this without blocking, because Java monitors
	 * are reentrant.
	 */
	private void setConnected(boolean connected) {
		synchronized (writeLock) {
			this.connected = connected;
		}
	}

	/**
	 * reads exactly length bytes, growing the buffer only as data arrives.
	 */
	private byte[] readBytes(int length) throws IOException {
		// The chunk is capped at 8192, so a large length taken from the wire is not allocated
		// before its bytes arrive. A length of 0 returns an empty array without reading. length
		// must not be negative.
		byte[] chunk = new byte[Math.min(length, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while (remaining > 0) {
			int n = inputStream.read(chunk, 0, Math.min(remaining, chunk.length));
			// A stream end before length bytes is an error, never a short result.
			if (n < 0) {
				throw new EOFException("DataInputStream.read returned -1");
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * this method is fired when CONNACK packet is received.
	 */
	public void onConnack(ConnAckPacket packet) {
	}

	/**
	 * this method is fired when PUBLISH packet is received.
	 */
	public void onPublish(PublishPacket packet) {
	}

	/**
	 * this method id fired when REGIRES packet is received.
	 */
	public void onRegiRes(RegiResPacket packet) {
	}

	/**
	 * this method is fired when DEVINFOACK packet is received.
	 */
	public void onDevInfoAck(DevInfoAckPacket packet) {
	}

	/**
	 * this method is fired when DEFACK packet is received.
	 */
	public void onDefAck(DefAckPacket packet) {
	}

	/**
	 * this method is fired when CONTROL packet is received.
	 */
	public void onControl(ControlPacket packet) {
	}

	/**
	 * this method is fired when DISCONNECT packet is received.
	 */
	public void onDisconnect(DisconnectPacket packet) {
	}

	/**
	 * this method is fired when CONNVALIDACK packet is received.
	 */
	public void onConnvalidAck(ConnValidAckPacket packet) {
	}

	/**
	 * this method is fired when PINGRES packet is received.
	 */
	public void onKeepAlive() {
	}

	protected final synchronized void setConnAcked(boolean connAcked) {
		this.connAcked = connAcked;
	}

	/**
	 * this method returns socket connection state.
	 */
	public final synchronized boolean isConnected() {
		// Reports CONNACK acceptance, not the socket; isConnectedFlag reports the socket.
		return connAcked;
	}

	/**
	 * this method is used for connection a socket with push server
	 * 
	 * @param packet
	 *            {@link ConnectPacket}
	 * @param host
	 *            push server ip
	 * @param port
	 *            pushserver listening port
	 */
	protected final boolean tcpipConnect(ConnectPacket packet, String host, int port) throws Exception {
		AppLog.protocol("PushBaseClient::tcpipConnect()");

		// writeLock is held for the whole connect, so no other writePacket can get in before
		// CONNECT is sent.
		synchronized (writeLock) {
			// Streams from an earlier session are closed before reconnecting.
			if (inputStream != null && outputStream != null) {
				tcpipDisconnect();
			}
			try {
				connect(host, port);
				setTimeout(packet.getKeepAlive() * 1000);
				setConnected(true);
			} catch (Exception e) {
				// On a failed connect the flag is cleared again and the original exception is
				// rethrown.
				tcpipDisconnect();
				throw e;
			}

			inputStream = new DataInputStream(getInputStream());
			outputStream = new DataOutputStream(getOutputStream());

			try {
				handshake = new Connection(this);
				handshake.start();
				startHandshake();
			} catch (Exception e) {
				throw e;
			} finally {
				// stop() runs whether or not the handshake succeeds.
				handshake.stop();
			}

			AppLog.protocol("PushBaseClient::tcpipConnect: mIsHandShakeExpired >> " + handshakeExpired);
			if (handshakeExpired) { // block this request when ssl handshake timeout happened
				throw new Exception("push ssl handshake timeout expired.");
			}

			// CONNECT is the first packet written on the new socket.
			writePacket(packet);
		}
		
		return true;
	}

	protected final boolean writePacket(Packet packet) throws Exception {
		AppLog.error("PushBaseClient::writePacket() \n Packet Type >> $$$     " + packetTypeName(packet.getType()) + "     $$$");

		synchronized (writeLock) {

			if (outputStream == null) {
				throw new ProtocolException("not connected exception.");
			}

			try {
				byte[] b;
				byte[] h;
				int bLen = 0;
				int hLen = 0;
				byte[] pd;

				b = packet.getBody();
				h = packet.getHeader();

				hLen = h.length;
				if (b != null) {
					bLen = b.length;
				}

				// The header and body are joined into one buffer; a null body sends the header
				// alone.
				pd = new byte[bLen + hLen];

				System.arraycopy(h, 0, pd, 0, hLen);
				if (b != null) {
					System.arraycopy(b, 0, pd, hLen, bLen);
				}

				byte[] t = null;

				AppLog.protocol("PushBaseClient::writePacket() > before encrypt , length > " + pd.length);

				// PINGREQ and DISCONNACK are framed here unencrypted, e.g. a 2-byte packet gives
				// length 4 and an 8-byte frame. Every other type is written exactly as encrypt
				// returns it, with no framing added here.
				if (packet.getType() == 7/* PINGREQ */) {
					ByteBuffer buffer = ByteBuffer.allocate(6 + hLen + bLen); // header + pd
					buffer.order(ByteOrder.BIG_ENDIAN);

					buffer.putInt(pd.length + 2); // encrypt data
					buffer.put((byte) 0x2C);
					buffer.put((byte) 0x5F);
					buffer.put(pd);
					t = buffer.array();
				} else if (packet.getType() == 16/* DISCONNACK */) {
					ByteBuffer buffer = ByteBuffer.allocate(6 + hLen + bLen); // header + pd
					buffer.order(ByteOrder.BIG_ENDIAN);

					buffer.putInt(pd.length + 2); // encrypt data
					buffer.put((byte) 0x2C);
					buffer.put((byte) 0x5D);
					buffer.put(pd);
					t = buffer.array();
				} else {
					t = encrypt(pd, pd.length);
				}

				AppLog.protocol("PushBaseClient::stream_out.write()");
				DeviceUtil.dumpBytes(t);
				outputStream.write(t);
				AppLog.protocol("PushBaseClient::stream_out.flush()");
				outputStream.flush();
			} catch (IOException ioe) {
				AppLog.warn("PushBaseClient::writePacket() ioe " + ioe.toString());
				tcpipDisconnect();
				throw new Exception(ioe);
			} catch (Exception e) {
				AppLog.warn("PushBaseClient::writePacket() e " + e.toString());
				tcpipDisconnect();
				throw new Exception(e);
			}
		}

		return true;
	}

	/*
	 * this method is fired when ssl handshake timeout is occurred
	 */
	@Override
	public final void onHandshakeExpired() {
		AppLog.debug("PushBaseClient::onHandShakeExpired()");
		// The flag is set before disconnecting, so tcpipConnect sees it once startHandshake
		// returns and throws.
		handshakeExpired = true;
		tcpipDisconnect();
	}

	protected final boolean isConnectedFlag() {
		boolean rv = false;

		// Returns false rather than throwing.
		try {
			synchronized (writeLock) {
				rv = this.connected;
			}
		} catch (Exception e) {
		}

		return rv;
	}

	/**
	 * Can be called repeatedly and before the streams exist. Each step swallows its own exception,
	 * so one failed close never skips the rest. connAcked is left alone; callers clear it with
	 * setConnAcked.
	 */
	public final boolean tcpipDisconnect() {
		AppLog.protocol("PushBaseClient::tcpipDisconnect()");

		synchronized (writeLock) {
			setConnected(false);
			try {
				shutdownInput();
			} catch (Exception e) {
			}
			try {
				shutdownOutput();
			} catch (Exception e) {
			}
			try {
				outputStream.close();
			} catch (Exception e) {
			}
			try {
				inputStream.close();
			} catch (Exception e) {
			}
			try {
				closeSocket();
			} catch (Exception e) {
			}
		}

		return true;
	}

	/**
	 * reads one packet from the server. returns null when the socket is not connected.
	 * 
	 * @return response packet : CONNACK, PUBLISH, REGIRES, DEVINFOACK, DEFACK, CONTROL, DISCONNECT, CONNVALIDACK, PINGRES
	 */
	protected final Packet readPacket() throws Exception {
		AppLog.protocol("PushBaseClient::readPacket()");

		byte[] pd = null;
		byte id2;
		int pos = 1, total = 0, remain = 0;
		
		// Only readLock is taken, so writes can go on while a read blocks.
		synchronized (readLock) {
			if (inputStream == null) {
				throw new ProtocolException("not connected exception.");
			}

			byte lenbuf[] = new byte[6];

			try {				
				// The first byte is read on its own so that a closed stream surfaces as EOF.
				if (inputStream.read(lenbuf, 0, 1) < 0) {
					throw new EOFException("DataInputStream.read returned -1");
				}

				byte b;
				int i = 1;
			
				do{
					b = (byte) inputStream.read();
					lenbuf[i++] = b;
				}while(i < 6);
				
				ByteBuffer lenBuffer = ByteBuffer.allocate(6);
				lenBuffer.order(ByteOrder.BIG_ENDIAN);
				lenBuffer.put(lenbuf);
				((Buffer) lenBuffer).position(0);
				
				int dataLength = lenBuffer.getInt(); // first four get is int
				AppLog.protocol("PushBaseClient::recv encrypt data length : " + dataLength);
				
				byte id1 = lenBuffer.get();
				id2 = lenBuffer.get();
				AppLog.protocol("PushBaseClient::recv encrypt id1 : " + Integer.toHexString(id1) + ", id2 : " + Integer.toHexString(id2));
				
				// The first marker must be 0x2c, and the second one of three values.
				if( id1 != 0x2c) 
					throw new IOException("Invalid protocol exception");
			
				if( id2 != 0x5e && id2 != 0x5f && id2 != 0x5d) 
					throw new IOException("Invalid protocol exception");
				
				// The length must at least cover the two marker bytes. A length of exactly 2 gives
				// an empty payload, which the remaining-length loop rejects.
				if (dataLength < 2)
					throw new IOException("Invalid protocol exception");
				
				AppLog.protocol("PushBaseClient::Read data...");
				pd = readBytes(dataLength - 2);
				AppLog.protocol("PushBaseClient::Read data completed.");
				// Only 0x5e frames are encrypted. decrypt gets the whole frame including the 6
				// header bytes, dataLength + 4 bytes in all; for example, dataLength 20 means 18
				// payload bytes and a 24-byte buffer.
				if( id2 == 0x5e ){
					ByteBuffer buffer = null;
					try{
						buffer = ByteBuffer.allocate( dataLength + 4 );
						buffer.order(ByteOrder.BIG_ENDIAN);
						buffer.put(lenBuffer.array());
						buffer.put(pd);
						pd = decrypt(buffer.array(), buffer.array().length);					
					} catch (Exception e ){
						AppLog.warn("PushBaseClient::readPacket() " + e.toString());
						throw new IOException("Invalid protocol exception");
					}
				}	
			} catch (IOException e) {//EOFException,SocketException,IOException
				throw e;
			}
		
			// remaining length: 7 bits per byte, high bit marks continuation
			int multiplier = 1;
			for (;;) {
				if (pos >= pd.length) {
					throw new ProtocolException("invalid remain length.");
				}
				byte c = pd[pos++];
				remain += (c & 0x7f) * multiplier;
				multiplier <<= 7;
				if ((c & 0x80) == 0) {
					break;
				}
			}
			// pd[0] is the packet type; the remaining length starts at index 1.
			total = pd.length;
			
			AppLog.protocol("PushBaseClient::received packet type >>> " + (int) pd[0]);
			
			// Unencrypted frames can only carry PINGRES (0x5f) or DISCONNECT (0x5d). These are the
			// same markers writePacket uses for PINGREQ and DISCONNACK.
			if( id2 == 0x5f ){
				if( (int) pd[0] != 8/* PINGRES */) {
					throw new IOException("Invalid protocol exception");
				}
			} else if( id2 == 0x5d ){
				if( (int) pd[0] != 15/* DISCONNECT */) {
					throw new IOException("Invalid protocol exception");
				}
			}
			
			
			// Until a CONNACK is accepted, only CONNACK or DISCONNECT gets through.
			if( !isConnected() && (int) pd[0] != 2/* CONNACK */ ) {
				if( !isConnected() &&  (int) pd[0] != 15/* DISCONNECT */)
					throw new IOException("Invalid protocol exception");
			}
			
			

		}

		Packet packet;
		int index;
		short type = (short) pd[0];
		AppLog.error("PushBaseClient::assortPacket() total=" + total + ", pos=" + pos + ", remain=" + remain + "\n Packet Type >> $$$     "
				+ packetTypeName(type) + "     $$$");

		// The decoded length must equal the bytes after it; e.g. total 153 with pos 3 needs remain
		// 150.
		if ((total - pos) != remain) {
			throw new ProtocolException("invalid remain length.");
		}

		packet = null;
		index = pos;

		// If the socket flag was cleared during the read, null is returned instead of a packet.
		if (isConnectedFlag()) {
			switch (type) {
			case 2/* CONNACK */:
				packet = new ConnAckPacket(pd, index);
				break;
			case 3/* PUBLISH */:
				packet = new PublishPacket(pd, index);
				break;
			case 6/* REGIRES */:
				packet = new RegiResPacket(pd, index);
				break;
			case 10/* DEVINFOACK */:
				packet = new DevInfoAckPacket(pd, index);
				break;
			case 11/* CONTROL */:
				packet = new ControlPacket(pd, index);
				break;
			case 14/* DEFACK */:
				packet = new DefAckPacket(pd, index);
				break;
			case 15/* DISCONNECT */:
				packet = new DisconnectPacket(pd, index);
				break;
			case 18/* CONNVALIDACK */:
				packet = new ConnValidAckPacket(pd, index);
				break;
			case 8/* PINGRES */:
				packet = new PingResponsePacket(pd, index);
				break;
			default:
				throw new Exception("Invalid protocol exception");
			}
		}

		return packet;
	}
}
