/*
 * Drives LgTvWiFiRemote through RemoteType.LG_TV against one LgTvStandIn server, with SSDP
 * discovery pointed at it before it starts. Discovery yields two lines per TV, and the second, the
 * extra data, seeds a remote that pairs by PIN: connect returns 4 until the PIN shown on the TV is
 * set as the password. connected() does this once and keeps the resulting extra data, which then
 * holds the client key, in pairedExtraData. Later calls reconnect with it and wait for the inputs
 * and state to load. The tests then send keys, text, bus key events and mouse moves, and compare
 * the TV's received commands in order through tvReceives.
 */
package com.cynolio.wifi.lgtv;

import android.view.KeyEvent;

import com.connectsdk16.discovery.DiscoveryManager;
import com.cynolio.wifi.OttoBus;
import com.cynolio.wifi.RemoteType;
import com.cynolio.wifi.TrackInfo;
import com.cynolio.wifi.WifiExtraKey;
import com.cynolio.wifi.WifiFeature;
import com.cynolio.wifi.WifiFolder;
import com.cynolio.wifi.WifiRemote;
import com.cynolio.wifi.callbacks.OnPlaylistLoadListener;
import com.cynolio.wifi.callbacks.OnPlaylistsLoadedListener;
import com.cynolio.wifi.ottoevents.RemoteActivityKeyUpEvent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import lgtv.LgTvStandIn;
import wifi.control.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The LG webOS remote against the stand-in TV, created, discovered, paired and driven the way a
 * caller does it.
 */
@RunWith(RobolectricTestRunner.class)
public class LgTvWiFiRemoteTest {
	/**
	 * Started once for the class; connected() clears its received list after each connect.
	 */
	private static LgTvStandIn tv;
	/** The stored details of a paired TV, shared by the tests after pairing. */
	private static String pairedExtraData;

	@BeforeClass
	public static void startTv() throws Exception {
		// SSDP searches go to this host and port, so discovery finds this TV.
		System.setProperty(DiscoveryManager.SSDP_ADDRESS_PROPERTY, LgTvStandIn.HOST + ":" + LgTvStandIn.SSDP_PORT);
		tv = LgTvStandIn.startShared();
	}

	/** "ip:port mac name type", then the extra data, for each TV found. */
	public static List<String> discover() {
		return Host.discoverAll(RemoteType.LG_TV);
	}

	/**
	 * The address, default port and extra data are all set before Host.connect.
	 */
	public static WifiRemote remote(String extraData) {
		WifiRemote remote = RemoteType.LG_TV.createWifiRemote(RuntimeEnvironment.getApplication());
		remote.setIpAddress(LgTvStandIn.HOST);
		remote.setPort(RemoteType.LG_TV.getDefaultPort());
		remote.setExtraData(extraData);
		return remote;
	}

	/** A remote connected with the stored client key, its state loaded. */
	private static WifiRemote connected() {
		// Pairs on the first call only. Connecting with the discovered extra data gives 4 and
		// shows a PIN on the TV; with that PIN as the password, the second connect returns null
		// and the extra data holds the client key.
		if (pairedExtraData == null) {
			WifiRemote remote = remote(discover().get(1));
			assertEquals(Integer.valueOf(4), Host.connect(remote, LgTvStandIn.HOST, 3000));
			remote.setPassword(tv.shownPin());
			assertNull(Host.connect(remote, LgTvStandIn.HOST, 3000));
			pairedExtraData = remote.getExtraData();
			remote.disconnect();
		}
		WifiRemote remote = remote(pairedExtraData);
		assertNull(Host.connect(remote, LgTvStandIn.HOST, 3000));
		// The four inputs and the remote state arrive after connecting, so the test waits for both
		// before clearing the TV's log.
		assertTrue(Host.waitFor(() -> remote.getAvailableUnits().size() == 4 && remote.getRemoteState() != null, 5000));
		tv.received.clear();
		return remote;
	}

	private static void tvReceives(String... expected) {
		Host.assertReceived(tv.received, expected);
	}

	@Test
	public void discoveryReportsTheTvAndStops() {
		List<String> found = discover();
		assertEquals(2, found.size());
		// The MAC field is empty, which leaves two spaces after the port in "ip:port mac name
		// type".
		assertEquals("127.0.0.1:3000  " + LgTvStandIn.NAME + " LG_TV", found.get(0));
		assertTrue(found.get(1).contains("\"class\":\"WebOSTVService\""));
	}

