package com.cynolio.wifi.sonos.control;

/**
 * Stops the remote's UPnP control point and lets go of its group.
 */
public class DisconnectAction extends SonosAction {
	@Override
	protected void execute() {
		remote().stop();
		// Clearing the UDN leaves no group controlled after the stop.
		remote().setCurrentControlledGroupUDN(null);
	}
}
