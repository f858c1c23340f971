/*
 * REPLACEMENT of the Connect SDK 1.6 copy "com.connectsdk16" (not served anywhere reachable):
 * only the members that the LG remote, its actions and SSLCertificateHandler call, written from
 * those callers. The project README names it.
 */
package com.connectsdk16.core;

import org.json.JSONObject;

/** An app on the TV; its raw data is the TV's own JSON for it, never null. */
public class AppInfo {
	private final String id;
	private final String name;
	private final JSONObject rawData;

	public AppInfo(String id, String name, JSONObject rawData) {
		this.id = id;
		this.name = name;
		this.rawData = rawData != null ? rawData : new JSONObject();
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public JSONObject getRawData() {
		return rawData;
	}
}
