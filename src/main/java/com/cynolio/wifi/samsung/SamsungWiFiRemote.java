/*
 * Drives Samsung TVs with one object that switches transport per connect and shares its state
 * across three worker paths. connect increments connectAttempt, fixes variant and runs the
 * handshake on its own thread. If a newer connect or stopDeviceConnection has incremented the
 * counter since, the result is dropped; otherwise connected is set, polling starts or the
 * connection is closed, and the callback is posted to the main thread. Commands are queued on the
 * single sender thread and dropped at run time while connected is false. The poll's readState
 * fills muted, units and currentTrack, which the getters return as they stand.
 */
package com.cynolio.wifi.samsung;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.cynolio.wifi.ImageHoldingObject;
import com.cynolio.wifi.RemoteType;
import com.cynolio.wifi.TrackInfo;
import com.cynolio.wifi.WifiExtraKey;
import com.cynolio.wifi.WifiFeature;
import com.cynolio.wifi.WifiFolder;
import com.cynolio.wifi.WifiRemote;
import com.cynolio.wifi.WifiRemoteState;
import com.cynolio.wifi.WifiUnit;
import com.cynolio.wifi.callbacks.OnPlaylistLoadListener;
import com.cynolio.wifi.callbacks.OnPlaylistsLoadedListener;
import com.cynolio.wifi.callbacks.OnTrackInfoUpdateListener;
import com.cynolio.wifi.callbacks.OnWifiConnectCallback;
import com.cynolio.wifi.callbacks.OnWifiDiscoveryListener;
import com.cynolio.wifi.callbacks.OnWifiImageLoadListener;
import com.cynolio.wifi.callbacks.OnWifiRemoteStateChangeListener;
import com.cynolio.wifi.util.Debug;
import com.cynolio.wifi.xbmc.HttpConnectionUtils;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Samsung TV remote for all three Samsung types. The object is reused for every TV, so the
 * variant is picked on each connect from the remote type's nice format (or, failing that, the
 * port):
 * <ul>
 * <li>SAMSUNG_TV: the TCP remote protocol on port 55000 (an authentication packet, then key
 * packets);</li>
 * <li>SAMSUNG_2016_TV: the websocket remote channel on port 8001 (JSON key clicks, a token kept in
 * extraData);</li>
 * <li>SAMSUNG_ENCRYPTED: PIN pairing over HTTP on port 8080; the session id and key are kept in
 * extraData and every command is sent AES-encrypted with that key.</li>
 * </ul>
 * Every variant reads the channel, mute state and inputs back from the TV's state service on
 * port 7676. Commands are queued on one sender thread, so callers never block.
 */
public class SamsungWiFiRemote extends WifiRemote {
	/**
	 * The system property that names where the SSDP search goes ("host:port"); runs and tests
	 * point it at 127.0.0.1.
	 */
	public static final String SSDP_ADDRESS_PROPERTY = "samsung.ssdp.address";
	/**
	 * This is the SSDP multicast group. It always goes into the HOST header, even when the
	 * property sends the packet elsewhere.
	 */
	private static final String SSDP_GROUP = "239.255.255.250:1900";
	/**
	 * This is the port of the /tv/state URL that readState polls, whichever variant is connected.
	 */
	private static final int STATE_PORT = 7676;
	/**
	 * Bounds the TCP connect, the websocket handshake and the wait for its channel event, and each
	 * HTTP connect and read in post.
	 */
	private static final int TIMEOUT_MS = 3000;
	/**
	 * The scan deadline is counted from just after the search packet is sent.
	 */
	private static final int SCAN_MS = 3000;
	/**
	 * The delay is measured from the end of one readState to the start of the next.
	 */
	private static final int POLL_MS = 1000;
	/**
	 * Sent base64-encoded in the TCP authentication packet and the websocket URL, and used as the
	 * device id when ANDROID_ID is null.
	 */
	private static final String APP_NAME = "WiFi Remote";
	/**
	 * Written as the first length-prefixed string of every TCP packet.
	 */
	private static final String APP_STRING = "iphone.wifi.control.iapp.samsung";

	// failure reasons of WifiRemoteState
	private static final int CONNECTED = -1;
	/**
	 * These values reach onConnectFailed. CONNECTED (-1) lies outside them, so connect can tell
	 * success from failure.
	 */
	private static final int INTERNAL_ERROR = 0;
	private static final int NOT_FOUND = 1;
	private static final int NO_NETWORK = 2;
	private static final int NEEDS_PAIRING = 4;

	/**
	 * This map's keys are also the supported features list. Blue maps to KEY_CYAN and dash to
	 * KEY_PLUS100.
	 */
	private static final Map<WifiFeature, String> KEYS = new HashMap<WifiFeature, String>();
	/**
	 * Indexed by an extra key's text value.
	 */
	private static final Map<String, String> EXTRA_KEYS = new HashMap<String, String>();

