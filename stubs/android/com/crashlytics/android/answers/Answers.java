package com.crashlytics.android.answers;

import android.util.Log;

/**
 * STAND-IN for Crashlytics Answers (not served here): events are only logged (tag "Answers"),
 * nothing is sent.
 */
public class Answers {
	private static final Answers INSTANCE = new Answers();

	public static Answers getInstance() {
		return INSTANCE;
	}

	public void logCustom(CustomEvent event) {
		Log.i("Answers", event.toString());
	}
}
