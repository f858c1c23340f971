package com.cynolio.wifi.itunes.control;

/**
 * Mutes, or unmutes a muted library.
 */
public class MuteAction extends ITunesAction {
	@Override
	protected void execute() throws Exception {
		// Sends the opposite of the last polled mute state, 1 or 0.
		control("setproperty?dmcp.muted=" + (status().isMuted() ? 0 : 1));
	}
}