	static {
		KEYS.put(WifiFeature.KEY_POWEROFF, "KEY_POWEROFF");
		KEYS.put(WifiFeature.KEY_CHANNEL_UP, "KEY_CHUP");
		KEYS.put(WifiFeature.KEY_CHANNEL_DOWN, "KEY_CHDOWN");
		KEYS.put(WifiFeature.KEY_VOLUME_UP, "KEY_VOLUP");
		KEYS.put(WifiFeature.KEY_VOLUME_DOWN, "KEY_VOLDOWN");
		KEYS.put(WifiFeature.KEY_MUTE, "KEY_MUTE");
		KEYS.put(WifiFeature.KEY_INPUT, "KEY_SOURCE");
		KEYS.put(WifiFeature.FULL_KEYBOARD, "KEY_KEYPAD");
		KEYS.put(WifiFeature.KEY_EXIT, "KEY_EXIT");
		KEYS.put(WifiFeature.KEY_BACK, "KEY_RETURN");
		KEYS.put(WifiFeature.KEY_MENU, "KEY_MENU");
		KEYS.put(WifiFeature.KEY_HOME, "KEY_CONTENTS");
		KEYS.put(WifiFeature.KEY_INFO, "KEY_INFO");
		KEYS.put(WifiFeature.KEY_ARROW_UP, "KEY_UP");
		KEYS.put(WifiFeature.KEY_ARROW_DOWN, "KEY_DOWN");
		KEYS.put(WifiFeature.KEY_ARROW_LEFT, "KEY_LEFT");
		KEYS.put(WifiFeature.KEY_ARROW_RIGHT, "KEY_RIGHT");
		KEYS.put(WifiFeature.KEY_SELECT, "KEY_ENTER");
		KEYS.put(WifiFeature.KEY_FAST_BACKWARD, "KEY_REWIND");
		KEYS.put(WifiFeature.KEY_PLAY, "KEY_PLAY");
		KEYS.put(WifiFeature.KEY_PAUSE, "KEY_PAUSE");
		KEYS.put(WifiFeature.KEY_STOP, "KEY_STOP");
		KEYS.put(WifiFeature.KEY_FAST_FORWARD, "KEY_FF");
		KEYS.put(WifiFeature.KEY_RECORD, "KEY_REC");
		KEYS.put(WifiFeature.KEY_CHANNEL_LIST, "KEY_CH_LIST");
		KEYS.put(WifiFeature.KEY_APP_LIST, "KEY_APP_LIST");
		KEYS.put(WifiFeature.KEY_RED, "KEY_RED");
		KEYS.put(WifiFeature.KEY_GREEN, "KEY_GREEN");
		KEYS.put(WifiFeature.KEY_YELLOW, "KEY_YELLOW");
		KEYS.put(WifiFeature.KEY_BLUE, "KEY_CYAN");
		KEYS.put(WifiFeature.KEY_DASH, "KEY_PLUS100");

		EXTRA_KEYS.put("button_dash", "KEY_PLUS100");
		EXTRA_KEYS.put("button_red", "KEY_RED");
		EXTRA_KEYS.put("button_green", "KEY_GREEN");
		EXTRA_KEYS.put("button_yellow", "KEY_YELLOW");
		EXTRA_KEYS.put("button_blue", "KEY_CYAN");
		EXTRA_KEYS.put("button_rec", "KEY_REC");
		EXTRA_KEYS.put("button_prech", "KEY_PRECH");
		EXTRA_KEYS.put("button_aspect", "KEY_PICTURE_SIZE");
		// Adds "digit_0" to "digit_9", each mapped to "KEY_0" to "KEY_9".
		for (int digit = 0; digit <= 9; digit++) {
			EXTRA_KEYS.put("digit_" + digit, "KEY_" + digit);
		}
	}

	/**
	 * Connect results, found devices, the scan's end and track updates are posted here.
	 * discoverDevices calls onWifiScanStarted, and onWifiScanInterrupted when no socket opens,
	 * directly on the caller's thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * One thread runs commands in the order they were queued, one at a time.
	 */
	private final ExecutorService sender = Executors.newSingleThreadExecutor();
	/**
	 * Read and replaced only inside the synchronized startPolling and stopPolling.
	 */
	private ScheduledExecutorService poller;
	/**
	 * Each connect captures its own number; a connect thread whose number no longer matches
	 * discards its result.
	 */
	private volatile int connectAttempt;
	private volatile boolean connected;
	/**
	 * Set by connect and read by send when a command is queued.
	 */
	private volatile RemoteType variant = RemoteType.SAMSUNG_TV;
	private volatile Socket socket;
	private volatile WebSocketClient webSocket;
	private volatile String sessionId;
	private volatile byte[] sessionKey;
	/**
	 * The current scan's socket. Closing it makes the scan thread's blocked receive throw, which
	 * ends the scan.
	 */
	private volatile DatagramSocket discoverySocket;
	private volatile TrackInfo currentTrack;
	private volatile List<WifiUnit> units;
	/**
	 * Written by readState from the TV, and by sendExtraKey right after a forced mute toggle.
	 */
	private volatile boolean muted;
	private volatile OnTrackInfoUpdateListener trackInfoListener;

