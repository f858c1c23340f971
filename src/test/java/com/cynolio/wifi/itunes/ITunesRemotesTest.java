/*
 * Runs the same jobs through RemoteType.ITUNES and RemoteType.APPLE_TV against two
 * DacpLibraryStandIn servers, one per type, chosen by a boolean flag. connected() pairs each type
 * once. A first connect returns 4 while the library waits for the passcode; the passcode is then
 * entered on the library side, and the guid the remote holds in its extra data is cached for later
 * connects. Each test drives the remote, then checks what its listeners report and the commands
 * the library recorded, in order, through libraryGets.
 */
package com.cynolio.wifi.itunes;

import com.cynolio.wifi.RemoteType;
import com.cynolio.wifi.TrackInfo;
import com.cynolio.wifi.WifiFeature;
import com.cynolio.wifi.WifiFolder;
import com.cynolio.wifi.WifiRemote;
import com.cynolio.wifi.WifiRemoteState;
import com.cynolio.wifi.callbacks.OnPlaylistLoadListener;
import com.cynolio.wifi.callbacks.OnPlaylistsLoadedListener;
import com.cynolio.wifi.network.NetInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import itunes.DacpLibraryStandIn;
import wifi.control.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The iTunes and Apple TV remotes against the stand-in libraries, discovered, paired and driven
 * the way a caller does it; each job runs through both remotes.
 */
@RunWith(RobolectricTestRunner.class)
public class ITunesRemotesTest {
	private static final RemoteType[] BOTH = { RemoteType.ITUNES, RemoteType.APPLE_TV };
	/**
	 * Holds one guid per type once pairing has succeeded; connected() pairs only when its type is
	 * missing here.
	 */
	private static final Map<RemoteType, String> PAIRED_GUIDS = new HashMap<RemoteType, String>();

	@BeforeClass
	public static void startLibraries() throws Exception {
		System.setProperty(NetInfo.ADDRESS_PROPERTY, "127.0.0.1");
		// false starts the library used for ITUNES and true the one for APPLE_TV, matching
		// library().
		DacpLibraryStandIn.startShared(false);
		DacpLibraryStandIn.startShared(true);
	}

	/**
	 * This is called on every use; the received checks depend on it returning the library that
	 * startLibraries started for the same flag.
	 */
	public static DacpLibraryStandIn library(RemoteType type) throws Exception {
		return DacpLibraryStandIn.startShared(type == RemoteType.APPLE_TV);
	}

	/**
	 * The port follows the type, so each remote reaches its own library.
	 */
	public static Integer connect(WifiRemote remote, RemoteType type) {
		return Host.connect(remote, DacpLibraryStandIn.HOST,
				type == RemoteType.APPLE_TV ? DacpLibraryStandIn.APPLE_TV_PORT : DacpLibraryStandIn.ITUNES_PORT);
	}

	/**
	 * The stored guid travels in the extra data, and null gives a fresh, unpaired remote.
	 */
	public static WifiRemote remote(RemoteType type, String storedGuid) {
		WifiRemote remote = type.createWifiRemote(RuntimeEnvironment.getApplication());
		remote.setExtraData(storedGuid);
		return remote;
	}

	/** A remote of the type, paired once (the passcode typed into the library), then connected from its stored guid. */
	static WifiRemote connected(RemoteType type) throws Exception {
		// Pairs only the first time for a type. A result of 4 means the library still waits for
		// the passcode, and a positive result from enterPasscode means it was accepted, after
		// which first holds its guid in the extra data.
		if (!PAIRED_GUIDS.containsKey(type)) {
			WifiRemote first = remote(type, null);
			assertEquals(Integer.valueOf(4), connect(first, type));
			assertTrue(library(type).enterPasscode(ITunesWiFiRemote.DEFAULT_PAIRING_CODE) >= 1);
			PAIRED_GUIDS.put(type, first.getExtraData());
		}
		WifiRemote remote = remote(type, PAIRED_GUIDS.get(type));
		// A fresh remote with the cached guid must connect without pairing. The received list is
		// then cleared so each test sees only its own commands.
		assertNull(connect(remote, type));
		library(type).received.clear();
		return remote;
	}

	private static void libraryGets(RemoteType type, String... expected) throws Exception {
		Host.assertReceived(library(type).received, expected);
	}

