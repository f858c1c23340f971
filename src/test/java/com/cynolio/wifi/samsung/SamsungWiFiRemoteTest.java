package com.cynolio.wifi.samsung;

import android.app.Application;

import com.cynolio.wifi.RemoteType;
import com.cynolio.wifi.RemoteTypeAggregator;
import com.cynolio.wifi.WifiExtraKey;
import com.cynolio.wifi.WifiFeature;
import com.cynolio.wifi.WifiRemote;
import com.cynolio.wifi.callbacks.OnWifiConnectCallback;
import com.cynolio.wifi.callbacks.OnWifiDiscoveryListener;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import samsungtv.SamsungTvStandIn;
import wifi.control.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Samsung remote against the stand-in TV, set up and connected the way
 * SamsungRemoteService does it.
 */
@RunWith(RobolectricTestRunner.class)
public class SamsungWiFiRemoteTest {
	private static SamsungTvStandIn tv;

	@BeforeClass
	public static void startTv() throws Exception {
		System.setProperty(SamsungWiFiRemote.SSDP_ADDRESS_PROPERTY, "127.0.0.1:1900");
		tv = SamsungTvStandIn.startShared();
	}

	/**
	 * Collects the outcome of one connect: failure stays null unless onConnectFailed runs, and
	 * connected stays false unless onDeviceConnected runs.
	 */
	static class Result implements OnWifiConnectCallback {
		Integer failure;
		boolean connected;

		@Override
		public void onDeviceConnected() {
			connected = true;
		}

		@Override
		public void onConnectFailed(int reason) {
			failure = reason;
		}
	}

	/**
	 * Every field is set on each call, so a remote reused for another type carries nothing over
	 * from its last connection.
	 */
	private Result connect(WifiRemote remote, RemoteType type, int port, String extraData, String password) {
		remote.setId("tv-1");
		remote.setIpAddress(SamsungTvStandIn.HOST);
		remote.setMacAddress(SamsungTvStandIn.MAC);
		remote.setPort(port);
		remote.setExtraData(extraData);
		remote.setPassword(password);
		remote.setRemoteTypeNiceFormat(type.toNiceFormat());
		final Result result = new Result();
		remote.connect(result);
		// The wait's result is ignored; after a 10 s timeout the Result has neither flag set, and
		// the caller's assertion fails.
		Host.waitFor(() -> result.connected || result.failure != null, 10000);
		return result;
	}

	private boolean tvReceived(String what) {
		// Looks for the line anywhere in the log, waiting up to 5 s, and leaves the log as it is.
		return Host.waitFor(() -> tv.received.contains(what), 5000);
	}

	@Test
	public void discoveryReportsTheTvOncePerType() {
		Application app = RuntimeEnvironment.getApplication();
		final List<String> found = new ArrayList<String>();
		// One counter for all the scans; each stopped scan adds one.
		final int[] stopped = { 0 };
		for (final RemoteType type : RemoteTypeAggregator.Brand.SAMSUNG.getAggregatedTypes()) {
			type.createWifiRemote(app).discoverDevices(app, new OnWifiDiscoveryListener() {
				@Override
				public void onWifiRemoteDiscovered(String ip, String port, String mac, String name, RemoteType remoteType, String extra) {
					found.add(remoteType + " " + ip + ":" + port + " " + mac);
				}

				@Override
				public void onWifiScanInterrupted(int error) {
				}

				@Override
				public void onWifiScanStarted() {
				}

				@Override
				public void onWifiScanStopped() {
					stopped[0]++;
				}
			});
		}
		// All three Samsung types must finish their scans within 10 s, and each reports the TV
		// once, on its own port: 55000, 8080 and 8001.
		assertTrue(Host.waitFor(() -> stopped[0] == 3, 10000));
		assertEquals(3, found.size());
		assertTrue(found.contains("SAMSUNG_TV 127.0.0.1:55000 " + SamsungTvStandIn.MAC));
		assertTrue(found.contains("SAMSUNG_ENCRYPTED 127.0.0.1:8080 " + SamsungTvStandIn.MAC));
		assertTrue(found.contains("SAMSUNG_2016_TV 127.0.0.1:8001 " + SamsungTvStandIn.MAC));
	}

	@Test
	public void eachVariantConnectsAndSendsKeysAndText() {
		// one object for every TV, as the service reuses it
		WifiRemote remote = RemoteType.SAMSUNG_TV.createWifiRemote(RuntimeEnvironment.getApplication());

		assertTrue(connect(remote, RemoteType.SAMSUNG_TV, 55000, "", "").connected);
		remote.sendButtonKey(WifiFeature.KEY_VOLUME_UP);
		remote.sendText("a");
		assertTrue(tvReceived("KEY_VOLUP"));
		assertTrue(tvReceived("TEXT a"));

		assertTrue(connect(remote, RemoteType.SAMSUNG_2016_TV, 8001, "", "").connected);
		// The 2016 type fills the extra data while connecting.
		assertFalse(remote.getExtraData().isEmpty());
		remote.sendButtonKey(WifiFeature.KEY_CHANNEL_LIST);
		assertTrue(tvReceived("KEY_CH_LIST"));

		// the TV reports its channel and inputs back
		assertTrue(Host.waitFor(() -> remote.getCurrentTrack() != null, 5000));
		// The current track's path is the TV's channel, and the second available unit is the HDMI1
		// input.
		assertEquals(tv.channel(), remote.getCurrentTrack().getTrackPath());
		assertEquals("HDMI1", remote.getAvailableUnits().get(1).getId());
		remote.disconnect();
		assertFalse(remote.isConnected());
	}

