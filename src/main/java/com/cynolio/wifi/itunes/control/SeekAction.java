package com.cynolio.wifi.itunes.control;

/**
 * Moves the playing track to a position in seconds.
 */
public class SeekAction extends ITunesAction {
	private final int seconds;

	public SeekAction(int seconds) {
		this.seconds = seconds;
	}

	@Override
	protected void execute() throws Exception {
		// Milliseconds as a long, so large positions do not overflow int: 90 seconds sends 90000.
		control("setproperty?dacp.playingtime=" + seconds * 1000L);
	}
}
