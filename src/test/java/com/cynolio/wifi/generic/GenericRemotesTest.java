/*
 * Checks the RemoteType.AMIKO and RemoteType.SHARP_TV remotes end to end: discovery, connection,
 * then the exact commands that AmikoStandIn and SharpTvStandIn record. Discovery is pointed at
 * those servers through system properties, which startStandIns sets before anything else runs.
 * After connecting, each test clears the server's received list so that only its own commands are
 * compared. Host.connect returns null when the remote is connected and an Integer code otherwise.
 */
package com.cynolio.wifi.generic;

import com.cynolio.wifi.NetworkInitializer;
import com.cynolio.wifi.RemoteType;
import com.cynolio.wifi.WifiExtraKey;
import com.cynolio.wifi.WifiFeature;
import com.cynolio.wifi.WifiRemote;
import com.cynolio.wifi.util.UpnpControlPoint;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import amiko.AmikoStandIn;
import sharptv.SharpTvStandIn;
import wifi.control.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Amiko receiver and Sharp TV remotes, driven by their JSON profiles, against their stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class GenericRemotesTest {
	/**
	 * These are started once for the class and shared by its tests.
	 */
	private static AmikoStandIn amiko;
	private static SharpTvStandIn sharp;

	@BeforeClass
	public static void startStandIns() throws Exception {
		// The properties are set before the servers start, so the first discovery already uses
		// them.
		System.setProperty(NetworkInitializer.HOSTS_PROPERTY, AmikoStandIn.HOST);
		System.setProperty(UpnpControlPoint.INTERFACE_PROPERTY, SharpTvStandIn.HOST);
		amiko = AmikoStandIn.startShared();
		sharp = SharpTvStandIn.startShared();
		// another UPnP device on the network, by another maker
		SharpTvStandIn.startOtherDevice();
	}

	@Test
	public void amikoIsDiscoveredConnectedAndTakesItsKeys() {
		// One result is expected, in the form "name at ip ip:port TYPE".
		assertEquals(List.of("A3 at 127.0.0.1 127.0.0.1:80 AMIKO"), Host.discover(RemoteType.AMIKO, 1));
		WifiRemote remote = RemoteType.AMIKO.createWifiRemote(RuntimeEnvironment.getApplication());
		assertEquals(null, Host.connect(remote, AmikoStandIn.HOST, 80));
		assertTrue(remote.isConnected());
		// Connecting alone makes the remote send one key, so the test waits for it and clears the
		// list before sending its own keys.
		assertTrue(Host.waitFor(() -> amiko.received.contains("POST KEY 19"), 5000));
		amiko.received.clear();
		for (WifiFeature key : new WifiFeature[] { WifiFeature.KEY_ARROW_LEFT, WifiFeature.KEY_SELECT, WifiFeature.KEY_BACK,
				WifiFeature.KEY_HOME, WifiFeature.KEY_MENU, WifiFeature.KEY_VOLUME_UP, WifiFeature.KEY_MUTE }) {
			// Each button key becomes one "POST KEY n" line, in sending order.
			remote.sendButtonKey(key);
		}
		// Extra keys are identified by the hashCode of their name.
		remote.sendExtraKey(new WifiExtraKey("digit_5".hashCode(), "5", "digit_5"));
		remote.sendExtraKey(new WifiExtraKey("button_red".hashCode(), "RED", "button_red"));
		// Power off is not sent as a key; it arrives as "SHUTDOWN 0".
		remote.sendButtonKey(WifiFeature.KEY_POWEROFF);
		List<String> expected = List.of("POST KEY 21", "POST KEY 66", "POST KEY 4", "POST KEY 3", "POST KEY 82", "POST KEY 24",
				"POST KEY 164", "POST KEY 12", "POST KEY 135", "SHUTDOWN 0");
		// Waiting for the count and then checking equality tests both the order and that nothing
		// extra arrived: seven buttons, two extras and the shutdown make ten.
		assertTrue(Host.waitFor(() -> amiko.received.size() >= expected.size(), 5000));
		assertEquals(expected, amiko.received);
		// After one KEY_MUTE, the remote's own state reports muted.
		assertTrue(remote.getRemoteState().isMuted());
	}

	@Test
	public void sharpIsDiscoveredByUpnpAndTakesEightCharacterCommands() {
		// Another UPnP device also answers, yet only the SHARP_TV entry is reported.
		assertEquals(List.of("LC-50 Stand-in 127.0.0.1:10002 SHARP_TV"), Host.discover(RemoteType.SHARP_TV, 1));
		WifiRemote remote = RemoteType.SHARP_TV.createWifiRemote(RuntimeEnvironment.getApplication());
		assertEquals(null, Host.connect(remote, SharpTvStandIn.HOST, SharpTvWiFiRemote.DEFAULT_PORT));
		sharp.received.clear();
		remote.sendButtonKey(WifiFeature.KEY_VOLUME_UP);
		remote.sendButtonKey(WifiFeature.KEY_VOLUME_DOWN);
		// The volume level follows "VOLM": 25 gives "VOLM25" and 7 gives "VOLM7".
		remote.setVolume(25);
		remote.setVolume(7);
		remote.sendButtonKey(WifiFeature.KEY_CHANNEL_UP);
		remote.sendButtonKey(WifiFeature.KEY_MUTE);
		remote.sendButtonKey(WifiFeature.KEY_INPUT);
		// The HDMI 2 key is taken by its display name from the remote's own extra key list rather
		// than built by hand.
		for (WifiExtraKey key : remote.getExtraKeys()) {
			if (key.getName().equals("INPUT HDMI 2")) {
				remote.sendExtraKey(key);
			}
		}
		remote.sendButtonKey(WifiFeature.KEY_POWEROFF);
		List<String> expected = List.of("RCKY33", "RCKY32", "VOLM25", "VOLM7", "CHUP1", "MUTE0", "ITGD0", "IAVD2", "POWR0");
		assertTrue(Host.waitFor(() -> sharp.received.size() >= expected.size(), 5000));
		assertEquals(expected, sharp.received);
		// The server's state shows power off and the last volume, 7, and its input reflects the
		// extra key sent.
		assertTrue(sharp.state().startsWith("power off, volume 7"));
		assertTrue(sharp.state().endsWith("input AV2"));
	}

	@Test
	public void aDeviceThatDoesNotAnswerFailsAsNotFound() {
		// Nothing answers on port 10009 here, and both remote types give result 1.
		assertEquals(Integer.valueOf(1), Host.connect(RemoteType.SHARP_TV.createWifiRemote(RuntimeEnvironment.getApplication()),
				"127.0.0.1", 10009));
		WifiRemote amikoRemote = RemoteType.AMIKO.createWifiRemote(RuntimeEnvironment.getApplication());
		assertEquals(Integer.valueOf(1), Host.connect(amikoRemote, "127.0.0.1", 10009));
		// A failed connect leaves the remote disconnected.
		assertFalse(amikoRemote.isConnected());
	}
}
