/*
 * Skips the group to the next track through the coordinator's AVTransport.
 */
package com.cynolio.wifi.sonos.control;

public class NextAction extends SonosAction {
	@Override
	protected void execute() {
		transport("Next");
	}
}
