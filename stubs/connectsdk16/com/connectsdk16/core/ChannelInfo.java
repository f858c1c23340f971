/*
 * REPLACEMENT of the Connect SDK 1.6 copy "com.connectsdk16" (not served anywhere reachable):
 * only the members that the LG remote, its actions and SSLCertificateHandler call, written from
 * those callers. The project README names it.
 */
package com.connectsdk16.core;

import org.json.JSONObject;

/** A TV channel; its raw data is the TV's own JSON for it, never null. */
public class ChannelInfo {
	private String number;
	private String name;
	private String id;
	private int majorNumber;
	private int minorNumber;
	private JSONObject rawData = new JSONObject();

	public static ChannelInfo fromJSON(JSONObject json) {
		ChannelInfo channel = new ChannelInfo();
		channel.setId(json.optString("channelId"));
		channel.setName(json.optString("channelName"));
		channel.setNumber(json.optString("channelNumber"));
		channel.setMajorNumber(json.optInt("majorNumber"));
		channel.setMinorNumber(json.optInt("minorNumber"));
		channel.setRawData(json);
		return channel;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getMajorNumber() {
		return majorNumber;
	}

	public void setMajorNumber(int majorNumber) {
		this.majorNumber = majorNumber;
	}

	public int getMinorNumber() {
		return minorNumber;
	}

	public void setMinorNumber(int minorNumber) {
		this.minorNumber = minorNumber;
	}

	public JSONObject getRawData() {
		return rawData;
	}

	public void setRawData(JSONObject rawData) {
		this.rawData = rawData != null ? rawData : new JSONObject();
	}
}
