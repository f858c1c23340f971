/*
 * Sends the library's previtem command, going back a track.
 */
package com.cynolio.wifi.itunes.control;

public class PreviousAction extends ITunesAction {
	@Override
	protected void execute() throws Exception {
		control("previtem");
	}
}
