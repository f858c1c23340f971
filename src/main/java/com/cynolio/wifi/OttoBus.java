package com.cynolio.wifi;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The one event bus of the app. Callers register on callback threads, register twice and
 * unregister objects that were never registered; none of that throws here.
 */
public class OttoBus {
	/**
	 * ThreadEnforcer.ANY allows posting and registering from any thread; subscribers run on the
	 * posting thread.
	 */
	private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

	public static void post(Object event) {
		BUS.post(event);
	}

	/**
	 * synchronized so that concurrent register and unregister calls reach the bus one at a time.
	 */
	public static synchronized void register(Object subscriber) {
		try {
			BUS.register(subscriber);
		} catch (IllegalArgumentException alreadyRegistered) {
		}
	}

	public static synchronized void unregister(Object subscriber) {
		try {
			BUS.unregister(subscriber);
		} catch (IllegalArgumentException notRegistered) {
		}
	}
}