	@Test
	public void pinPairingKeepsTheClientKey() {
		WifiRemote remote = remote(discover().get(1));
		assertEquals(Integer.valueOf(4), Host.connect(remote, LgTvStandIn.HOST, 3000));
		String pin = tv.shownPin();
		// Picks a PIN other than the shown one: "000000", or "000001" if "000000" is the one
		// shown.
		remote.setPassword(pin.equals("000000") ? "000001" : "000000");
		assertEquals(Integer.valueOf(4), Host.connect(remote, LgTvStandIn.HOST, 3000));
		assertFalse(remote.isConnected());
		remote.setPassword(pin);
		assertNull(Host.connect(remote, LgTvStandIn.HOST, 3000));
		assertTrue(remote.isConnected());
		assertTrue(remote.getExtraData().contains("clientKey"));
		assertEquals("WebOS", remote.getRemoteTypeNiceFormat());

		// a restart: the stored details, no PIN
		WifiRemote restarted = remote(remote.getExtraData());
		assertNull(Host.connect(restarted, LgTvStandIn.HOST, 3000));
		assertTrue(restarted.isConnected());
		// connected, its state reset: connect answers at once
		((LgTvWiFiRemote) restarted).setState(LgTvWiFiRemote.State.INITIAL);
		assertNull(Host.connect(restarted, LgTvStandIn.HOST, 3000));
		remote.disconnect();
		restarted.disconnect();
	}

	@Test
	public void keysReachTheTv() {
		WifiRemote remote = connected();
		for (WifiFeature key : new WifiFeature[] { WifiFeature.KEY_ARROW_UP, WifiFeature.KEY_ARROW_DOWN, WifiFeature.KEY_ARROW_LEFT,
				WifiFeature.KEY_ARROW_RIGHT, WifiFeature.KEY_SELECT, WifiFeature.KEY_BACK, WifiFeature.KEY_MENU,
				WifiFeature.KEY_EXIT, WifiFeature.KEY_INFO, WifiFeature.KEY_DASH, WifiFeature.KEY_RECORD, WifiFeature.KEY_RED,
				WifiFeature.KEY_HOME }) {
			// Each button becomes one message, with KEY_SELECT sent as "CLICK" and KEY_MENU as
			// "KEY QMENU".
			remote.sendButtonKey(key);
		}
		for (String extra : new String[] { "button_green", "button_yellow", "button_blue", "button_dash", "button_rec" }) {
			// The extras button_dash and button_rec repeat "KEY DASH" and "KEY RECORD", already
			// sent by the buttons. The digit key carries 7 as its fourth argument and arrives as
			// "KEY 7".
			remote.sendExtraKey(new WifiExtraKey(extra.hashCode(), extra, extra));
		}
		remote.sendExtraKey(new WifiExtraKey("DIGIT_7".hashCode(), "7", "digit_7", 7));
		tvReceives("KEY UP", "KEY DOWN", "KEY LEFT", "KEY RIGHT", "CLICK", "KEY BACK", "KEY QMENU", "KEY EXIT", "KEY INFO",
				"KEY DASH", "KEY RECORD", "KEY RED", "KEY HOME", "KEY GREEN", "KEY YELLOW", "KEY BLUE", "KEY DASH", "KEY RECORD", "KEY 7");

		for (WifiFeature key : new WifiFeature[] { WifiFeature.KEY_PLAY, WifiFeature.KEY_PAUSE, WifiFeature.KEY_STOP,
				WifiFeature.KEY_FAST_FORWARD, WifiFeature.KEY_FAST_BACKWARD, WifiFeature.KEY_VOLUME_UP, WifiFeature.KEY_VOLUME_DOWN,
				WifiFeature.KEY_CHANNEL_UP, WifiFeature.KEY_CHANNEL_DOWN }) {
			remote.sendButtonKey(key);
			Host.waitFor(() -> false, 100);
		}
		remote.setVolume(42);
		// The volume wait is not asserted, but the setVolume command is still checked below.
		Host.waitFor(() -> remote.getRemoteState().getVolume() == 42, 5000);
		boolean muted = remote.getRemoteState().isMuted();
		// Mute toggles: the first press sends the opposite of the current state, and the second
		// sends it back.
		remote.sendButtonKey(WifiFeature.KEY_MUTE);
		assertTrue(Host.waitFor(() -> remote.getRemoteState().isMuted() != muted, 5000));
		remote.sendButtonKey(WifiFeature.KEY_MUTE);
		assertTrue(Host.waitFor(() -> remote.getRemoteState().isMuted() == muted, 5000));
		remote.sendButtonKey(WifiFeature.KEY_POWEROFF);
		tvReceives("media.controls/play", "media.controls/pause", "media.controls/stop", "media.controls/fastForward",
				"media.controls/rewind", "audio/volumeUp", "audio/volumeDown", "tv/channelUp", "tv/channelDown",
				"audio/setVolume {\"volume\":42}", "audio/setMute {\"mute\":" + !muted + "}", "audio/setMute {\"mute\":" + muted + "}",
				"system/turnOff");
		remote.disconnect();
	}

