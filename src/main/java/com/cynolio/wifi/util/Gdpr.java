package com.cynolio.wifi.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

/**
 * The one-time notice that the app shows ads and counts usage. Shown through the application
 * context, so it outlives a finishing activity.
 */
public class Gdpr {
	private static final String PREFERENCES = "Gdpr";
	private static final String SHOWN = "noticeShown";

	public static void showIfNeeded(Activity activity) {
		SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// With no stored flag, false: a first run shows the notice.
		if (!preferences.getBoolean(SHOWN, false)) {
			Toast.makeText(activity.getApplicationContext(), "This app shows ads and counts its use to improve.", Toast.LENGTH_LONG).show();
			// apply() writes in the background, but later reads in this process already see true.
			preferences.edit().putBoolean(SHOWN, true).apply();
		}
	}
}
