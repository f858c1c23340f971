package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for Crashlytics Answers (not served here): events are only logged (tag "Answers"),
 * nothing is sent.
 */
public class CustomEvent {
	private final String name;
	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

	public CustomEvent(String name) {
		this.name = name;
	}

	public CustomEvent putCustomAttribute(String key, String value) {
		attributes.put(key, value);
		return this;
	}

	public CustomEvent putCustomAttribute(String key, Number value) {
		attributes.put(key, value);
		return this;
	}

	@Override
	public String toString() {
		return name + " " + attributes;
	}
}
