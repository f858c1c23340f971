/*
 * Seeks within the current track to a position given in seconds from the track's start.
 */
package com.cynolio.wifi.sonos.control;

public class SeekAction extends SonosAction {
	private final int seconds;

	public SeekAction(int seconds) {
		this.seconds = seconds;
	}

	@Override
	protected void execute() {
		// time() formats the position as H:MM:SS, so 3725 becomes 1:02:05.
		transport("Seek", "Unit", "REL_TIME", "Target", time(seconds));
	}
}
