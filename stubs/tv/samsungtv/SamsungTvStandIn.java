package samsungtv;

import com.cynolio.wifi.samsung.SamsungCrypto;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN: a Samsung TV for runs and tests, on 127.0.0.1 only. It answers the SSDP search
 * (UDP 1900) for the three Samsung types and serves its description and state (HTTP 7676), and it
 * speaks the three remote variants: TCP 55000, websocket 8001, and HTTP 8080 with PIN pairing and
 * AES-encrypted commands. It prints every key and text it receives and the PIN it shows, refuses
 * a wrong PIN, and keeps the channel, mute state and inputs that it reports back.
 * Start: see the README.
 */
public class SamsungTvStandIn {
	public static final String HOST = "127.0.0.1";
	public static final String MAC = "a0:b1:c2:d3:e4:f5";
	private static final String[][] SEARCH_TARGETS = {
			{ "urn:samsung.com:device:RemoteControlReceiver:1", "tv" },
			{ "urn:samsung.com:service:MainTVAgent2:1", "encrypted" },
			{ "urn:samsung.com:service:MultiScreenService:1", "2016" } };
	private static SamsungTvStandIn shared;

	private final SecureRandom random = new SecureRandom();
	/** Every key and text received, in order ("KEY_VOLUP", "TEXT a"). */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private String channel = "1";
	private String previousChannel = "1";
	private String pendingDigits = "";
	private long lastDigitAt;
	private boolean muted;
	private String pin;
	private final Map<String, byte[]> sessions = new HashMap<String, byte[]>();
	private final Map<String, String> tokens = new HashMap<String, String>();

	public static synchronized SamsungTvStandIn startShared() throws Exception {
		if (shared == null) {
			shared = new SamsungTvStandIn();
			shared.start();
		}
		return shared;
	}

	public static void main(String[] args) throws Exception {
		startShared();
		System.out.println("Samsung TV stand-in on " + HOST + " (SSDP 1900, state 7676, TCP 55000, websocket 8001, PIN 8080)");
		Thread.currentThread().join();
	}

	public void start() throws Exception {
		startSsdp();
		startHttp();
		startTcp();
		startWebSocket();
	}

	// ---------------- state ----------------

	/** The last PIN this TV showed, or null. */
	public synchronized String shownPin() {
		return pin;
	}

	public synchronized String channel() {
		commitDigits(false);
		return channel;
	}

	public synchronized boolean muted() {
		return muted;
	}

	private synchronized void onKey(String key) {
		received.add(key);
		System.out.println("TV key: " + key);
		commitDigits(false);
		if (key.matches("KEY_[0-9]")) {
			pendingDigits += key.substring(4);
			lastDigitAt = System.currentTimeMillis();
		} else if (key.equals("KEY_PLUS100")) {
			pendingDigits += "-";
			lastDigitAt = System.currentTimeMillis();
		} else if (key.equals("KEY_ENTER")) {
			commitDigits(true);
		} else if (key.equals("KEY_CHUP") || key.equals("KEY_CHDOWN")) {
			int number = Integer.parseInt(channel.split("-")[0]) + (key.equals("KEY_CHUP") ? 1 : -1);
			tune(String.valueOf(Math.max(1, number)));
		} else if (key.equals("KEY_PRECH")) {
			tune(previousChannel);
		} else if (key.equals("KEY_MUTE")) {
			muted = !muted;
		}
	}

	private synchronized void onText(String text) {
		received.add("TEXT " + text);
		System.out.println("TV text: " + text);
	}

	/** Typed digits switch the channel one second after the last one, or at once on ENTER. */
	private void commitDigits(boolean now) {
		if (!pendingDigits.isEmpty() && (now || System.currentTimeMillis() - lastDigitAt > 1000)) {
			tune(pendingDigits);
			pendingDigits = "";
		}
	}

	private void tune(String number) {
		if (!number.equals(channel)) {
			previousChannel = channel;
			channel = number;
			System.out.println("TV channel: " + channel);
		}
	}

	private synchronized String stateJson() throws Exception {
		commitDigits(false);
		JSONArray inputs = new JSONArray();
		for (String input : new String[] { "TV", "HDMI1", "HDMI2" }) {
			inputs.put(new JSONObject().put("id", input).put("name", input.replace("HDMI", "HDMI ")));
		}
		return new JSONObject().put("channel", channel).put("channelName", "Channel " + channel)
				.put("program", "Programme on " + channel).put("muted", muted).put("inputs", inputs).toString();
	}