	@Test
	public void discoveryReportsITunesAndTheAppleTv() {
		// The count of 2 lets one search return both libraries.
		List<String> found = Host.discover(RemoteType.ITUNES, 2);
		assertTrue(found.toString(), found.contains(DacpLibraryStandIn.ITUNES_NAME + " 127.0.0.1:3689 ITUNES"));
		assertTrue(found.toString(), found.contains(DacpLibraryStandIn.APPLE_TV_NAME + " 127.0.0.1:3690 APPLE_TV"));
	}

	@Test
	public void pairingWithThePasscodeAndAStoredGuid() throws Exception {
		for (RemoteType type : BOTH) {
			WifiRemote remote = remote(type, null);
			assertEquals(Integer.valueOf(4), connect(remote, type));
			// A wrong passcode pairs nothing (0), so the remote is still asked to pair.
			assertEquals(0, library(type).enterPasscode("1234"));
			assertEquals(Integer.valueOf(4), connect(remote, type));
			assertTrue(library(type).enterPasscode(ITunesWiFiRemote.DEFAULT_PAIRING_CODE) >= 1);
			assertNull(connect(remote, type));
			assertTrue(remote.isConnected());
			remote.disconnect();
			assertFalse(remote.isConnected());

			// A new remote given only the stored guid connects at once, as it would after an app
			// restart.
			WifiRemote restarted = remote(type, remote.getExtraData());
			assertNull(connect(restarted, type));
			assertTrue(restarted.isConnected());
			restarted.disconnect();
			// A guid the library never paired is met with 4 again.
			assertEquals(Integer.valueOf(4), connect(remote(type, "0123456789ABCDEF"), type));
		}
	}

	@Test
	public void playbackReachesTheLibraryAndTheTrackAndStateFollow() throws Exception {
		for (RemoteType type : BOTH) {
			WifiRemote remote = connected(type);
			// One-element arrays let the lambdas below replace the value.
			final TrackInfo[] track = { null };
			final WifiRemoteState[] state = { null };
			remote.registerTrackInfoUpdates(info -> track[0] = info);
			remote.registerWifiStateUpdates(changed -> state[0] = changed);
			assertTrue(Host.waitFor(() -> state[0] != null && track[0] != null, 5000));
			// If the track is already playing, it is paused first, so that KEY_PLAY produces a
			// visible change to STATUS_PLAYING.
			if (state[0].getTrackStatus() == WifiRemoteState.STATUS_PLAYING) {
				remote.sendButtonKey(WifiFeature.KEY_PAUSE);
				assertTrue(Host.waitFor(() -> state[0].getTrackStatus() != WifiRemoteState.STATUS_PLAYING, 5000));
			}
			remote.sendButtonKey(WifiFeature.KEY_PLAY);
			assertTrue(Host.waitFor(() -> state[0].getTrackStatus() == WifiRemoteState.STATUS_PLAYING, 5000));
			String before = track[0].getTrack();
			// Next and then previous must return to the starting track title.
			remote.sendButtonKey(WifiFeature.KEY_NEXT_TRACK);
			assertTrue(Host.waitFor(() -> !before.equals(track[0].getTrack()), 5000));
			remote.sendButtonKey(WifiFeature.KEY_PREV_TRACK);
			assertTrue(Host.waitFor(() -> before.equals(track[0].getTrack()), 5000));
			assertTrue(track[0].getArtist().length() > 0 && track[0].getAlbum().length() > 0 && track[0].getDuration() > 100);
			assertNotNull(track[0].getImageBitmap());

			remote.setVolume(30);
			assertTrue(Host.waitFor(() -> state[0].getVolume() == 30, 5000));
			// Volume moves in steps of 5: from 30 up to 35 and back to 30.
			remote.sendButtonKey(WifiFeature.KEY_VOLUME_UP);
			assertTrue(Host.waitFor(() -> state[0].getVolume() == 35, 5000));
			remote.sendButtonKey(WifiFeature.KEY_VOLUME_DOWN);
			assertTrue(Host.waitFor(() -> state[0].getVolume() == 30, 5000));
			boolean muted = state[0].isMuted();
			remote.sendButtonKey(WifiFeature.KEY_MUTE);
			assertTrue(Host.waitFor(() -> state[0].isMuted() != muted, 5000));
			// seek takes seconds and the library records milliseconds, so 60 shows as
			// dacp.playingtime=60000.
			remote.seek(60);
			assertTrue(Host.waitFor(() -> track[0].getCurrentPosition() >= 60, 5000));
			// The library starts in shuffle mode, so switching to repeat is a visible change.
			assertEquals(WifiRemoteState.MODE_SHUFFLE, state[0].getRepeatMode());
			remote.setModeRepeat();
			assertTrue(Host.waitFor(() -> state[0].getRepeatMode() == WifiRemoteState.MODE_REPEAT, 5000));
			remote.setModeShuffle();
			// The first fast forward records "beginff" and the second, 500 ms later, records
			// "playpause"; fast backward then records "beginrew".
			remote.sendButtonKey(WifiFeature.KEY_FAST_FORWARD);
			Host.waitFor(() -> false, 500);
			remote.sendButtonKey(WifiFeature.KEY_FAST_FORWARD);
			Host.waitFor(() -> false, 500);
			remote.sendButtonKey(WifiFeature.KEY_FAST_BACKWARD);
			// Mute flips the state, so the value sent is 1 when the remote was unmuted and 0
			// otherwise.
			libraryGets(type, "playpause", "nextitem", "previtem", "setproperty dmcp.volume=30", "setproperty dmcp.volume=35",
					"setproperty dmcp.volume=30", "setproperty dmcp.muted=" + (muted ? 0 : 1), "setproperty dacp.playingtime=60000",
					"setproperty dacp.repeatstate=1", "setproperty dacp.shufflestate=1", "beginff", "playpause", "beginrew");
			remote.disconnect();
		}
	}

