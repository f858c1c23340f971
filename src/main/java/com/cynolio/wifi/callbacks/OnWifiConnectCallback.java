/*
 * Receives either a successful connection or an integer reason for failure.
 */
package com.cynolio.wifi.callbacks;

public interface OnWifiConnectCallback {
	void onDeviceConnected();

	void onConnectFailed(int reason);
}
