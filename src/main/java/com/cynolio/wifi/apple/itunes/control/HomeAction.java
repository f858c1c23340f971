/*
 * When executed, sends the Apple TV's "topmenu" prompt entry with no value.
 */
package com.cynolio.wifi.apple.itunes.control;

import com.cynolio.wifi.itunes.control.ITunesAction;

public class HomeAction extends ITunesAction {
	@Override
	protected void execute() throws Exception {
		promptEntry("topmenu", null);
	}
}