	/** A command as the websocket and encrypted variants send it. */
	private void onCommand(JSONObject command) throws Exception {
		JSONObject params = command.getJSONObject("params");
		if ("SendInputString".equals(params.optString("TypeOfRemote"))) {
			onText(new String(Base64.getDecoder().decode(params.getString("Cmd")), StandardCharsets.UTF_8));
		} else if ("Click".equals(params.optString("Cmd"))) {
			onKey(params.getString("DataOfCmd"));
		}
	}

	// ---------------- SSDP and state (UDP 1900, HTTP 7676) ----------------

	private void startSsdp() throws IOException {
		// shared with other SSDP listeners on this machine (a UPnP control point, other stand-ins)
		final DatagramSocket ssdp = new DatagramSocket(null);
		ssdp.setReuseAddress(true);
		ssdp.bind(new InetSocketAddress(HOST, 1900));
		daemon(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[2048];
				while (true) {
					try {
						DatagramPacket search = new DatagramPacket(buffer, buffer.length);
						ssdp.receive(search);
						String text = new String(search.getData(), 0, search.getLength(), StandardCharsets.US_ASCII);
						for (String[] target : SEARCH_TARGETS) {
							if (text.startsWith("M-SEARCH") && text.contains("ST: " + target[0])) {
								byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: " + target[0]
										+ "\r\nUSN: uuid:standin-" + target[1] + "::" + target[0] + "\r\nLOCATION: http://" + HOST
										+ ":7676/" + target[1] + "/description.xml\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
								ssdp.send(new DatagramPacket(answer, answer.length, search.getSocketAddress()));
								System.out.println("TV answered a search for " + target[0]);
							}
						}
					} catch (IOException e) {
						return;
					}
				}
			}
		});
	}

	private void startHttp() throws IOException {
		HttpServer state = HttpServer.create(new InetSocketAddress(HOST, 7676), 0);
		state.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				try {
					if (path.equals("/tv/state")) {
						reply(exchange, 200, stateJson());
					} else if (path.endsWith("/description.xml")) {
						reply(exchange, 200, "<?xml version=\"1.0\"?><root><device><friendlyName>[TV] Stand-in Samsung ("
								+ path.split("/")[1] + ")</friendlyName><modelName>STANDIN</modelName><macAddress>" + MAC
								+ "</macAddress></device></root>");
					} else {
						reply(exchange, 404, "");
					}
				} catch (Exception e) {
					reply(exchange, 500, e.toString());
				}
			}
		});
		state.start();

		HttpServer pairing = HttpServer.create(new InetSocketAddress(HOST, 8080), 0);
		pairing.createContext("/ws/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
					reply(exchange, 200, pairingRequest(exchange.getRequestURI().getPath(), query(exchange), body));
				} catch (SecurityException refused) {
					System.out.println("TV refused: " + refused.getMessage());
					reply(exchange, 401, "");
				} catch (Exception e) {
					reply(exchange, 401, "");
				}
			}
		});
		pairing.start();
	}

	private synchronized String pairingRequest(String path, Map<String, String> query, String body) throws Exception {
		if (path.equals("/ws/apps/CloudPINPage")) {
			if (pin == null) {
				pin = String.format("%04d", random.nextInt(10000));
			}
			System.out.println("TV shows PIN: " + pin);
			return "";
		}
		if (path.equals("/ws/pairing")) {
			String deviceId = query.get("device_id");
			byte[] pinKey = SamsungCrypto.pinKey(String.valueOf(pin));
			try {
				if (pin == null || !deviceId.equals(new String(SamsungCrypto.decrypt(pinKey, body), StandardCharsets.UTF_8))) {
					throw new SecurityException("wrong PIN");
				}
			} catch (java.security.GeneralSecurityException wrongKey) {
				throw new SecurityException("wrong PIN");
			}
			String sessionId = String.valueOf(sessions.size() + 1);
			byte[] key = SamsungCrypto.newKey();
			sessions.put(sessionId, key);
			pin = null;
			System.out.println("TV paired " + deviceId + " as session " + sessionId);
			return new JSONObject().put("session_id", sessionId).put("key", SamsungCrypto.encrypt(pinKey, key)).toString();
		}
		if (path.equals("/ws/remote")) {
			byte[] key = sessions.get(query.get("session_id"));
			if (key == null) {
				throw new SecurityException("unknown session");
			}
			onCommand(new JSONObject(new String(SamsungCrypto.decrypt(key, body), StandardCharsets.UTF_8)));
			return "";
		}
		throw new SecurityException("unknown request " + path);
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] parts = pair.split("=", 2);
			query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	private static void reply(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
		exchange.close();
	}

	// ---------------- TCP remote (55000) ----------------

	private void startTcp() throws IOException {
		final ServerSocket server = new ServerSocket(55000, 10, InetAddress.getByName(HOST));
		daemon(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						final Socket client = server.accept();
						daemon(new Runnable() {
							@Override
							public void run() {
								serveTcp(client);
							}
						});
					} catch (IOException e) {
						return;
					}
				}
			}
		});
	}

	private void serveTcp(Socket client) {
		try (Socket socket = client) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				int type = in.readUnsignedByte();
				readString(in);
				DataInputStream payload = new DataInputStream(new java.io.ByteArrayInputStream(readString(in)));
				int kind = payload.readUnsignedByte();
				payload.readUnsignedByte();
				if (type == 0x00 && kind == 0x64) {
					readString(payload);
					readString(payload);
					System.out.println("TV allows remote " + decode(readString(payload)));
					// Every remote is allowed at once with this reply, whereas a Samsung TV first
					// asks the viewer on screen to allow or deny it.
					answerTcp(socket, new byte[] { 0x64, 0x00, 0x01, 0x00 });
				} else if (type == 0x00) {
					payload.readUnsignedByte();
					onKey(decode(readString(payload)));
					answerTcp(socket, new byte[] { 0x00, 0x00, 0x00, 0x00 });
				} else if (type == 0x01) {
					onText(decode(readString(payload)));
				}
			}
		} catch (IOException closed) {
			// the remote went away
		}
	}

	private static byte[] readString(DataInputStream in) throws IOException {
		byte[] bytes = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
		in.readFully(bytes);
		return bytes;
	}

	private static String decode(byte[] base64) {
		return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
	}

	private static void answerTcp(Socket socket, byte[] payload) throws IOException {
		byte[] app = "iapp.samsung".getBytes(StandardCharsets.US_ASCII);
		OutputStream out = socket.getOutputStream();
		out.write(0x00);
		out.write(new byte[] { (byte) app.length, 0 });
		out.write(app);
		out.write(new byte[] { (byte) payload.length, 0 });
		out.write(payload);
		out.flush();
	}

	// ---------------- websocket remote (8001) ----------------

	private void startWebSocket() throws InterruptedException {
		WebSocketServer server = new WebSocketServer(new InetSocketAddress(HOST, 8001)) {
			@Override
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
				try {
					String path = handshake.getResourceDescriptor();
					if (!path.startsWith("/api/v2/channels/samsung.remote.control")) {
						conn.send(new JSONObject().put("event", "ms.channel.unauthorized").toString());
						conn.close();
						return;
					}
					String name = path.replaceAll(".*[?&]name=([^&]*).*", "$1");
					String token;
					synchronized (SamsungTvStandIn.this) {
						// The name alone picks the token: a new name gets one at once, without the
						// allow prompt a Samsung TV shows, and a token the remote sends in the URL
						// is never read or checked.
						token = tokens.get(name);
						if (token == null) {
							token = String.valueOf(10000000 + random.nextInt(90000000));
							tokens.put(name, token);
							System.out.println("TV allows remote " + decode(name.getBytes(StandardCharsets.US_ASCII)) + ", token " + token);
						}
					}
					conn.send(new JSONObject().put("event", "ms.channel.connect")
							.put("data", new JSONObject().put("token", token)).toString());
				} catch (Exception e) {
					conn.close();
				}
			}

			@Override
			public void onMessage(WebSocket conn, String message) {
				try {
					onCommand(new JSONObject(message));
				} catch (Exception e) {
					System.out.println("TV ignored " + message);
				}
			}

			@Override
			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			}

			@Override
			public void onError(WebSocket conn, Exception ex) {
			}

			@Override
			public void onStart() {
			}
		};
		server.setReuseAddr(true);
		server.start();
	}

	private static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable, "SamsungTvStandIn");
		thread.setDaemon(true);
		thread.start();
	}
}
