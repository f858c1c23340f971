package com.cynolio.wifi.itunes.control;

import android.os.Handler;

import com.cynolio.wifi.RemoteType;
import com.cynolio.wifi.callbacks.OnWifiDiscoveryListener;
import com.cynolio.wifi.control.RemoteAction;
import com.cynolio.wifi.network.MacAddress;
import com.cynolio.wifi.network.NetInfo;

import java.io.IOException;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Finds the DACP libraries that announce themselves by mDNS (_touch-able._tcp) on the phone's
 * network, and reports each as iTunes or as an Apple TV, with the remote's own pairing guid as the
 * extra data.
 */
public class DiscoverAction extends RemoteAction {
	private static final long SEARCH_MS = 6000;
	private static final int NO_NETWORK = 2;
	private final OnWifiDiscoveryListener listener;
	private final NetInfo netInfo;

	public DiscoverAction(OnWifiDiscoveryListener listener, NetInfo netInfo) {
		this.listener = listener;
		this.netInfo = netInfo;
	}

	@Override
	protected void execute() {
		Handler main = getMainThreadHandler();
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onWifiScanStarted();
			}
		});
		// Every library reported carries this remote's guid, so a later connect uses the same one.
		final String guid = getRemote().getExtraData() != null ? getRemote().getExtraData() : "";
		try (JmDNS mdns = JmDNS.create(netInfo.getAddress(), "remote")) {
			// Blocks for up to SEARCH_MS (6 s) while answers come in; try-with-resources closes
			// the mDNS instance on every path.
			for (ServiceInfo listed : mdns.list("_touch-able._tcp.local.", SEARCH_MS)) {
				// one that answered late is asked again for its address
				ServiceInfo library = listed.getInet4Addresses().length > 0 ? listed : mdns.getServiceInfo(listed.getType(), listed.getName(), 3000);
				// After an interrupt the remaining services are skipped, but the loop still runs
				// to the end and scan stopped is still posted.
				if (library == null || library.getInet4Addresses().length == 0 || isInterrupted()) {
					continue;
				}
				// Only the first IPv4 address is reported.
				final String ip = library.getInet4Addresses()[0].getHostAddress();
				final int port = library.getPort();
				// CtlN is the library's display name; the mDNS service name is used when it is
				// absent.
				final String name = library.getPropertyString("CtlN") != null ? library.getPropertyString("CtlN") : library.getName();
				// Any device type other than AppleTV is reported as iTunes.
				final RemoteType type = "AppleTV".equals(library.getPropertyString("DvTy")) ? RemoteType.APPLE_TV : RemoteType.ITUNES;
				String mac = "";
				try {
					mac = MacAddress.getHardwareAddress(ip);
				} catch (IOException e) {
					// not in the ARP table: reported without one
				}
				final String macAddress = mac;
				main.post(new Runnable() {
					@Override
					public void run() {
						listener.onWifiRemoteDiscovered(ip, String.valueOf(port), macAddress, name, type, guid);
					}
				});
			}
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
					// mDNS could not start on the phone's address: reason 2, and no scan-stopped
					// call follows.
					listener.onWifiScanInterrupted(NO_NETWORK);
				}
			});
		}
	}
}
