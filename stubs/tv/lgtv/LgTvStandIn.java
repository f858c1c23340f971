package lgtv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN: an LG webOS TV for runs and tests, on 127.0.0.1 only. It answers the SSDP search for
 * webOS TVs (UDP 1902, where runs and tests point the search) and serves its description (HTTP
 * 3001), and speaks SSAP on its websocket (3000): registration with a PIN that it prints (a wrong
 * one is refused) or with a client key it gave before, the requests and subscriptions the remote
 * sends, and the pointer-input socket for keys, clicks and moves. It prints each command, key,
 * text, click and move, and keeps the volume, mute, channel, programme, inputs, apps, running app,
 * 3D and text-input focus that it reports.
 * In its Netcast mode it is an older LG TV on 127.0.0.2 (the Samsung stand-in holds 127.0.0.1:8080):
 * it answers the search for media renderers (UDP 1902) and speaks UDAP on HTTP 8080: a PIN that it
 * shows and prints on showKey (a wrong one is refused at hello), HandleKeyInput codes, channel
 * changes, app launches, touch moves and clicks, edited text, and the data targets it reports.
 * Start: see the README.
 */
public class LgTvStandIn {
	public static final String HOST = "127.0.0.1";
	public static final int SSDP_PORT = 1902;
	public static final String NAME = "[LG] webOS TV Stand-in";
	public static final String NETCAST_HOST = "127.0.0.2";
	public static final String NETCAST_NAME = "[LG] Netcast TV Stand-in";
	private static final String LIVE_TV = "com.webos.app.livetv";
	private static LgTvStandIn shared;
	private static LgTvStandIn sharedNetcast;
	private final boolean netcast;
	private final Set<String> pairingKeys = new HashSet<String>();
	/** Phones that said hello and not yet byebye. */
	private int pairedPhones;

	private final SecureRandom random = new SecureRandom();
	/** Every command, key, text, click and move received, in order ("audio/volumeUp", "KEY UP"). */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private final Set<String> clientKeys = new HashSet<String>();
	private final Map<WebSocket, Integer> pendingPin = new HashMap<WebSocket, Integer>();
	private final Set<WebSocket> registered = new HashSet<WebSocket>();
	/** Per connection: subscription id → [uri, last answer sent]. */
	private final Map<WebSocket, Map<Integer, String[]>> subscriptions = new HashMap<WebSocket, Map<Integer, String[]>>();
	private String pin;
	private int volume = 10;
	private boolean muted;
	private boolean power = true;
	private boolean enabled3D;
	private final JSONArray channels = new JSONArray();
	private final Map<String, String> programs = new HashMap<String, String>();
	private int channel;
	private final Map<String, String> apps = new LinkedHashMap<String, String>();
	private final Map<String, String> inputs = new LinkedHashMap<String, String>();
	private String foregroundApp = LIVE_TV;
	private String foregroundSession = "";
	private int sessions;
	private String text = "";
	private double cursorX;
	private double cursorY;

	public LgTvStandIn() {
		this(false);
	}

	public LgTvStandIn(boolean netcast) {
		this.netcast = netcast;
		addChannel("1_7_1", "LG News", 7, 1, "Evening News");
		addChannel("1_9_1", "Nature One", 9, 1, "Wild Rivers");
		addChannel("1_11_2", "Sports Live", 11, 2, "Cup Final");
		apps.put(LIVE_TV, "Live TV");
		apps.put("netflix", "Netflix");
		apps.put("youtube.leanback.v4", "YouTube");
		apps.put("hulu", "Hulu");
		apps.put("com.webos.app.browser", "Web Browser");
		inputs.put("HDMI_1", "HDMI 1");
		inputs.put("HDMI_2", "HDMI 2");
		inputs.put("AV_1", "AV");
		if (netcast) {
			apps.put("inputlist", "Input List");
		}
	}

