/*
 * Returns the group to the previous track through the coordinator's AVTransport.
 */
package com.cynolio.wifi.sonos.control;

public class PreviousAction extends SonosAction {
	@Override
	protected void execute() {
		transport("Previous");
	}
}
