package com.cynolio.wifi.network;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The phone's own place on the Wi-Fi network, as discovery needs it.
 */
public class NetInfo {
	/** The phone's address (runs and tests put it at 127.0.0.1); by default the Wi-Fi one. */
	public static final String ADDRESS_PROPERTY = "com.cynolio.wifi.network.address";
	public final String ssid;
	public final int ipAddress;

	public NetInfo(Context ctx) {
		WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi != null ? wifi.getConnectionInfo() : null;
		ssid = info != null ? info.getSSID() : null;
		// 0 when there is no Wi-Fi manager or connection; getAddress() then gives 0.0.0.0.
		ipAddress = info != null ? info.getIpAddress() : 0;
	}

	/** The phone's address: the setting's, or the Wi-Fi one (whose int holds the bytes low first). */
	public InetAddress getAddress() throws UnknownHostException {
		// When set, the property always wins over the Wi-Fi address.
		String address = System.getProperty(ADDRESS_PROPERTY);
		if (address != null) {
			return InetAddress.getByName(address);
		}
		// The lowest byte comes first: 0x0101A8C0 gives 192.168.1.1.
		return InetAddress.getByAddress(new byte[] { (byte) ipAddress, (byte) (ipAddress >> 8), (byte) (ipAddress >> 16),
				(byte) (ipAddress >> 24) });
	}
}
