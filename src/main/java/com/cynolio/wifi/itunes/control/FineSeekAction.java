package com.cynolio.wifi.itunes.control;

/**
 * Starts fast-forward (1) or rewind (-1); play/pause ends it.
 */
public class FineSeekAction extends ITunesAction {
	private final int direction;

	public FineSeekAction(int direction) {
		this.direction = direction;
	}

	@Override
	protected void execute() throws Exception {
		// Any positive direction fast-forwards; zero or a negative direction rewinds.
		control(direction > 0 ? "beginff" : "beginrew");
	}
}
