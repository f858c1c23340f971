/*
 * REPLACEMENT of the Connect SDK 1.6 copy "com.connectsdk16" (not served anywhere reachable):
 * only the members that the LG remote, its actions and SSLCertificateHandler call, written from
 * those callers. The project README names it.
 */
package com.connectsdk16.service;

import com.connectsdk16.service.command.ServiceCommandError;

import org.json.JSONObject;

/** LG's older Netcast TVs. Only the type for now: it does not connect. */
public class NetcastTVService extends DeviceService {
	public static final int PORT = 8080;

	public NetcastTVService(String ipAddress, int port, JSONObject config) {
		super(ipAddress, port, config);
	}

	@Override
	public void connect() {
		if (listener != null) {
			listener.onConnectionFailure(this, ServiceCommandError.notSupported());
		}
	}

	@Override
	public void disconnect() {
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public void sendPairingKey(String pairingKey) {
	}
}
