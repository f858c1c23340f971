package com.cynolio.wifi.apple.itunes.control;

import com.cynolio.wifi.itunes.control.ITunesAction;

/**
 * An arrow on the Apple TV: 1 up, 2 left, 3 down, 4 right.
 */
public class ArrowAction extends ITunesAction {
	private static final String[] ARROWS = { "up", "left", "down", "right" };
	private final int arrow;

	public ArrowAction(int arrow) {
		this.arrow = arrow;
	}

	@Override
	protected void execute() throws Exception {
		// arrow must be 1 to 4; any other value throws ArrayIndexOutOfBoundsException.
		promptEntry(ARROWS[arrow - 1], null);
	}
}