	private void addChannel(String id, String name, int major, int minor, String program) {
		try {
			channels.put(new JSONObject().put("channelId", id).put("channelName", name).put("channelNumber", major + "-" + minor)
					.put("majorNumber", major).put("minorNumber", minor));
		} catch (JSONException ignored) {
		}
		programs.put(id, program);
	}

	public static synchronized LgTvStandIn startShared() throws Exception {
		if (shared == null) {
			shared = new LgTvStandIn();
			shared.start();
		}
		return shared;
	}

	public static synchronized LgTvStandIn startSharedNetcast() throws Exception {
		if (sharedNetcast == null) {
			sharedNetcast = new LgTvStandIn(true);
			sharedNetcast.start();
		}
		return sharedNetcast;
	}

	/** With the argument "netcast", the Netcast TV. */
	public static void main(String[] args) throws Exception {
		if (args.length > 0 && args[0].equals("netcast")) {
			startSharedNetcast();
			System.out.println("LG Netcast TV stand-in on " + NETCAST_HOST + " (SSDP " + SSDP_PORT + ", UDAP 8080)");
		} else {
			startShared();
			System.out.println("LG webOS TV stand-in on " + HOST + " (SSDP " + SSDP_PORT + ", description 3001, SSAP 3000)");
		}
		Thread.currentThread().join();
	}

	public void start() throws Exception {
		if (netcast) {
			startSsdp(NETCAST_HOST, "urn:schemas-upnp-org:device:MediaRenderer:1", "http://" + NETCAST_HOST + ":8080/description.xml");
			startUdap();
		} else {
			startSsdp(HOST, "urn:lge-com:service:webos-second-screen:1", "http://" + HOST + ":3001/description.xml");
			startDescription();
			startSsap();
		}
	}

	// ---------------- state read by runs and tests ----------------

	/** The PIN this TV shows, or null. */
	public synchronized String shownPin() {
		return pin;
	}

	/** The session of the app launched last. */
	public synchronized String lastSession() {
		return foregroundSession;
	}

	public synchronized String state() {
		return "power " + (power ? "on" : "off") + ", volume " + volume + (muted ? ", muted" : "") + ", channel "
				+ currentChannel().optString("channelNumber") + ", app " + foregroundApp + ", 3D " + (enabled3D ? "on" : "off")
				+ ", text \"" + text + "\", cursor " + (int) cursorX + "," + (int) cursorY;
	}

	private void log(String what) {
		received.add(what);
		System.out.println("LG TV " + what + " (" + state() + ")");
	}

	/** The volume key, in either mode. */
	private void stepVolume(boolean up) {
		volume = Math.max(0, Math.min(100, volume + (up ? 1 : -1)));
	}

	/** The channel key, in either mode: the next or previous channel, on live TV. */
	private void stepChannel(boolean up) {
		channel = (channel + (up ? 1 : channels.length() - 1)) % channels.length();
		foregroundApp = LIVE_TV;
	}

	private JSONObject currentChannel() {
		return channels.optJSONObject(channel);
	}

	// ---------------- SSDP and description ----------------

	private static void daemon(Runnable work) {
		Thread thread = new Thread(work);
		thread.setDaemon(true);
		thread.start();
	}

