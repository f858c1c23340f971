package com.cynolio.wifi.util;

import android.util.Log;

/**
 * Logging that only speaks on debug devices (on()); errors are always logged.
 */
public class Debug {
	private static final String TAG = "WifiRemote";
	/**
	 * Off until on() is called; nothing here turns it off again.
	 */
	private static boolean enabled = false;

	public static void on() {
		enabled = true;
	}

	public static void d(String message) {
		d(TAG, message);
	}

	public static void d(String tag, String message) {
		if (enabled) {
			Log.d(tag, message);
		}
	}

	public static void e(String tag, String message) {
		// Not gated by enabled.
		Log.e(tag, message);
	}
}
