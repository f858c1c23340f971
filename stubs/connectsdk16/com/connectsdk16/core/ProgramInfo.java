/*
 * REPLACEMENT of the Connect SDK 1.6 copy "com.connectsdk16" (not served anywhere reachable):
 * only the members that the LG remote, its actions and SSLCertificateHandler call, written from
 * those callers. The project README names it.
 */
package com.connectsdk16.core;

/** The programme on the current channel; its raw data is the TV's JSON for it. */
public class ProgramInfo {
	private final String name;
	private final Object rawData;

	public ProgramInfo(String name, Object rawData) {
		this.name = name;
		this.rawData = rawData;
	}

	public String getName() {
		return name;
	}

	public Object getRawData() {
		return rawData;
	}
}