	private void startSsdp(String host, final String target, final String location) throws IOException {
		final DatagramSocket ssdp = new DatagramSocket(null);
		ssdp.setReuseAddress(true);
		ssdp.bind(new InetSocketAddress(host, SSDP_PORT));
		daemon(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[2048];
				while (true) {
					try {
						DatagramPacket search = new DatagramPacket(buffer, buffer.length);
						ssdp.receive(search);
						String message = new String(search.getData(), 0, search.getLength(), StandardCharsets.US_ASCII);
						if (message.startsWith("M-SEARCH") && message.contains(target)) {
							byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: " + target + "\r\nUSN: uuid:standin-lg-"
									+ (netcast ? "netcast" : "webos") + "::" + target + "\r\nLOCATION: " + location + "\r\n\r\n")
									.getBytes(StandardCharsets.US_ASCII);
							ssdp.send(new DatagramPacket(answer, answer.length, search.getSocketAddress()));
							System.out.println("LG TV answered a search");
						}
					} catch (IOException e) {
						return;
					}
				}
			}
		});
	}

	private void startDescription() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(HOST, 3001), 0);
		serveDescription(server);
		server.start();
	}

	private void serveDescription(HttpServer server) {
		server.createContext("/description.xml", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				reply(exchange, 200, "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device><deviceType>"
						+ (netcast ? "urn:schemas-upnp-org:device:MediaRenderer:1" : "urn:schemas-upnp-org:device:Basic:1")
						+ "</deviceType><friendlyName>" + (netcast ? NETCAST_NAME : NAME) + "</friendlyName>"
						+ "<manufacturer>LG Electronics</manufacturer><modelName>" + (netcast ? "NETCAST" : "WEBOS") + "-STANDIN</modelName>"
						+ "<UDN>uuid:standin-lg-" + (netcast ? "netcast" : "webos") + "</UDN></device></root>");
			}
		});
	}

	private static void reply(HttpExchange exchange, int code, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	// ---------------- Netcast: UDAP (HTTP 8080) ----------------

	private static final Map<Integer, String> NETCAST_KEYS = new HashMap<Integer, String>();

	static {
		String[] names = { "1 POWER", "12 UP", "13 DOWN", "14 LEFT", "15 RIGHT", "20 OK", "21 HOME", "23 BACK", "24 VOLUME_UP",
				"25 VOLUME_DOWN", "26 MUTE", "27 CHANNEL_UP", "28 CHANNEL_DOWN", "29 BLUE", "30 GREEN", "31 RED", "32 YELLOW",
				"33 PLAY", "34 PAUSE", "35 STOP", "36 FAST_FORWARD", "37 REWIND", "40 RECORD", "45 INFO", "47 EXTERNAL_INPUT",
				"400 3D", "402 DASH", "405 QUICK_MENU", "412 EXIT" };
		for (String name : names) {
			NETCAST_KEYS.put(Integer.parseInt(name.split(" ")[0]), name.split(" ")[1]);
		}
		for (int digit = 0; digit <= 9; digit++) {
			NETCAST_KEYS.put(digit + 2, String.valueOf(digit));
		}
	}

	private static String element(String xml, String name) {
		Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return matcher.find() ? matcher.group(1) : "";
	}

	private void startUdap() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(NETCAST_HOST, 8080), 0);
		serveDescription(server);
		server.createContext("/udap/api/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				try (InputStream in = exchange.getRequestBody()) {
					byte[] chunk = new byte[4096];
					for (int n; (n = in.read(chunk)) != -1; ) {
						body.write(chunk, 0, n);
					}
				}
				String answer = udap(exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery(), body.toString("UTF-8"));
				reply(exchange, answer == null ? 401 : 200, answer == null ? "" : answer);
			}
		});
		server.start();
	}

	private String auid(String appId) {
		return String.format("%016x", new ArrayList<String>(apps.keySet()).indexOf(appId) + 1);
	}

	private static String dataList(String data) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><envelope><dataList name=\"data\">" + data + "</dataList></envelope>";
	}

	private String channelData(JSONObject channel) {
		return "<data><chtype>terrestrial</chtype><major>" + channel.optInt("majorNumber") + "</major><minor>"
				+ channel.optInt("minorNumber") + "</minor><sourceIndex>1</sourceIndex><physicalNum>" + (20 + channel.optInt("majorNumber"))
				+ "</physicalNum><chname>" + channel.optString("channelName") + "</chname><progName>"
				+ programs.get(channel.optString("channelId")) + "</progName></data>";
	}

	/** The answer to a UDAP request, after doing what it asks; null refuses it (not paired, wrong PIN). */
	private synchronized String udap(String path, String query, String body) {
		String name = element(body, "name");
		if (path.equals("/udap/api/pairing")) {
			if (name.equals("showKey")) {
				pin = String.format("%06d", random.nextInt(1000000));
				log("shows PIN " + pin);
			} else if (name.equals("hello")) {
				String key = element(body, "value");
				if (!key.equals(pin) && !pairingKeys.contains(key)) {
					log("PIN refused: " + key);
					return null;
				}
				log(pairingKeys.add(key) ? "PIN accepted" : "paired with a known key");
				pairedPhones++;
			} else if (name.equals("byebye")) {
				pairedPhones = Math.max(0, pairedPhones - 1);
				log("byebye");
			}
			return "";
		}
		if (pairedPhones == 0) {
			return null;
		}
		if (path.startsWith("/udap/api/apptoapp/data/")) {
			return path.contains(auid(foregroundApp)) ? "RUN" : "NONE";
		}
		if (path.equals("/udap/api/data")) {
			String target = query.replaceAll(".*target=([^&]*).*", "$1");
			if (target.equals("volume_info")) {
				return dataList("<data><mute>" + muted + "</mute><minLevel>0</minLevel><maxLevel>100</maxLevel><level>" + volume
						+ "</level></data>");
			} else if (target.equals("cur_channel")) {
				return dataList(channelData(currentChannel()));
			} else if (target.equals("channel_list")) {
				StringBuilder list = new StringBuilder();
				for (int i = 0; i < channels.length(); i++) {
					list.append(channelData(channels.optJSONObject(i)));
				}
				return dataList(list.toString());
			} else if (target.equals("is_3D")) {
				return dataList("<data><is3D>" + enabled3D + "</is3D></data>");
			} else if (target.equals("appnum_get")) {
				return dataList("<data><number>" + apps.size() + "</number></data>");
			} else if (target.equals("applist_get")) {
				StringBuilder list = new StringBuilder();
				for (Map.Entry<String, String> app : apps.entrySet()) {
					list.append("<data><auid>" + auid(app.getKey()) + "</auid><name>" + app.getValue() + "</name><type>2</type><cpid>"
							+ app.getKey() + "</cpid><icon_name>" + app.getKey() + ".png</icon_name></data>");
				}
				return dataList(list.toString());
			}
			return null;
		}
		if (name.equals("HandleKeyInput")) {
			netcastKey(Integer.parseInt(element(body, "value")));
		} else if (name.equals("HandleChannelChange")) {
			for (int i = 0; i < channels.length(); i++) {
				JSONObject candidate = channels.optJSONObject(i);
				if (element(body, "major").equals(String.valueOf(candidate.optInt("majorNumber")))
						&& element(body, "minor").equals(String.valueOf(candidate.optInt("minorNumber")))) {
					channel = i;
					foregroundApp = LIVE_TV;
				}
			}
			log("HandleChannelChange " + element(body, "major") + "-" + element(body, "minor"));
		} else if (name.equals("AppExecute")) {
			for (String appId : apps.keySet()) {
				if (auid(appId).equals(element(body, "auid"))) {
					launch(appId);
				}
			}
			log("AppExecute " + element(body, "appname"));
		} else if (name.equals("HandleTouchMove")) {
			cursorX += Integer.parseInt(element(body, "x"));
			cursorY += Integer.parseInt(element(body, "y"));
			log("MOVE " + element(body, "x") + "," + element(body, "y"));
		} else if (name.equals("HandleTouchClick")) {
			log("CLICK");
		} else if (name.equals("TextEdited")) {
			text = element(body, "value");
			log("TextEdited " + text);
		} else {
			log(name + " " + element(body, "value"));
		}
		return "";
	}

	private void netcastKey(int code) {
		String key = NETCAST_KEYS.containsKey(code) ? NETCAST_KEYS.get(code) : String.valueOf(code);
		if (key.equals("POWER")) {
			// POWER only clears the power flag that state() reports: the UDAP server goes on
			// answering every request, and no key sets the flag back, whereas a Netcast TV
			// switches off.
			power = false;
		} else if (key.startsWith("VOLUME_")) {
			stepVolume(key.endsWith("UP"));
		} else if (key.equals("MUTE")) {
			muted = !muted;
		} else if (key.startsWith("CHANNEL_")) {
			stepChannel(key.endsWith("UP"));
		} else if (key.equals("3D")) {
			enabled3D = !enabled3D;
		} else if (key.equals("EXIT") || key.equals("HOME")) {
			foregroundApp = key.equals("EXIT") ? LIVE_TV : "com.webos.app.home";
		}
		log("KEY " + key);
	}

	// ---------------- SSAP (websocket 3000) ----------------

	private void startSsap() throws InterruptedException {
		WebSocketServer server = new WebSocketServer(new InetSocketAddress(HOST, 3000)) {
			@Override
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
			}

			@Override
			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
				synchronized (LgTvStandIn.this) {
					registered.remove(conn);
					pendingPin.remove(conn);
					subscriptions.remove(conn);
				}
			}

			@Override
			public void onMessage(WebSocket conn, String message) {
				if (conn.getResourceDescriptor().startsWith("/pointer")) {
					pointer(message);
					return;
				}
				try {
					ssap(conn, new JSONObject(message));
				} catch (JSONException e) {
					System.out.println("LG TV got no SSAP: " + message);
				}
				notifySubscribers();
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
		Thread.sleep(300);
	}

	private static void send(WebSocket conn, String type, int id, JSONObject payload) {
		try {
			conn.send(new JSONObject().put("type", type).put("id", id).put("payload", payload).toString());
		} catch (Exception ignored) {
		}
	}

	private static void error(WebSocket conn, int id, String error) {
		try {
			conn.send(new JSONObject().put("type", "error").put("id", id).put("error", error).toString());
		} catch (Exception ignored) {
		}
	}

	private synchronized void ssap(WebSocket conn, JSONObject message) throws JSONException {
		String type = message.optString("type");
		int id = message.optInt("id");
		JSONObject payload = message.optJSONObject("payload") != null ? message.optJSONObject("payload") : new JSONObject();
		if (type.equals("register")) {
			String key = payload.optString("client-key");
			if (clientKeys.contains(key)) {
				registered.add(conn);
				send(conn, "registered", id, new JSONObject().put("client-key", key));
				log("registered a known client key");
			} else if (payload.optString("pairingType").equals("PIN")) {
				pin = String.format("%06d", random.nextInt(1000000));
				pendingPin.put(conn, id);
				send(conn, "response", id, new JSONObject().put("pairingType", "PIN").put("returnValue", true));
				log("shows PIN " + pin);
			} else {
				// The register request without a known client key or a PIN pairing type is
				// accepted here at once, with the prompt only logged; a webOS TV shows the prompt
				// on screen and answers only after the viewer accepts it.
				log("prompt shown and accepted");
				register(conn, id);
			}
			return;
		}
		if (type.equals("unsubscribe")) {
			Map<Integer, String[]> mine = subscriptions.get(conn);
			if (mine != null) {
				mine.remove(id);
			}
			return;
		}
		String uri = message.optString("uri").replace("ssap://", "");
		if (uri.equals("pairing/setPin")) {
			if (pendingPin.containsKey(conn) && payload.optString("pin").equals(pin)) {
				send(conn, "response", id, new JSONObject().put("returnValue", true));
				log("PIN accepted");
				register(conn, pendingPin.remove(conn));
			} else {
				log("PIN refused: " + payload.optString("pin"));
				error(conn, id, "401 pin mismatch");
			}
			return;
		}
		if (!registered.contains(conn)) {
			error(conn, id, "401 insufficient permissions (not registered)");
			return;
		}
		JSONObject answer = answer(uri, payload);
		if (answer == null) {
			error(conn, id, "404 no such service or method: " + uri);
			return;
		}
		if (type.equals("subscribe")) {
			Map<Integer, String[]> mine = subscriptions.get(conn);
			if (mine == null) {
				mine = new HashMap<Integer, String[]>();
				subscriptions.put(conn, mine);
			}
			mine.put(id, new String[] { uri, answer.toString() });
		}
		send(conn, "response", id, answer.put("returnValue", true));
	}

	private void register(WebSocket conn, int registerId) throws JSONException {
		String key = Long.toHexString(random.nextLong());
		clientKeys.add(key);
		registered.add(conn);
		send(conn, "registered", registerId, new JSONObject().put("client-key", key));
	}

	/** Sends each subscription whose answer changed its new answer. */
	private synchronized void notifySubscribers() {
		for (Map.Entry<WebSocket, Map<Integer, String[]>> connection : subscriptions.entrySet()) {
			for (Map.Entry<Integer, String[]> subscription : connection.getValue().entrySet()) {
				try {
					JSONObject answer = answer(subscription.getValue()[0], new JSONObject());
					if (!answer.toString().equals(subscription.getValue()[1])) {
						subscription.getValue()[1] = answer.toString();
						send(connection.getKey(), "response", subscription.getKey(), answer.put("returnValue", true));
					}
				} catch (JSONException ignored) {
				}
			}
		}
	}

	private String launch(String appId) {
		foregroundApp = appId;
		foregroundSession = "session-" + (++sessions);
		return foregroundSession;
	}

	/** The payload answering a request, after doing what it asks; null for an unknown uri. */
	private JSONObject answer(String uri, JSONObject payload) throws JSONException {
		JSONObject answer = new JSONObject();
		boolean command = !uri.startsWith("audio/get") && !uri.startsWith("tv/get") && !uri.endsWith("listApps")
				&& !uri.endsWith("getForegroundAppInfo") && !uri.endsWith("get3DStatus") && !uri.endsWith("getAppState")
				&& !uri.endsWith("registerRemoteKeyboard") && !uri.endsWith("getPointerInputSocket");
		switch (uri) {
			case "audio/getVolume":
				return answer.put("volume", volume).put("muted", muted);
			case "audio/getMute":
				return answer.put("mute", muted);
			case "audio/setVolume":
				volume = Math.max(0, Math.min(100, payload.getInt("volume")));
				break;
			case "audio/setMute":
				muted = payload.getBoolean("mute");
				break;
			case "audio/volumeUp":
			case "audio/volumeDown":
				stepVolume(uri.endsWith("Up"));
				break;
			case "media.controls/play":
			case "media.controls/pause":
			case "media.controls/stop":
			case "media.controls/rewind":
			case "media.controls/fastForward":
				break;
			case "system/turnOff":
				// Turning off only clears the power flag that state() reports; the SSDP,
				// description and SSAP servers keep running and answering, unlike a webOS TV,
				// which switches off.
				power = false;
				break;
			case "tv/channelUp":
			case "tv/channelDown":
				stepChannel(uri.endsWith("Up"));
				break;
			case "tv/openChannel":
				for (int i = 0; i < channels.length(); i++) {
					if (channels.getJSONObject(i).getString("channelId").equals(payload.optString("channelId"))) {
						channel = i;
						foregroundApp = LIVE_TV;
						log(uri + " " + payload);
						return answer;
					}
				}
				return null;
			case "tv/getCurrentChannel":
				return new JSONObject(currentChannel().toString());
			case "tv/getChannelList":
				return answer.put("channelList", channels);
			case "tv/getChannelCurrentProgramInfo":
				// The programme name is the fixed one the constructor gave each channel, and the
				// end time is always one hour after the request, not guide data as on a webOS TV.
				return answer.put("programName", programs.get(currentChannel().getString("channelId"))).put("localEndTime",
						new SimpleDateFormat("yyyy,MM,dd,HH,mm,ss", Locale.US).format(new Date(System.currentTimeMillis() + 3600000)));
			case "com.webos.service.tv.display/get3DStatus":
				return answer.put("status3D", new JSONObject().put("status", enabled3D).put("pattern", enabled3D ? "3d" : "2d"));
			case "com.webos.service.tv.display/set3DOn":
			case "com.webos.service.tv.display/set3DOff":
				enabled3D = uri.endsWith("On");
				break;
			case "com.webos.applicationManager/listApps":
				JSONArray list = new JSONArray();
				for (Map.Entry<String, String> app : apps.entrySet()) {
					list.put(new JSONObject().put("id", app.getKey()).put("title", app.getValue())
							.put("icon", "http://" + HOST + ":3001/icons/" + app.getKey() + ".png")
							.put("largeIcon", "http://" + HOST + ":3001/icons/" + app.getKey() + "-large.png"));
				}
				return answer.put("apps", list);
			case "system.launcher/launch":
				String appId = payload.optString("id");
				if (!apps.containsKey(appId) && !appId.equals("com.webos.app.inputpicker")) {
					return null;
				}
				answer.put("id", appId).put("sessionId", launch(appId));
				break;
			case "system.launcher/close":
				if (payload.optString("sessionId").equals(foregroundSession)) {
					foregroundApp = LIVE_TV;
				}
				break;
			case "system.launcher/getAppState":
				boolean running = payload.optString("id").equals(foregroundApp);
				return answer.put("running", running).put("visible", running);
			case "com.webos.applicationManager/getForegroundAppInfo":
				String name = apps.containsKey(foregroundApp) ? apps.get(foregroundApp) : foregroundApp;
				return answer.put("appId", foregroundApp).put("appName", name);
			case "tv/getExternalInputList":
				JSONArray devices = new JSONArray();
				for (Map.Entry<String, String> input : inputs.entrySet()) {
					devices.put(new JSONObject().put("id", input.getKey()).put("label", input.getValue())
							.put("icon", "http://" + HOST + ":3001/icons/" + input.getKey() + ".png").put("connected", true));
				}
				return answer.put("devices", devices);
			case "tv/switchInput":
				if (!inputs.containsKey(payload.optString("inputId"))) {
					return null;
				}
				launch("com.webos.app." + payload.optString("inputId").toLowerCase(Locale.US).replace("_", ""));
				break;
			case "com.webos.service.ime/registerRemoteKeyboard":
				return answer.put("currentWidget", new JSONObject().put("focus", !foregroundApp.equals(LIVE_TV)));
			case "com.webos.service.ime/insertText":
				text += payload.optString("text");
				break;
			case "com.webos.service.ime/sendEnterKey":
				text = "";
				break;
			case "com.webos.service.ime/deleteCharacters":
				text = text.substring(0, Math.max(0, text.length() - payload.optInt("count", 1)));
				break;
			case "com.webos.service.networkinput/getPointerInputSocket":
				return answer.put("socketPath", "ws://" + HOST + ":3000/pointer");
			default:
				return null;
		}
		if (command) {
			log(uri + (payload.length() > 0 ? " " + payload : ""));
		}
		return answer;
	}

	/** A pointer-socket frame: "type:button\nname:UP", "type:click", "type:move\ndx:..\ndy:..". */
	private synchronized void pointer(String frame) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String line : frame.split("\n")) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				fields.put(line.substring(0, colon), line.substring(colon + 1));
			}
		}
		String type = fields.get("type");
		if ("button".equals(type)) {
			String button = fields.get("name");
			if (button.equals("HOME")) {
				foregroundApp = "com.webos.app.home";
			}
			log("KEY " + button);
		} else if ("click".equals(type)) {
			log("CLICK");
		} else if ("move".equals(type)) {
			cursorX += Double.parseDouble(fields.get("dx"));
			cursorY += Double.parseDouble(fields.get("dy"));
			log("MOVE " + fields.get("dx") + "," + fields.get("dy"));
		}
		notifySubscribers();
	}
}
