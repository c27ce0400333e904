/*
 * Stand-in for the push service's load-balancer (LB) server and push server, which cannot be had here.
 * One plain JVM program (no android.*), on this machine's loopback ports:
 *  - LB, plain TCP on telvanix.lb.port (15001): PUSHINFOREQ -> PUSHINFORES naming the push server below.
 *  - push server, TLS on telvanix.push.port (15002), key store pushstub.keystore (PKCS12, password "stubpush"):
 *    answers the client's packets from what it receives (CONNACK, PINGRES, REGIRES, DEVINFOACK, DEFACK,
 *    CONNVALIDACK) and records PUBACK, CTRLACK, MSGFEEDBACK, DISCONNACK.
 *  - commands on stdin and on the admin port pushstub.admin.port (15003), one line each:
 *    publish <appId> <msgId> <category> <json-or-text> | control 1 <ruleVersion> [a.b.c] [C<rule>] [K<rule>]
 *    | control 2 <0|1> | control 3 | disconnect <reason> | drop | status
 * Frames: int32 big-endian length, 0x2C, marker (0x5E RC4-ciphered with the cipher spec's key, 0x5F PINGRES,
 * 0x5D DISCONNECT plain), then type byte, MQTT-style remaining length, body; packet layouts as the client's
 * packet classes (com.telvanix.lib.packet, pushinfo) write and parse them.
 * Known CP IDs: the program's arguments or pushstub.cp.ids (comma list), default "vppush".
 * Run: java -Dpushstub.keystore=target/pushserver.p12 -cp target/classes pushstub.PushServer [cpId...]
 */
