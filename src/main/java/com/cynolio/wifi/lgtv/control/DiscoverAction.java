/*
 * Runs one LG TV search on the action's thread and passes its results to the listener on the main
 * thread. The remote is set to DISCOVERING before the search and reset afterwards unless something
 * else changed its state meanwhile. Each TV found is reported with its address, the default port
 * of its first service, and a hardware address looked up in the ARP table.
 */
package com.cynolio.wifi.lgtv.control;

import android.os.Handler;

import com.connectsdk16.device.ConnectableDevice;
import com.connectsdk16.discovery.DiscoveryManager;
import com.connectsdk16.service.NetcastTVService;
import com.connectsdk16.service.WebOSTVService;
import com.cynolio.wifi.RemoteType;
import com.cynolio.wifi.callbacks.OnWifiDiscoveryListener;
import com.cynolio.wifi.control.RemoteAction;
import com.cynolio.wifi.lgtv.LgTvWiFiRemote;
import com.cynolio.wifi.network.MacAddress;

import java.io.IOException;

/**
 * Searches for LG TVs for a few seconds and reports each one, with its device JSON as the extra
 * data; the remote is DISCOVERING meanwhile. An interrupt ends the search early.
 */
public class DiscoverAction extends RemoteAction {
	/**
	 * Passed as the search length to DiscoveryManager.search.
	 */
	private static final long SEARCH_MS = 4000;
	private static final int NO_NETWORK = 2;
	private final OnWifiDiscoveryListener listener;

	public DiscoverAction(OnWifiDiscoveryListener listener) {
		this.listener = listener;
	}

	@Override
	protected void execute() {
		final LgTvWiFiRemote remote = (LgTvWiFiRemote) getRemote();
		final Handler main = getMainThreadHandler();
		remote.setState(LgTvWiFiRemote.State.DISCOVERING);
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onWifiScanStarted();
			}
		});
		try {
			DiscoveryManager.search(SEARCH_MS, new DiscoveryManager.DiscoveryListener() {
				@Override
				public void onDeviceAdded(final ConnectableDevice device) {
					// The hardware address defaults to empty: getHardwareAddress throws
					// IOException when the TV's IP has no usable ARP entry, and the TV is still
					// reported.
					String mac = "";
					try {
						mac = MacAddress.getHardwareAddress(device.getIpAddress());
					} catch (IOException e) {
						// not in the ARP table: reported without one
					}
					final String macAddress = mac;
					// The first service decides the port: a Netcast service gets
					// NetcastTVService.PORT, anything else WebOSTVService.PORT.
					final int port = device.getServices().get(0) instanceof NetcastTVService ? NetcastTVService.PORT : WebOSTVService.PORT;
					main.post(new Runnable() {
						@Override
						public void run() {
							listener.onWifiRemoteDiscovered(device.getIpAddress(), String.valueOf(port), macAddress,
									device.getFriendlyName(), RemoteType.LG_TV, device.toString());
						}
					});
				}
			});
			// Posted only when search returns normally; an IOException posts
			// onWifiScanInterrupted(NO_NETWORK) instead, without onWifiScanStopped.
			main.post(new Runnable() {
				@Override
				public void run() {
					listener.onWifiScanStopped();
				}
			});
		} catch (IOException e) {
			main.post(new Runnable() {
				@Override
				public void run() {
					listener.onWifiScanInterrupted(NO_NETWORK);
				}
			});
		} finally {
			// The state is reset only if it is still DISCOVERING, so a state set by another action
			// during the search is kept.
			if (remote.getState() == LgTvWiFiRemote.State.DISCOVERING) {
				remote.setState(LgTvWiFiRemote.State.INITIAL);
			}
		}
	}
}
