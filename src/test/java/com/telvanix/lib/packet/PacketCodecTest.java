package com.telvanix.lib.packet;

import static org.junit.Assert.*;

import com.telvanix.lib.crypto.Crypto;
import com.telvanix.lib.pushinfo.PushInfoClient;
import com.telvanix.lib.pushinfo.PushInfoResponse;
import com.telvanix.lib.util.NativeLib;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketCodecTest {
	private SSLServerSocket server;
	private Socket peer;
	private DataInputStream in;
	private OutputStream out;
	private PushBaseClient client;

	/** the server end of a TLS session with a PushBaseClient that has sent CONNECT. */
	private void connect() throws Exception {
		char[] pass = "stubpush".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream f = new FileInputStream(System.getProperty("pushstub.keystore"))) {
			ks.load(f, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0);
		Thread accept = new Thread(() -> {
			try {
				peer = server.accept();
				in = new DataInputStream(peer.getInputStream());
				out = peer.getOutputStream();
				((SSLSocket) peer).startHandshake();
			} catch (IOException e) {
			}
		});
		accept.start();
		ConnectPacket connect = new ConnectPacket();
		connect.setConnectParams(6, (short) 60, "dev-1", "model");
		client = new PushBaseClient();
		client.tcpipConnect(connect, "127.0.0.1", server.getLocalPort());
		accept.join(10000);
	}

	@After
	public void close() throws Exception {
		if (client != null) {
			client.tcpipDisconnect();
			server.close();
		}
	}

	/** reads one frame: 4-byte length counting the 2 markers, 0x2C, the marker, then the packet. */
	private byte[] readFrame(int marker) throws Exception {
		int len = in.readInt();
		assertEquals(0x2C, in.readUnsignedByte());
		assertEquals(marker, in.readUnsignedByte());
		byte[] p = new byte[len - 2];
		in.readFully(p);
		return marker == 0x5E ? NativeLib.decrypt(p, NativeLib.getFixedKey(), p.length) : p;
	}

	private void send(int marker, byte[] packet) throws Exception {
		byte[] p = marker == 0x5E ? NativeLib.encrypt(packet, NativeLib.getFixedKey(), packet.length) : packet;
		out.write(ByteBuffer.allocate(p.length + 6).putInt(p.length + 2).put((byte) 0x2C).put((byte) marker).put(p).array());
		out.flush();
	}

	@Test
	public void connectConnackPublishAndPlainPingFrames() throws Exception {
		connect();
		// CONNECT: ciphered; type, remaining length, header flag 4, net type, keep-alive, version, ids
		byte[] connect = readFrame(0x5E);
		assertArrayEquals(new byte[] { 1, 20, 4, 6, 0, 60 }, Arrays.copyOf(connect, 6));
		assertArrayEquals(new byte[] { 5, 'd', 'e', 'v', '-', '1', 0, 5, 'm', 'o', 'd', 'e', 'l' }, Arrays.copyOfRange(connect, 9, 22));

		send(0x5E, new byte[] { 2, 2, 0, 30 });
		ConnAckPacket ack = (ConnAckPacket) client.readPacket();
		assertEquals(0, ack.getReturnCode());
		assertEquals(30, ack.getTimeRange());
		client.setConnAcked(true);

		// PUBLISH over 127 bytes: a two-byte remaining length
		byte[] msg = new byte[150];
		Arrays.fill(msg, (byte) 'm');
		ByteBuffer b = ByteBuffer.allocate(176);
		b.put((byte) 3).put((byte) 0xAD).put((byte) 0x01); // remaining length 173
		b.put((byte) 4).put((byte) 2).put("m1".getBytes()).put((byte) 3).put("app".getBytes()).put((byte) 1).put((byte) 's')
				.put((byte) 1).put((byte) 't').put((byte) 2).put((byte) 1).putInt(3600).putShort((short) 3).put("u:/".getBytes()).put(msg);
		send(0x5E, b.array());
		PublishPacket pub = (PublishPacket) client.readPacket();
		assertEquals("m1/app/s/t/u:/", pub.getMsgId() + "/" + pub.getAppId() + "/" + pub.getSender() + "/" + pub.getTitle() + "/" + pub.getIconUrl());
		assertEquals("4/2/1/3600", pub.getMessageType() + "/" + pub.getCategory() + "/" + pub.getFormat() + "/" + pub.getLifespan());
		assertArrayEquals(msg, pub.getBody());

		send(0x5F, new byte[] { 8, 0 });
		assertEquals(8, client.readPacket().getType());

		PingRequestPacket ping = new PingRequestPacket();
		ping.setPayload((short) 300, (short) 7, (short) 9, true);
		client.writePacket(ping);
		assertArrayEquals(new byte[] { 7, 7, 1, 1, 44, 0, 7, 0, 9 }, readFrame(0x5F));
		client.writePacket(new DisconnAckPacket());
		assertArrayEquals(new byte[] { 16, 0 }, readFrame(0x5D));
		MessageAckPacket puback = new MessageAckPacket();
		puback.setPayload(4, -57, "m1");
		client.writePacket(puback);
		assertArrayEquals(new byte[] { 4, 5, 4, -57, 2, 'm', '1' }, readFrame(0x5E));
	}

	@Test
	public void rejectsBadMarkersAndPlainFramesOfOtherTypes() throws Exception {
		connect();
		readFrame(0x5E);
		send(0x5F, new byte[] { 2, 2, 0, 30 }); // a CONNACK may not come in a plain ping frame
		try {
			client.readPacket();
			fail();
		} catch (IOException e) {
		}
		send(0x5B, new byte[] { 8, 0 });
		try {
			client.readPacket();
			fail();
		} catch (IOException e) {
		}
	}

	@Test
	public void remainingLengthUsesSevenBitGroups() {
		ConnValidPacket p = new ConnValidPacket();
		char[] id = new char[16383];
		Arrays.fill(id, 'x');
		p.setPackageName(new String(id, 0, 126));
		assertArrayEquals(new byte[] { 17, 127 }, p.getHeader());
		p.setPackageName(new String(id, 0, 127));
		assertArrayEquals(new byte[] { 17, (byte) 0x80, 1 }, p.getHeader());
		p.setPackageName(new String(id));
		assertArrayEquals(new byte[] { 17, (byte) 0x80, (byte) 0x80, 1 }, p.getHeader());
	}

	@Test
	public void lbRequestOverPlainTcpGetsServerList() throws Exception {
		byte[][] req = new byte[1][];
		try (ServerSocket lb = new ServerSocket(0)) {
			Thread t = new Thread(() -> {
				try (Socket s = lb.accept()) {
					in = new DataInputStream(s.getInputStream());
					out = s.getOutputStream();
					req[0] = readFrame(0x5E);
					send(0x5E, new byte[] { 2, 9, 0, 1, 127, 0, 0, 1, 0x3A, (byte) 0x9A, 30 });
				} catch (Throwable e) {
				}
			});
			t.start();
			PushInfoResponse res = new PushInfoClient().requestPushInfo("d-1", "127.0.0.1", lb.getLocalPort());
			assertArrayEquals(new byte[] { 1, 5, 1, 3, 'd', '-', '1' }, req[0]);
			assertEquals(0, res.getReturnCode());
			assertArrayEquals(new int[] { 0x7F000001, 15002 }, res.getServerInfos()[0]);
			assertEquals(30, res.getTimeRange());
		}
	}

	@Test
	public void cryptoGivesTextThatDecryptsBack() throws Exception {
		String text = new String(Crypto.encrypt("{\"a\":\"b\"}".getBytes()));
		assertTrue(text.matches("[A-Za-z0-9+/=]+"));
		assertEquals("{\"a\":\"b\"}", Crypto.decrypt(text));
	}
}
