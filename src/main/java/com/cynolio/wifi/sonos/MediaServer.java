/*
 * Holds one media server's udn, md, user and password as fixed values. Getters expose udn and md,
 * and toString shows md and udn, adding the user only when one is set.
 */
package com.cynolio.wifi.sonos;

/**
 * A third-party media server that the players know (from ThirdPartyMediaServers).
 */
public class MediaServer {
	private final String udn;
	private final String md;
	private final String user;
	private final String password;

	public MediaServer(String udn, String md, String user, String password) {
		this.udn = udn;
		this.md = md;
		this.user = user;
		this.password = password;
	}

	public String getUdn() {
		return udn;
	}

	public String getMd() {
		return md;
	}

	@Override
	public String toString() {
		return md + " (" + udn + (user != null ? ", user " + user : "") + ")";
	}
}
