package com.cynolio.wifi.sonos.control;

/**
 * Repeat on or off, keeping shuffle as it is.
 */
public class RepeatAction extends SonosAction {
	@Override
	protected void execute() {
		// Null leaves shuffle as setPlayMode reads it from the coordinator.
		setPlayMode(!coordinator().isRepeat(), null);
	}
}
