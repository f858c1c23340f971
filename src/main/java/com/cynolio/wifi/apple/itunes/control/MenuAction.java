/*
 * When executed, sends the Apple TV's "menu" prompt entry with no value.
 */
package com.cynolio.wifi.apple.itunes.control;

import com.cynolio.wifi.itunes.control.ITunesAction;

public class MenuAction extends ITunesAction {
	@Override
	protected void execute() throws Exception {
		promptEntry("menu", null);
	}
}