	public SamsungWiFiRemote(Context ctx) {
		super(ctx);
	}

	/**
	 * Searches all RemoteType values in declaration order: first by nice format, then by default
	 * port, else SAMSUNG_TV. A stored SAMSUNG_ENCRYPTED nice format wins whatever the port.
	 */
	private RemoteType variant() {
		for (RemoteType type : RemoteType.values()) {
			if (type.toNiceFormat().equals(getRemoteTypeNiceFormat())) {
				return type;
			}
		}
		for (RemoteType type : RemoteType.values()) {
			if (type.getDefaultPort() == getPort()) {
				return type;
			}
		}
		return RemoteType.SAMSUNG_TV;
	}

	// -------------------------------------------
	// |               Discovery                 |
	// -------------------------------------------

	private static String searchTarget(RemoteType type) {
		// The value is sent as the search's ST header and also filters the replies.
		switch (type) {
			case SAMSUNG_2016_TV:
				return "urn:samsung.com:service:MultiScreenService:1";
			case SAMSUNG_ENCRYPTED:
				return "urn:samsung.com:service:MainTVAgent2:1";
			default:
				return "urn:samsung.com:device:RemoteControlReceiver:1";
		}
	}

	/**
	 * An SSDP search for this remote's type; every TV of that type that answers is reported, and
	 * the scan always ends with onWifiScanStopped.
	 */
	@Override
	public void discoverDevices(Context ctx, final OnWifiDiscoveryListener listener) {
		// Closes any earlier scan's socket so its thread ends before a new one starts.
		stopDeviceDiscovery();
		final RemoteType type = variant();
		final DatagramSocket searchSocket;
		// If no socket opens, the scan ends at once on the caller's thread with interrupted then
		// stopped, and no thread is started.
		try {
			searchSocket = new DatagramSocket();
		} catch (IOException e) {
			listener.onWifiScanInterrupted(NO_NETWORK);
			listener.onWifiScanStopped();
			return;
		}
		discoverySocket = searchSocket;
		listener.onWifiScanStarted();
		new Thread("SamsungDiscovery") {
			@Override
			public void run() {
				String st = searchTarget(type);
				try {
					String[] target = System.getProperty(SSDP_ADDRESS_PROPERTY, SSDP_GROUP).split(":");
					// MX 2 lets devices delay their reply by up to two seconds, within the
					// three-second scan.
					byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: " + SSDP_GROUP + "\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: "
							+ st + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
					searchSocket.send(new DatagramPacket(search, search.length, InetAddress.getByName(target[0]), Integer.parseInt(target[1])));
					Set<String> seen = new HashSet<String>();
					long end = System.currentTimeMillis() + SCAN_MS;
					byte[] buffer = new byte[2048];
					// The time left is recomputed after each packet and becomes the socket
					// timeout, so the last receive ends at the deadline. An answer at 1200 ms
					// leaves 1800 ms. The loop condition keeps the timeout above zero, where zero
					// would mean no timeout.
					for (long left = SCAN_MS; left > 0; left = end - System.currentTimeMillis()) {
						DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
						searchSocket.setSoTimeout((int) left);
						searchSocket.receive(answer);
						String response = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.US_ASCII);
						String location = header(response, "LOCATION");
						// Replies for another search target, or without LOCATION, are skipped. A
						// LOCATION already seen is skipped too, so repeated answers report a TV
						// once.
						if (!st.equals(header(response, "ST")) || location == null || !seen.add(location)) {
							continue;
						}
						// The description is fetched on this thread, so its time counts against
						// the deadline. An IOException here ends the whole scan through the
						// IOException catch.
						String description = HttpConnectionUtils.readFromUrl(location);
						// The reported IP is the reply's source address, not the host in LOCATION.
						final String ip = answer.getAddress().getHostAddress();
						// A TV's name falls back to its IP and its MAC to an empty string.
						final String name = tag(description, "friendlyName", ip);
						final String mac = tag(description, "macAddress", "");
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								// The type's default port is reported, not LOCATION's port, and
								// the extra data is empty.
								listener.onWifiRemoteDiscovered(ip, String.valueOf(type.getDefaultPort()), mac, name, type, "");
							}
						});
					}
				} catch (SocketTimeoutException scanOver) {
					// the scan time is over
				} catch (IOException e) {
					// A closed socket means stopDeviceDiscovery ended the scan, so that exception
					// is not logged.
					if (!searchSocket.isClosed()) {
						Debug.e("SamsungWiFiRemote", "discovery failed: " + e);
					}
				} finally {
					// Every scan that started its thread ends with exactly one onWifiScanStopped:
					// on timeout, on error or on stop.
					searchSocket.close();
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onWifiScanStopped();
						}
					});
				}
			}
		}.start();
	}

	private static String header(String response, String name) {
		// Matches case-insensitively per line and returns the first hit with surrounding
		// whitespace trimmed, or null. The name goes into the pattern as is, so it must hold no
		// regex metacharacters.
		Matcher matcher = Pattern.compile("(?im)^" + name + ":\\s*(.*?)\\s*$").matcher(response);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static String tag(String xml, String name, String fallback) {
		// Returns the first element's raw text, not unescaped, and matches only text with no
		// nested tags.
		Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return matcher.find() ? matcher.group(1) : fallback;
	}

	@Override
	public void stopDeviceDiscovery() {
		// The volatile field is copied once, so a concurrent discoverDevices cannot swap the
		// socket between the check and the close.
		DatagramSocket searchSocket = discoverySocket;
		if (searchSocket != null) {
			searchSocket.close();
		}
	}

	// -------------------------------------------
	// |               Connection                |
	// -------------------------------------------

	/**
	 * Connects on a worker thread with the variant of the current details; the callback runs on
	 * the main thread, onDeviceConnected only once isConnected() is true.
	 */
	@Override
	public void connect(final OnWifiConnectCallback callback) {
		// Closing first clears connected and stops the poll, so commands queued from here on are
		// dropped until the new result arrives.
		closeConnection();
		// Pre-increment makes this number the newest; stopDeviceConnection or another connect
		// makes it stale.
		final int attempt = ++connectAttempt;
		// Fixed before the thread starts, from the details current at this call; send reads the
		// same field.
		variant = variant();
		new Thread("SamsungConnect") {
			@Override
			public void run() {
				int result;
				try {
					// Without an active connected network of any kind, no handshake is tried.
					if (!isNetworkAvailable()) {
						result = NO_NETWORK;
					} else if (variant == RemoteType.SAMSUNG_2016_TV) {
						result = connectWebSocket();
					} else if (variant == RemoteType.SAMSUNG_ENCRYPTED) {
						result = connectEncrypted();
					} else {
						result = connectTcp();
					}
				} catch (IOException e) {
					// I/O problems such as refused connections and timeouts count as not found.
					// Other exceptions, such as JSON or crypto errors, count as internal errors.
					result = NOT_FOUND;
				} catch (Exception e) {
					Debug.e("SamsungWiFiRemote", "connect failed: " + e);
					result = INTERNAL_ERROR;
				}
				// A stale attempt leaves connected, the sockets and the poll to the newer attempt
				// and posts no callback.
				if (attempt != connectAttempt) {
					return;
				}
				// Set before the callback is posted, so onDeviceConnected always sees
				// isConnected() true.
				connected = result == CONNECTED;
				if (connected) {
					startPolling();
				} else {
					// Closes whatever the failed handshake opened and keeps connected false.
					closeConnection();
				}
				final int reason = result;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (reason == CONNECTED) {
							callback.onDeviceConnected();
						} else {
							callback.onConnectFailed(reason);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Any active connected network passes, not only Wi-Fi.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivity = (ConnectivityManager) getCtx().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
		return network != null && network.isConnected();
	}

	private String deviceId() {
		String id = Settings.Secure.getString(getCtx().getContentResolver(), Settings.Secure.ANDROID_ID);
		return id != null ? id : APP_NAME;
	}

	private static String base64(String text) {
		// NO_WRAP keeps the output on one line, because it is length-prefixed in packets and
		// placed in URLs.
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	/**
	 * SAMSUNG_TV: the authentication packet names the phone; the TV answers granted or denied
	 * (after its user decided, if it asks).
	 */
	private int connectTcp() throws IOException {
		Socket tcp = new Socket();
		// The socket is published before connecting, so closeConnection on another thread can
		// close it and abort a pending connect or read.
		socket = tcp;
		tcp.connect(new InetSocketAddress(getIpAddress(), getPort()), TIMEOUT_MS);
		ByteArrayOutputStream auth = new ByteArrayOutputStream();
		// The payload is two bytes, then three length-prefixed base64 strings: the phone's local
		// IP, the device id and APP_NAME.
		auth.write(0x64);
		auth.write(0x00);
		writeString(auth, base64(tcp.getLocalAddress().getHostAddress()));
		writeString(auth, base64(deviceId()));
		writeString(auth, base64(APP_NAME));
		writePacket(tcp.getOutputStream(), 0x00, auth.toByteArray());
		final DataInputStream in = new DataInputStream(tcp.getInputStream());
		// The socket has no read timeout, so this loop waits until a deciding packet arrives or
		// the socket is closed. Closing it throws IOException, which counts as NOT_FOUND. Packets
		// matching neither check are skipped.
		while (true) {
			byte[] answer = readPacket(in);
			// A packet of at least three bytes starting 0x64 decides by its third byte: 0x01
			// proceeds, any other value fails.
			if (answer.length >= 3 && answer[0] == 0x64) {
				if (answer[2] != 0x01) {
					return INTERNAL_ERROR;
				}
				break;
			}
			// A packet starting 0x65 fails at once.
			if (answer.length >= 1 && answer[0] == 0x65) {
				return INTERNAL_ERROR;
			}
			// 0x0a: the TV still waits for its user
		}
		// Drains and discards incoming packets. When the stream ends or the socket closes,
		// readPacket throws and connected turns false, so send drops later commands.
		new Thread("SamsungTcpReader") {
			@Override
			public void run() {
				try {
					while (true) {
						readPacket(in);
					}
				} catch (IOException closed) {
					connected = false;
				}
			}
		}.start();
		return CONNECTED;
	}

	/**
	 * The length goes as two little-endian bytes before the data: 300 bytes gives 0x2c, 0x01.
	 * Lengths must fit in 16 bits.
	 */
	private static void writeString(OutputStream out, byte[] bytes) throws IOException {
		out.write(bytes.length & 0xff);
		out.write(bytes.length >> 8 & 0xff);
		out.write(bytes);
	}

	private static void writeString(OutputStream out, String text) throws IOException {
		writeString(out, text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A packet is the type byte, the length-prefixed APP_STRING, then the length-prefixed payload,
	 * built in memory and written and flushed in one go.
	 */
	private static void writePacket(OutputStream out, int type, byte[] payload) throws IOException {
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packet.write(type);
		writeString(packet, APP_STRING);
		writeString(packet, payload);
		out.write(packet.toByteArray());
		out.flush();
	}

	/**
	 * Mirrors writePacket: it drops the type byte, skips the app string by its little-endian
	 * length, then reads the payload by its length. Bytes 0x05, 0x00 mean five bytes.
	 */
	private static byte[] readPacket(DataInputStream in) throws IOException {
		in.readUnsignedByte();
		in.skipBytes(in.readUnsignedByte() | in.readUnsignedByte() << 8);
		byte[] payload = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
		in.readFully(payload);
		return payload;
	}

	/**
	 * SAMSUNG_2016_TV: the TV opens the channel with ms.channel.connect, handing out a token that
	 * later connects show instead of asking its user again.
	 */
	private int connectWebSocket() throws Exception {
		// A null or empty stored value leaves the token parameter out of the URL.
		String token = getExtraData();
		URI uri = new URI("ws://" + getIpAddress() + ":" + getPort() + "/api/v2/channels/samsung.remote.control?name="
				+ base64(APP_NAME) + (token != null && !token.isEmpty() ? "&token=" + token : ""));
		final CountDownLatch answered = new CountDownLatch(1);
		// A one-element array lets the anonymous client set the result that this method returns.
		final int[] result = { INTERNAL_ERROR };
		WebSocketClient client = new WebSocketClient(uri) {
			@Override
			public void onOpen(ServerHandshake handshake) {
			}

			@Override
			public void onMessage(String message) {
				try {
					JSONObject json = new JSONObject(message);
					String event = json.optString("event");
					if ("ms.channel.connect".equals(event)) {
						JSONObject data = json.optJSONObject("data");
						// Only a non-empty token replaces the stored one; an empty token keeps the
						// earlier one.
						if (data != null && data.optString("token").length() > 0) {
							setExtraData(data.optString("token"));
						}
						result[0] = CONNECTED;
						answered.countDown();
					} else if ("ms.channel.unauthorized".equals(event)) {
						answered.countDown();
					}
				} catch (JSONException e) {
					Debug.e("SamsungWiFiRemote", "bad message " + message);
				}
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				// Only the current client clears connected, so a closing older client cannot mark
				// a newer connection down.
				if (webSocket == this) {
					connected = false;
				}
				// Close or error also releases the wait. The result stays INTERNAL_ERROR unless
				// ms.channel.connect came first.
				answered.countDown();
			}

			@Override
			public void onError(Exception e) {
				answered.countDown();
			}
		};
		webSocket = client;
		// A failed or timed-out handshake counts as not found.
		if (!client.connectBlocking(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
			return NOT_FOUND;
		}
		// When no event arrives within TIMEOUT_MS, the result stays INTERNAL_ERROR.
		answered.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
		return result[0];
	}

	/**
	 * SAMSUNG_ENCRYPTED: a kept session is tried first; else the PIN from getPassword() pairs
	 * (its key encrypts the pairing request and the session key the TV answers with); without a
	 * PIN, or with a wrong one, the TV is asked to show its PIN and the connect fails with 4.
	 */
	private int connectEncrypted() throws Exception {
		String base = "http://" + getIpAddress() + ":" + getPort();
		// String.valueOf turns null into "null", which splits into one part and skips the kept
		// session. A stored "id:hexkey" splits into two parts. An id containing ':' gives more
		// parts and is not used.
		String[] session = String.valueOf(getExtraData()).split(":");
		if (session.length == 2) {
			sessionId = session[0];
			sessionKey = SamsungCrypto.fromHex(session[1]);
			// A Ping encrypted with the kept key must answer 200 for the session to count. Any
			// other status clears the stored session and falls through to pairing; an IOException
			// propagates as NOT_FOUND.
			if (post(base + "/ws/remote?session_id=" + sessionId,
					SamsungCrypto.encrypt(sessionKey, command("Ping", "", "").getBytes(StandardCharsets.UTF_8)), null) == 200) {
				return CONNECTED;
			}
			setExtraData("");
		}
		String pin = getPassword();
		if (pin != null && !pin.isEmpty()) {
			byte[] pinKey = SamsungCrypto.pinKey(pin);
			StringBuilder answer = new StringBuilder();
			// The device id goes URL-encoded in the query and also as the body, encrypted with the
			// PIN's key.
			if (post(base + "/ws/pairing?step=1&device_id=" + URLEncoder.encode(deviceId(), "UTF-8"),
					SamsungCrypto.encrypt(pinKey, deviceId().getBytes(StandardCharsets.UTF_8)), answer) == 200) {
				JSONObject json = new JSONObject(answer.toString());
				sessionId = json.getString("session_id");
				// The answer's key is hex cipher text under the PIN key. Once decrypted it is
				// stored with the id as "id:hexkey" for the next connect.
				sessionKey = SamsungCrypto.decrypt(pinKey, json.getString("key"));
				setExtraData(sessionId + ":" + SamsungCrypto.toHex(sessionKey));
				return CONNECTED;
			}
		}
		// Reached with no PIN or a non-200 pairing answer; the status of this request is not
		// checked. NEEDS_PAIRING lets the caller ask for the PIN and connect again.
		post(base + "/ws/apps/CloudPINPage", "", null);
		return NEEDS_PAIRING;
	}

	/**
	 * Returns the HTTP status. A non-2xx status does not throw here, and the body goes into answer
	 * only on 200 when answer is given.
	 */
	private static int post(String url, String body, StringBuilder answer) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		try {
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			int code = connection.getResponseCode();
			if (code == 200 && answer != null) {
				try (InputStream in = connection.getInputStream()) {
					answer.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
			return code;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Builds {"method":"ms.remote.control","params":{...}} with Option always "false". A
	 * JSONException is rethrown unchecked, so callers need no handling.
	 */
	private static String command(String cmd, String data, String typeOfRemote) {
		try {
			JSONObject params = new JSONObject().put("Cmd", cmd).put("DataOfCmd", data).put("Option", "false")
					.put("TypeOfRemote", typeOfRemote);
			return new JSONObject().put("method", "ms.remote.control").put("params", params).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void closeConnection() {
		// Clearing connected first makes queued commands stop before the sockets close.
		connected = false;
		stopPolling();
		Socket tcp = socket;
		// Each field is nulled before its close, so a second call finds nothing left to close.
		socket = null;
		if (tcp != null) {
			try {
				tcp.close();
			} catch (IOException ignored) {
			}
		}
		WebSocketClient client = webSocket;
		webSocket = null;
		if (client != null) {
			client.close();
		}
	}

	@Override
	public void stopDeviceConnection() {
		// Makes any running connect thread stale, so it posts no callback and leaves the fields
		// alone.
		connectAttempt++;
		closeConnection();
	}

	@Override
	public void disconnect() {
		stopDeviceConnection();
		// After a disconnect, getCurrentTrack and getAvailableUnits return null until a new poll
		// fills them.
		currentTrack = null;
		units = null;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	// -------------------------------------------
	// |                Commands                 |
	// -------------------------------------------

	/**
	 * Queues the key for the sender thread: the caller never blocks.
	 */
	private void sendKey(String key) {
		send(command("Click", key, "SendRemoteKey"), key, null);
	}

	private void send(final String json, final String key, final String text) {
		// The variant is captured when the command is queued; the socket, websocket and session
		// fields are read when it runs.
		final RemoteType sendVariant = variant;
		sender.execute(new Runnable() {
			@Override
			public void run() {
				// Checked when the command runs, so commands queued before a failure or disconnect
				// are dropped.
				if (!connected) {
					return;
				}
				try {
					if (sendVariant == RemoteType.SAMSUNG_2016_TV) {
						webSocket.send(json);
					} else if (sendVariant == RemoteType.SAMSUNG_ENCRYPTED) {
						// The JSON is encrypted with the session key and posted; the response
						// status is not checked.
						post("http://" + getIpAddress() + ":" + getPort() + "/ws/remote?session_id=" + sessionId,
								SamsungCrypto.encrypt(sessionKey, json.getBytes(StandardCharsets.UTF_8)), null);
					} else {
						ByteArrayOutputStream payload = new ByteArrayOutputStream();
						// TCP ignores the JSON. Text goes as type 0x01 with 0x01, 0x00 and the
						// base64 text; a key goes as type 0x00 with three leading bytes and the
						// base64 key name.
						if (text != null) {
							payload.write(0x01);
							payload.write(0x00);
							writeString(payload, base64(text));
							writePacket(socket.getOutputStream(), 0x01, payload.toByteArray());
						} else {
							payload.write(new byte[] { 0x00, 0x00, 0x00 });
							writeString(payload, base64(key));
							writePacket(socket.getOutputStream(), 0x00, payload.toByteArray());
						}
					}
				} catch (Exception e) {
					Debug.e("SamsungWiFiRemote", "send failed: " + e);
					// Any failure marks the connection down, so later commands are dropped until
					// the next successful connect.
					connected = false;
				}
			}
		});
	}

	@Override
	public void sendButtonKey(WifiFeature button) {
		// Features with no entry in KEYS are ignored.
		String key = KEYS.get(button);
		if (key != null) {
			sendKey(key);
		}
	}

	/**
	 * Dispatched on the key's text value; unknown values (such as digits outside 0-9) are
	 * ignored. force_mute and force_unmute only toggle when the TV's mute state differs.
	 */
	@Override
	public void sendExtraKey(WifiExtraKey key) {
		// A null text value becomes "null", which matches nothing and is ignored.
		String textValue = String.valueOf(key.getTextValue());
		if (EXTRA_KEYS.containsKey(textValue)) {
			sendKey(EXTRA_KEYS.get(textValue));
		} else if (textValue.startsWith("input_")) {
			// The rest of the value is used as the key name: "input_HDMI1" sends KEY_HDMI1.
			sendKey("KEY_" + textValue.substring("input_".length()));
		} else if (textValue.equals("force_mute") || textValue.equals("force_unmute")) {
			boolean mute = textValue.equals("force_mute");
			if (muted != mute) {
				// muted changes at once, so a repeated force_mute before the next poll does not
				// toggle back. The next readState overwrites it with the TV's value.
				muted = mute;
				sendKey("KEY_MUTE");
			}
		}
	}

	@Override
	public void sendText(String sentence) {
		// For the websocket and encrypted variants, Cmd carries the base64 text and DataOfCmd says
		// "base64"; TCP sends the sentence in its own text packet.
		send(command(base64(sentence), "base64", "SendInputString"), null, sentence);
	}

	@Override
	public void sendKeyboardKey(char key) {
		// A single character goes through the text path, not as a key name.
		sendText(String.valueOf(key));
	}

	// -------------------------------------------
	// |       What the TV reports back          |
	// -------------------------------------------

	private synchronized void startPolling() {
		// Start and stop are synchronized and each start stops the old poller, so overlapping
		// connects never leave two pollers running.
		stopPolling();
		poller = Executors.newSingleThreadScheduledExecutor();
		// An initial delay of zero reads the state right after a connect succeeds.
		poller.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				readState();
			}
		}, 0, POLL_MS, TimeUnit.MILLISECONDS);
	}

	private synchronized void stopPolling() {
		if (poller != null) {
			// shutdownNow interrupts any read in flight and cancels the schedule.
			poller.shutdownNow();
			poller = null;
		}
	}

	/**
	 * Reads channel, mute state and inputs from the TV; a changed channel or programme goes to
	 * the track info listener on the main thread.
	 */
	private void readState() {
		try {
			// On an IOException or JSONException this poll only logs, and units and currentTrack
			// keep their previous values.
			JSONObject state = new JSONObject(HttpConnectionUtils.readFromUrl("http://" + getIpAddress() + ":" + STATE_PORT + "/tv/state"));
			// A missing "muted" field reads as false.
			muted = state.optBoolean("muted");
			JSONArray inputs = state.optJSONArray("inputs");
			List<WifiUnit> found = null;
			for (int i = 0; inputs != null && i < inputs.length(); i++) {
				WifiUnit unit = new WifiUnit();
				// An input without "id" throws JSONException and abandons the rest of this poll.
				// muted has already been updated, but units and the track have not.
				unit.setId(inputs.getJSONObject(i).getString("id"));
				unit.setName(inputs.getJSONObject(i).optString("name", unit.getId()));
				if (found == null) {
					found = new ArrayList<WifiUnit>();
				}
				found.add(unit);
			}
			// units stays null, not an empty list, when "inputs" is missing or empty.
			units = found;
			final TrackInfo track = new TrackInfo();
			track.setType(TrackInfo.Type.CHANNEL);
			// Missing fields become empty strings through optString.
			track.setTrackPath(state.optString("channel"));
			track.setId(track.getTrackPath());
			track.setArtist(state.optString("channelName"));
			track.setTrack(state.optString("program"));
			track.setImageSource(state.optString("image"));
			try {
				// The track number is the channel parsed as an int: "7" gives 7, while "7-1" or an
				// empty channel gives 0.
				track.setTrackNumber(Integer.parseInt(track.getTrackPath()));
			} catch (NumberFormatException noNumber) {
				track.setTrackNumber(0);
			}
			TrackInfo previous = currentTrack;
			currentTrack = track;
			// The listener is read once, so unregistering between the check and the post cannot
			// null it.
			final OnTrackInfoUpdateListener listener = trackInfoListener;
			// Tracks are compared by toString: the listener hears the first read and every change
			// after it.
			if (listener != null && (previous == null || !previous.toString().equals(track.toString()))) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onTrackInfoUpdated(track);
					}
				});
			}
		} catch (IOException | JSONException e) {
			Debug.d("SamsungWiFiRemote", "no state from the TV: " + e);
		}
	}

	@Override
	public TrackInfo getCurrentTrack() {
		return currentTrack;
	}

	@Override
	public List<WifiUnit> getAvailableUnits() {
		return units;
	}

	@Override
	public WifiRemoteState getRemoteState() {
		WifiRemoteState state = new WifiRemoteState();
		// Only the mute flag is filled; the rest of the state keeps WifiRemoteState's defaults.
		state.setMuted(muted);
		return state;
	}

	@Override
	public void registerTrackInfoUpdates(OnTrackInfoUpdateListener callback) {
		trackInfoListener = callback;
	}

	@Override
	public void unregisterTrackInfoUpdates(OnTrackInfoUpdateListener callback) {
		// Clears the listener whatever callback is passed.
		trackInfoListener = null;
	}

	// -------------------------------------------
	// |   Player features a TV does not have    |
	// -------------------------------------------

	@Override
	public void playTrack(TrackInfo track) {
	}

	@Override
	public void seek(int position) {
	}

	@Override
	public void setVolume(int volume) {
	}

	@Override
	public void setModeRepeat() {
	}

	@Override
	public void setModeShuffle() {
	}

	@Override
	public void toggleCrossfade() {
	}

	@Override
	public void registerWifiStateUpdates(OnWifiRemoteStateChangeListener callback) {
	}

	@Override
	public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener callback) {
	}

	@Override
	public void loadImage(ImageHoldingObject holder, OnWifiImageLoadListener callback) {
	}

	@Override
	public void setUnitVolume(String unitName, int volume) {
	}

	@Override
	public void setTreble(int treble) {
	}

	@Override
	public void setBass(int bass) {
	}

	@Override
	public void setBalance(int balance) {
	}

	@Override
	public List<WifiExtraKey> getExtraKeys() {
		// A new empty list on each call; sendExtraKey still accepts the values listed in
		// EXTRA_KEYS.
		return new ArrayList<WifiExtraKey>();
	}

	@Override
	public void toggleFullscreen() {
	}

	@Override
	public void scrollAspectRatio() {
		// This is the same key that the button_aspect extra key sends.
		sendKey("KEY_PICTURE_SIZE");
	}

	@Override
	public ArrayList<WifiFeature> getSupportedFeatures() {
		// A new list of exactly the mapped features, in HashMap order.
		return new ArrayList<WifiFeature>(KEYS.keySet());
	}

	@Override
	public boolean isFeatureSupported(WifiFeature wifiFeature) {
		return KEYS.containsKey(wifiFeature);
	}

	@Override
	public void browse(WifiFolder folder, OnPlaylistLoadListener callback) {
		// Browsing and playlists always fail with code 0.
		callback.onPlaylistLoadFailed(0);
	}

	@Override
	public void getCurrentPlaylist(OnPlaylistLoadListener callback) {
		callback.onPlaylistLoadFailed(0);
	}

	@Override
	public void getAllPlaylists(OnPlaylistsLoadedListener callback) {
		callback.onPlaylistsLoadFailed(0);
	}
}
