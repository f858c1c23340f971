/*
 * Drives a device from a JSON profile text. commands() parses the profile lazily and, in the same
 * step, creates the main-thread handler and a single-thread sender executor; every other path
 * calls it before touching those fields. Key presses map to command names through FEATURES, or
 * through an extra key's text or name, and are queued on the sender, so they reach the device one
 * at a time and in order. Connection callbacks are posted to the main thread. Only a TCP profile
 * that asks for a permanent connection keeps its socket between commands. Mute is the only state
 * tracked, and it is tracked locally.
 */
package com.cynolio.wifi.generic;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.cynolio.wifi.ImageHoldingObject;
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
import com.cynolio.wifi.callbacks.OnWifiImageLoadListener;
import com.cynolio.wifi.callbacks.OnWifiRemoteStateChangeListener;
import com.cynolio.wifi.util.Debug;
import com.cynolio.wifi.xbmc.HttpConnectionUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A remote driven by a JSON device profile: each feature and extra key is sent as the profile's
 * command of the same name. "http" profiles hold the Base64 of a URL path, sent as a GET to the
 * device; "tcp" profiles hold raw text, sent to the device's port after preProcessRawCommand.
 */
public class GenericWifiRemote extends WifiRemote {
	/**
	 * Passed to onConnectFailed when the device answers the connect command without the expected
	 * response text.
	 */
	private static final int INTERNAL_ERROR = 0;
	/**
	 * Passed to onConnectFailed when any I/O step of connecting throws.
	 */
	private static final int NOT_FOUND = 1;
	/**
	 * Used both as the connect timeout and as the read timeout on every TCP socket.
	 */
	private static final int TIMEOUT_MS = 3000;
	/** The profile command names that each feature is sent as, the first one the profile has. */
	private static final Map<WifiFeature, String[]> FEATURES = new EnumMap<WifiFeature, String[]>(WifiFeature.class);

	static {
		FEATURES.put(WifiFeature.KEY_POWEROFF, new String[] { "POWER OFF" });
		FEATURES.put(WifiFeature.KEY_VOLUME_UP, new String[] { "VOLUME UP" });
		FEATURES.put(WifiFeature.KEY_VOLUME_DOWN, new String[] { "VOLUME DOWN" });
		// Alternatives are tried in order, so a profile holding both "MUTE" and "MUTE TOGGLE"
		// sends "MUTE".
		FEATURES.put(WifiFeature.KEY_MUTE, new String[] { "MUTE", "MUTE TOGGLE" });
		FEATURES.put(WifiFeature.KEY_CHANNEL_UP, new String[] { "CHANNEL UP" });
		FEATURES.put(WifiFeature.KEY_CHANNEL_DOWN, new String[] { "CHANNEL DOWN" });
		FEATURES.put(WifiFeature.KEY_INPUT, new String[] { "INPUT" });
		FEATURES.put(WifiFeature.KEY_ARROW_UP, new String[] { "ARROW UP" });
		FEATURES.put(WifiFeature.KEY_ARROW_DOWN, new String[] { "ARROW DOWN" });
		FEATURES.put(WifiFeature.KEY_ARROW_LEFT, new String[] { "ARROW LEFT" });
		FEATURES.put(WifiFeature.KEY_ARROW_RIGHT, new String[] { "ARROW RIGHT" });
		FEATURES.put(WifiFeature.KEY_SELECT, new String[] { "OK" });
		FEATURES.put(WifiFeature.KEY_BACK, new String[] { "BACK", "RETURN" });
		FEATURES.put(WifiFeature.KEY_EXIT, new String[] { "EXIT" });
		FEATURES.put(WifiFeature.KEY_HOME, new String[] { "HOME" });
		FEATURES.put(WifiFeature.KEY_MENU, new String[] { "MENU" });
		FEATURES.put(WifiFeature.KEY_INFO, new String[] { "INFO" });
		FEATURES.put(WifiFeature.KEY_RECORD, new String[] { "REC", "RECORD" });
		FEATURES.put(WifiFeature.KEY_RED, new String[] { "RED" });
		FEATURES.put(WifiFeature.KEY_GREEN, new String[] { "GREEN" });
		FEATURES.put(WifiFeature.KEY_YELLOW, new String[] { "YELLOW" });
		FEATURES.put(WifiFeature.KEY_BLUE, new String[] { "BLUE" });
		FEATURES.put(WifiFeature.KEY_PLAY, new String[] { "PLAY" });
		FEATURES.put(WifiFeature.KEY_PAUSE, new String[] { "PAUSE" });
		FEATURES.put(WifiFeature.KEY_STOP, new String[] { "STOP" });
		FEATURES.put(WifiFeature.KEY_FAST_FORWARD, new String[] { "FAST FWD" });
		FEATURES.put(WifiFeature.KEY_FAST_BACKWARD, new String[] { "REWIND" });
		FEATURES.put(WifiFeature.SCROLL_ASPECT_RATIO, new String[] { "ASPECT TOGGLE" });
		FEATURES.put(WifiFeature.SET_SPECIFIC_VOLUME, new String[] { "VOLUME" });
	}

