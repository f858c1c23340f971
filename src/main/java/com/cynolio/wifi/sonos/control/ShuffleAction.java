package com.cynolio.wifi.sonos.control;

/**
 * Shuffle on or off, keeping repeat as it is.
 */
public class ShuffleAction extends SonosAction {
	@Override
	protected void execute() {
		// Null keeps repeat as the coordinator has it at this moment.
		setPlayMode(null, !coordinator().isShuffle());
	}
}
