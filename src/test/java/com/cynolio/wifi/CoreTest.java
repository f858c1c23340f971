/*
 * Checks three core behaviours under Robolectric. RemoteController drains actions queued on a
 * remote in order and stops taking new ones. Extra-key ids map back to their features. OttoBus
 * delivers once despite repeated registration and accepts unregistering from another thread.
 */
package com.cynolio.wifi;

import android.os.Handler;
import android.os.Looper;

import com.cynolio.wifi.control.RemoteAction;
import com.cynolio.wifi.control.RemoteController;
import com.cynolio.wifi.samsung.SamsungWiFiRemote;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

	@Test
	public void controllerRunsQueuedActionsInOrderAndStops() throws Exception {
		// A null context is enough here, because the test only uses the remote's action queue.
		WifiRemote remote = new SamsungWiFiRemote(null);
		RemoteController controller = new RemoteController(remote, new Handler(Looper.getMainLooper()));
		final List<Integer> ran = Collections.synchronizedList(new ArrayList<Integer>());
		// The five actions are queued before start(), so the controller must pick up work that was
		// already waiting.
		for (int i = 0; i < 5; i++) {
			final int n = i;
			remote.executeAction(new RemoteAction() {
				@Override
				protected void execute() {
					ran.add(n);
				}
			});
		}
		controller.start();
		// Polls for up to five seconds rather than sleeping a fixed time, so a slow run does not
		// fail early.
		long end = System.currentTimeMillis() + 5000;
		while (ran.size() < 5 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals(List.of(0, 1, 2, 3, 4), ran);

		controller.stop();
		assertFalse(controller.isRunning());
		// Gives the worker time to exit after stop(), so the action queued next shows whether a
		// stopped controller still runs work.
		Thread.sleep(100);
		remote.executeAction(new RemoteAction() {
			@Override
			protected void execute() {
				ran.add(99);
			}
		});
		Thread.sleep(200);
		// Still five, so action 99 never ran after stop().
		assertEquals(5, ran.size());
	}

	@Test
	public void extraKeyForIdInvertsExtraKeyForFeature() {
		WifiRemote remote = new SamsungWiFiRemote(null);
		for (WifiFeatureExtraKey feature : WifiFeatureExtraKey.values()) {
			assertEquals(feature, WifiFeatureExtraKey.getExtraKeyForId(remote.getExtraKeyForFeature(feature).getId()));
		}
		// An id that matches no key gives null rather than throwing.
		assertNull(WifiFeatureExtraKey.getExtraKeyForId(12345));
		// Fixes KEY_INPUT at ordinal 65, so adding a WifiFeature constant before it makes this
		// test fail.
		assertEquals(65, WifiFeature.KEY_INPUT.ordinal());
	}

	public static class Listener {
		final List<Object> events = new ArrayList<Object>();

		@Subscribe
		public void onEvent(String event) {
			events.add(event);
		}
	}

	@Test
	public void ottoBusDeliversAndToleratesRepeatedRegistration() throws Exception {
		Listener listener = new Listener();
		// Unregistering a listener that was never registered must not throw.
		OttoBus.unregister(listener);
		OttoBus.register(listener);
		// The second register must not add a second delivery, as the single "hello" below shows.
		OttoBus.register(listener);
		OttoBus.post("hello");
		assertEquals(List.of("hello"), listener.events);

		// The unregister is run on a non-main thread and joined, then repeated on the test thread,
		// so both paths are exercised before "gone" is posted.
		Thread offMain = new Thread(() -> OttoBus.unregister(listener));
		offMain.start();
		offMain.join();
		OttoBus.unregister(listener);
		OttoBus.post("gone");
		assertEquals(1, listener.events.size());
		assertTrue(listener.events.contains("hello"));
	}
}
