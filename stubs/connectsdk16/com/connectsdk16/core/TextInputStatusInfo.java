/*
 * REPLACEMENT of the Connect SDK 1.6 copy "com.connectsdk16" (not served anywhere reachable):
 * only the members that the LG remote, its actions and SSLCertificateHandler call, written from
 * those callers. The project README names it.
 */
package com.connectsdk16.core;

/** Whether a text field on the TV has the focus. */
public class TextInputStatusInfo {
	private final boolean focused;

	public TextInputStatusInfo(boolean focused) {
		this.focused = focused;
	}

	public boolean isFocused() {
		return focused;
	}

	@Override
	public String toString() {
		return "TextInputStatusInfo{focused=" + focused + "}";
	}
}
