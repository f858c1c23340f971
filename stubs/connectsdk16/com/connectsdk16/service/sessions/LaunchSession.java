/*
 * REPLACEMENT of the Connect SDK 1.6 copy "com.connectsdk16" (not served anywhere reachable):
 * only the members that the LG remote, its actions and SSLCertificateHandler call, written from
 * those callers. The project README names it.
 */
package com.connectsdk16.service.sessions;

/** An app started on the TV, to ask for its state or close it. */
public class LaunchSession {
	private final String appId;
	private final String sessionId;

	public LaunchSession(String appId, String sessionId) {
		this.appId = appId;
		this.sessionId = sessionId;
	}

	public String getAppId() {
		return appId;
	}

	public String getSessionId() {
		return sessionId;
	}
}
