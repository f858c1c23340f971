/*
 * Serves a DACP music library over HTTP on the loopback address and announces it by mDNS as
 * _touch-able._tcp, either as iTunes or, with appleTv set, as an Apple TV with its own port and
 * database id. A remote gets answers only after pairing. A login with an unknown guid is refused
 * and remembered; enterPasscode then finds that remote among the _touch-remote._tcp services,
 * sends it the MD5 pairing code and records the guid it answers with, and later logins from it get
 * a session id. Every request runs through handle into the synchronized answer method. Commands
 * there change the play state, bump the revision and wake any playstatusupdate call that is
 * waiting up to 30 s for a change; each one is also logged into received for tests to read.
 */
package itunes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * STAND-IN: a DACP library for runs and tests, on 127.0.0.1 only: iTunes on port 3689, or an Apple
 * TV on 3690 (the port is announced, so two fit on one address). It announces itself by mDNS (_touch-able._tcp), pairs with a remote
 * that waits for pairing when a person types the passcode into it (enterPasscode), refuses a
 * login with an unknown guid, and answers the databases, playlists and tracks, the play status
 * (held until something changes), volume and mute, the cover, the playback commands and, as an
 * Apple TV, the prompt entries (arrows, select, menu, home, text). It prints each command and
 * keeps the state it reports.
 * Start: see the README.
 */
public class DacpLibraryStandIn {
	public static final String HOST = "127.0.0.1";
	public static final int ITUNES_PORT = 3689;
	public static final int APPLE_TV_PORT = 3690;
	public static final String ITUNES_NAME = "Stand-in iTunes Library";
	public static final String APPLE_TV_NAME = "Stand-in Apple TV";
	private static final int STOPPED = 2, PAUSED = 3, PLAYING = 4, FAST_FORWARD = 5, REWIND = 6;
	private static final Map<String, DacpLibraryStandIn> SHARED = new HashMap<String, DacpLibraryStandIn>();

	/** Every command received, in order ("playpause", "setproperty dmcp.volume=40"). */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private final int port;
	private final String name;
	private final boolean appleTv;
	private final String dbId;
	private final Set<String> pairedGuids = new HashSet<String>();
	/** Remotes that tried to log in before pairing: the ones that this library lists to pair with. */
	private final Set<String> refusedGuids = java.util.Collections.synchronizedSet(new HashSet<String>());
	/** The remote that last tried to log in unpaired: a passcode typed in waits for it to show up. */
	private volatile String lastRefused;
	private final Set<Long> sessions = new HashSet<Long>();
	private JmDNS mdns;
	private final Map<String, ServiceInfo> waitingRemotes = new java.util.concurrent.ConcurrentHashMap<String, ServiceInfo>();

	/** Playlist id → name and tracks; a track is { id, name, artist, album, album id, milliseconds }. */
	private final Map<Long, String> playlists = new LinkedHashMap<Long, String>();
	private final Map<Long, List<Object[]>> tracks = new HashMap<Long, List<Object[]>>();
	private long playlist = 101;
	private int index;
	private int playStatus = STOPPED;
	private int volume = 50;
	private boolean muted;
	private int repeat;
	private int shuffle;
	private long positionMs;
	private long stampedAt = System.currentTimeMillis();
	private long revision = 2;
	private String text = "";

	public DacpLibraryStandIn(int port, String name, boolean appleTv) {
		this.port = port;
		this.name = name;
		this.appleTv = appleTv;
		this.dbId = appleTv ? "A1B2C3D4E5F60718" : "0F1E2D3C4B5A6978";
		addPlaylist(101, "Music", new Object[][] { { 1001L, "Morning Light", "The Stand-ins", "First Album", 11L, 185000L },
				{ 1002L, "Evening Tide", "The Stand-ins", "First Album", 11L, 242000L },
				{ 1003L, "Night Drive", "Loopback", "Second Album", 12L, 201000L } });
		addPlaylist(102, "Road Trip", new Object[][] { { 1003L, "Night Drive", "Loopback", "Second Album", 12L, 201000L },
				{ 1004L, "Open Road", "Loopback", "Second Album", 12L, 176000L } });
	}

