/*
 * Exercises library parts that need no remote device, calling them as an application would. The
 * XBMCMapFeatures check is a table lookup. The Plex checks build PlexServer and PlexClient objects
 * from header maps and from JSON read by Gson, then write a server to the application's storage
 * and read it back. The Firebase checks make offline references through offline() and record what
 * an Events listener hears, polling its lists with Host.waitFor until the expected count arrives
 * before comparing. The NestThermostat check takes the same path and turns the first recorded
 * snapshot into a bean.
 */
package com.cynolio.wifi;

import com.cynolio.wifi.nest.NestThermostat;
import com.cynolio.wifi.plex.model.PlexClient;
import com.cynolio.wifi.plex.model.PlexMediaContainer;
import com.cynolio.wifi.plex.model.PlexServer;
import com.cynolio.wifi.plex.model.PlexVersion;
import com.cynolio.wifi.xbmc.XBMCMapFeatures;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wifi.control.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The library's pieces that no remote uses, as a caller uses them: the XBMC feature map, the Plex
 * models, and the Firebase view classes with the Nest thermostat (offline, nothing contacted).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

	@Test
	public void xbmcMapsFeaturesAndExtraKeys() {
		// Features with a mapping give a method name; a feature without one, such as
		// KEY_CHANNEL_UP below, gives the empty string rather than null.
		assertEquals("Input.Up", XBMCMapFeatures.mapFeature(WifiFeature.KEY_ARROW_UP));
		assertEquals("Application.SetVolume", XBMCMapFeatures.mapFeature(WifiFeature.SET_SPECIFIC_VOLUME));
		assertEquals("", XBMCMapFeatures.mapFeature(WifiFeature.KEY_CHANNEL_UP));
		// Extra keys are looked up by the hashCode of their name, and an unknown hash gives null.
		assertEquals("select", XBMCMapFeatures.getExtraKeyforHashCode("select".hashCode()));
		assertNull(XBMCMapFeatures.getExtraKeyforHashCode("no such key".hashCode()));
	}

	@Test
	public void plexReadsHeadersJsonAndStoredServer() {
		// These are the header names the parsers read; the version string carries a suffix after
		// its numeric parts.
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Name", "Den");
		headers.put("Port", "32500");
		headers.put("Version", "0.9.9.1-abc");
		headers.put("Resource-Identifier", "srv-1");
		PlexServer server = PlexServer.parseFromHeaders(headers);
		server.setIpAddress("127.0.0.1");
		assertEquals("http://127.0.0.1:32500", server.getUrl());
		assertTrue(server.hasNewMediaScanner());

		// The same map, with two headers added, is parsed again as a client; the client takes the
		// same Port header, so its URL matches the server's.
		headers.put("Product", "Plex Home Theater");
		headers.put("Protocol", "plex");
		PlexClient client = PlexClient.parseFromHeaders(headers);
		client.setHost("127.0.0.1");
		assertEquals("http://127.0.0.1:32500", client.getUrl());
		assertTrue(client.supportsPlexRemoteProtocol());

		// The JSON holds the version as a plain string, which is read into PlexVersion through the
		// registered deserializer.
		Gson gson = new GsonBuilder().registerTypeAdapter(PlexVersion.class, new PlexVersion.PlexVersionDeserializer()).create();
		// The container's "Server" array is read into getClientList(), and that client's URL comes
		// from its host and port "3005".
		PlexMediaContainer container = gson.fromJson("{\"size\":1,\"Server\":[{\"name\":\"Den\",\"host\":\"127.0.0.1\","
				+ "\"port\":\"3005\",\"version\":\"1.2.3\",\"protocol\":\"plex\",\"product\":\"PHT\"}]}", PlexMediaContainer.class);
		assertEquals(1, container.getSize());
		assertEquals("http://127.0.0.1:3005", container.getClientList().get(0).getUrl());
		assertTrue(container.getClientList().get(0).getVersion().isGreaterOrEqualTo("1.2"));

		// The server is stored in and read back from the Robolectric application's storage; the
		// copy keeps its URL, name and media scanner flag.
		PlexServer.storePlexServer(RuntimeEnvironment.getApplication(), server);
		PlexServer stored = PlexServer.getStoredPlexServer(RuntimeEnvironment.getApplication());
		assertEquals(server.getUrl(), stored.getUrl());
		assertEquals("Den", stored.getName());
		assertTrue(stored.hasNewMediaScanner());
		// no resource id is stored: such a server equals only another without one
		assertEquals(stored, PlexServer.getStoredPlexServer(RuntimeEnvironment.getApplication()));
		assertFalse(stored.equals(server));

		assertTrue(new PlexVersion("1.10").compareTo(new PlexVersion("1.2")) > 0);
		assertFalse(new PlexVersion("0.9.8").isGreaterOrEqualTo("0.9.8.8"));
		assertEquals(0, new PlexVersion("0.9.8.8.0").compareTo(new PlexVersion("0.9.8.8")));
	}

	/**
	 * Records each callback as "<event> <child name>" in seen and keeps the snapshots of added and
	 * changed children in arrival order. Removals keep no snapshot, and moves are not recorded at
	 * all.
	 */
	static class Events implements ChildEventListener {
		/**
		 * Both lists are synchronized wrappers because the callbacks append to them while
		 * Host.waitFor lambdas read their sizes.
		 */
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		final List<DataSnapshot> snapshots = Collections.synchronizedList(new ArrayList<DataSnapshot>());

		@Override
		public void onChildAdded(DataSnapshot snapshot, String previous) {
			seen.add("added " + snapshot.getName());
			snapshots.add(snapshot);
		}

		@Override
		public void onChildChanged(DataSnapshot snapshot, String previous) {
			seen.add("changed " + snapshot.getName());
			snapshots.add(snapshot);
		}

		@Override
		public void onChildRemoved(DataSnapshot snapshot) {
			seen.add("removed " + snapshot.getName());
		}

		@Override
		public void onChildMoved(DataSnapshot snapshot, String previous) {
		}

		@Override
		public void onCancelled(FirebaseError error) {
			seen.add("cancelled " + error);
		}
	}

	/**
	 * Returns a reference under a fixed base with the client switched offline, so writes apply
	 * locally and listeners fire from them. The Android context is set first, because the Firebase
	 * Android client needs it before any reference is made.
	 */
	private static Firebase offline(String path) {
		Firebase.setAndroidContext(RuntimeEnvironment.getApplication());
		Firebase.goOffline();
		return new Firebase("https://standin.firebaseio-demo.com/" + path);
	}

	@Test
	public void firebaseLimitedQueryGivesAddedChangedRemoved() {
		Firebase items = offline("items");
		final Events events = new Events();
		// limit(2) keeps a window of two children, and the listener hears children enter and leave
		// that window.
		items.limit(2).addChildEventListener(events);
		items.child("a").setValue(1);
		items.child("b").setValue(2);
		items.child("b").setValue(3);
		// With a and b in the window, adding c pushes a out, so "removed a" comes before "added
		// c".
		items.child("c").setValue(4);
		// Five events are expected: two adds, the change of b from 2 to 3, then the removal and
		// the add caused by c.
		assertTrue(Host.waitFor(() -> events.seen.size() >= 5, 5000));
		assertEquals(List.of("added a", "added b", "changed b", "removed a", "added c"), events.seen);

		// a child written with a new priority and new content at once: its listener hears it once
		final Events inC = new Events();
		// c first gets child x alone, so the listener added next hears "added x".
		items.child("c").setValue(Map.of("x", 1));
		items.child("c").addChildEventListener(inC);
		// Replacing the whole tree writes c's new content and its priority together, while b keeps
		// the value 3.
		items.setValue(Map.of("b", 3, "c", Map.of("x", 2, ".priority", 10)));
		assertTrue(Host.waitFor(() -> inC.seen.size() >= 2, 5000));
		// The 300 ms pause lets any duplicate event arrive before the exact list check.
		Host.waitFor(() -> false, 300);
		assertEquals(List.of("added x", "changed x"), inC.seen);
	}

	@Test
	public void nestThermostatIsReadFromNestShapedJson() {
		// The listener sees the children under devices/thermostats, each keyed by device id.
		Firebase thermostats = offline("devices/thermostats");
		final Events events = new Events();
		thermostats.addChildEventListener(events);
		Map<String, Object> json = new HashMap<String, Object>();
		json.put("device_id", "peyiJNo0IldT2YlIVtYaGQ");
		json.put("name", "Hallway");
		json.put("hvac_mode", "heat-cool");
		json.put("target_temperature_c", 20.5);
		json.put("ambient_temperature_c", 19);
		json.put("humidity", 55);
		json.put("is_online", true);
		thermostats.child("peyiJNo0IldT2YlIVtYaGQ").setValue(json);
		// The device write is heard as a single onChildAdded, so exactly one snapshot is recorded.
		assertTrue(Host.waitFor(() -> events.snapshots.size() == 1, 5000));
		// getValue maps the JSON keys onto the NestThermostat bean. The double 20.5 comes back as
		// a float, so it is compared with a 0.01 tolerance.
		NestThermostat thermostat = events.snapshots.get(0).getValue(NestThermostat.class);
		assertEquals("Hallway", thermostat.getName());
		assertEquals("heat-cool", thermostat.getHvac_mode());
		assertEquals(20.5f, thermostat.getTarget_temperature_c(), 0.01f);
		assertEquals(55, thermostat.getHumidity());
		assertTrue(thermostat.is_online());
	}
}
