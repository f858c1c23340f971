/*
 * Runs each device family of the library as a caller would: discovery, connecting, sending keys
 * and values, and browsing or playing, against device objects started in the same process. Results
 * are printed with print rather than asserted, so the output shows each call's result. Before each
 * device starts, a system property points discovery at a local address. Host.waitFor is called
 * with a condition that never holds, to give asynchronous replies and callbacks time to arrive
 * before the next step or the final dump of what the device received and its state.
 */
package com.cynolio.wifi;

import com.connectsdk16.discovery.DiscoveryManager;
import com.cynolio.wifi.callbacks.OnPlaylistLoadListener;
import com.cynolio.wifi.callbacks.OnPlaylistsLoadedListener;
import com.cynolio.wifi.generic.SharpTvWiFiRemote;
import com.cynolio.wifi.itunes.ITunesRemotesTest;
import com.cynolio.wifi.itunes.ITunesWiFiRemote;
import com.cynolio.wifi.lgtv.LgTvWiFiRemoteTest;
import com.cynolio.wifi.nest.NestThermostat;
import com.cynolio.wifi.network.NetInfo;
import com.cynolio.wifi.sonos.SonosWifiRemoteTest;
import com.cynolio.wifi.plex.model.PlexClient;
import com.cynolio.wifi.plex.model.PlexMediaContainer;
import com.cynolio.wifi.plex.model.PlexServer;
import com.cynolio.wifi.plex.model.PlexVersion;
import com.cynolio.wifi.util.UpnpControlPoint;
import com.cynolio.wifi.xbmc.XBMCMapFeatures;
import com.firebase.client.Firebase;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import amiko.AmikoStandIn;
import itunes.DacpLibraryStandIn;
import sonos.SonosStandIn;
import lgtv.LgTvStandIn;
import sharptv.SharpTvStandIn;
import wifi.control.Host;

