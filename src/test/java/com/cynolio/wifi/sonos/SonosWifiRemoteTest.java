/*
 * Checks the Sonos remote against a household of two grouped players, Living Room as coordinator
 * and Kitchen as member. The class setup sets the UPnP interface to the host address and starts
 * the players. connected() builds a remote whose MAC address is the coordinator's UUID, connects
 * on the Sonos default port and clears the players' log. Each test changes something through the
 * remote, waits for the matching change in getRemoteState() or in a pushed track, and then checks
 * the logged actions. Each log line reads as room, action and arguments.
 */
package com.cynolio.wifi.sonos;

import com.cynolio.wifi.RemoteType;
import com.cynolio.wifi.TrackInfo;
import com.cynolio.wifi.WifiFeature;
import com.cynolio.wifi.WifiRemote;
import com.cynolio.wifi.WifiRemoteState;
import com.cynolio.wifi.util.UpnpControlPoint;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.cynolio.wifi.WifiFolder;
import com.cynolio.wifi.callbacks.OnPlaylistLoadListener;
import com.cynolio.wifi.callbacks.OnPlaylistsLoadedListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sonos.SonosStandIn;
import wifi.control.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The Sonos remote against the stand-in household (a group of two players), discovered,
 * connected and driven the way a caller does it.
 */
@RunWith(RobolectricTestRunner.class)
public class SonosWifiRemoteTest {
	/**
	 * The group is known by its coordinator's UUID, which discovery reports in the MAC field.
	 */
	static final String COORDINATOR = "uuid:RINCON_000E58A0000101400";
	private static SonosStandIn sonos;

	@BeforeClass
	public static void startPlayers() throws Exception {
		// Has to be set before the players start and before any control point is made.
		System.setProperty(UpnpControlPoint.INTERFACE_PROPERTY, SonosStandIn.HOST);
		sonos = SonosStandIn.startShared();
	}