	/**
	 * One profile entry. Every field comes from optString, so a missing key reads as empty text
	 * instead of null.
	 */
	private static class Command {
		String name;
		String data;
		String format;
		String id;
	}

	/**
	 * Only this text is needed to rebuild the remote. The transient fields are null after
	 * deserialization, and commands() rebuilds them on first use.
	 */
	private final String jsonProfile;
	private transient Map<String, Command> commands;
	private transient JSONObject profile;
	private transient Handler mainHandler;
	private transient ExecutorService sender;
	/**
	 * Holds the socket only for permanent-connection TCP profiles. The sender thread sets it,
	 * while closeConnection can clear it from the caller's thread.
	 */
	private transient volatile Socket connection;
	/**
	 * Set from the outcome of connect on the sender thread, and cleared by stopDeviceConnection.
	 */
	private volatile boolean connected;
	/**
	 * A local guess that flips on each mute key press; the device is never asked.
	 */
	private volatile boolean muted;

	public GenericWifiRemote(String jsonProfile) {
		this.jsonProfile = jsonProfile;
	}

	/**
	 * The profile's commands by their upper-case name; the first of two commands with one name
	 * wins.
	 */
	private synchronized Map<String, Command> commands() {
		// Synchronized, so two threads racing on first use parse the profile and create the
		// executor only once.
		if (commands == null) {
			commands = new LinkedHashMap<String, Command>();
			try {
				profile = new JSONObject(jsonProfile);
				JSONArray list = profile.getJSONArray("commands");
				for (int i = 0; i < list.length(); i++) {
					JSONObject json = list.getJSONObject(i);
					Command command = new Command();
					command.name = json.optString("name");
					command.data = json.optString("data");
					command.format = json.optString("format");
					command.id = json.optString("id");
					// Names are upper-cased with Locale.US, so "Power Off" and "POWER OFF" fall on
					// one key regardless of the phone's locale.
					if (!commands.containsKey(command.name.toUpperCase(Locale.US))) {
						commands.put(command.name.toUpperCase(Locale.US), command);
					}
				}
			} catch (JSONException e) {
				// A malformed profile keeps any commands read before the error. The empty profile
				// then makes the remote use HTTP on port 80, unless a port is stored on the
				// remote.
				Debug.e("GenericWifiRemote", "bad profile: " + e);
				profile = new JSONObject();
			}
			mainHandler = new Handler(Looper.getMainLooper());
			sender = Executors.newSingleThreadExecutor();
		}
		return commands;
	}

	private boolean isTcp() {
		commands();
		// Any protocol other than exactly "tcp", including a missing one, is handled as HTTP.
		return "tcp".equals(profile.optString("protocol"));
	}

	private int port() {
		commands();
		// A port stored on the remote wins over the profile's port. For example, a stored 0 with a
		// profile port of 23 gives 23, while a stored 8080 gives 8080.
		return getPort() > 0 ? getPort() : profile.optInt("port", 80);
	}

	private Command command(String name) {
		// A null name finds nothing. Lookups are upper-cased in the same way the keys were.
		return name == null ? null : commands().get(name.toUpperCase(Locale.US));
	}

	private Command command(WifiFeature feature) {
		String[] names = FEATURES.get(feature);
		if (names != null) {
			for (String name : names) {
				// Returns the first alias the profile defines, and null if it defines none of
				// them.
				if (command(name) != null) {
					return command(name);
				}
			}
		}
		return null;
	}

	/**
	 * Turns the profile's markers into what the device reads: "&lt;cr&gt;" into a carriage
	 * return. A command's value has already replaced its "&lt;value&gt;" marker.
	 */
	public String preProcessRawCommand(String rawCmd) {
		// Only the carriage-return marker is handled here. For example, "PWR0<cr>" becomes
		// "PWR0\r".
		return rawCmd.replace("<cr>", "\r");
	}

