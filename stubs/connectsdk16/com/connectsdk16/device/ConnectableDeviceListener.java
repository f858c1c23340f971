/*
 * REPLACEMENT of the Connect SDK 1.6 copy "com.connectsdk16" (not served anywhere reachable):
 * only the members that the LG remote, its actions and SSLCertificateHandler call, written from
 * those callers. The project README names it.
 */
package com.connectsdk16.device;

import com.connectsdk16.service.DeviceService;
import com.connectsdk16.service.command.ServiceCommandError;

/** What a device reports while it connects, on the main thread. */
public interface ConnectableDeviceListener {
	void onDeviceReady(ConnectableDevice device);

	void onDeviceDisconnected(ConnectableDevice device);

	/**
	 * Connect SDK's listener also has onCapabilityUpdated; this stub's does not.
	 */
	void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType);

	void onConnectionFailed(ConnectableDevice device, ServiceCommandError error);
}