/**
 * The library example (README): a caller's part for each piece of the device library, under
 * Robolectric, with the stand-ins started in-process. Each part prints what it gets back; run one
 * part with -Dtest=LibraryExample#part.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

	private static void print(String what, Object result) {
		// Every line starts with "EXAMPLE", so this output can be picked out from the rest of the
		// test log.
		System.out.println("EXAMPLE " + what + " -> " + result);
	}

	/** Prints what changed since the last time, and returns it. */
	private static String printChanged(String before, String what, String now) {
		// With before starting as "", the first non-empty value always prints, and later updates
		// print only when their text differs from the last one shown.
		if (!now.equals(before)) {
			print(what, now);
		}
		return now;
	}

	/** Sends each feature, then each extra key named, and waits for the device's answers. */
	private static void drive(WifiRemote remote, WifiFeature[] features, String... extraKeys) {
		for (WifiFeature feature : features) {
			remote.sendButtonKey(feature);
			print("sendButtonKey(" + feature + ")", "sent");
		}
		for (String name : extraKeys) {
			// Builds each extra key from its name alone: the id is the name's hashCode and the
			// name fills both text fields, so the same name always gives the same key.
			remote.sendExtraKey(new WifiExtraKey(name.hashCode(), name, name));
			print("sendExtraKey(" + name + ")", "sent");
		}
		// Waits after the whole batch rather than after each key, so the device's replies to all
		// of them can come in.
		Host.waitFor(() -> false, 1500);
	}

	@Test
	public void amiko() throws Exception {
		// Set before the receiver starts and discovery runs, so the network scan looks at the
		// receiver's host.
		System.setProperty(NetworkInitializer.HOSTS_PROPERTY, AmikoStandIn.HOST);
		AmikoStandIn receiver = AmikoStandIn.startShared();
		print("amiko discovered", Host.discover(RemoteType.AMIKO, 1));
		WifiRemote remote = RemoteType.AMIKO.createWifiRemote(RuntimeEnvironment.getApplication());
		// connect returns null on success and an error code otherwise, which the next line turns
		// into readable text.
		Integer failure = Host.connect(remote, AmikoStandIn.HOST, RemoteType.AMIKO.getDefaultPort());
		print("amiko connect", failure == null ? "connected" : "failed " + failure);
		drive(remote, new WifiFeature[] { WifiFeature.KEY_ARROW_UP, WifiFeature.KEY_ARROW_DOWN, WifiFeature.KEY_ARROW_LEFT,
				WifiFeature.KEY_ARROW_RIGHT, WifiFeature.KEY_SELECT, WifiFeature.KEY_BACK, WifiFeature.KEY_HOME,
				WifiFeature.KEY_MENU, WifiFeature.KEY_VOLUME_UP, WifiFeature.KEY_VOLUME_DOWN, WifiFeature.KEY_MUTE,
				WifiFeature.KEY_RED, WifiFeature.KEY_BLUE, WifiFeature.KEY_POWEROFF }, "digit_1", "digit_0", "button_green");
		print("amiko receiver got", receiver.received);
		print("amiko receiver state", receiver.state());
	}

	@Test
	public void sharp() throws Exception {
		System.setProperty(UpnpControlPoint.INTERFACE_PROPERTY, SharpTvStandIn.HOST);
		SharpTvStandIn tv = SharpTvStandIn.startShared();
		// A second device of another kind also answers. The printed discovery result shows whether
		// searching for SHARP_TV leaves it out.
		SharpTvStandIn.startOtherDevice();
		print("sharp discovered (the Acme device is not)", Host.discover(RemoteType.SHARP_TV, 1));
		WifiRemote remote = RemoteType.SHARP_TV.createWifiRemote(RuntimeEnvironment.getApplication());
		Integer failure = Host.connect(remote, SharpTvStandIn.HOST, SharpTvWiFiRemote.DEFAULT_PORT);
		print("sharp connect", failure == null ? "connected" : "failed " + failure);
		// An absolute volume goes out before the relative volume keys, so the TV's state shows
		// both kinds of change.
		remote.setVolume(30);
		print("setVolume(30)", "sent");
		drive(remote, new WifiFeature[] { WifiFeature.KEY_VOLUME_UP, WifiFeature.KEY_VOLUME_DOWN, WifiFeature.KEY_CHANNEL_UP,
				WifiFeature.KEY_CHANNEL_DOWN, WifiFeature.KEY_CHANNEL_UP, WifiFeature.KEY_MUTE, WifiFeature.KEY_INPUT,
				WifiFeature.KEY_POWEROFF }, "INPUT HDMI 1", "NETFLIX");
		print("sharp TV got", tv.received);
		print("sharp TV state", tv.state());
	}

	@Test
	public void lgtv() throws Exception {
		// Discovery is pointed at the host and port in the form host:port.
		System.setProperty(DiscoveryManager.SSDP_ADDRESS_PROPERTY, LgTvStandIn.HOST + ":" + LgTvStandIn.SSDP_PORT);
		driveLg("lg", LgTvStandIn.startShared(), RemoteType.LG_TV.getDefaultPort());
	}

	@Test
	public void netcast() throws Exception {
		System.setProperty(DiscoveryManager.SSDP_ADDRESS_PROPERTY, LgTvStandIn.NETCAST_HOST + ":" + LgTvStandIn.SSDP_PORT);
		// The Netcast TV is driven on port 8080 instead of the LG_TV default port.
		driveLg("netcast", LgTvStandIn.startSharedNetcast(), 8080);
	}

	/** The LG remote on the stand-in that the search finds: pairing, keys, channels, apps, text, mouse. */
	private static void driveLg(String tvName, LgTvStandIn tv, int port) {
		// The first entry begins with the TV's IP before a colon, and the second entry is what
		// builds the remote.
		List<String> found = LgTvWiFiRemoteTest.discover();
		print(tvName + " discovered", found.get(0));
		final WifiRemote remote = LgTvWiFiRemoteTest.remote(found.get(1));
		String ip = found.get(0).split(":")[0];
		// The first connect is made without a password and is expected to fail. The PIN the TV
		// then shows becomes the password for the second attempt.
		print(tvName + " connect without PIN", "failed " + Host.connect(remote, ip, port));
		remote.setPassword(tv.shownPin());
		Integer failure = Host.connect(remote, ip, port);
		print(tvName + " connect with the PIN " + tv.shownPin(), failure == null ? "connected, " + remote.getRemoteTypeNiceFormat() : "failed " + failure);
		// Registered before the pause, so the TV's first track report reaches the listener.
		remote.registerTrackInfoUpdates(track -> print(tvName + " track", track.getArtist() + " / " + track.getTrack()));
		Host.waitFor(() -> false, 1500);
		for (WifiUnit input : remote.getAvailableUnits()) {
			print(tvName + " input", input.getId() + " " + input.getName());
		}
		remote.setVolume(25);
		drive(remote, new WifiFeature[] { WifiFeature.KEY_ARROW_UP, WifiFeature.KEY_SELECT, WifiFeature.KEY_BACK,
				WifiFeature.KEY_VOLUME_UP, WifiFeature.KEY_MUTE, WifiFeature.KEY_CHANNEL_UP, WifiFeature.KEY_PLAY, WifiFeature.KEY_INPUT },
				"input_HDMI_1", "button_3d", "button_green");
		// The callback plays the third channel, so the list must hold at least three tracks or
		// get(2) throws inside the callback.
		remote.getCurrentPlaylist(new OnPlaylistLoadListener() {
			@Override
			public void onPlaylistLoaded(WifiFolder channels) {
				print(tvName + " channels", channels.getTracks().size() + ", changing to " + channels.getTracks().get(2).getTrack());
				remote.playTrack(channels.getTracks().get(2));
			}

			@Override
			public void onPlaylistLoadFailed(int error) {
				print(tvName + " channels", "failed " + error);
			}
		});
		Host.waitFor(() -> false, 1500);
		// Launches the second entry of the first folder, so that folder needs at least two tracks.
		remote.getAllPlaylists(new OnPlaylistsLoadedListener() {
			@Override
			public void onPlaylistsLoaded(List<WifiFolder> folders) {
				print(tvName + " apps", folders.get(0).getTracks().size() + ", launching " + folders.get(0).getTracks().get(1).getTrack());
				remote.playTrack(folders.get(0).getTracks().get(1));
			}

			@Override
			public void onPlaylistsLoadFailed(int error) {
				print(tvName + " apps", "failed " + error);
			}
		});
		Host.waitFor(() -> false, 1500);
		remote.sendText("hello");
		remote.mouseMoveCursor(40, 20);
		remote.mouseLeftTap();
		Host.waitFor(() -> false, 1500);
		print(tvName + " TV got", tv.received);
		print(tvName + " TV state", tv.state());
		// Disconnects at the end, so later tests do not share this connection.
		remote.disconnect();
	}

	@Test
	public void itunes() throws Exception {
		driveITunes(RemoteType.ITUNES);
	}

	@Test
	public void appletv() throws Exception {
		driveITunes(RemoteType.APPLE_TV);
	}

	/** A DACP remote on its stand-in library: discovery, pairing, playback, browsing (and the Apple TV's keys). */
	private static void driveITunes(RemoteType type) throws Exception {
		// Loopback is set as the local address before the libraries start.
		System.setProperty(NetInfo.ADDRESS_PROPERTY, "127.0.0.1");
		// Both libraries are started, one per flag value, and ITunesRemotesTest.library then picks
		// the one that matches this type.
		DacpLibraryStandIn.startShared(false);
		DacpLibraryStandIn.startShared(true);
		DacpLibraryStandIn library = ITunesRemotesTest.library(type);
		String name = type.toNiceFormat();
		print(name + " discovered", Host.discover(type, 2));
		final WifiRemote remote = ITunesRemotesTest.remote(type, null);
		// Connecting fails until the passcode is entered in the library. enterPasscode returns how
		// many remotes it paired.
		print(name + " connect before pairing", "failed " + ITunesRemotesTest.connect(remote, type));
		print(name + " passcode " + ITunesWiFiRemote.DEFAULT_PAIRING_CODE + " typed into the library", "paired "
				+ library.enterPasscode(ITunesWiFiRemote.DEFAULT_PAIRING_CODE) + " remote(s)");
		Integer failure = ITunesRemotesTest.connect(remote, type);
		// After pairing, the remote's extra data holds the guid used for the second connect.
		print(name + " connect with the stored guid " + remote.getExtraData(), failure == null ? "connected" : "failed " + failure);
		remote.registerTrackInfoUpdates(track -> print(name + " track", track.getTrack() + " / " + track.getArtist() + " / "
				+ track.getAlbum() + " at " + track.getCurrentPosition() + " of " + track.getDuration() + " s, cover "
				+ (track.getImageBitmap() != null)));
		remote.registerWifiStateUpdates(state -> print(name + " state", "status " + state.getTrackStatus() + ", volume "
				+ state.getVolume() + ", muted " + state.isMuted() + ", repeat " + state.getRepeatMode()));
		Host.waitFor(() -> false, 1000);
		remote.setVolume(40);
		remote.seek(30);
		remote.setModeRepeat();
		remote.setModeShuffle();
		drive(remote, new WifiFeature[] { WifiFeature.KEY_PLAY, WifiFeature.KEY_NEXT_TRACK, WifiFeature.KEY_PREV_TRACK,
				WifiFeature.KEY_VOLUME_UP, WifiFeature.KEY_MUTE, WifiFeature.KEY_FAST_FORWARD });
		remote.getAllPlaylists(new OnPlaylistsLoadedListener() {
			@Override
			public void onPlaylistsLoaded(List<WifiFolder> folders) {
				// Browses the last playlist and plays its second track, which needs at least two
				// tracks.
				print(name + " playlists", folders.size() + ", the last: " + folders.get(folders.size() - 1).getTitle());
				remote.browse(folders.get(folders.size() - 1), new OnPlaylistLoadListener() {
					@Override
					public void onPlaylistLoaded(WifiFolder playlist) {
						print(name + " " + playlist.getTitle() + " tracks", playlist.getTracks().size() + ", playing "
								+ playlist.getTracks().get(1).getTrack());
						remote.playTrack(playlist.getTracks().get(1));
					}

					@Override
					public void onPlaylistLoadFailed(int error) {
					}
				});
			}

			@Override
			public void onPlaylistsLoadFailed(int error) {
				print(name + " playlists", "failed " + error);
			}
		});
		Host.waitFor(() -> false, 1500);
		// Only the Apple TV also gets navigation keys and text input.
		if (type == RemoteType.APPLE_TV) {
			drive(remote, new WifiFeature[] { WifiFeature.KEY_ARROW_UP, WifiFeature.KEY_ARROW_RIGHT, WifiFeature.KEY_SELECT,
					WifiFeature.KEY_MENU, WifiFeature.KEY_HOME });
			remote.sendText("hello");
			Host.waitFor(() -> false, 1000);
		}
		print(name + " library got", library.received);
		print(name + " library state", library.state());
		remote.disconnect();
	}

	@Test
	public void sonos() throws Exception {
		System.setProperty(UpnpControlPoint.INTERFACE_PROPERTY, SonosStandIn.HOST);
		SonosStandIn players = SonosStandIn.startShared();
		print("sonos discovered", Host.discoverAll(RemoteType.SONOS).get(0));
		final WifiRemote remote = SonosWifiRemoteTest.connected();
		print("sonos connected to the group of " + remote.getMacAddress(), remote.isConnected());
		// The last printed track and state live in array slots, because lambdas cannot assign a
		// captured local variable but can write to its elements.
		final String[] shown = { "", "" };
		remote.registerTrackInfoUpdates(track -> shown[0] = printChanged(shown[0], "sonos track", track.getTrack() + " / "
				+ track.getArtist() + " / " + track.getAlbum() + ", " + track.getDuration() + " s, art " + track.getImageSource()));
		remote.registerWifiStateUpdates(state -> shown[1] = printChanged(shown[1], "sonos state", "status " + state.getTrackStatus()
				+ ", volume " + state.getVolume() + ", muted " + state.isMuted() + ", loudness " + state.isLoudness() + ", bass "
				+ state.getBass() + ", treble " + state.getTreble() + ", balance " + state.getBalance() + ", repeat "
				+ state.getRepeatMode() + ", crossfade " + state.isCrossfade() + ", units " + state.getUnitsVolume()));
		for (WifiUnit unit : remote.getAvailableUnits()) {
			print("sonos unit", unit.getId() + " " + unit.getName());
		}
		remote.setVolume(25);
		remote.setBass(4);
		remote.setTreble(-2);
		remote.setBalance(-10);
		// Sets a volume on the second unit alone, apart from the group volume set above.
		remote.setUnitVolume(remote.getAvailableUnits().get(1).getId(), 15);
		remote.seek(20);
		drive(remote, new WifiFeature[] { WifiFeature.KEY_PLAY, WifiFeature.KEY_NEXT_TRACK, WifiFeature.KEY_VOLUME_UP,
				WifiFeature.KEY_MUTE, WifiFeature.TOGGLE_LOUDNESS, WifiFeature.MODE_REPEAT, WifiFeature.MODE_SHUFFLE,
				WifiFeature.TOGGLE_CROSSFADE }, "Line-in");
		remote.getAllPlaylists(new OnPlaylistsLoadedListener() {
			@Override
			public void onPlaylistsLoaded(List<WifiFolder> folders) {
				// The first child of the first root folder is treated as an album and browsed.
				WifiFolder album = folders.get(0).getChildFolders().get(0);
				print("sonos root folders", folders.size() + ", the first album: " + album.getTitle());
				remote.browse(album, new OnPlaylistLoadListener() {
					@Override
					public void onPlaylistLoaded(WifiFolder tracks) {
						print("sonos " + tracks.getTitle(), tracks.getTracks().size() + " tracks, playing " + tracks.getTracks().get(1).getTrack());
						remote.playTrack(tracks.getTracks().get(1));
					}

					@Override
					public void onPlaylistLoadFailed(int error) {
					}
				});
			}

			@Override
			public void onPlaylistsLoadFailed(int error) {
			}
		});
		// A longer pause than elsewhere, because browsing and playing run as two chained
		// asynchronous calls.
		Host.waitFor(() -> false, 2000);
		remote.getCurrentPlaylist(new OnPlaylistLoadListener() {
			@Override
			public void onPlaylistLoaded(WifiFolder queue) {
				print("sonos queue", queue.getTracks().size() + " tracks");
			}

			@Override
			public void onPlaylistLoadFailed(int error) {
			}
		});
		Host.waitFor(() -> false, 1500);
		// Read after the queue and playback calls, so the printed position reflects the seek and
		// the track change.
		print("sonos track now", remote.getCurrentTrack().getTrack() + " at " + remote.getCurrentTrack().getCurrentPosition() + " s");
		print("sonos players got", players.received);
		print("sonos players state", players.state());
		remote.disconnect();
	}

	@Test
	public void xbmc() {
		// Each mapping is printed in quotes, so an empty result can still be seen.
		for (WifiFeature feature : new WifiFeature[] { WifiFeature.KEY_ARROW_UP, WifiFeature.KEY_PLAY,
				WifiFeature.SEEK_TO_TRACK_POSITION, WifiFeature.KEY_CHANNEL_UP }) {
			print("xbmc mapFeature(" + feature + ")", "\"" + XBMCMapFeatures.mapFeature(feature) + "\"");
		}
		// Lookup by the hashCode of a known name, then by an arbitrary number that matches no key.
		print("xbmc getExtraKeyforHashCode(\"select\".hashCode())", XBMCMapFeatures.getExtraKeyforHashCode("select".hashCode()));
		print("xbmc getExtraKeyforHashCode(12345)", XBMCMapFeatures.getExtraKeyforHashCode(12345));
	}

	@Test
	public void plex() {
		// One header map, as sent in a discovery reply, is parsed both as a server and as a
		// client.
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Name", "Den");
		headers.put("Port", "32400");
		headers.put("Version", "0.9.9.1");
		headers.put("Resource-Identifier", "srv-1");
		headers.put("Product", "Plex Home Theater");
		headers.put("Protocol", "plex");
		PlexServer server = PlexServer.parseFromHeaders(headers);
		// The address is set after parsing and before getUrl is called.
		server.setIpAddress("127.0.0.1");
		print("plex server from headers", server + " at " + server.getUrl() + ", new media scanner: " + server.hasNewMediaScanner());
		PlexClient client = PlexClient.parseFromHeaders(headers);
		client.setHost("127.0.0.1");
		print("plex client from headers", client.getName() + " at " + client.getUrl() + ", remote protocol: "
				+ client.supportsPlexRemoteProtocol());

		// Registering PlexVersion's deserializer lets the JSON "version" string be read into a
		// PlexVersion object.
		PlexMediaContainer container = new GsonBuilder()
				.registerTypeAdapter(PlexVersion.class, new PlexVersion.PlexVersionDeserializer()).create()
				.fromJson("{\"size\":1,\"Server\":[{\"name\":\"Den\",\"host\":\"127.0.0.1\",\"port\":\"3005\","
						+ "\"version\":\"1.2.3\",\"protocol\":\"plex\",\"product\":\"PHT\"}]}", PlexMediaContainer.class);
		print("plex container from JSON", container.getSize() + " client(s): " + container.getClientList().get(0).getUrl()
				+ " version " + container.getClientList().get(0).getVersion().getVersionString());

		// Stores the server through the application context, then reads it back to show which
		// fields survive the round trip.
		PlexServer.storePlexServer(RuntimeEnvironment.getApplication(), server);
		PlexServer stored = PlexServer.getStoredPlexServer(RuntimeEnvironment.getApplication());
		print("plex stored server", stored + " at " + stored.getUrl() + " version " + stored.getVersion().getVersionString());
		print("plex 0.9.8.7 >= 0.9.8.8", new PlexVersion("0.9.8.7").isGreaterOrEqualTo("0.9.8.8"));
	}

	@Test
	public void firebaseAndNest() {
		Firebase.setAndroidContext(RuntimeEnvironment.getApplication());
		// Going offline makes the writes below apply locally and raise events without a network.
		Firebase.goOffline();
		Firebase items = new Firebase("https://standin.firebaseio-demo.com/items");
		LibraryPiecesTest.Events events = new LibraryPiecesTest.Events();
		// Listens through a limit(2) query while four children are written, so the printed events
		// show how the query responds when later children push earlier ones out.
		items.limit(2).addChildEventListener(events);
		items.child("a").setValue(1);
		items.child("b").setValue(2);
		// Writing b a second time gives a change event as well as the added ones.
		items.child("b").setValue(3);
		items.child("c").setValue(4);
		Host.waitFor(() -> events.seen.size() >= 5, 5000);
		print("firebase limit(2) child events", events.seen);

		Firebase thermostats = new Firebase("https://standin.firebaseio-demo.com/devices/thermostats");
		LibraryPiecesTest.Events nest = new LibraryPiecesTest.Events();
		thermostats.addChildEventListener(nest);
		Map<String, Object> json = new HashMap<String, Object>();
		json.put("device_id", "t-1");
		json.put("name", "Hallway");
		json.put("hvac_mode", "heat");
		json.put("target_temperature_c", 20.5);
		json.put("ambient_temperature_c", 19);
		// The map's snake_case keys match NestThermostat's getters, so the snapshot can be read
		// back with getValue(NestThermostat.class).
		thermostats.child("t-1").setValue(json);
		Host.waitFor(() -> nest.snapshots.size() == 1, 5000);
		NestThermostat thermostat = nest.snapshots.get(0).getValue(NestThermostat.class);
		print("nest thermostat", thermostat.getName() + ": " + thermostat.getHvac_mode() + ", target "
				+ thermostat.getTarget_temperature_c() + " C, ambient " + thermostat.getAmbient_temperature_c() + " C");
	}
}