	/**
	 * Sends one command and returns the device's answer: the body of the GET for "http"
	 * profiles, the text up to the first carriage return for "tcp" ones.
	 */
	private String transmit(Command command, String value) throws IOException {
		if (!isTcp()) {
			// With format "raw" the data is the path itself; any other format is decoded from
			// Base64 as UTF-8 text.
			String path = "raw".equals(command.format) ? command.data
					: new String(Base64.decode(command.data, Base64.DEFAULT), StandardCharsets.UTF_8);
			// In HTTP profiles the value argument is ignored, and the response body is the answer.
			return HttpConnectionUtils.readFromUrl("http://" + getIpAddress() + ":" + port() + "/" + path);
		}
		// The value is substituted before markers are expanded. For example, data "VOL
		// <value><cr>" with value 25 is sent as "VOL 25\r".
		String raw = preProcessRawCommand(value == null ? command.data : command.data.replace("<value>", value));
		Socket socket = connection;
		boolean permanent = profile.optBoolean("permanent_connection", false);
		// Reuses a kept socket while it is open. Otherwise it opens a new one and keeps it only
		// when the profile asks for a permanent connection.
		if (socket == null || socket.isClosed()) {
			socket = new Socket();
			socket.connect(new InetSocketAddress(getIpAddress(), port()), TIMEOUT_MS);
			socket.setSoTimeout(TIMEOUT_MS);
			if (permanent) {
				connection = socket;
			}
		}
		try {
			OutputStream out = socket.getOutputStream();
			out.write(raw.getBytes(StandardCharsets.US_ASCII));
			out.flush();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			int c;
			// Reads one byte at a time until a carriage return or end of stream; the carriage
			// return itself is not part of the answer.
			while ((c = in.read()) != -1 && c != '\r') {
				answer.write(c);
			}
			return answer.toString("US-ASCII");
		} catch (SocketTimeoutException e) {
			return "";
		} finally {
			// A socket that is not permanent is closed after each command, even when the command
			// fails. A permanent one stays open for the next command.
			if (!permanent) {
				socket.close();
			}
		}
	}

