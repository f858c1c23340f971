/*
 * start() opens one HTTP server per player on port 1400, each routed through handle(), plus a
 * daemon thread that multicasts both players' alive notices every second. SOAP actions run through
 * the synchronized soap(), which changes the shared transport and per-player state. After any
 * change, changed() queues a GENA notify for every subscriber on the single-thread notifier, so
 * events leave in the order the changes happened.
 */
package sonos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * STAND-IN: a Sonos household for runs and tests, on loopback only: two players in one group,
 * "Living Room" (the coordinator, 127.0.0.1:1400) and "Kitchen" (127.0.0.2:1400). Each announces itself as
 * a UPnP root device (SSDP NOTIFY ssdp:alive to the group, sent on the loopback interface), serves
 * its description and service descriptions, answers the SOAP actions of AVTransport,
 * RenderingControl and ContentDirectory (a queue, albums, artists and a saved playlist with
 * tracks) and serves album art; it takes GENA subscriptions and notifies ZoneGroupState, and a
 * LastChange after each change. It prints each action and keeps the state it reports.
 * Start: see the README.
 */
public class SonosStandIn {
	public static final String HOST = "127.0.0.1";
	public static final String GROUP_NAME = "Living Room + Kitchen";
	private static SonosStandIn shared;

	/** Every action received, in order ("Living Room Play", "Kitchen SetVolume 20"). */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private final Player[] players = { new Player("RINCON_000E58A0000101400", "Living Room", HOST),
			new Player("RINCON_000E58A0000201400", "Kitchen", "127.0.0.2") };

	/** The group's transport, kept by the coordinator. */
	private final Map<String, String[]> library = new LinkedHashMap<String, String[]>();
	private final Map<String, String[]> tracks = new LinkedHashMap<String, String[]>();
	private final List<String> queue = new ArrayList<String>();
	private int queueIndex;
	private String currentUri = "";
	private String currentTrackId;
	private String transportState = "STOPPED";
	private String playMode = "NORMAL";
	private boolean crossfade;
	private int positionS;
	private long positionAt = System.currentTimeMillis();
	private int subscriptions;
	/** Sends the events one after another, in the order of the changes. */
	private final java.util.concurrent.ExecutorService notifier = java.util.concurrent.Executors.newSingleThreadExecutor();

	private class Player {
		final String uuid;
		final String name;
		final String address;
		int volume = 20;
		boolean mute;
		int bass;
		int treble;
		int lf = 100;
		int rf = 100;
		boolean loudness = true;
		/** Subscription id → { service, callback URL, sequence }. */
		final Map<String, Object[]> subscribers = new LinkedHashMap<String, Object[]>();

		Player(String uuid, String name, String address) {
			this.uuid = uuid;
			this.name = name;
			this.address = address;
		}

		String location() {
			return "http://" + address + ":1400/xml/device_description.xml";
		}
	}

	public SonosStandIn() {
		// id → { title, artist, album, address, seconds, parent }
		addTrack("T1", "Morning Light", "The Stand-ins", "First Album", 185);
		addTrack("T2", "Evening Tide", "The Stand-ins", "First Album", 242);
		addTrack("T3", "Night Drive", "Loopback", "Second Album", 201);
		addTrack("T4", "Open Road", "Loopback", "Second Album", 176);
		library.put("A:ALBUM/First Album", new String[] { "First Album", "A:ALBUM", "T1", "T2" });
		library.put("A:ALBUM/Second Album", new String[] { "Second Album", "A:ALBUM", "T3", "T4" });
		library.put("A:ARTIST/The Stand-ins", new String[] { "The Stand-ins", "A:ARTIST", "T1", "T2" });
		library.put("A:ARTIST/Loopback", new String[] { "Loopback", "A:ARTIST", "T3", "T4" });
		library.put("SQ:1", new String[] { "Party Mix", "SQ:", "T4", "T1" });
		Collections.addAll(queue, "T1", "T2", "T3");
		currentTrackId = queue.get(0);
		currentUri = "x-rincon-queue:" + players[0].uuid + "#0";
	}