	/** A remote connected to the stand-in's group, as discovery reported it. */
	public static WifiRemote connected() {
		WifiRemote remote = RemoteType.SONOS.createWifiRemote(RuntimeEnvironment.getApplication());
		// The group is addressed by its coordinator UUID, as discovery reported it, and not by an
		// address.
		remote.setMacAddress(COORDINATOR);
		// Host.connect returns null once connected, waiting up to 10 s.
		assertNull(Host.connect(remote, SonosStandIn.HOST, RemoteType.SONOS.getDefaultPort()));
		assertTrue(remote.isConnected());
		try {
			// Clears the log of connection traffic so the checks see only what the test sent;
			// connected() declares no checked exception, so an IOException here becomes a test
			// failure.
			SonosStandIn.startShared().received.clear();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return remote;
	}

	private static void sonosGets(String... expected) {
		// Exact list in order, waiting up to 5 s for the count, then cleared.
		Host.assertReceived(sonos.received, expected);
	}

	@Test
	public void discoveryReportsTheGroupByItsCoordinatorAndEnds() {
		// discoverAll yields two entries per device, its description and its extra data; here that
		// is one group at port 1400 with empty extra data, and the scan has to stop within 15 s.
		assertEquals(List.of("127.0.0.1:1400 " + COORDINATOR + " " + SonosStandIn.GROUP_NAME + " SONOS", ""),
				Host.discoverAll(RemoteType.SONOS));
	}

	@Test
	public void connectAndDisconnect() {
		WifiRemote remote = connected();
		remote.disconnect();
		assertFalse(remote.isConnected());
	}

	@Test
	public void transportKeysAndTheTrackPushedBack() {
		WifiRemote remote = connected();
		final TrackInfo[] track = { null };
		remote.registerTrackInfoUpdates(info -> track[0] = info);
		boolean playing = remote.getRemoteState().getTrackStatus() == WifiRemoteState.STATUS_PLAYING;
		remote.sendButtonKey(WifiFeature.KEY_PLAY);
		// PLAY toggles: if the group was playing it now is not, so a second PLAY restarts it;
		// either way playback is running before the track keys.
		assertTrue(Host.waitFor(() -> (remote.getRemoteState().getTrackStatus() == WifiRemoteState.STATUS_PLAYING) != playing, 5000));
		if (playing) {
			remote.sendButtonKey(WifiFeature.KEY_PLAY);
			assertTrue(Host.waitFor(() -> remote.getRemoteState().getTrackStatus() == WifiRemoteState.STATUS_PLAYING, 5000));
		}
		String before = remote.getCurrentTrack().getTrack();
		remote.sendButtonKey(WifiFeature.KEY_NEXT_TRACK);
		// The new title arrives through the registered listener, not through a new request.
		assertTrue(Host.waitFor(() -> track[0] != null && track[0].getTrack() != null && !track[0].getTrack().equals(before), 5000));
		String next = track[0].getTrack();
		assertTrue(track[0].getArtist().length() > 0 && track[0].getAlbum().length() > 0 && track[0].getDuration() > 100);
		// Album art is served by the coordinator on port 1400 through getaa.
		assertTrue(track[0].getImageSource(), track[0].getImageSource().startsWith("http://127.0.0.1:1400/getaa?s=1&u=T"));
		remote.sendButtonKey(WifiFeature.KEY_PREV_TRACK);
		assertTrue(Host.waitFor(() -> !next.equals(track[0].getTrack()), 5000));
		remote.sendButtonKey(WifiFeature.KEY_PAUSE);
		assertTrue(Host.waitFor(() -> remote.getRemoteState().getTrackStatus() == WifiRemoteState.STATUS_PAUSED, 5000));
		// 75 seconds are sent as REL_TIME 0:01:15 and come back as position 75 in the pushed
		// track.
		remote.seek(75);
		assertTrue(Host.waitFor(() -> track[0].getCurrentPosition() == 75, 5000));
		List<String> got = new ArrayList<String>(sonos.received);
		// containsAll, not an exact list, because other actions are logged around these.
		assertTrue(got.toString(), got.containsAll(List.of("Living Room Next", "Living Room Previous", "Living Room Pause",
				"Living Room Seek REL_TIME 0:01:15")));
		remote.disconnect();
	}

	@Test
	public void volumeSoundPlayModesSeekAndLineInShowInTheState() {
		WifiRemote remote = connected();
		// A group volume of 30 is sent to both players as SetVolume Master 30.
		remote.setVolume(30);
		assertTrue(Host.waitFor(() -> remote.getRemoteState().getVolume() == 30, 5000));
		remote.sendButtonKey(WifiFeature.KEY_VOLUME_UP);
		// VOLUME_UP moves the group by 3, to 33, and VOLUME_DOWN goes back to 30; the log shows
		// these as SetRelativeVolume 3 on Living Room and -3 on Kitchen.
		assertTrue(Host.waitFor(() -> remote.getRemoteState().getVolume() == 33, 5000));
		remote.sendButtonKey(WifiFeature.KEY_VOLUME_DOWN);
		assertTrue(Host.waitFor(() -> remote.getRemoteState().getVolume() == 30, 5000));
		boolean muted = remote.getRemoteState().isMuted();
		remote.sendButtonKey(WifiFeature.KEY_MUTE);
		assertTrue(Host.waitFor(() -> remote.getRemoteState().isMuted() != muted, 5000));
		boolean loudness = remote.getRemoteState().isLoudness();
		remote.sendButtonKey(WifiFeature.TOGGLE_LOUDNESS);
		assertTrue(Host.waitFor(() -> remote.getRemoteState().isLoudness() != loudness, 5000));
		remote.setBass(5);
		remote.setTreble(-3);
		// A balance of 20 lowers the left channel to 100 - 20 = 80 and keeps the right at 100,
		// logged as SetVolume LF 80 and RF 100.
		remote.setBalance(20);
		assertTrue(Host.waitFor(() -> remote.getRemoteState().getBass() == 5 && remote.getRemoteState().getTreble() == -3
				&& remote.getRemoteState().getBalance() == 20, 5000));
		boolean repeat = remote.getRemoteState().getRepeatMode() == WifiRemoteState.MODE_REPEAT;
		remote.setModeRepeat();
		assertTrue(Host.waitFor(() -> (remote.getRemoteState().getRepeatMode() == WifiRemoteState.MODE_REPEAT) != repeat, 5000));
		boolean crossfade = remote.getRemoteState().isCrossfade();
		remote.toggleCrossfade();
		assertTrue(Host.waitFor(() -> remote.getRemoteState().isCrossfade() != crossfade, 5000));
		remote.setModeShuffle();
		remote.seek(42);
		// The first extra key points the coordinator at its own x-rincon-stream URI and then plays
		// it.
		remote.sendExtraKey(remote.getExtraKeys().get(0));
		// Waits until at least 19 lines have arrived or 5 s pass; the result is ignored, and the
		// containsAll below names what is missing.
		Host.waitFor(() -> sonos.received.size() >= 19, 5000);
		List<String> got = new ArrayList<String>(sonos.received);
		assertTrue(got.toString(), got.containsAll(List.of("Living Room SetVolume Master 30", "Kitchen SetVolume Master 30",
				"Living Room SetRelativeVolume 3", "Kitchen SetRelativeVolume -3", "Living Room SetBass 5", "Living Room SetTreble -3",
				"Living Room SetVolume LF 80", "Living Room SetVolume RF 100", "Living Room Seek REL_TIME 0:00:42",
				"Living Room SetAVTransportURI x-rincon-stream:RINCON_000E58A0000101400", "Living Room Play")));
		// Exactly two SetPlayMode lines on the coordinator.
		assertEquals(got.toString(), 2, got.stream().filter(line -> line.startsWith("Living Room SetPlayMode")).count());
		remote.disconnect();
	}

	@Test
	public void browseTheLibraryAndTheQueueAndPlayFromAFolder() {
		WifiRemote remote = connected();
		final List<WifiFolder> roots = new ArrayList<WifiFolder>();
		remote.getAllPlaylists(new OnPlaylistsLoadedListener() {
			@Override
			public void onPlaylistsLoaded(List<WifiFolder> folders) {
				roots.addAll(folders);
			}

			@Override
			public void onPlaylistsLoadFailed(int error) {
			}
		});
		// Three root folders, Albums first; its second child is "Second Album".
		assertTrue(Host.waitFor(() -> roots.size() == 3, 5000));
		assertEquals("Albums", roots.get(0).getTitle());
		assertEquals("Second Album", roots.get(0).getChildFolders().get(1).getTitle());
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
		// The same listener is used for browsing and for the queue, with loaded reset between the
		// two.
		remote.browse(roots.get(0).getChildFolders().get(1), into);
		assertTrue(Host.waitFor(() -> loaded[0] != null, 5000));
		assertEquals(List.of("Night Drive", "Open Road"), List.of(loaded[0].getTracks().get(0).getTrack(), loaded[0].getTracks().get(1).getTrack()));
		// Playing a browsed track sets the coordinator's transport to that track's file URI.
		remote.playTrack(loaded[0].getTracks().get(1));
		assertTrue(Host.waitFor(() -> "Open Road".equals(remote.getCurrentTrack().getTrack()), 5000));

		loaded[0] = null;
		remote.getCurrentPlaylist(into);
		assertTrue(Host.waitFor(() -> loaded[0] != null, 5000));
		assertEquals("Queue", loaded[0].getTitle());
		assertEquals(3, loaded[0].getTracks().size());
		// The queue index is zero-based and the player's is one-based: entry 2, "Night Drive", is
		// sent as Seek TRACK_NR 3.
		remote.playTrack(loaded[0].getTracks().get(2));
		assertTrue(Host.waitFor(() -> "Night Drive".equals(remote.getCurrentTrack().getTrack()), 5000));
		assertTrue(sonos.received.toString(), sonos.received.containsAll(List.of("Living Room SetAVTransportURI x-file-cifs://nas/music/T4.mp3",
				"Living Room Seek TRACK_NR 3")));
		remote.disconnect();
	}

	@Test
	public void theGroupMembersAsUnitsAndOneMembersVolume() {
		WifiRemote remote = connected();
		// Unit 0 is the coordinator; unit 1 is Kitchen, known by its UUID.
		assertEquals("uuid:RINCON_000E58A0000201400", remote.getAvailableUnits().get(1).getId());
		assertEquals("Kitchen", remote.getAvailableUnits().get(1).getName());
		remote.setUnitVolume("uuid:RINCON_000E58A0000201400", 12);
		// Unit volumes in the state are keyed by the member's device description URL, not by the
		// UUID used to set them.
		assertTrue(Host.waitFor(() -> Integer.valueOf(12).equals(remote.getRemoteState().getUnitsVolume()
				.get("http://127.0.0.2:1400/xml/device_description.xml")), 5000));
		// Only the Kitchen player gets the change, as one SetVolume Master line.
		sonosGets("Kitchen SetVolume Master 12");
		remote.disconnect();
	}
}
