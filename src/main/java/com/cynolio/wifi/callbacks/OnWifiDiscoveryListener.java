/*
 * Receives each discovered remote's address, port, MAC, name, type and extra data, plus notice of
 * a scan starting, stopping or being interrupted.
 */
package com.cynolio.wifi.callbacks;

import com.cynolio.wifi.RemoteType;

public interface OnWifiDiscoveryListener {
	void onWifiRemoteDiscovered(String ipAddress, String port, String macAddress, String name, RemoteType remoteType, String extraData);

	void onWifiScanInterrupted(int error);

	void onWifiScanStarted();

	void onWifiScanStopped();
}
