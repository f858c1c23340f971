package com.cynolio.wifi.apple.itunes.control;

import com.cynolio.wifi.itunes.control.ITunesAction;

/**
 * Types a text into the Apple TV's text field.
 */
public class SendTextAction extends ITunesAction {
	private final String text;

	public SendTextAction(String text) {
		this.text = text;
	}

	@Override
	protected void execute() throws Exception {
		// The text travels as the entry's value; the other actions pass null.
		promptEntry("text", text);
	}
}