	private void addPlaylist(long id, String playlistName, Object[][] items) {
		playlists.put(id, playlistName);
		List<Object[]> list = new ArrayList<Object[]>();
		Collections.addAll(list, items);
		tracks.put(id, list);
	}

	/** The shared iTunes library (false) or Apple TV (true), started once. */
	public static synchronized DacpLibraryStandIn startShared(boolean appleTv) throws IOException {
		String kind = appleTv ? APPLE_TV_NAME : ITUNES_NAME;
		if (!SHARED.containsKey(kind)) {
			DacpLibraryStandIn library = new DacpLibraryStandIn(appleTv ? APPLE_TV_PORT : ITUNES_PORT, kind, appleTv);
			library.start();
			SHARED.put(kind, library);
		}
		return SHARED.get(kind);
	}

	/** Both libraries; with the argument "pair", each pairs with the waiting remotes every few seconds. */
	public static void main(String[] args) throws Exception {
		DacpLibraryStandIn itunes = startShared(false);
		DacpLibraryStandIn appleTv = startShared(true);
		System.out.println("DACP stand-ins on " + HOST + ": iTunes on " + ITUNES_PORT + ", Apple TV on " + APPLE_TV_PORT);
		while (args.length > 0 && args[0].equals("pair")) {
			Thread.sleep(3000);
			itunes.enterPasscode("8888");
			appleTv.enterPasscode("8888");
		}
		Thread.currentThread().join();
	}

