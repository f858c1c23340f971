/*
 * Robolectric tests of the jobs the remote screen reaches through its toolbar menu, its touchpad,
 * its notification, phone-state broadcasts and home-screen shortcuts. Each test opens the screen
 * through host.remoteScreen and then checks one of these: the keys host.tv gets, a started
 * activity, a stored preference or log lines. The touch helpers build MotionEvents that share one
 * down time, so a single gesture is made of several events. received counts one key in
 * host.tv.received without clearing it, which lets a test watch the count grow while a finger is
 * held.
 */
package wifi.control.samsung;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.cynolio.wifi.RemoteType;
import com.cynolio.wifi.TrackInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import wifi.control.Host;
import wifi.control.activity.GestureRemoteSettings;
import wifi.control.activity.GesturesActivity;
import wifi.control.model.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs reached from the remote screen beyond its tabs, each from SplashActivity against the
 * stand-in TV.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteScreenJobsTest {
	@Rule
	public final Host host = new Host();

	/**
	 * The at value is the event's offset in ms from the gesture's down time.
	 */
	private static void touch(View view, long down, int action, long at, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + at, action, x, y, 0));
	}

	/**
	 * Moves across 200 px to the right, x 50 to 250 at y 200, in 40 ms.
	 */
	private static void swipeRight(View pad) {
		long down = SystemClock.uptimeMillis();
		touch(pad, down, MotionEvent.ACTION_DOWN, 0, 50, 200);
		touch(pad, down, MotionEvent.ACTION_MOVE, 20, 150, 200);
		touch(pad, down, MotionEvent.ACTION_UP, 40, 250, 200);
		Host.idle();
	}

	/**
	 * Down and up at one point 50 ms apart. The main looper's clock then moves on 400 ms so that
	 * work the tap posted with a delay runs before any check.
	 */
	private static void tap(View pad) {
		long down = SystemClock.uptimeMillis();
		touch(pad, down, MotionEvent.ACTION_DOWN, 0, 100, 100);
		touch(pad, down, MotionEvent.ACTION_UP, 50, 100, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private static Menu menu(Activity screen) {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	/**
	 * Counts from a copy of the list and leaves host.tv.received as it is.
	 */
	private int received(String key) {
		int count = 0;
		for (String got : new ArrayList<>(host.tv.received)) {
			count += got.equals(key) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void theTouchpadSendsArrowsOkAndRepeatsAHeldSwipe() throws Exception {
		SamsungRemoteActivity screen = host.remoteScreen(RemoteType.SAMSUNG_TV);
		screen.getCurrentTabView().findViewById(R.id.button_touchpad).performClick();
		Activity touchpad = host.openStarted(screen);
		assertTrue(touchpad instanceof SamsungTouchpadActivity);
		View pad = touchpad.findViewById(R.id.gesture_layout);

		swipeRight(pad);
		tap(pad);
		touchpad.findViewById(R.id.fab_back).performClick();
		touchpad.findViewById(R.id.fab_home).performClick();
		// The swipe sends KEY_RIGHT, the tap KEY_ENTER, the back button KEY_RETURN and the home
		// button KEY_CONTENTS.
		host.tvGets("KEY_RIGHT", "KEY_ENTER", "KEY_RETURN", "KEY_CONTENTS");

		// held: the swipe goes on past the long-press time, and repeats until the finger lifts
		long down = SystemClock.uptimeMillis();
		// An upward swipe, y 300 to 190, that lasts past 700 ms; at least three KEY_UP must come
		// in while the finger is still down.
		touch(pad, down, MotionEvent.ACTION_DOWN, 0, 200, 300);
		touch(pad, down, MotionEvent.ACTION_MOVE, 100, 200, 200);
		touch(pad, down, MotionEvent.ACTION_MOVE, 700, 200, 190);
		assertTrue(Host.waitFor(() -> received("KEY_UP") >= 3, 5000));
		touch(pad, down, MotionEvent.ACTION_UP, 800, 200, 190);
		// One count is taken 200 ms after release and another 300 ms later; equal counts show the
		// repeats stopped when the finger lifted.
		Host.waitFor(() -> false, 200);
		int afterRelease = received("KEY_UP");
		Host.waitFor(() -> false, 300);
		assertEquals(afterRelease, received("KEY_UP"));
	}

	@Test
	public void gesturesFollowTheSwitchAndTheInfoScreenListsThem() throws Exception {
		SamsungRemoteActivity screen = host.remoteScreen(RemoteType.SAMSUNG_TV);
		menu(screen).performIdentifierAction(R.id.action_gestures, 0);
		GesturesActivity gestures = (GesturesActivity) host.openStarted(screen);
		View pad = gestures.findViewById(R.id.gesture_layout);

		// Before setChecked(true) the swipe sends KEY_CHUP, and after it KEY_RIGHT.
		swipeRight(pad);
		((android.widget.CompoundButton) gestures.findViewById(R.id.gesture_switch)).setChecked(true);
		swipeRight(pad);
		host.tvGets("KEY_CHUP", "KEY_RIGHT");

		View info = gestures.findViewById(R.id.fab_info);
		info.performClick();
		info.performClick();
		Activity settings = host.openStarted(gestures);
		assertTrue(settings instanceof GestureRemoteSettings);
		List<String> shown = Host.texts(settings.findViewById(R.id.gestures_content));
		// The message shows all listed texts if the check fails. ARROW RIGHT and PAUSE appear in
		// the list, CHANNEL UP does not.
		assertTrue(shown.toString(), shown.contains("ARROW RIGHT"));
		assertTrue(shown.contains("PAUSE"));
		assertFalse(shown.contains("CHANNEL UP"));
	}

	@Test
	public void theNotificationDrivesTheTvAndOpensTheRemote() throws Exception {
		SamsungRemoteActivity screen = host.remoteScreen(RemoteType.SAMSUNG_TV);
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// There is no notification before the menu action.
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		menu(screen).performIdentifierAction(R.id.action_notification, 0);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		for (Notification.Action action : notification.actions) {
			// Each action's saved intent is passed straight to onStartCommand, as a tap on the
			// action would deliver it.
			host.service.onStartCommand(shadowOf(action.actionIntent).getSavedIntent(), 0, 1);
		}
		host.tvGets("KEY_POWEROFF", "KEY_CHDOWN", "KEY_CHUP", "KEY_VOLDOWN", "KEY_VOLUP");
		// Tapping the notification's body opens SamsungRemoteActivity.
		assertEquals(SamsungRemoteActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// The cancel action removes the notification.
		host.service.onStartCommand(new Intent(host.app, wifi.control.samsung.service.SamsungRemoteService.class)
				.setAction("action.notification.cancel"), 0, 2);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	/**
	 * Sends the phone-state broadcast with the given state and idles so the receiver runs.
	 */
	private static void phone(String state) {
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
		org.robolectric.RuntimeEnvironment.getApplication().sendBroadcast(intent);
		Host.idle();
	}

	@Test
	public void aCallMutesTheTvOnceAndItsEndUnmutes() throws Exception {
		shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		SamsungRemoteActivity screen = host.remoteScreen(RemoteType.SAMSUNG_TV);
		menu(screen).performIdentifierAction(R.id.action_mute_on_call, 0);
		// The menu action stores STATE_ON under MUTE_ON_CALL_STATE.
		assertEquals(Constants.STATE_ON, host.service.retrieveStringFromPreff(Constants.MUTE_ON_CALL_STATE));

		// A ringing phone sends KEY_MUTE once. Off-hook sends nothing, and idle sends the same
		// KEY_MUTE again, which the second check sees alone.
		phone(TelephonyManager.EXTRA_STATE_RINGING);
		host.tvGets("KEY_MUTE");
		phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
		phone(TelephonyManager.EXTRA_STATE_IDLE);
		host.tvGets("KEY_MUTE");
	}

	@Test
	public void aChannelShortcutDialsItsChannelOnItsTv() throws Exception {
		// The channel is written to disk before the screen opens, so the shortcut popup lists it.
		TrackInfo channel = new TrackInfo();
		channel.setId("23");
		channel.setTrackPath("23");
		channel.setTrack("Sport");
		host.service.writeObjectToDisk("UserChannels", new ArrayList<>(List.of(channel)));
		SamsungRemoteActivity screen = host.remoteScreen(RemoteType.SAMSUNG_TV);

		menu(screen).performIdentifierAction(R.id.action_shortcut, 0);
		View popup = host.latestPopup().getContentView();
		RecyclerView list = (RecyclerView) popup.findViewById(R.id.channels_recycler_view);
		assertTrue(Host.waitFor(() -> list.getChildCount() == 1, 2000));
		list.getChildAt(0).performClick();
		popup.findViewById(R.id.button_ok).performClick();

		List<Intent> broadcasts = shadowOf(host.app).getBroadcastIntents();
		Intent install = broadcasts.get(broadcasts.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		// The shortcut's name joins number and name with " / ".
		assertEquals("23 / Sport", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

		// Starting the screen with the shortcut's intent dials 23 as KEY_2 and then KEY_3.
		host.start(SamsungRemoteActivity.class, (Intent) install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
		host.tvGets("KEY_2", "KEY_3");
	}

	@Test
	public void theTvIsRenamedSwitchedAndDeleted() throws Exception {
		SamsungRemoteActivity screen = host.remoteScreen(RemoteType.SAMSUNG_TV);
		menu(screen).performIdentifierAction(R.id.action_rename, 0);
		View popup = host.latestPopup().getContentView();
		EditText ip = (EditText) popup.findViewById(R.id.ip_input);
		// As in the discovery popup, the field refuses ".5" and keeps a valid address.
		ip.setText("127.0.0.1");
		ip.append(".5");
		assertEquals("127.0.0.1", ip.getText().toString());
		((EditText) popup.findViewById(R.id.name_input)).setText("Den");
		popup.findViewById(R.id.button_ok).performClick();
		assertEquals("Den", host.service.retrieveCurrentRemoteFromPreff().getName());
		// After the rename is saved, the TV is paired again.
		assertTrue(Host.waitFor(host::paired, 10000));

		// another TV: discovery for a result, and the remote switches to it
		menu(screen).performIdentifierAction(R.id.action_add_tv, 0);
		Activity discovery = host.openStarted(screen);
		// The result returns to the remote screen, which finishes discovery and switches to the
		// new TV; two TVs are then saved.
		Host.tapDiscovered(discovery, "(2016)");
		assertTrue(discovery.isFinishing());
		assertTrue(Host.waitFor(host::paired, 10000));
		assertEquals(RemoteType.SAMSUNG_2016_TV, host.service.retrieveCurrentRemoteFromPreff().getType());
		assertEquals(2, host.service.retrieveAllRemotesFromPreff().size());

		// deleting both: with no TV left the app goes to discovery
		for (int i = 0; i < 2; i++) {
			// Each delete needs its confirm popup's OK button.
			menu(screen).performIdentifierAction(R.id.action_delete, 0);
			host.latestPopup().getContentView().findViewById(R.id.button_ok).performClick();
			Host.idle();
		}
		assertTrue(host.service.retrieveAllRemotesFromPreff().isEmpty());
		assertNull(host.service.retrieveCurrentRemoteFromPreff());
		// With no TV left, the screen starts discovery.
		assertEquals(SamsungDiscoveryActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theRatingPopupComesOnceAfterEnoughConnections() throws Exception {
		// With the count one below APP_RUNS_BEFORE_RATING, one more connection when the screen
		// opens is enough for back to show the rating popup instead of closing.
		host.service.setRunsCount(Constants.APP_RUNS_BEFORE_RATING - 1);
		SamsungRemoteActivity screen = host.remoteScreen(RemoteType.SAMSUNG_TV);
		screen.onBackPressed();
		View popup = host.latestPopup().getContentView();
		assertTrue(host.latestPopup().isShowing());
		// Choosing happy and OK opens the store page, finishes the screen and stores "OFF" under
		// askForRatingState.
		popup.findViewById(R.id.happy).performClick();
		popup.findViewById(R.id.button_ok).performClick();
		Host.idle();
		assertEquals("market://details?id=wifi.control.samsung",
				shadowOf(screen).getNextStartedActivity().getData().toString());
		assertTrue(screen.isFinishing());
		assertEquals("OFF", host.service.retrieveStringFromPreff("askForRatingState"));

		// Once "OFF" is stored, back closes the screen with no popup.
		SamsungRemoteActivity again = host.remoteScreen(RemoteType.SAMSUNG_TV);
		again.onBackPressed();
		assertTrue(again.isFinishing());
	}

	@Test
	public void adsAreRequestedUnlessSwitchedOff() throws Exception {
		SamsungRemoteActivity screen = host.remoteScreen(RemoteType.SAMSUNG_TV);
		List<String> ads = new ArrayList<>();
		// Ad requests are read from the log lines under the tag "AdsStandIn".
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdsStandIn")) {
			ads.add(item.msg);
		}
		assertTrue(ads.contains("banner requested"));
		assertTrue(ads.contains("interstitial requested for ca-app-pub-3940256099942544/1033173712"));

		// a popup that calls for an interstitial: the stand-in has none, so it closes at once
		menu(screen).performIdentifierAction(R.id.action_rename, 0);
		// Cancelling the rename popup calls for an interstitial; exactly one "interstitial closed"
		// line follows.
		host.latestPopup().getContentView().findViewById(R.id.button_cancel).performClick();
		assertEquals(1, ShadowLog.getLogsForTag("RemoteActivity").stream().filter(l -> l.msg.equals("interstitial closed")).count());

		// Turns show_ads off in the WIFI_REMOTES preferences, and clears the log so that only the
		// new screen's lines count.
		host.app.getSharedPreferences(Constants.WIFI_REMOTES, Context.MODE_PRIVATE).edit().putBoolean("show_ads", false).commit();
		ShadowLog.clear();
		SamsungRemoteActivity noAds = host.remoteScreen(RemoteType.SAMSUNG_TV);
		assertTrue(ShadowLog.getLogsForTag("AdsStandIn").stream().noneMatch(l -> l.msg.contains("requested")));
		assertEquals(View.GONE, noAds.findViewById(R.id.adView).getVisibility());
	}
}
