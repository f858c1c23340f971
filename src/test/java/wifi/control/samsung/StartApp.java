package wifi.control.samsung;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import com.cynolio.wifi.samsung.SamsungWiFiRemote;
import wifi.control.Host;
import wifi.control.activity.RemoteActivity;
import wifi.control.activity.TouchpadActivity;
import wifi.control.example.ExampleRemoteActivity;
import wifi.control.example.ExampleRemoteService;
import wifi.control.samsung.service.SamsungRemoteService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): SplashActivity under Robolectric beside the stand-in TV. It follows
 * the screens the app opens, prints each screen and what it shows, and saves a screenshot of each
 * under target/screens/. Without steps it taps the first TV that discovery lists; with
 * -Dapp.do="step;step;..." it does what a person would, step by step (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/** -Dapp.example: the app layer's example host on the LG stand-in instead of the app. */
	private static final boolean EXAMPLE = System.getProperty("app.example") != null;
	@Rule
	public final Host host = new Host(EXAMPLE ? ExampleRemoteService.class : SamsungRemoteService.class);
	/**
	 * Stack of open screens with the current one on top; the first screen is never popped, so
	 * peek() always has a screen.
	 */
	private final Deque<Activity> screens = new ArrayDeque<>();
	/**
	 * Numbers the screenshots so they sort in the order shown; two digits keep that order up to
	 * 100 shots.
	 */
	private int shot;

	@Test
	public void start() throws Exception {
		// Set before any screen starts.
		if (System.getProperty("app.ssdp") != null) {
			// e.g. a port where nothing answers: discovery finds nothing and offers the manual popup
			System.setProperty(SamsungWiFiRemote.SSDP_ADDRESS_PROPERTY, System.getProperty("app.ssdp"));
		}
		screens.push(EXAMPLE ? host.exampleScreen(new Intent()) : host.start(SplashActivity.class, new Intent()));
		show();
		follow();
		String steps = System.getProperty("app.do", "");
		// With no steps, picks the first listed TV by its shown text, so it goes through the same
		// path as a written "tap:" step.
		if (steps.isEmpty() && screens.peek() instanceof SamsungDiscoveryActivity) {
			final RecyclerView list = (RecyclerView) screens.peek().findViewById(R.id.remotes_recycler_view);
			Host.waitFor(() -> list.getChildCount() > 0, 10000);
			steps = "tap:" + ((TextView) list.getChildAt(0).findViewById(R.id.remote_list_item)).getText();
		}
		// "tap:Connect;wait:500" gives two steps; blank pieces, as after a trailing ";", are
		// skipped.
		for (String step : steps.split(";")) {
			if (!step.trim().isEmpty()) {
				System.out.println("STEP " + step.trim());
				act(step.trim());
				// A condition that is never true makes waitFor a plain pause, here so the step's
				// effects settle.
				Host.waitFor(() -> false, 300);
				follow();
			}
		}
	}

	/** Opens what the current screen started, drops finished screens, and shows the result. */
	private void follow() throws Exception {
		// Keeps opening what the top screen started, so a chain such as splash, then discovery,
		// then remote gets each screen pushed and shown in turn.
		for (Activity next = host.openStarted(screens.peek()); next != null; next = host.openStarted(screens.peek())) {
			screens.push(next);
			if (next instanceof RemoteActivity) {
				// A remote screen is shown only after pairing (up to 10 s) and a further 1.5 s
				// pause.
				Host.waitFor(host::paired, 10000);
				Host.waitFor(() -> false, 1500);
			}
			show();
		}
		// Size above one keeps the first screen even if it is finishing.
		while (screens.size() > 1 && screens.peek().isFinishing()) {
			screens.pop();
			show();
		}
		// Always ends with a shot of the current state, even if that screen was just shown.
		show();
	}

	private void show() throws Exception {
		Activity screen = screens.peek();
		PopupWindow popup = host.latestPopup();
		// A showing popup takes precedence over the screen behind it.
		View root = popup != null && popup.isShowing() ? popup.getContentView() : screen.getWindow().getDecorView();
		String name = screen.getClass().getSimpleName() + (root == screen.getWindow().getDecorView() ? "" : " popup");
		System.out.println("SCREEN " + name + ": " + Host.texts(root));
		// Shot 3 of "SamsungRemoteActivity popup" is saved as "03-SamsungRemoteActivity-popup".
		System.out.println("SCREENSHOT " + Host.screenshot(root, String.format("%02d-%s", shot++, name.replace(' ', '-'))).getAbsolutePath());
	}

	private void act(String step) throws Exception {
		// Only the first ':' splits: "type:pin=1:2" gives verb "type" and what "pin=1:2"; "back"
		// gives an empty what.
		String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
		String what = step.substring(verb.length()).replaceFirst("^:", "");
		Activity screen = screens.peek();
		switch (verb) {
			case "tap": // the view showing this text, or its clickable parent
				View view = find(root(), what);
				// The text must be shown; otherwise view ends up null and performClick throws,
				// which stops the run.
				while (view != null && !view.hasOnClickListeners() && !view.isClickable()) {
					view = (View) view.getParent();
				}
				view.performClick();
				break;
			case "type": // type:<view id>=<text>
				// Limit 2 lets the text contain '='; "type:pin" with no '=' clears the field.
				String[] field = what.split("=", 2);
				EditText edit = (EditText) root().findViewById(screen.getResources().getIdentifier(field[0], "id", screen.getPackageName()));
				// "{tv pin}" is the PIN the stand-in TV shows, as a person reads it off the TV
				edit.setText(field.length < 2 ? "" : field[1].equals("{tv pin}") ? host.tv.shownPin() : field[1]);
				break;
			case "menu":
				// Titles match ignoring case, and every matching item is run.
				for (int i = 0; i < toolbar().getMenu().size(); i++) {
					MenuItem item = toolbar().getMenu().getItem(i);
					if (what.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
						toolbar().getMenu().performIdentifierAction(item.getItemId(), 0);
					}
				}
				break;
			case "search":
				((SearchView) toolbar().getMenu().findItem(R.id.action_search).getActionView()).setQuery(what, false);
				break;
			case "key": // a character, or a key name such as ENTER
				// A single character becomes the key events the virtual keyboard map gives for it;
				// anything longer is a key name, so "ENTER" becomes KEYCODE_ENTER. Only key-up
				// events are delivered.
				KeyEvent[] keys = what.length() == 1 ? KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(what.toCharArray())
						: new KeyEvent[] { new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.keyCodeFromString("KEYCODE_" + what)) };
				for (KeyEvent key : keys) {
					if (key.getAction() == KeyEvent.ACTION_UP) {
						screen.onKeyUp(key.getKeyCode(), key);
					}
				}
				break;
			case "wait": // milliseconds
				// A value that is not a number throws NumberFormatException.
				Host.waitFor(() -> false, Long.parseLong(what));
				break;
			case "back":
				screen.onBackPressed();
				break;
			case "swipe": // on a gesture pad: up, down, left, right, tap or hold-<direction>
				// On the touchpad screen the whole content view is the pad.
				swipe(screen.findViewById(screen instanceof TouchpadActivity ? android.R.id.content : R.id.gesture_layout), what);
				break;
			case "notification": // a notification action by its title, "open" or "cancel"
				// Always acts on the first posted notification. Action titles match ignoring case,
				// and they are checked even after "open" or "cancel".
				Notification notification = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
				if (what.equals("open")) {
					screens.peek().startActivity(shadowOf(notification.contentIntent).getSavedIntent());
				} else if (what.equals("cancel")) {
					host.service.onStartCommand(new Intent(host.app, SamsungRemoteService.class).setAction("action.notification.cancel"), 0, 1);
				}
				for (Notification.Action action : notification.actions) {
					if (what.equalsIgnoreCase(String.valueOf(action.title))) {
						host.service.onStartCommand(shadowOf(action.actionIntent).getSavedIntent(), 0, 1);
					}
				}
				break;
			case "call": // ringing, offhook or idle
				// Upper-casing turns "ringing" into "RINGING", the value of
				// TelephonyManager.EXTRA_STATE_RINGING.
				host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
						.putExtra(TelephonyManager.EXTRA_STATE, what.toUpperCase()));
				break;
			case "shortcut": // starts the last launcher shortcut the app installed
				// The last broadcast sent must be the shortcut install; its intent starts the
				// remote screen directly.
				List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
				Intent shortcut = sent.get(sent.size() - 1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
				screens.push(EXAMPLE ? host.start(ExampleRemoteActivity.class, shortcut) : host.start(SamsungRemoteActivity.class, shortcut));
				Host.waitFor(() -> false, 1000);
				break;
			default:
				throw new IllegalArgumentException("unknown step " + step);
		}
	}

	private View root() {
		PopupWindow popup = host.latestPopup();
		return popup != null && popup.isShowing() ? popup.getContentView() : screens.peek().getWindow().getDecorView();
	}

	private Toolbar toolbar() {
		return (Toolbar) screens.peek().findViewById(R.id.toolbar);
	}

	/** The first shown view with this text or description; of a pager, only the page on screen. */
	private View find(View view, String text) {
		// A hidden view hides its whole subtree from the search.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if ((view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString()))
				|| text.equalsIgnoreCase(String.valueOf(view.getContentDescription()))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View child = ((ViewGroup) view).getChildAt(i);
				// A pager keeps neighbouring pages as children; skipping them stops a tap landing
				// on a page that is off screen.
				if (view instanceof ViewPager && screens.peek() instanceof RemoteActivity
						&& child != ((RemoteActivity) screens.peek()).getCurrentTabView()) {
					continue;
				}
				View found = find(child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void swipe(View pad, String how) {
		// A swipe starts at (160,200). A plain swipe moves 60 px at 20 ms and lifts 100 px away at
		// 40 ms, so "left" lifts at (60,200). A hold moves 70 px at 700 ms, pauses 500 ms, then
		// lifts at 800 ms. A tap lifts in place at 50 ms.
		long down = SystemClock.uptimeMillis();
		boolean hold = how.startsWith("hold-");
		String direction = how.replace("hold-", "");
		// "tap", or any unknown direction, leaves both deltas at 0, which is a touch in place.
		float dx = direction.equals("left") ? -1 : direction.equals("right") ? 1 : 0;
		float dy = direction.equals("up") ? -1 : direction.equals("down") ? 1 : 0;
		pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 160, 200, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 160 + 60 * dx, 200 + 60 * dy, 0));
		if (hold) {
			pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 700, MotionEvent.ACTION_MOVE, 160 + 70 * dx, 200 + 70 * dy, 0));
			Host.waitFor(() -> false, 500);
		}
		long up = direction.equals("tap") ? 50 : hold ? 800 : 40;
		float far = direction.equals("tap") ? 0 : hold ? 70 : 100;
		pad.dispatchTouchEvent(MotionEvent.obtain(down, down + up, MotionEvent.ACTION_UP, 160 + far * dx, 200 + far * dy, 0));
		// Runs the main looper for 400 ms so callbacks the gesture posted are handled.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
	}
}
