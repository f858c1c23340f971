/*
 * Sends the library's nextitem command, skipping to the next track.
 */
package com.cynolio.wifi.itunes.control;

public class NextAction extends ITunesAction {
	@Override
	protected void execute() throws Exception {
		control("nextitem");
	}
}
