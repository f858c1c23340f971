package com.cynolio.wifi.sonos.control;

import android.net.Uri;
import android.os.Handler;

import com.cynolio.wifi.RemoteType;
import com.cynolio.wifi.callbacks.OnWifiDiscoveryListener;
import com.cynolio.wifi.sonos.SonosWifiRemote;
import com.cynolio.wifi.sonos.ZonePlayer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the remote's UPnP control point and reports each group found by its coordinator: the
 * group's name, the coordinator's UDN as the MAC address and its port. The search ends when every
 * group of the topology is known, or after a while, once.
 */
public class DiscoverAction extends SonosAction {
	private static final long SEARCH_S = 8;
	private final OnWifiDiscoveryListener listener;

	public DiscoverAction(OnWifiDiscoveryListener listener) {
		this.listener = listener;
	}

	@Override
	protected void execute() throws InterruptedException {
		final Handler main = getMainThreadHandler();
		final SonosWifiRemote remote = remote();
		final CountDownLatch finished = new CountDownLatch(1);
		remote.setDiscoveryStartTime(System.currentTimeMillis());
		// Registered before start, so no player found early is missed.
		remote.registerDiscoveryListener(new SonosWifiRemote.SonosDiscoveryListener() {
			@Override
			public void discoveredDevice(final ZonePlayer player) {
				// Read on the calling thread; the callbacks run on the main thread. The port is -1
				// when the location has none.
				final String port = String.valueOf(Uri.parse(player.getLocation()).getPort());
				main.post(new Runnable() {
					@Override
					public void run() {
						listener.onWifiRemoteDiscovered(player.getIpAddress(), port, player.getUDN(), player.getGroupName(),
								RemoteType.SONOS, "");
					}
				});
			}

			@Override
			public void discoveryFinished() {
				finished.countDown();
			}
		});
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onWifiScanStarted();
			}
		});
		remote.start();
		try {
			// Waits at most 8 s; a timeout is no error. The listener is dropped and the stop
			// reported either way, even when interrupted.
			finished.await(SEARCH_S, TimeUnit.SECONDS);
		} finally {
			remote.unregisterDiscoveryListener();
			main.post(new Runnable() {
				@Override
				public void run() {
					listener.onWifiScanStopped();
				}
			});
		}
	}
}
