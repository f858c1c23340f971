package com.cynolio.wifi.ottoevents;

import android.view.KeyEvent;

/**
 * Posted by the remote screen for every key released on it.
 */
public class RemoteActivityKeyUpEvent {
	public int keyCode;
	public KeyEvent event;

	/**
	 * The key code is kept beside the event it came from.
	 */
	public RemoteActivityKeyUpEvent(int keyCode, KeyEvent event) {
		this.keyCode = keyCode;
		this.event = event;
	}
}