	private void send(final Command command, final String value) {
		// A command the profile lacks arrives here as null and is silently skipped.
		if (command == null) {
			return;
		}
		commands();
		// The single-thread executor keeps commands in press order and stops two commands from
		// writing to the kept socket at once.
		sender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Debug.d("GenericWifiRemote", command.name + " -> " + transmit(command, value));
				} catch (IOException e) {
					Debug.e("GenericWifiRemote", command.name + " failed: " + e);
					// Dropping the kept socket after an I/O error makes the next command open a
					// fresh one.
					closeConnection();
				}
			}
		});
	}

	private void closeConnection() {
		Socket socket = connection;
		// The field is detached before the close, so later sends open a new socket. Errors from
		// the close are ignored.
		connection = null;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Sends the profile's connect command (by id), or only reaches the device's port when there is
	 * none; an expected connect response must be in the answer. The callback runs on the main
	 * thread.
	 */
	@Override
	public void connect(final OnWifiConnectCallback callback) {
		// Called first so that the sender and profile exist. The old socket is then closed, so a
		// reconnect starts from a fresh socket.
		commands();
		closeConnection();
		sender.execute(new Runnable() {
			@Override
			public void run() {
				// -1 stands for success. Otherwise the value is one of the failure reasons.
				int result = -1;
				try {
					Command connectCommand = null;
					// Scans every command without stopping early, so when several share the
					// connect id, the last one is used.
					for (Command command : commands.values()) {
						if (command.id.equals(profile.optString("connect_command"))) {
							connectCommand = command;
						}
					}
					if (connectCommand != null) {
						String answer = transmit(connectCommand, null);
						// The device's answer must contain the profile's connect_response text, or
						// the connect counts as an internal error.
						if (!answer.contains(profile.optString("connect_response"))) {
							result = INTERNAL_ERROR;
						}
					} else if (isTcp()) {
						// With no connect command, a TCP profile only checks that the port accepts
						// a connection. It keeps that socket if the profile is permanent.
						Socket socket = new Socket();
						socket.connect(new InetSocketAddress(getIpAddress(), port()), TIMEOUT_MS);
						if (profile.optBoolean("permanent_connection", false)) {
							socket.setSoTimeout(TIMEOUT_MS);
							connection = socket;
						} else {
							socket.close();
						}
					} else {
						// For HTTP only the failure matters. The body of the GET to the root path
						// is discarded.
						HttpConnectionUtils.readFromUrl("http://" + getIpAddress() + ":" + port() + "/");
					}
				} catch (IOException e) {
					result = NOT_FOUND;
				}
				// Written on the sender thread before the callback is posted, so isConnected
				// already holds the outcome when the callback runs.
				connected = result == -1;
				final int reason = result;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (reason == -1) {
							callback.onDeviceConnected();
						} else {
							callback.onConnectFailed(reason);
						}
					}
				});
			}
		});
	}

	@Override
	public void disconnect() {
		stopDeviceConnection();
	}

	@Override
	public void stopDeviceConnection() {
		connected = false;
		closeConnection();
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public void sendButtonKey(WifiFeature button) {
		if (button == WifiFeature.KEY_MUTE) {
			// The flag flips even when the profile has no mute command and nothing is sent.
			muted = !muted;
		}
		send(command(button), null);
	}

	/**
	 * Sent as the command named like the key's text value ("digit_5" as "DIGIT 5") or, failing
	 * that, like the key's name.
	 */
	@Override
	public void sendExtraKey(WifiExtraKey key) {
		// A null text value skips straight to the lookup by the key's name.
		Command command = key.getTextValue() == null ? null : command(key.getTextValue().replace('_', ' '));
		send(command != null ? command : command(key.getName()), null);
	}

	@Override
	public void setVolume(int volume) {
		// Only TCP profiles use the value, putting it in place of "<value>". HTTP profiles send
		// the command's path unchanged.
		send(command(WifiFeature.SET_SPECIFIC_VOLUME), String.valueOf(volume));
	}

	@Override
	public void scrollAspectRatio() {
		send(command(WifiFeature.SCROLL_ASPECT_RATIO), null);
	}

	/**
	 * The profile's commands that no feature sends, as extra keys named like the command.
	 */
	@Override
	public List<WifiExtraKey> getExtraKeys() {
		// Holds the command each feature resolves to, with nulls for unmapped features. Command
		// has no equals, so contains matches by identity. With both MUTE and MUTE TOGGLE defined,
		// KEY_MUTE uses MUTE, so MUTE TOGGLE becomes an extra key.
		List<Command> byFeature = new ArrayList<Command>();
		for (WifiFeature feature : FEATURES.keySet()) {
			byFeature.add(command(feature));
		}
		List<WifiExtraKey> keys = new ArrayList<WifiExtraKey>();
		for (Command command : commands().values()) {
			if (!byFeature.contains(command)) {
				// The name is also the text value, so sendExtraKey finds the command again. If the
				// name holds an underscore, the text lookup misses and the lookup by name
				// succeeds.
				keys.add(new WifiExtraKey(command.name.hashCode(), command.name, command.name));
			}
		}
		return keys;
	}

	@Override
	public ArrayList<WifiFeature> getSupportedFeatures() {
		// Follows WifiFeature's declaration order, since EnumMap iterates its keys that way. The
		// two extra-key features are always added at the end.
		ArrayList<WifiFeature> features = new ArrayList<WifiFeature>();
		for (WifiFeature feature : FEATURES.keySet()) {
			if (command(feature) != null) {
				features.add(feature);
			}
		}
		features.add(WifiFeature.SEND_EXTRA_KEY);
		features.add(WifiFeature.GET_EXTRA_KEYS);
		return features;
	}

	@Override
	public boolean isFeatureSupported(WifiFeature wifiFeature) {
		// Rebuilds the whole feature list on every call.
		return getSupportedFeatures().contains(wifiFeature);
	}

	@Override
	public WifiRemoteState getRemoteState() {
		// Only the mute flag is filled in; the rest of the state keeps its defaults.
		WifiRemoteState state = new WifiRemoteState();
		state.setMuted(muted);
		return state;
	}

	// -------------------------------------------
	// |  What a profile's commands cannot do    |
	// -------------------------------------------

	@Override
	public void sendKeyboardKey(char key) {
	}

	@Override
	public void sendText(String sentence) {
	}

	@Override
	public TrackInfo getCurrentTrack() {
		return null;
	}

	@Override
	public List<WifiUnit> getAvailableUnits() {
		// Returns a new empty list on each call.
		return new ArrayList<WifiUnit>();
	}

	@Override
	public void registerTrackInfoUpdates(OnTrackInfoUpdateListener callback) {
	}

	@Override
	public void unregisterTrackInfoUpdates(OnTrackInfoUpdateListener callback) {
	}

	@Override
	public void registerWifiStateUpdates(OnWifiRemoteStateChangeListener callback) {
	}

	@Override
	public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener callback) {
	}

	@Override
	public void playTrack(TrackInfo track) {
	}

	@Override
	public void seek(int position) {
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
	public void toggleFullscreen() {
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
	public void browse(WifiFolder folder, OnPlaylistLoadListener callback) {
		// Fails at once on the caller's thread with code 0, rather than posting to the main
		// thread.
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