package pushstub;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PushServer {
	static final String[] TYPES = { "0", "CONNECT", "CONNACK", "PUBLISH", "PUBACK", "REGIREQ", "REGIRES", "PINGREQ",
			"PINGRES", "DEVICEINFO", "DEVINFOACK", "CONTROL", "CTRLACK", "DEFECT", "DEFACK", "DISCONNECT", "DISCONNACK",
			"CONNVALID", "CONNVALIDACK", "MSGFEEDBACK" };
	static final byte[] KEY = genKey(new byte[] { 0, 0 }, 2, 0);
	static final char[] PASSWORD = "stubpush".toCharArray();

	/** CP IDs the server knows; a register for any other is refused with -55. */
	public final Set<String> knownCps = ConcurrentHashMap.newKeySet();
	/** What the server received, one entry per packet: "TYPE field...". */
	public final List<String> received = new CopyOnWriteArrayList<>();
	/** LB time range (minutes) handed out in PUSHINFORES and CONNACK. */
	public int timeRange = Integer.getInteger("pushstub.time.range", 1);
	/** app id -> {device id, reg id} of each registration. */
	private final Map<String, String[]> regs = new ConcurrentHashMap<>();
	private final List<Session> sessions = new CopyOnWriteArrayList<>();
	private final List<Closeable> listeners = new CopyOnWriteArrayList<>();
	private int pushPort;

	public PushServer(String... cpIds) {
		knownCps.addAll(Arrays.asList(cpIds.length > 0 ? cpIds : System.getProperty("pushstub.cp.ids", "vppush").split(",")));
	}

	public static void main(String[] args) throws Exception {
		PushServer server = new PushServer(args).start(Integer.getInteger("telvanix.lb.port", 15001),
				Integer.getInteger("telvanix.push.port", 15002), Integer.getInteger("pushstub.admin.port", 15003));
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = console.readLine()) != null;) {
			System.out.println(server.command(line));
		}
		Thread.currentThread().join(); // stdin closed: keep serving until killed
	}

	/** Listens on the three ports (0: a free one; the client reads the push port as a signed short: keep it below 32768). */
	public PushServer start(int lbPort, int pushPort, int adminPort) throws Exception {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		String store = System.getProperty("pushstub.keystore");
		if (store == null) {
			throw new IllegalStateException("pushstub.keystore is not set");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			ks.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		int lb = accept(new ServerSocket(lbPort, 50, lo), this::serveLb);
		this.pushPort = accept(ssl.getServerSocketFactory().createServerSocket(pushPort, 50, lo), s -> new Session(s).run());
		int admin = accept(new ServerSocket(adminPort, 50, lo), this::serveAdmin);
		log("listening: LB " + lb + ", push (TLS) " + this.pushPort + ", admin " + admin + ", CP IDs " + knownCps);
		return this;
	}

	public void stop() {
		for (Closeable c : listeners) {
			close(c);
		}
		listeners.clear();
		drop();
	}

	interface Handler {
		void serve(Socket s) throws Exception;
	}

	/** Serves each connection to ss on its own thread; returns the bound port (a port of 0 takes a free one). */
	private int accept(ServerSocket ss, Handler h) {
		listeners.add(ss);
		thread(() -> {
			while (!ss.isClosed()) {
				try {
					Socket s = ss.accept();
					thread(() -> {
						try {
							h.serve(s);
						} catch (Exception e) {
							log("closed " + s.getLocalPort() + ": " + e);
						} finally {
							close(s);
						}
					});
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
		return ss.getLocalPort();
	}

	private static void thread(Runnable r) {
		Thread t = new Thread(r, "pushstub");
		t.setDaemon(true);
		t.start();
	}

	private static void close(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
		}
	}

	static void log(String s) {
		System.out.println("pushstub " + s);
	}

	// ---- LB ----

	private void serveLb(Socket s) throws Exception {
		ByteBuffer req = readPacket(new DataInputStream(s.getInputStream()));
		req.get(); // header byte
		String deviceId = str(req);
		record("PUSHINFOREQ " + deviceId, "LB");
		ByteBuffer res = ByteBuffer.allocate(9);
		res.put((byte) 0).put((byte) 1).putInt(0x7F000001).putShort((short) pushPort).put((byte) timeRange);
		OutputStream out = s.getOutputStream();
		out.write(frame(2, res.array()));
		out.flush();
		log("LB -> PUSHINFORES 127.0.0.1:" + pushPort + " range " + timeRange);
	}

	// ---- push server ----

	final class Session {
		final Socket socket;
		String deviceId = "";

		Session(Socket socket) {
			this.socket = socket;
		}

		void run() throws Exception {
			sessions.add(this);
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				for (;;) {
					handle(this, readPacket(in));
				}
			} finally {
				sessions.remove(this);
			}
		}

		synchronized void send(int type, byte[] body, String what) throws IOException {
			OutputStream out = socket.getOutputStream();
			out.write(frame(type, body));
			out.flush();
			log("-> " + TYPES[type] + (what.isEmpty() ? "" : " " + what) + " to " + deviceId);
		}
	}

	private void handle(Session s, ByteBuffer p) throws Exception {
		int type = p.get(0);
		switch (type) {
		case 1: { // CONNECT: header byte, net type, keep-alive, version x3, device id, 0, model
			p.get();
			p.get();
			int keepAlive = p.getShort();
			p.position(p.position() + 3);
			s.deviceId = str(p);
			p.get();
			record("CONNECT " + s.deviceId + " " + str(p) + " keepalive " + keepAlive, "PUSH");
			s.send(2, new byte[] { 0, (byte) timeRange }, "0 range " + timeRange);
			break;
		}
		case 7: // PINGREQ: location on/off, keep-alive, cell id, LAC
			record("PINGREQ " + p.get() + " keepalive " + p.getShort(), "PUSH");
			s.send(8, new byte[0], "");
			break;
		case 5: { // REGIREQ: version 1 register (cp, service, app, ...), 2 deregister (service, app)
			int version = p.get();
			String cp = version == 1 ? str(p) : "";
			String service = str(p);
			String app = str(p);
			record("REGIREQ " + version + " " + cp + " " + service + " " + app, "PUSH");
			ByteBuffer b = ByteBuffer.allocate(300 + app.length());
			b.put((byte) version);
			int code = 0;
			if (version == 1 && !knownCps.contains(cp)) {
				code = -55;
			} else if (version == 2 && regs.remove(app) == null) {
				code = -57;
			}
			b.put((byte) code).put((byte) app.length()).put(app.getBytes());
			String regId = "";
			if (version == 1 && code == 0) {
				regId = regId(cp, service, app, s.deviceId);
				regs.put(app, new String[] { s.deviceId, regId });
				b.putShort((short) regId.length()).put(regId.getBytes());
			}
			s.send(6, Arrays.copyOf(b.array(), b.position()), version + " " + code + " " + app + " " + regId);
			break;
		}
		case 9: { // DEVICEINFO: the reply names the sets the request carried
			int flags = p.get() & 3;
			record("DEVICEINFO " + flags, "PUSH");
			s.send(10, new byte[] { 0, (byte) flags }, "0 " + flags);
			break;
		}
		case 13: { // DEFECT: count, then (code, message) each
			int n = p.get();
			StringBuilder sb = new StringBuilder("DEFECT " + n);
			for (int i = 0; i < n; i++) {
				sb.append(" ").append(p.get()).append(":").append(str(p));
			}
			record(sb.toString(), "PUSH");
			s.send(14, new byte[] { 0 }, "0");
			break;
		}
		case 17: // CONNVALID: package name
			record("CONNVALID " + str(p), "PUSH");
			s.send(18, new byte[] { 0 }, "0");
			break;
		case 12: // CTRLACK: command, result
			record("CTRLACK " + p.get() + " " + p.get(), "PUSH");
			break;
		case 4: { // PUBACK: message type, ack code, message id
			p.get();
			int code = p.get();
			record("PUBACK " + str(p) + " " + code, "PUSH");
			break;
		}
		case 19: { // MSGFEEDBACK: status, message id
			int status = p.get();
			record("MSGFEEDBACK " + str(p) + " " + status, "PUSH");
			break;
		}
		default: // DISCONNACK and others
			record(type < TYPES.length ? TYPES[type] : "UNDEFINED " + type, "PUSH");
		}
	}

	private void record(String what, String side) {
		received.add(what);
		log(side + " <- " + what);
	}

	static String regId(String... parts) throws Exception {
		byte[] d = MessageDigest.getInstance("SHA-256").digest(String.join("|", parts).getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder("R");
		for (int i = 0; i < 16; i++) {
			sb.append(String.format("%02x", d[i]));
		}
		return sb.toString();
	}

	// ---- commands ----

	/** Runs one command line and returns what it prints. */
	public synchronized String command(String line) {
		String[] a = line.trim().split("\\s+", line.trim().startsWith("publish") ? 5 : 0);
		try {
			switch (a[0]) {
			case "publish":
				return publish(a[1], a[2], Integer.parseInt(a[3]), a.length > 4 ? a[4] : "") ? "sent" : "no device for " + a[1];
			case "control":
				return control(Integer.parseInt(a[1]), Arrays.copyOfRange(a, 2, a.length)) + " device(s)";
			case "disconnect":
				return disconnect(Integer.parseInt(a[1])) + " device(s)";
			case "drop":
				return drop() + " device(s) dropped";
			case "status":
				List<String> devices = new ArrayList<>();
				for (Session s : sessions) {
					devices.add(s.deviceId);
				}
				StringBuilder sb = new StringBuilder("connections " + devices + ", registrations:");
				regs.forEach((app, r) -> sb.append(" ").append(app).append("=").append(r[1]).append("@").append(r[0]));
				return sb.toString();
			case "":
				return "";
			default:
				return "unknown command: " + line;
			}
		} catch (Exception e) {
			return "error: " + e;
		}
	}

	/**
	 * PUBLISH to the connected device registered for appId; false when there is none. A flat JSON object goes as
	 * format 0 (its pairs packed as the library unpacks them; "title" also fills the title field), other text as
	 * format 1 (raw bytes).
	 */
	public boolean publish(String appId, String msgId, int category, String text) throws IOException {
		String[] reg = regs.get(appId);
		for (Session s : sessions) {
			if (reg != null && reg[0].equals(s.deviceId)) {
				Map<String, String> pairs = new java.util.LinkedHashMap<>();
				Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(text);
				while (text.trim().startsWith("{") && m.find()) {
					pairs.put(unescape(m.group(1)), m.group(2) != null ? unescape(m.group(2)) : m.group(3));
				}
				byte[] msg = text.getBytes(StandardCharsets.UTF_8);
				if (!pairs.isEmpty()) { // count, (key length, value length) each, then the bytes: little-endian
					ByteBuffer kv = ByteBuffer.allocate(2 + 4 * pairs.size() + 2 * msg.length).order(ByteOrder.LITTLE_ENDIAN);
					kv.putShort((short) pairs.size());
					pairs.forEach((k, v) -> kv.putShort((short) k.getBytes(StandardCharsets.UTF_8).length).putShort((short) v.getBytes(StandardCharsets.UTF_8).length));
					pairs.forEach((k, v) -> kv.put(k.getBytes(StandardCharsets.UTF_8)).put(v.getBytes(StandardCharsets.UTF_8)));
					msg = Arrays.copyOf(kv.array(), kv.position());
				}
				String title = pairs.getOrDefault("title", "");
				ByteBuffer b = ByteBuffer.allocate(300 + msgId.length() + appId.length() + title.length() * 3 + msg.length);
				b.put((byte) 1); // message type
				putStr(b, msgId);
				putStr(b, appId);
				putStr(b, ""); // sender
				putStr(b, title);
				b.put((byte) category).put((byte) (pairs.isEmpty() ? 1 : 0)); // format
				b.putInt(0).putShort((short) 0); // lifespan, icon url
				b.put(msg);
				s.send(3, Arrays.copyOf(b.array(), b.position()), msgId + " " + appId + " " + category + " " + text);
				return true;
			}
		}
		return false;
	}

	private static String unescape(String s) {
		return s.replaceAll("\\\\(.)", "$1");
	}

	/** CONTROL to every connected device: 1 adaptive rules, 2 location setting, 3 device info request. */
	public int control(int cmd, String... args) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(512);
		b.put((byte) cmd);
		if (cmd == 1) {
			int mask = 0;
			int pos = b.position();
			b.put((byte) 0);
			for (String arg : Arrays.copyOfRange(args, 1, args.length)) {
				if (arg.matches("\\d+\\.\\d+\\.\\d+")) {
					mask |= 1;
					for (String v : arg.split("\\.")) {
						b.put((byte) Integer.parseInt(v));
					}
				}
			}
			for (String prefix : new String[] { "C", "K" }) {
				for (String arg : args) {
					if (arg.startsWith(prefix)) {
						mask |= prefix.equals("C") ? 2 : 4;
						b.put((byte) Integer.parseInt(args[0]));
						putStr(b, arg);
					}
				}
			}
			b.put(pos, (byte) mask);
		} else if (cmd == 2) {
			b.put((byte) 1).put((byte) 1).put((byte) 1).put((byte) Integer.parseInt(args[0]));
		} else {
			b.put((byte) 1);
		}
		return sendAll(11, Arrays.copyOf(b.array(), b.position()), cmd + " " + String.join(" ", args));
	}

	public int disconnect(int reason) throws IOException {
		return sendAll(15, new byte[] { (byte) reason }, String.valueOf(reason));
	}

	/** Closes every push connection without a word. */
	public int drop() {
		int n = sessions.size();
		for (Session s : sessions) {
			close(s.socket);
		}
		return n;
	}

	/** Waits up to ms for a received entry starting with prefix and returns it, or null. */
	public String await(String prefix, long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
			for (String r : received) {
				if (r.startsWith(prefix)) {
					return r;
				}
			}
		}
		return null;
	}

	public String regIdOf(String appId) {
		String[] r = regs.get(appId);
		return r == null ? null : r[1];
	}

	public int connections() {
		return sessions.size();
	}

	private int sendAll(int type, byte[] body, String what) throws IOException {
		for (Session s : sessions) {
			s.send(type, body, what);
		}
		return sessions.size();
	}

	private void serveAdmin(Socket s) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		PrintWriter out = new PrintWriter(s.getOutputStream(), true);
		for (String line; (line = in.readLine()) != null;) {
			out.println(command(line));
		}
	}

	// ---- framing and cipher ----

	/** Reads one frame and returns its packet, positioned after the remaining length. */
	static ByteBuffer readPacket(DataInputStream in) throws IOException {
		int len = in.readInt();
		int id1 = in.readByte();
		int id2 = in.readByte();
		if (id1 != 0x2C || (id2 != 0x5E && id2 != 0x5F && id2 != 0x5D) || len < 4) {
			throw new IOException("invalid frame " + len + " " + id1 + " " + id2);
		}
		byte[] p = new byte[len - 2];
		in.readFully(p);
		if (id2 == 0x5E) {
			p = rc4(p);
		}
		ByteBuffer b = ByteBuffer.wrap(p);
		b.get();
		int remain = 0;
		for (int shift = 0, c = 0x80; (c & 0x80) != 0; shift += 7) {
			c = b.get();
			remain |= (c & 0x7F) << shift;
		}
		if (remain != b.remaining()) {
			throw new IOException("invalid remaining length " + remain + " for " + b.remaining());
		}
		return b;
	}

	static byte[] frame(int type, byte[] body) {
		ByteBuffer p = ByteBuffer.allocate(body.length + 6);
		p.put((byte) type);
		int n = body.length;
		do {
			p.put((byte) ((n & 0x7F) | (n > 0x7F ? 0x80 : 0)));
			n >>>= 7;
		} while (n > 0);
		p.put(body);
		byte[] packet = Arrays.copyOf(p.array(), p.position());
		byte marker = (byte) (type == 8 ? 0x5F : type == 15 ? 0x5D : 0x5E);
		ByteBuffer f = ByteBuffer.allocate(packet.length + 6);
		f.putInt(packet.length + 2).put((byte) 0x2C).put(marker).put(marker == 0x5E ? rc4(packet) : packet);
		return f.array();
	}

	static byte[] genKey(byte[] seed, int seedLen, int mode) {
		byte[] key = new byte[16];
		for (int i = 0; i < 16; i++) {
			key[i] = (byte) ((i * 37 + 0x5A) ^ (seedLen == 0 ? seed[0] : seed[i % seedLen]) ^ mode);
		}
		return key;
	}

	static byte[] rc4(byte[] data) {
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) {
			s[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (KEY[i % KEY.length] & 0xFF)) & 0xFF;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
		}
		byte[] out = new byte[data.length];
		for (int k = 0, i = 0, j = 0; k < data.length; k++) {
			i = (i + 1) & 0xFF;
			j = (j + s[i]) & 0xFF;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			out[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 0xFF]);
		}
		return out;
	}

	static String str(ByteBuffer b) {
		byte[] s = new byte[b.get() & 0xFF];
		b.get(s);
		return new String(s, StandardCharsets.UTF_8);
	}

	static void putStr(ByteBuffer b, String s) {
		byte[] v = s.getBytes(StandardCharsets.UTF_8);
		b.put((byte) v.length).put(v);
	}
}