	/**
	 * Loads the first folder from getAllPlaylists when apps is true, otherwise the current
	 * playlist. Failure callbacks are ignored, so a failure shows up as the 5 s wait timing out.
	 */
	private static WifiFolder load(WifiRemote remote, boolean apps) {
		final WifiFolder[] folder = { null };
		if (apps) {
			remote.getAllPlaylists(new OnPlaylistsLoadedListener() {
				@Override
				public void onPlaylistsLoaded(List<WifiFolder> folders) {
					folder[0] = folders.get(0);
				}

				@Override
				public void onPlaylistsLoadFailed(int error) {
				}
			});
		} else {
			remote.getCurrentPlaylist(new OnPlaylistLoadListener() {
				@Override
				public void onPlaylistLoaded(WifiFolder loaded) {
					folder[0] = loaded;
				}

				@Override
				public void onPlaylistLoadFailed(int error) {
				}
			});
		}
		assertTrue(Host.waitFor(() -> folder[0] != null, 5000));
		return folder[0];
	}

	/**
	 * Finds a track by title and fails the test, naming the folder, if the title is absent.
	 */
	private static TrackInfo track(WifiFolder folder, String name) {
		for (TrackInfo track : folder.getTracks()) {
			if (name.equals(track.getTrack())) {
				return track;
			}
		}
		throw new AssertionError(name + " not in " + folder.getTitle());
	}

	@Test
	public void channelsListPlayAndFollowTheCurrentOne() {
		WifiRemote remote = connected();
		remote.registerTrackInfoUpdates(track -> {
		});
		assertTrue(Host.waitFor(() -> remote.getCurrentTrack() != null && remote.getCurrentTrack().getTrack() != null, 5000));
		WifiFolder channels = load(remote, false);
		assertEquals("CHANNELS", channels.getTitle());
		assertEquals(3, channels.getTracks().size());
		TrackInfo nature = track(channels, "Nature One");
		// The channel path "9-1" is sent as channelId "1_9_1".
		assertEquals("9-1", nature.getTrackPath());
		remote.playTrack(nature);
		tvReceives("tv/openChannel {\"channelId\":\"1_9_1\"}");
		// Within up to 10 s, the current track must show "Wild Rivers" as the track, the channel
		// name as the artist and "9" as the path.
		assertTrue(Host.waitFor(() -> "Wild Rivers".equals(remote.getCurrentTrack().getTrack()), 10000));
		assertEquals("Nature One", remote.getCurrentTrack().getArtist());
		assertEquals("9", remote.getCurrentTrack().getTrackPath());
		remote.disconnect();
	}

	@Test
	public void appsListLaunchAndShowTheRunningOne() {
		WifiRemote remote = connected();
		// A copy-on-write list, because the update callback appends while the test streams over
		// it.
		List<TrackInfo> shown = new java.util.concurrent.CopyOnWriteArrayList<TrackInfo>();
		remote.registerTrackInfoUpdates(shown::add);
		WifiFolder apps = load(remote, true);
		assertEquals("APPLICATIONS", apps.getTitle());
		// Launching by app title sends the app's id, and the running app then shows up as an
		// APPLICATION track.
		remote.playTrack(track(apps, "Web Browser"));
		tvReceives("system.launcher/launch {\"id\":\"com.webos.app.browser\"}");
		assertTrue(Host.waitFor(() -> shown.stream().anyMatch(track -> "Web Browser".equals(track.getTrackPath())
				&& track.getType() == TrackInfo.Type.APPLICATION), 5000));
		// Each of the three app extras launches by id, 100 ms apart.
		for (String extra : new String[] { "button_hulu", "button_youtube", "button_netflix" }) {
			remote.sendExtraKey(new WifiExtraKey(extra.hashCode(), extra, extra));
			Host.waitFor(() -> false, 100);
		}
		tvReceives("system.launcher/launch {\"id\":\"hulu\"}", "system.launcher/launch {\"id\":\"youtube.leanback.v4\"}",
				"system.launcher/launch {\"id\":\"netflix\"}");
		assertTrue(Host.waitFor(() -> shown.stream().anyMatch(track -> "Netflix".equals(track.getTrackPath())), 5000));
		remote.disconnect();
	}

