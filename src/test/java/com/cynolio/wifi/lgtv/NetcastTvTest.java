/*
 * Drives the library's LG remote against a Netcast-mode TV through discovery, PIN pairing, keys,
 * channels, apps, mouse and text, and checks the exact command lines the TV logged. The class-wide
 * setup points SSDP discovery at the TV's address and starts it before any test runs. connected()
 * pairs by PIN only on its first call, keeps the resulting extra data in a static field, and from
 * then on reconnects with that data alone. It then empties the TV's log, so each tvReceives call
 * compares only what the test itself sent, in order.
 */
package com.cynolio.wifi.lgtv;

import android.view.KeyEvent;

import com.connectsdk16.discovery.DiscoveryManager;
import com.cynolio.wifi.OttoBus;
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

import java.util.ArrayList;
import java.util.List;

import lgtv.LgTvStandIn;
import wifi.control.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The LG remote on a Netcast TV (the stand-in's Netcast mode), discovered, paired and driven the
 * way a caller does it.
 */
@RunWith(RobolectricTestRunner.class)
public class NetcastTvTest {
	/**
	 * One TV for the whole class; tests read its log and its shown PIN through it.
	 */
	private static LgTvStandIn tv;
	/**
	 * Null until the first connected() call pairs; being static, every later test in the class
	 * reconnects with it instead of pairing again.
	 */
	private static String pairedExtraData;

	@BeforeClass
	public static void startTv() throws Exception {
		// Must be set before any discovery runs, so the search goes to the TV's host and SSDP
		// port.
		System.setProperty(DiscoveryManager.SSDP_ADDRESS_PROPERTY, LgTvStandIn.NETCAST_HOST + ":" + LgTvStandIn.SSDP_PORT);
		tv = LgTvStandIn.startSharedNetcast();
	}

	/**
	 * Host.connect returns null once connected and the failure reason otherwise, waiting up to 10
	 * s; port 8080 is where discovery reports the TV.
	 */
	private static Integer connect(WifiRemote remote) {
		return Host.connect(remote, LgTvStandIn.NETCAST_HOST, 8080);
	}

	/** A remote connected with the stored pairing key. */
	private static WifiRemote connected() {
		// Pairing happens once: a connect without a password must fail with reason 4, and the PIN
		// the TV then shows becomes the password.
		if (pairedExtraData == null) {
			WifiRemote remote = LgTvWiFiRemoteTest.remote(LgTvWiFiRemoteTest.discover().get(1));
			assertEquals(Integer.valueOf(4), connect(remote));
			remote.setPassword(tv.shownPin());
			assertNull(connect(remote));
			// Taken while still connected, so it holds the outcome of the successful pairing.
			pairedExtraData = remote.getExtraData();
			remote.disconnect();
		}
		WifiRemote remote = LgTvWiFiRemoteTest.remote(pairedExtraData);
		assertNull(connect(remote));
		// Later code reads getRemoteState() without a null check, so a connection only counts once
		// that state has arrived (within 5 s).
		assertTrue(Host.waitFor(() -> remote.getRemoteState() != null, 5000));
		// A condition that never holds turns waitFor into a 700 ms pause that keeps idling the
		// main looper, so traffic from the connection itself reaches tv.received before the log is
		// cleared.
		Host.waitFor(() -> false, 700);
		tv.received.clear();
		return remote;
	}

	private static void tvReceives(String... expected) {
		// Waits up to 5 s until the log holds at least as many lines as expected, asserts the
		// exact list in order, then clears the log for the next check.
		Host.assertReceived(tv.received, expected);
	}

	@Test
	public void discoveryReportsTheNetcastTv() {
		List<String> found = LgTvWiFiRemoteTest.discover();
		assertEquals("127.0.0.2:8080  " + LgTvStandIn.NETCAST_NAME + " LG_TV", found.get(0));
		// The second discovery entry is what remote() builds a remote from, the same input as the
		// stored pairing data in connected().
		assertEquals("Netcast", LgTvWiFiRemoteTest.remote(found.get(1)).getRemoteTypeNiceFormat());
	}

	@Test
	public void pinPairingAndAStoredPairingKey() {
		WifiRemote remote = LgTvWiFiRemoteTest.remote(LgTvWiFiRemoteTest.discover().get(1));
		assertEquals(Integer.valueOf(4), connect(remote));
		String pin = tv.shownPin();
		// Picks a six-digit PIN that surely differs from the shown one: "000000" when the TV shows
		// anything else, "000001" when it shows "000000".
		remote.setPassword(pin.equals("000000") ? "000001" : "000000");
		// A wrong PIN fails with the same reason 4 as no PIN at all, and leaves the remote
		// disconnected.
		assertEquals(Integer.valueOf(4), connect(remote));
		assertFalse(remote.isConnected());
		remote.setPassword(pin);
		assertNull(connect(remote));
		assertTrue(remote.isConnected());
		remote.disconnect();

		// A fresh remote built only from the saved extra data must connect without any PIN.
		WifiRemote restarted = LgTvWiFiRemoteTest.remote(remote.getExtraData());
		assertNull(connect(restarted));
		assertTrue(restarted.isConnected());
		restarted.disconnect();
	}

	@Test
	public void keysVolumeMuteAndChannelsReachTheTv() {
		WifiRemote remote = connected();
		for (WifiFeature key : new WifiFeature[] { WifiFeature.KEY_ARROW_UP, WifiFeature.KEY_SELECT, WifiFeature.KEY_BACK,
				WifiFeature.KEY_HOME, WifiFeature.KEY_MENU, WifiFeature.KEY_EXIT, WifiFeature.KEY_INFO, WifiFeature.KEY_PLAY,
				WifiFeature.KEY_PAUSE, WifiFeature.KEY_FAST_FORWARD, WifiFeature.KEY_VOLUME_UP, WifiFeature.KEY_CHANNEL_DOWN }) {
			remote.sendButtonKey(key);
		}
		remote.sendExtraKey(new WifiExtraKey("button_red".hashCode(), "RED", "button_red"));
		remote.sendExtraKey(new WifiExtraKey("DIGIT_7".hashCode(), "7", "digit_7", 7));
		// One log line per key, in send order, using the TV's own key names: SELECT arrives as OK,
		// MENU as QUICK_MENU, the red button as RED and the digit key carrying 7 as 7.
		tvReceives("KEY UP", "KEY OK", "KEY BACK", "KEY HOME", "KEY QUICK_MENU", "KEY EXIT", "KEY INFO", "KEY PLAY", "KEY PAUSE",
				"KEY FAST_FORWARD", "KEY VOLUME_UP", "KEY CHANNEL_DOWN", "KEY RED", "KEY 7");

		// The start value comes from the TV, so the check holds whichever mute state it starts in;
		// two presses must flip the remote's state and then bring it back.
		boolean muted = tv.state().contains("muted");
		remote.sendButtonKey(WifiFeature.KEY_MUTE);
		assertTrue(Host.waitFor(() -> remote.getRemoteState().isMuted() != muted, 5000));
		remote.sendButtonKey(WifiFeature.KEY_MUTE);
		assertTrue(Host.waitFor(() -> remote.getRemoteState().isMuted() == muted, 5000));
		remote.sendButtonKey(WifiFeature.KEY_POWEROFF);
		tvReceives("KEY MUTE", "KEY MUTE", "KEY POWER");
		remote.disconnect();
	}

	@Test
	public void channelListChangeAndTheCurrentChannel() {
		WifiRemote remote = connected();
		remote.registerTrackInfoUpdates(track -> {
		});
		// A one-element array lets the anonymous listener hand its folder to the waitFor lambda.
		final WifiFolder[] channels = { null };
		remote.getCurrentPlaylist(new OnPlaylistLoadListener() {
			@Override
			public void onPlaylistLoaded(WifiFolder folder) {
				channels[0] = folder;
			}

			@Override
			public void onPlaylistLoadFailed(int error) {
			}
		});
		assertTrue(Host.waitFor(() -> channels[0] != null, 5000));
		assertEquals(3, channels[0].getTracks().size());
		for (TrackInfo channel : channels[0].getTracks()) {
			if (channel.getTrack().equals("Sports Live")) {
				remote.playTrack(channel);
			}
		}
		tvReceives("HandleChannelChange 11-2");
		// Once the channel changes, the remote's current track names the programme ("Cup Final")
		// as its title and the channel ("Sports Live") as its artist.
		assertTrue(Host.waitFor(() -> remote.getCurrentTrack() != null && "Cup Final".equals(remote.getCurrentTrack().getTrack()), 5000));
		assertEquals("Sports Live", remote.getCurrentTrack().getArtist());
		remote.disconnect();
	}

	/**
	 * Apps come as the tracks of the first folder in getAllPlaylists; a load failure is ignored,
	 * so it shows up as the 5 s wait failing instead.
	 */
	private static List<TrackInfo> apps(WifiRemote remote) {
		final List<TrackInfo> apps = new ArrayList<TrackInfo>();
		remote.getAllPlaylists(new OnPlaylistsLoadedListener() {
			@Override
			public void onPlaylistsLoaded(List<WifiFolder> folders) {
				apps.addAll(folders.get(0).getTracks());
			}

			@Override
			public void onPlaylistsLoadFailed(int error) {
			}
		});
		assertTrue(Host.waitFor(() -> !apps.isEmpty(), 5000));
		return apps;
	}

	@Test
	public void appsLaunchAnd3D() {
		WifiRemote remote = connected();
		for (TrackInfo app : apps(remote)) {
			if (app.getTrack().equals("Web Browser")) {
				remote.playTrack(app);
			}
		}
		tvReceives("AppExecute Web Browser");
		for (String extra : new String[] { "button_hulu", "button_youtube", "button_netflix", "button_3d" }) {
			remote.sendExtraKey(new WifiExtraKey(extra.hashCode(), extra, extra));
			// A 200 ms pause between keys; each of the four must still arrive as one line, in
			// order.
			Host.waitFor(() -> false, 200);
		}
		tvReceives("AppExecute Hulu", "AppExecute YouTube", "AppExecute Netflix", "KEY 3D");
		// The input key is sent as an app launch, not as a key code.
		remote.sendButtonKey(WifiFeature.KEY_INPUT);
		tvReceives("AppExecute Input List");
		remote.disconnect();
	}

	@Test
	public void mouseAndText() {
		WifiRemote remote = connected();
		remote.mouseMoveCursor(30, -12);
		remote.mouseLeftTap();
		remote.sendText("new");
		// Key-ups posted on the OttoBus reach the remote as text edits: S turns the sent "new"
		// into "news", DEL takes it back to "new", and ENTER arrives as KEY OK.
		OttoBus.post(new RemoteActivityKeyUpEvent(KeyEvent.KEYCODE_S, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_S)));
		OttoBus.post(new RemoteActivityKeyUpEvent(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL)));
		OttoBus.post(new RemoteActivityKeyUpEvent(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)));
		tvReceives("MOVE 30,-12", "CLICK", "TextEdited new", "TextEdited news", "TextEdited new", "KEY OK");
		remote.disconnect();
	}
}
