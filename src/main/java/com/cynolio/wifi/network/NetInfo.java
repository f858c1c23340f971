package com.cynolio.wifi.network;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The phone's own place on the Wi-Fi network, as discovery needs it.
 */
public class NetInfo {
	public final String ssid;
	public final int ipAddress;

	public NetInfo(Context ctx) {
		WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi != null ? wifi.getConnectionInfo() : null;
		ssid = info != null ? info.getSSID() : null;
		ipAddress = info != null ? info.getIpAddress() : 0;
	}
}