	@Test
	public void pinPairingKeepsTheSessionInExtraData() throws Exception {
		WifiRemote remote = RemoteType.SAMSUNG_ENCRYPTED.createWifiRemote(RuntimeEnvironment.getApplication());
		// Without a password the encrypted type fails with reason 4; the PIN the TV then shows is
		// the one to use.
		assertEquals(Integer.valueOf(4), connect(remote, RemoteType.SAMSUNG_ENCRYPTED, 8080, "", "").failure);
		String pin = tv.shownPin();
		// Adds one and wraps at 10000, keeping four digits: "9999" gives "0000" and "0123" gives
		// "0124", so the guess always differs from the PIN.
		String wrong = String.format("%04d", (Integer.parseInt(pin) + 1) % 10000);
		assertEquals(Integer.valueOf(4), connect(remote, RemoteType.SAMSUNG_ENCRYPTED, 8080, "", wrong).failure);

		assertTrue(connect(remote, RemoteType.SAMSUNG_ENCRYPTED, 8080, "", pin).connected);
		String session = remote.getExtraData();
		// The saved session is a single string with a colon in it, kept in the extra data.
		assertTrue(session.contains(":"));
		remote.sendButtonKey(WifiFeature.KEY_MUTE);
		assertTrue(tvReceived("KEY_MUTE"));

		// a restart: the kept session, no PIN
		WifiRemote restarted = RemoteType.SAMSUNG_ENCRYPTED.createWifiRemote(RuntimeEnvironment.getApplication());
		// A new remote with only the saved session and no password must connect and accept a REC
		// key.
		assertTrue(connect(restarted, RemoteType.SAMSUNG_ENCRYPTED, 8080, session, "").connected);
		restarted.sendExtraKey(new WifiExtraKey("button_rec".hashCode(), "REC", "button_rec"));
		assertTrue(tvReceived("KEY_REC"));
	}

	@Test
	public void digitsDashAndMuteKeysFollowTheirTextValue() {
		WifiRemote remote = RemoteType.SAMSUNG_TV.createWifiRemote(RuntimeEnvironment.getApplication());
		assertTrue(connect(remote, RemoteType.SAMSUNG_TV, 55000, "", "").connected);
		// Cleared so the exact list comparisons below see only the keys sent here.
		tv.received.clear();
		for (String digit : new String[] { "digit_4", "digit_62", "button_dash", "digit_2", "unknown" }) {
			remote.sendExtraKey(new WifiExtraKey(digit.hashCode(), digit, digit));
		}
		// tvReceived checks for one line and does not wait for a count, so waiting for the last
		// expected key lets the exact list below be compared.
		assertTrue(tvReceived("KEY_2"));
		// Five keys go in but only three commands arrive, KEY_4, KEY_PLUS100 and KEY_2; the other
		// two send nothing.
		assertEquals(List.of("KEY_4", "KEY_PLUS100", "KEY_2"), new ArrayList<String>(tv.received));

		assertTrue(Host.waitFor(() -> remote.getCurrentTrack() != null, 5000));
		boolean muted = tv.muted();
		// A force key that matches the TV's current mute state sends nothing, and the opposite one
		// sends one KEY_MUTE: a muted TV gets force_mute (no effect), then force_unmute, which
		// sends KEY_MUTE.
		remote.sendExtraKey(new WifiExtraKey("force_mute".hashCode(), "MUTE", muted ? "force_mute" : "force_unmute"));
		remote.sendExtraKey(new WifiExtraKey("force_mute".hashCode(), "MUTE", muted ? "force_unmute" : "force_mute"));
		assertTrue(Host.waitFor(() -> tv.muted() != muted, 5000));
		assertEquals(List.of("KEY_4", "KEY_PLUS100", "KEY_2", "KEY_MUTE"), new ArrayList<String>(tv.received));
	}

	@Test
	public void aRefusedConnectionIsReportedAsNotFound() {
		WifiRemote remote = RemoteType.SAMSUNG_TV.createWifiRemote(RuntimeEnvironment.getApplication());
		// Nothing answers on port 55001, and the failure comes back as reason 1 with the remote
		// not connected.
		Result result = connect(remote, RemoteType.SAMSUNG_TV, 55001, "", "");
		assertEquals(Integer.valueOf(1), result.failure);
		assertNotEquals(true, remote.isConnected());
	}
}