	@Test
	public void inputsPickerAnd3D() {
		WifiRemote remote = connected();
		assertEquals("Live TV", remote.getAvailableUnits().get(0).getName());
		assertEquals("HDMI_2", remote.getAvailableUnits().get(2).getId());
		// An input key built by hand, named "input_" plus the input id, switches to that input.
		remote.sendExtraKey(new WifiExtraKey("input_HDMI_2".hashCode(), "HDMI 2", "input_HDMI_2"));
		tvReceives("tv/switchInput {\"inputId\":\"HDMI_2\"}");
		for (WifiExtraKey key : remote.getExtraKeys()) {
			if (key.getName().equals("HDMI 1")) {
				remote.sendExtraKey(key);
			}
		}
		tvReceives("tv/switchInput {\"inputId\":\"HDMI_1\"}");
		// The first KEY_INPUT launches the picker; the second, 300 ms later, closes it using the
		// session the TV last handed out.
		remote.sendButtonKey(WifiFeature.KEY_INPUT);
		tvReceives("system.launcher/launch {\"id\":\"com.webos.app.inputpicker\"}");
		Host.waitFor(() -> false, 300);
		remote.sendButtonKey(WifiFeature.KEY_INPUT);
		tvReceives("system.launcher/close {\"id\":\"com.webos.app.inputpicker\",\"sessionId\":\"session-" + sessionOf(tv) + "\"}");
		// 3D toggles from the TV's current state: if it is on, the remote sends set3DOff,
		// otherwise set3DOn.
		boolean on = tv.state().contains("3D on");
		remote.sendExtraKey(new WifiExtraKey("3D".hashCode(), "3D", "button_3d"));
		tvReceives("com.webos.service.tv.display/" + (on ? "set3DOff" : "set3DOn"));
		remote.disconnect();
	}

	/**
	 * lastSession() carries a "session-" prefix, which is stripped here and added back in the
	 * expected string.
	 */
	private static String sessionOf(LgTvStandIn tv) {
		return tv.lastSession().replace("session-", "");
	}

	@Test
	public void textAndKeyEventsReachTheTv() {
		WifiRemote remote = connected();
		remote.sendText("news");
		Host.waitFor(() -> false, 200);
		// Key-up events posted on OttoBus reach the TV as text edits: S inserts "s", DEL deletes
		// one character and ENTER sends enter.
		OttoBus.post(new RemoteActivityKeyUpEvent(KeyEvent.KEYCODE_S, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_S)));
		Host.waitFor(() -> false, 200);
		OttoBus.post(new RemoteActivityKeyUpEvent(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL)));
		Host.waitFor(() -> false, 200);
		OttoBus.post(new RemoteActivityKeyUpEvent(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)));
		tvReceives("com.webos.service.ime/insertText {\"text\":\"news\",\"replace\":0}",
				"com.webos.service.ime/insertText {\"text\":\"s\",\"replace\":0}", "com.webos.service.ime/deleteCharacters {\"count\":1}",
				"com.webos.service.ime/sendEnterKey");
		remote.disconnect();
		// After disconnect, a posted key-up must reach nothing, and the 300 ms wait gives it time
		// to show if it did.
		OttoBus.post(new RemoteActivityKeyUpEvent(KeyEvent.KEYCODE_S, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_S)));
		Host.waitFor(() -> false, 300);
		assertTrue(tv.received.isEmpty());
	}

	@Test
	public void mouseMovesAndClicks() {
		WifiRemote remote = connected();
		remote.mouseMoveCursor(30, -12);
		remote.mouseLeftTap();
		// A move is sent as two decimals, so 30 and -12 become "MOVE 30.0,-12.0". A left tap
		// arrives as "CLICK", like KEY_SELECT.
		tvReceives("MOVE 30.0,-12.0", "CLICK");
		remote.disconnect();
	}
}