	private void addTrack(String id, String title, String artist, String album, int seconds) {
		tracks.put(id, new String[] { title, artist, album, "x-file-cifs://nas/music/" + id + ".mp3", String.valueOf(seconds) });
	}

	public static synchronized SonosStandIn startShared() throws IOException {
		if (shared == null) {
			shared = new SonosStandIn();
			shared.start();
		}
		return shared;
	}

	public static void main(String[] args) throws Exception {
		startShared();
		System.out.println("Sonos stand-in: Living Room on " + HOST + ":1400, Kitchen on 127.0.0.2:1400");
		Thread.currentThread().join();
	}

	public void start() throws IOException {
		for (final Player player : players) {
			HttpServer server = HttpServer.create(new InetSocketAddress(player.address, 1400), 0);
			server.createContext("/", exchange -> handle(player, exchange));
			server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
			server.start();
		}
		// The players only announce themselves and never listen on the SSDP group, so an M-SEARCH
		// gets no reply here. UPnP devices answer searches and repeat alive notices far less often
		// than every second.
		final MulticastSocket ssdp = new MulticastSocket(new InetSocketAddress(HOST, 0));
		ssdp.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getByName(HOST)));
		Thread alive = new Thread(() -> {
			while (true) {
				try {
					for (Player player : players) {
						byte[] notify = ("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: "
								+ player.location() + "\r\nNT: upnp:rootdevice\r\nNTS: ssdp:alive\r\nSERVER: Linux UPnP/1.0 Sonos/70.3\r\nUSN: uuid:"
								+ player.uuid + "::upnp:rootdevice\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
						ssdp.send(new DatagramPacket(notify, notify.length, InetAddress.getByName("239.255.255.250"), 1900));
					}
					Thread.sleep(1000);
				} catch (Exception e) {
					return;
				}
			}
		}, "SonosAlive");
		alive.setDaemon(true);
		alive.start();
	}

	// ---------------- state read by runs and tests ----------------

	public synchronized String state() {
		StringBuilder state = new StringBuilder(transportState + " \"" + tracks.get(currentTrackId)[0] + "\" at " + position() + " s, "
				+ playMode + (crossfade ? ", crossfade" : ""));
		for (Player player : players) {
			state.append("; ").append(player.name).append(" volume ").append(player.volume).append(player.mute ? " muted" : "")
					.append(", bass ").append(player.bass).append(", treble ").append(player.treble).append(", LF ").append(player.lf)
					.append(" RF ").append(player.rf).append(player.loudness ? ", loudness" : "");
		}
		return state.toString();
	}

	private void log(String what) {
		received.add(what);
		System.out.println("SONOS " + what + " (" + state() + ")");
	}

	private int position() {
		int seconds = Integer.parseInt(tracks.get(currentTrackId)[4]);
		return Math.min(seconds, positionS + ("PLAYING".equals(transportState) ? (int) ((System.currentTimeMillis() - positionAt) / 1000) : 0));
	}

	private static String time(int seconds) {
		return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String unescape(String text) {
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	// ---------------- descriptions ----------------

	private static final String[][] SERVICES = {
			{ "ZoneGroupTopology", "" },
			{ "AVTransport", "SetAVTransportURI:InstanceID,CurrentURI,CurrentURIMetaData; Play:InstanceID,Speed; Pause:InstanceID; "
					+ "Next:InstanceID; Previous:InstanceID; Seek:InstanceID,Unit,Target; SetPlayMode:InstanceID,NewPlayMode; "
					+ "SetCrossfadeMode:InstanceID,CrossfadeMode; GetTransportInfo:InstanceID/CurrentTransportState,CurrentTransportStatus,"
					+ "CurrentSpeed; GetTransportSettings:InstanceID/PlayMode,RecQualityMode; GetPositionInfo:InstanceID/Track,TrackDuration,TrackMetaData,TrackURI,RelTime,AbsTime,RelCount,AbsCount" },
			{ "RenderingControl", "GetVolume:InstanceID,Channel/CurrentVolume; SetVolume:InstanceID,Channel,DesiredVolume; "
					+ "SetRelativeVolume:InstanceID,Channel,Adjustment/NewVolume; GetMute:InstanceID,Channel/CurrentMute; "
					+ "SetMute:InstanceID,Channel,DesiredMute; SetBass:InstanceID,DesiredBass; SetTreble:InstanceID,DesiredTreble; "
					+ "SetLoudness:InstanceID,Channel,DesiredLoudness" },
			{ "ContentDirectory", "Browse:ObjectID,BrowseFlag,Filter,StartingIndex,RequestedCount,SortCriteria/Result,NumberReturned,"
					+ "TotalMatches,UpdateID; GetLastIndexChange:/LastIndexChange" } };

	private static String service(String name) {
		return "<service><serviceType>urn:schemas-upnp-org:service:" + name + ":1</serviceType><serviceId>urn:upnp-org:serviceId:" + name
				+ "</serviceId><controlURL>/" + name + "/Control</controlURL><eventSubURL>/" + name + "/Event</eventSubURL><SCPDURL>/xml/"
				+ name + "1.xml</SCPDURL></service>";
	}

	private static String description(Player player) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major>"
				+ "<minor>0</minor></specVersion><device><deviceType>urn:schemas-upnp-org:device:ZonePlayer:1</deviceType><friendlyName>"
				+ player.address + " - Sonos Stand-in (" + player.name + ")</friendlyName><manufacturer>Sonos, Inc.</manufacturer><modelName>Stand-in"
				+ "</modelName><UDN>uuid:" + player.uuid + "</UDN><roomName>" + player.name + "</roomName><serviceList>"
				+ service("ZoneGroupTopology") + "</serviceList><deviceList><device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1"
				+ "</deviceType><friendlyName>" + player.name + " - Media Renderer</friendlyName><UDN>uuid:" + player.uuid + "_MR</UDN>"
				+ "<serviceList>" + service("RenderingControl") + service("AVTransport") + "</serviceList></device><device><deviceType>"
				+ "urn:schemas-upnp-org:device:MediaServer:1</deviceType><friendlyName>" + player.name + " - Media Server</friendlyName>"
				+ "<UDN>uuid:" + player.uuid + "_MS</UDN><serviceList>" + service("ContentDirectory") + "</serviceList></device></deviceList>"
				+ "</device></root>";
	}

	private static String scpd(String actions) {
		StringBuilder scpd = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
				+ "<specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
		for (String action : actions.isEmpty() ? new String[0] : actions.split("; ")) {
			String[] nameAndArguments = action.split(":", 2);
			String[] inAndOut = nameAndArguments[1].split("/", -1);
			scpd.append("<action><name>").append(nameAndArguments[0]).append("</name><argumentList>");
			for (int direction = 0; direction < inAndOut.length; direction++) {
				for (String argument : inAndOut[direction].isEmpty() ? new String[0] : inAndOut[direction].split(",")) {
					scpd.append("<argument><name>").append(argument).append("</name><direction>").append(direction == 0 ? "in" : "out")
							.append("</direction><relatedStateVariable>A_ARG_TYPE_").append(argument).append("</relatedStateVariable></argument>");
				}
			}
			scpd.append("</argumentList></action>");
		}
		return scpd.append("</actionList><serviceStateTable/></scpd>").toString();
	}

	// ---------------- HTTP: descriptions, SOAP, GENA, album art ----------------

	private static void reply(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private void handle(Player player, HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			in.transferTo(body);
		}
		if (path.equals("/xml/device_description.xml")) {
			reply(exchange, 200, description(player).getBytes(StandardCharsets.UTF_8), "text/xml");
		} else if (path.startsWith("/xml/")) {
			for (String[] service : SERVICES) {
				if (path.equals("/xml/" + service[0] + "1.xml")) {
					reply(exchange, 200, scpd(service[1]).getBytes(StandardCharsets.UTF_8), "text/xml");
					return;
				}
			}
			reply(exchange, 404, new byte[0], "text/plain");
		} else if (path.startsWith("/getaa")) {
			// Album art is a plain 64-by-64 square: green when the query names T1 or T2, purple
			// otherwise. A real player serves the track's own cover.
			BufferedImage art = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics graphics = art.getGraphics();
			String query = String.valueOf(exchange.getRequestURI().getQuery());
			graphics.setColor(query.contains("T1") || query.contains("T2") ? new Color(0x2E7D32) : new Color(0x6A1B9A));
			graphics.fillRect(0, 0, 64, 64);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(art, "png", png);
			reply(exchange, 200, png.toByteArray(), "image/png");
		} else if (path.endsWith("/Event")) {
			subscribe(player, exchange, path.split("/")[1]);
		} else if (path.endsWith("/Control")) {
			String soapAction = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPACTION")).replace("\"", "");
			String answer = soap(player, path.split("/")[1], soapAction.substring(soapAction.indexOf('#') + 1),
					body.toString("UTF-8"));
			// A refused action gets status 500 with an empty body. UPnP devices send a SOAP Fault
			// carrying a UPnPError code and description with that status.
			reply(exchange, answer == null ? 500 : 200, (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8),
					"text/xml; charset=\"utf-8\"");
		} else {
			reply(exchange, 404, new byte[0], "text/plain");
		}
	}

	private void subscribe(final Player player, HttpExchange exchange, final String service) throws IOException {
		String sid = exchange.getRequestHeaders().getFirst("SID");
		String callback = exchange.getRequestHeaders().getFirst("CALLBACK");
		if (exchange.getRequestMethod().equals("UNSUBSCRIBE")) {
			synchronized (this) {
				player.subscribers.remove(sid);
			}
			reply(exchange, 200, new byte[0], "text/plain");
			return;
		}
		// Any request carrying a SID counts as a renewal and gets 200, even when that SID was
		// never issued or has since been dropped. UPnP answers such a renewal with 412
		// Precondition Failed. The requested TIMEOUT is also ignored here, and 1800 seconds is
		// always granted.
		final boolean renewal = sid != null;
		synchronized (this) {
			if (!renewal) {
				sid = "uuid:" + player.uuid + "_sub" + (++subscriptions);
				player.subscribers.put(sid, new Object[] { service, callback.replaceAll("[<>]", ""), 0 });
			}
		}
		exchange.getResponseHeaders().set("SID", sid);
		exchange.getResponseHeaders().set("TIMEOUT", "Second-1800");
		reply(exchange, 200, new byte[0], "text/plain");
		if (!renewal) {
			final String subscription = sid;
			notifier.execute(() -> notify(player, subscription));
		}
	}

	/** The events of a service: its evented variables' values. */
	private synchronized String event(Player player, String service) {
		if (service.equals("ZoneGroupTopology")) {
			StringBuilder members = new StringBuilder();
			for (Player member : players) {
				members.append("<ZoneGroupMember UUID=\"").append(member.uuid).append("\" Location=\"").append(member.location())
						.append("\" ZoneName=\"").append(member.name).append("\"/>");
			}
			return property("ZoneGroupState", escape("<ZoneGroups><ZoneGroup Coordinator=\"" + players[0].uuid + "\" ID=\""
					+ players[0].uuid + ":1\">" + members + "</ZoneGroup></ZoneGroups>"));
		}
		if (service.equals("RenderingControl")) {
			// Each LastChange event carries every variable of the service, not only those that
			// changed. It is also sent after changes to other services, since changed() notifies
			// every subscriber.
			return property("LastChange", escape("<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/RCS/\"><InstanceID val=\"0\">"
					+ "<Volume channel=\"Master\" val=\"" + player.volume + "\"/><Volume channel=\"LF\" val=\"" + player.lf + "\"/>"
					+ "<Volume channel=\"RF\" val=\"" + player.rf + "\"/><Mute channel=\"Master\" val=\"" + (player.mute ? 1 : 0) + "\"/>"
					+ "<Bass val=\"" + player.bass + "\"/><Treble val=\"" + player.treble + "\"/><Loudness channel=\"Master\" val=\""
					+ (player.loudness ? 1 : 0) + "\"/></InstanceID></Event>"));
		}
		if (service.equals("AVTransport")) {
			return property("LastChange", escape("<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"0\">"
					+ "<TransportState val=\"" + transportState + "\"/><CurrentPlayMode val=\"" + playMode + "\"/>"
					+ "<CurrentCrossfadeMode val=\"" + (crossfade ? 1 : 0) + "\"/><NumberOfTracks val=\"" + queue.size() + "\"/>"
					+ "<CurrentTrack val=\"" + (queueIndex + 1) + "\"/><CurrentTrackDuration val=\""
					+ time(Integer.parseInt(tracks.get(currentTrackId)[4])) + "\"/><CurrentTrackMetaData val=\""
					+ escape(didl(item(currentTrackId, "Q:0/" + (queueIndex + 1), "Q:0"))) + "\"/><AVTransportURI val=\""
					+ escape(currentUri) + "\"/></InstanceID></Event>"));
		}
		return null;
	}

	private static String property(String name, String value) {
		return "<?xml version=\"1.0\"?><e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\"><e:property><" + name + ">" + value
				+ "</" + name + "></e:property></e:propertyset>";
	}

	/** Sends a subscriber its service's current event (GENA NOTIFY to its callback). */
	private void notify(Player player, String sid) {
		Object[] subscriber;
		String event;
		int sequence;
		synchronized (this) {
			subscriber = player.subscribers.get(sid);
			if (subscriber == null) {
				return;
			}
			event = event(player, (String) subscriber[0]);
			sequence = (Integer) subscriber[2];
			subscriber[2] = sequence + 1;
		}
		if (event == null) {
			return;
		}
		URI callback = URI.create((String) subscriber[1]);
		byte[] body = event.getBytes(StandardCharsets.UTF_8);
		try (Socket socket = new Socket(callback.getHost(), callback.getPort())) {
			OutputStream out = socket.getOutputStream();
			out.write(("NOTIFY " + callback.getPath() + " HTTP/1.1\r\nHOST: " + callback.getHost() + ":" + callback.getPort()
					+ "\r\nCONTENT-TYPE: text/xml; charset=\"utf-8\"\r\nNT: upnp:event\r\nNTS: upnp:propchange\r\nSID: " + sid + "\r\nSEQ: "
					+ sequence + "\r\nCONTENT-LENGTH: " + body.length + "\r\nCONNECTION: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(body);
			out.flush();
			socket.getInputStream().read(new byte[256]);
		} catch (IOException gone) {
			synchronized (this) {
				player.subscribers.remove(sid);
			}
		}
	}

	/** After a change: every subscriber of every player hears its service's event. */
	private void changed() {
		for (final Player player : players) {
			for (final String sid : new ArrayList<String>(player.subscribers.keySet())) {
				notifier.execute(() -> notify(player, sid));
			}
		}
	}

	// ---------------- content ----------------

	private String item(String trackId, String id, String parent) {
		String[] track = tracks.get(trackId);
		return "<item id=\"" + escape(id) + "\" parentID=\"" + escape(parent) + "\" restricted=\"true\"><res protocolInfo=\"x-file-cifs:*:"
				+ "audio/mpeg:*\" duration=\"" + time(Integer.parseInt(track[4])) + "\">" + track[3] + "</res><upnp:albumArtURI>/getaa?s=1&amp;u="
				+ trackId + "</upnp:albumArtURI><dc:title>" + escape(track[0]) + "</dc:title><upnp:class>object.item.audioItem.musicTrack"
				+ "</upnp:class><dc:creator>" + escape(track[1]) + "</dc:creator><upnp:album>" + escape(track[2]) + "</upnp:album></item>";
	}

	private static String didl(String entries) {
		return "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" "
				+ "xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">" + entries
				+ "</DIDL-Lite>";
	}

	/** A container's entries as DIDL-Lite, with how many; null for an unknown container. */
	private synchronized String[] browse(String objectId) {
		StringBuilder entries = new StringBuilder();
		int count = 0;
		if (objectId.equals("Q:0")) {
			for (int i = 0; i < queue.size(); i++, count++) {
				entries.append(item(queue.get(i), "Q:0/" + (i + 1), "Q:0"));
			}
		} else if (library.containsKey(objectId)) {
			String[] container = library.get(objectId);
			for (int i = 2; i < container.length; i++, count++) {
				entries.append(item(container[i], objectId + "/" + container[i], objectId));
			}
		} else {
			for (Map.Entry<String, String[]> container : library.entrySet()) {
				if (container.getValue()[1].equals(objectId)) {
					entries.append("<container id=\"").append(escape(container.getKey())).append("\" parentID=\"").append(objectId)
							.append("\" restricted=\"true\"><dc:title>").append(escape(container.getValue()[0])).append("</dc:title>")
							.append("<upnp:class>object.container.album.musicAlbum</upnp:class><upnp:albumArtURI>/getaa?s=1&amp;u=")
							.append(container.getValue()[2]).append("</upnp:albumArtURI></container>");
					count++;
				}
			}
			if (count == 0) {
				return null;
			}
		}
		return new String[] { didl(entries.toString()), String.valueOf(count) };
	}

	// ---------------- SOAP ----------------

	private static String argument(String body, String name) {
		Matcher matcher = Pattern.compile("<(?:\\w+:)?" + name + ">(.*?)</(?:\\w+:)?" + name + ">", Pattern.DOTALL).matcher(body);
		return matcher.find() ? unescape(matcher.group(1)) : "";
	}

	private static String response(String service, String action, String... outArguments) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i + 1 < outArguments.length; i += 2) {
			out.append("<").append(outArguments[i]).append(">").append(escape(outArguments[i + 1])).append("</").append(outArguments[i])
					.append(">");
		}
		return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + "Response xmlns:u=\"urn:schemas-upnp-org:"
				+ "service:" + service + ":1\">" + out + "</u:" + action + "Response></s:Body></s:Envelope>";
	}

	private static int clamp(String value, int min, int max) {
		return Math.max(min, Math.min(max, Integer.parseInt(value.trim())));
	}

	/** The SOAP answer, after doing what the action asks; null refuses it. */
	private synchronized String soap(Player player, String service, String action, String body) {
		// InstanceID is never read, so any value acts on the one transport. UPnP AVTransport and
		// RenderingControl refuse an unknown instance with an Invalid InstanceID error.
		String channel = argument(body, "Channel");
		String logged = player.name + " " + action;
		if (!action.startsWith("Get") && !action.equals("Browse")) {
			// the position so far, before the action changes how it runs on
			positionS = position();
			positionAt = System.currentTimeMillis();
		}
		switch (action) {
			case "GetVolume":
				return response(service, action, "CurrentVolume", String.valueOf(player.volume));
			case "GetMute":
				return response(service, action, "CurrentMute", player.mute ? "1" : "0");
			case "GetTransportInfo":
				return response(service, action, "CurrentTransportState", transportState, "CurrentTransportStatus", "OK", "CurrentSpeed", "1");
			case "GetTransportSettings":
				return response(service, action, "PlayMode", playMode, "RecQualityMode", "NOT_IMPLEMENTED");
			case "GetPositionInfo":
				return response(service, action, "Track", String.valueOf(queueIndex + 1), "TrackDuration",
						time(Integer.parseInt(tracks.get(currentTrackId)[4])), "TrackMetaData",
						didl(item(currentTrackId, "Q:0/" + (queueIndex + 1), "Q:0")), "TrackURI", tracks.get(currentTrackId)[3], "RelTime",
						time(position()), "AbsTime", "NOT_IMPLEMENTED", "RelCount", "2147483647", "AbsCount", "2147483647");
			case "GetLastIndexChange":
				return response(service, action, "LastIndexChange", "S:1");
			case "Browse":
				String[] result = browse(argument(body, "ObjectID"));
				if (result == null) {
					return null;
				}
				logged += " " + argument(body, "ObjectID");
				received.add(logged);
				System.out.println("SONOS " + logged);
				return response(service, action, "Result", result[0], "NumberReturned", result[1], "TotalMatches", result[1], "UpdateID", "1");
			case "SetVolume":
				int volume = clamp(argument(body, "DesiredVolume"), 0, 100);
				if (channel.equals("LF")) {
					player.lf = volume;
				} else if (channel.equals("RF")) {
					player.rf = volume;
				} else {
					player.volume = volume;
				}
				logged += " " + channel + " " + volume;
				break;
			case "SetRelativeVolume":
				player.volume = clamp(String.valueOf(player.volume + Integer.parseInt(argument(body, "Adjustment"))), 0, 100);
				logged += " " + argument(body, "Adjustment");
				break;
			case "SetMute":
				player.mute = "1".equals(argument(body, "DesiredMute"));
				logged += " " + argument(body, "DesiredMute");
				break;
			case "SetBass":
				player.bass = clamp(argument(body, "DesiredBass"), -10, 10);
				logged += " " + player.bass;
				break;
			case "SetTreble":
				player.treble = clamp(argument(body, "DesiredTreble"), -10, 10);
				logged += " " + player.treble;
				break;
			case "SetLoudness":
				player.loudness = "1".equals(argument(body, "DesiredLoudness"));
				logged += " " + argument(body, "DesiredLoudness");
				break;
			case "Play":
				transportState = "PLAYING";
				break;
			case "Pause":
				transportState = "PAUSED_PLAYBACK";
				break;
			case "Next":
			case "Previous":
				queueIndex = (queueIndex + (action.equals("Next") ? 1 : queue.size() - 1)) % queue.size();
				currentTrackId = queue.get(queueIndex);
				positionS = 0;
				positionAt = System.currentTimeMillis();
				break;
			case "Seek":
				String target = argument(body, "Target");
				if (argument(body, "Unit").equals("TRACK_NR")) {
					queueIndex = clamp(target, 1, queue.size()) - 1;
					currentTrackId = queue.get(queueIndex);
					positionS = 0;
				} else {
					String[] parts = target.split(":");
					positionS = Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
				}
				positionAt = System.currentTimeMillis();
				logged += " " + argument(body, "Unit") + " " + target;
				break;
			case "SetPlayMode":
				// Any text is stored as the play mode. A real player refuses a mode it does not
				// support with a SOAP error.
				playMode = argument(body, "NewPlayMode");
				logged += " " + playMode;
				break;
			case "SetCrossfadeMode":
				crossfade = "1".equals(argument(body, "CrossfadeMode"));
				logged += " " + argument(body, "CrossfadeMode");
				break;
			case "SetAVTransportURI":
				currentUri = argument(body, "CurrentURI");
				// A URI that matches no track still becomes currentUri, but the playing track
				// stays as it was. A URI that matches is taken up without the queue or queueIndex
				// being changed.
				for (Map.Entry<String, String[]> track : tracks.entrySet()) {
					if (track.getValue()[3].equals(currentUri)) {
						currentTrackId = track.getKey();
					}
				}
				positionS = 0;
				positionAt = System.currentTimeMillis();
				logged += " " + currentUri;
				break;
			default:
				return null;
		}
		changed();
		log(logged);
		return response(service, action);
	}
}
