/*
 * REPLACEMENT of the Connect SDK 1.6 copy "com.connectsdk16" (not served anywhere reachable):
 * only the members that the LG remote, its actions and SSLCertificateHandler call, written from
 * those callers. The project README names it.
 */
package com.connectsdk16.core;

/** One of the TV's inputs (HDMI 1, ...). */
public class ExternalInputInfo {
	private final String id;
	private final String name;
	private final String iconURL;

	public ExternalInputInfo(String id, String name, String iconURL) {
		this.id = id;
		this.name = name;
		this.iconURL = iconURL;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIconURL() {
		return iconURL;
	}
}