	public void start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		Map<String, String> txt = new HashMap<String, String>();
		txt.put("CtlN", name);
		txt.put("DvTy", appleTv ? "AppleTV" : "iTunes");
		txt.put("DbId", dbId);
		txt.put("txtvers", "1");
		mdns = JmDNS.create(InetAddress.getByName(HOST), appleTv ? "standin-appletv" : "standin-itunes");
		mdns.registerService(ServiceInfo.create("_touch-able._tcp.local.", dbId, port, 0, 0, txt));
		// the remotes that wait for pairing, as the library lists them for a person to pick
		mdns.addServiceListener("_touch-remote._tcp.local.", new ServiceListener() {
			@Override
			public void serviceAdded(ServiceEvent event) {
				mdns.requestServiceInfo(event.getType(), event.getName(), 1);
			}

			@Override
			public void serviceRemoved(ServiceEvent event) {
				waitingRemotes.remove(event.getName());
			}

			@Override
			public void serviceResolved(ServiceEvent event) {
				if (event.getInfo().getInet4Addresses().length > 0) {
					waitingRemotes.put(event.getName(), event.getInfo());
				}
			}
		});
	}

	// ---------------- state read by runs and tests ----------------

	public synchronized String state() {
		Object[] track = track();
		return (playStatus == PLAYING ? "playing" : playStatus == PAUSED ? "paused" : playStatus == STOPPED ? "stopped"
				: playStatus == FAST_FORWARD ? "fast-forward" : "rewind") + " \"" + track[1] + "\" at " + position() / 1000 + " s, volume "
				+ volume + (muted ? ", muted" : "") + ", repeat " + repeat + ", shuffle " + shuffle + (appleTv ? ", text \"" + text + "\"" : "");
	}

	private void log(String what) {
		received.add(what);
		System.out.println((appleTv ? "APPLE TV " : "ITUNES ") + what + " (" + state() + ")");
	}

	private Object[] track() {
		return tracks.get(playlist).get(index);
	}

	private long position() {
		return Math.min((Long) track()[5], positionMs + (playStatus == PLAYING ? System.currentTimeMillis() - stampedAt : 0));
	}

	private void changed() {
		revision++;
		notifyAll();
	}

	// ---------------- pairing: a person types the passcode into the library ----------------

	static String pairingCode(String guid, String passcode) throws Exception {
		StringBuilder code = new StringBuilder(guid);
		for (char digit : passcode.toCharArray()) {
			code.append(digit).append('\0');
		}
		byte[] md5 = MessageDigest.getInstance("MD5").digest(code.toString().getBytes(StandardCharsets.UTF_8));
		return String.format("%032X", new BigInteger(1, md5));
	}

	/**
	 * Sends the pair request to each remote that waits for pairing with this library, after trying
	 * to log in to it (waiting up to 20 s for the one that tried last to show up, or for any once
	 * that one has paired); returns how many paired.
	 */
	public int enterPasscode(String passcode) throws Exception {
		for (long until = System.currentTimeMillis() + 20000; !lastRefusedWaits() && System.currentTimeMillis() < until; ) {
			// asks the network again, besides listening
			for (ServiceInfo listed : mdns.list("_touch-remote._tcp.local.", 1500)) {
				ServiceInfo remote = listed.getInet4Addresses().length > 0 ? listed : mdns.getServiceInfo(listed.getType(), listed.getName(), 1000);
				if (remote != null && remote.getInet4Addresses().length > 0) {
					waitingRemotes.put(remote.getName(), remote);
				}
			}
		}
		int paired = 0;
		for (ServiceInfo remote : toPair()) {
			String guid = remote.getPropertyString("Pair");
			HttpURLConnection pair = (HttpURLConnection) new URL("http://" + remote.getInet4Addresses()[0].getHostAddress() + ":"
					+ remote.getPort() + "/pair?pairingcode=" + pairingCode(guid, passcode) + "&servicename=" + dbId).openConnection();
			int code;
			try {
				code = pair.getResponseCode();
			} catch (IOException gone) {
				waitingRemotes.remove(remote.getName());
				continue;
			}
			if (code == 200) {
				Map<String, Object> answer = parse(read(pair.getInputStream()));
				@SuppressWarnings("unchecked")
				byte[] cmpg = (byte[]) ((Map<String, Object>) answer.get("cmpa")).get("cmpg");
				synchronized (this) {
					pairedGuids.add(String.format("%016X", ByteBuffer.wrap(cmpg).getLong()));
					log("paired with remote " + guid);
				}
				waitingRemotes.remove(remote.getName());
				paired++;
			} else {
				log("remote " + guid + " refused the passcode " + passcode);
			}
		}
		return paired;
	}

	private boolean lastRefusedWaits() {
		String guid = lastRefused;
		synchronized (this) {
			if (guid == null || pairedGuids.contains(guid)) {
				return !toPair().isEmpty();
			}
		}
		for (ServiceInfo remote : toPair()) {
			if (guid.equals(remote.getPropertyString("Pair"))) {
				return true;
			}
		}
		return false;
	}

	private List<ServiceInfo> toPair() {
		List<ServiceInfo> remotes = new ArrayList<ServiceInfo>();
		for (ServiceInfo remote : waitingRemotes.values()) {
			if (refusedGuids.contains(remote.getPropertyString("Pair"))) {
				remotes.add(remote);
			}
		}
		return remotes;
	}

	// ---------------- DMAP ----------------

	private static byte[] field(String tag, byte[] value) {
		return ByteBuffer.allocate(8 + value.length).put(tag.getBytes(StandardCharsets.US_ASCII)).putInt(value.length).put(value).array();
	}

	private static byte[] text(String tag, String value) {
		return field(tag, value.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] number(String tag, long value, int bytes) {
		return field(tag, java.util.Arrays.copyOfRange(ByteBuffer.allocate(8).putLong(value).array(), 8 - bytes, 8));
	}

	private static byte[] container(String tag, byte[]... fields) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] field : fields) {
			body.write(field, 0, field.length);
		}
		return field(tag, body.toByteArray());
	}

	/** Top-level fields: containers (cmpa) as maps, texts as strings, anything else as bytes. */
	private static Map<String, Object> parse(byte[] body) {
		Map<String, Object> fields = new HashMap<String, Object>();
		ByteBuffer in = ByteBuffer.wrap(body);
		while (in.remaining() >= 8) {
			byte[] tag = new byte[4];
			in.get(tag);
			byte[] value = new byte[in.getInt()];
			in.get(value);
			String name = new String(tag, StandardCharsets.US_ASCII);
			fields.put(name, name.equals("cmpa") ? parse(value) : name.startsWith("cmb") || name.equals("cmte")
					? new String(value, StandardCharsets.UTF_8) : value);
		}
		return fields;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) != -1; ) {
			body.write(chunk, 0, n);
		}
		return body.toByteArray();
	}

	private static final byte[] OK = number("mstt", 200, 4);

	// ---------------- HTTP ----------------

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int equals = pair.indexOf('=');
			query.put(equals < 0 ? pair : pair.substring(0, equals), equals < 0 ? "" : pair.substring(equals + 1));
		}
		return query;
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] answer;
		int code = 200;
		try {
			answer = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getQuery()),
					read(exchange.getRequestBody()));
			if (answer == null) {
				code = exchange.getRequestURI().getPath().equals("/login") ? 503 : 403;
				answer = new byte[0];
			}
		} catch (Exception e) {
			code = 500;
			answer = new byte[0];
		}
		exchange.getResponseHeaders().set("Content-Type", "application/x-dmap-tagged");
		exchange.sendResponseHeaders(answer.length == 0 && code == 200 ? 204 : code, answer.length == 0 ? -1 : answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	/** The DMAP answer, after doing what the request asks; null refuses it. */
	private synchronized byte[] answer(String path, Map<String, String> query, byte[] body) throws Exception {
		if (path.equals("/login")) {
			String guid = query.getOrDefault("pairing-guid", "").replace("0x", "").toUpperCase();
			if (!pairedGuids.contains(guid)) {
				refusedGuids.add(guid);
				lastRefused = guid;
				log("login refused for " + guid);
				return null;
			}
			long session = 1000 + sessions.size();
			sessions.add(session);
			log("login " + guid);
			return container("mlog", OK, number("mlid", session, 4));
		}
		if (!sessions.contains(Long.parseLong(query.getOrDefault("session-id", "0")))) {
			return null;
		}
		if (path.equals("/databases")) {
			return container("avdb", OK, container("mlcl", container("mlit", number("miid", 1, 4), text("minm", name))));
		}
		if (path.matches("/databases/1/containers")) {
			List<byte[]> items = new ArrayList<byte[]>();
			for (Map.Entry<Long, String> list : playlists.entrySet()) {
				items.add(container("mlit", number("miid", list.getKey(), 4), text("minm", list.getValue()),
						number("mimc", tracks.get(list.getKey()).size(), 4)));
			}
			return container("aply", OK, container("mlcl", items.toArray(new byte[0][])));
		}
		if (path.matches("/databases/1/containers/\\d+/items")) {
			List<byte[]> items = new ArrayList<byte[]>();
			for (Object[] track : tracks.get(Long.parseLong(path.split("/")[4]))) {
				items.add(container("mlit", number("miid", (Long) track[0], 4), text("minm", (String) track[1]),
						text("asar", (String) track[2]), number("astm", (Long) track[5], 4)));
			}
			return container("apso", OK, container("mlcl", items.toArray(new byte[0][])));
		}
		String command = path.replace("/ctrl-int/1/", "");
		if (!command.equals("playstatusupdate") && !command.equals("getproperty") && !command.equals("nowplayingartwork")) {
			// the position so far, before the command changes how it runs on
			positionMs = position();
			stampedAt = System.currentTimeMillis();
		}
		switch (command) {
			case "playstatusupdate":
				long asked = Long.parseLong(query.getOrDefault("revision-number", "1"));
				long until = System.currentTimeMillis() + 30000;
				while (asked == revision && System.currentTimeMillis() < until) {
					wait(until - System.currentTimeMillis());
				}
				Object[] track = track();
				byte[] playing = ByteBuffer.allocate(16).putInt(1).putInt((int) playlist).putInt(index + 1).putInt(((Long) track[0]).intValue()).array();
				return container("cmst", OK, number("cmsr", revision, 4), number("caps", playStatus, 1), number("cash", shuffle, 1),
						number("carp", repeat, 1), text("cann", (String) track[1]), text("cana", (String) track[2]),
						text("canl", (String) track[3]), number("asai", (Long) track[4], 8), field("canp", playing),
						number("cast", (Long) track[5], 4), number("cant", (Long) track[5] - position(), 4));
			case "getproperty":
				return container("cmgt", OK, number("cmvo", volume, 4), number("cmmu", muted ? 1 : 0, 1));
			case "nowplayingartwork":
				// Unlike iTunes, which sends the album's real cover, this builds a 64 by 64 PNG of
				// one flat colour: orange for album id 11 and blue for any other album.
				BufferedImage cover = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
				java.awt.Graphics graphics = cover.getGraphics();
				graphics.setColor((Long) track()[4] == 11L ? new Color(0xE65100) : new Color(0x1565C0));
				graphics.fillRect(0, 0, 64, 64);
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(cover, "png", png);
				return png.toByteArray();
			case "playpause":
				playStatus = playStatus == PLAYING ? PAUSED : PLAYING;
				break;
			case "playresume":
				playStatus = PLAYING;
				break;
			case "beginff":
				playStatus = FAST_FORWARD;
				break;
			case "beginrew":
				playStatus = REWIND;
				break;
			case "nextitem":
			case "previtem":
				index = (index + (command.equals("nextitem") ? 1 : tracks.get(playlist).size() - 1)) % tracks.get(playlist).size();
				positionMs = 0;
				break;
			case "cue":
				if (!"play".equals(query.get("command"))) {
					return new byte[0];
				}
				long item = Long.parseLong(query.getOrDefault("query", "").replaceAll("\\D", ""));
				for (Map.Entry<Long, List<Object[]>> list : tracks.entrySet()) {
					for (int i = 0; i < list.getValue().size(); i++) {
						if (list.getValue().get(i)[0].equals(item)) {
							playlist = list.getKey();
							index = i;
						}
					}
				}
				positionMs = 0;
				playStatus = PLAYING;
				command += " play " + item;
				break;
			case "setproperty":
				for (Map.Entry<String, String> property : query.entrySet()) {
					int value = property.getKey().equals("session-id") ? 0 : Integer.parseInt(property.getValue());
					if (property.getKey().equals("dmcp.volume")) {
						volume = value;
					} else if (property.getKey().equals("dmcp.muted")) {
						muted = value == 1;
					} else if (property.getKey().equals("dacp.playingtime")) {
						positionMs = value;
					} else if (property.getKey().equals("dacp.repeatstate")) {
						repeat = value;
					} else if (property.getKey().equals("dacp.shufflestate")) {
						shuffle = value;
					}
				}
				query.remove("session-id");
				command += " " + query.keySet().iterator().next() + "=" + query.values().iterator().next();
				break;
			case "controlpromptentry":
				if (!appleTv) {
					return null;
				}
				Map<String, Object> prompt = parse(body);
				if ("text".equals(prompt.get("cmbe"))) {
					text = (String) prompt.get("cmte");
					command = "TEXT " + text;
				} else {
					command = "PROMPT " + prompt.get("cmbe");
				}
				break;
			default:
				return null;
		}
		changed();
		log(command);
		return new byte[0];
	}
}
