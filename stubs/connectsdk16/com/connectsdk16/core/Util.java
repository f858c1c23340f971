/*
 * REPLACEMENT of the Connect SDK 1.6 copy "com.connectsdk16" (not served anywhere reachable):
 * only the members that the LG remote, its actions and SSLCertificateHandler call, written from
 * those callers. The project README names it.
 */
package com.connectsdk16.core;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk16.service.capability.listeners.ResponseListener;
import com.connectsdk16.service.command.ServiceCommandError;

/** Hands results to listeners on the main thread; a null listener gets nothing. */
public class Util {
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	public static void runOnUI(Runnable runnable) {
		MAIN.post(runnable);
	}

	public static <T> void postSuccess(final ResponseListener<T> listener, final T object) {
		if (listener != null) {
			runOnUI(new Runnable() {
				@Override
				public void run() {
					listener.onSuccess(object);
				}
			});
		}
	}

	public static void postError(final ResponseListener<?> listener, final ServiceCommandError error) {
		if (listener != null) {
			runOnUI(new Runnable() {
				@Override
				public void run() {
					listener.onError(error);
				}
			});
		}
	}
}