	@Test
	public void browsePlaylistsTracksAndTheCurrentPlaylist() throws Exception {
		for (RemoteType type : BOTH) {
			final WifiRemote remote = connected(type);
			final List<WifiFolder> playlists = new ArrayList<WifiFolder>();
			remote.getAllPlaylists(new OnPlaylistsLoadedListener() {
				@Override
				public void onPlaylistsLoaded(List<WifiFolder> folders) {
					playlists.addAll(folders);
				}

				@Override
				public void onPlaylistsLoadFailed(int error) {
				}
			});
			// The library offers two playlists, and the second, "Road Trip", has the subtitle "2".
			assertTrue(Host.waitFor(() -> playlists.size() == 2, 5000));
			assertEquals("Road Trip", playlists.get(1).getTitle());
			assertEquals("2", playlists.get(1).getSubtitle());
			final WifiFolder[] loaded = { null };
			OnPlaylistLoadListener into = new OnPlaylistLoadListener() {
				@Override
				public void onPlaylistLoaded(WifiFolder folder) {
					loaded[0] = folder;
				}

				@Override
				public void onPlaylistLoadFailed(int error) {
				}
			};
			// Browsing loads the folder's tracks. The second is "Open Road" with duration 176, and
			// playing it records "cue play 1004".
			remote.browse(playlists.get(1), into);
			assertTrue(Host.waitFor(() -> loaded[0] != null, 5000));
			assertEquals("Road Trip", loaded[0].getTitle());
			TrackInfo openRoad = loaded[0].getTracks().get(1);
			assertEquals("Open Road", openRoad.getTrack());
			assertEquals(176, openRoad.getDuration());
			remote.playTrack(openRoad);
			libraryGets(type, "cue play 1004");

			// Cleared so the wait below sees the current playlist, not the folder loaded before.
			loaded[0] = null;
			Host.waitFor(() -> false, 500);
			remote.getCurrentPlaylist(into);
			assertTrue(Host.waitFor(() -> loaded[0] != null, 5000));
			// The current playlist comes back titled "Now playing", starting with "Night Drive".
			assertEquals("Now playing", loaded[0].getTitle());
			assertEquals("Night Drive", loaded[0].getTracks().get(0).getTrack());
			remote.disconnect();
		}
	}

	@Test
	public void theAppleTvTakesArrowsSelectMenuHomeAndText() throws Exception {
		WifiRemote remote = connected(RemoteType.APPLE_TV);
		for (WifiFeature key : new WifiFeature[] { WifiFeature.KEY_ARROW_UP, WifiFeature.KEY_ARROW_LEFT, WifiFeature.KEY_ARROW_DOWN,
				WifiFeature.KEY_ARROW_RIGHT, WifiFeature.KEY_SELECT, WifiFeature.KEY_MENU, WifiFeature.KEY_HOME }) {
			remote.sendButtonKey(key);
		}
		remote.sendText("hello");
		// Each key becomes a "PROMPT" command, with KEY_HOME mapped to topmenu and KEY_MENU to
		// menu. The text goes as one "TEXT" line.
		libraryGets(RemoteType.APPLE_TV, "PROMPT up", "PROMPT left", "PROMPT down", "PROMPT right", "PROMPT select", "PROMPT menu",
				"PROMPT topmenu", "TEXT hello");
		remote.disconnect();
	}
}
