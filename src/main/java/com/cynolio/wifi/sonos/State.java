package com.cynolio.wifi.sonos;

import android.content.SharedPreferences;

import com.cynolio.wifi.cache.FileSystemCache;

/**
 * What the Sonos remote keeps between runs: each player's last index change, and the cache of
 * what it read from the players.
 */
public class State {
	private static SharedPreferences preferences;
	private static FileSystemCache cache;

	public static void setPreferences(SharedPreferences preferences) {
		State.preferences = preferences;
	}

	public static void setCache(FileSystemCache cache) {
		State.cache = cache;
	}

	public static FileSystemCache getCache() {
		return cache;
	}

	/**
	 * 0 when no preferences are set or nothing was saved for this UDN.
	 */
	public static long getLastIndexChange(String udn) {
		return preferences != null ? preferences.getLong("lastIndexChange." + udn, 0) : 0;
	}

	public static void setLastIndexChange(String udn, long lastIndexChange) {
		// Without preferences the value is dropped; apply() updates memory at once and writes to
		// disk in the background.
		if (preferences != null) {
			preferences.edit().putLong("lastIndexChange." + udn, lastIndexChange).apply();
		}
	}
}
