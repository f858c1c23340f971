package com.cynolio.wifi.itunes.control;

/**
 * Repeat goes round off, one track, all.
 */
public class RepeatAction extends ITunesAction {
	@Override
	protected void execute() throws Exception {
		// The next state modulo 3: 0 gives 1, 1 gives 2, and 2 goes back to 0.
		control("setproperty?dacp.repeatstate=" + (status().getRepeat() + 1) % 3);
	}
}
