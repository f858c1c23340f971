/*
 * Flips shuffle: 1 minus the polled state swaps 0 and 1.
 */
package com.cynolio.wifi.itunes.control;

public class ShuffleAction extends ITunesAction {
	@Override
	protected void execute() throws Exception {
		control("setproperty?dacp.shufflestate=" + (1 - status().getShuffle()));
	}
}
