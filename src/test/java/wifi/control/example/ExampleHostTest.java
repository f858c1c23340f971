/*
 * Robolectric tests that drive ExampleRemoteActivity through the Host rule and check what the
 * screen makes host.lgTv receive. Each test opens the screen and picks a tab. It then finds views
 * by their shown text, taps them and idles. Finally tvGets compares host.lgTv.received with what
 * the tap should have sent. tvGets clears that list after each check, so every check covers only
 * what the TV received since the previous one. The helpers assume the views are laid out, so a
 * test must show a tab or popup before reading or tapping in it.
 */
package wifi.control.example;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import wifi.control.Host;
import wifi.control.R;
import wifi.control.activity.TouchpadActivity;
import wifi.control.ui.lists.ActivitySectionsPagerAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app layer's screens for a TV with apps, each job through the example host against the LG
 * stand-in TV.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostTest {
	/**
	 * Built anew for each test and bound to ExampleRemoteService; host.lgTv keeps a list of every
	 * message the TV got.
	 */
	@Rule
	public final Host host = new Host(ExampleRemoteService.class);

	/** What the TV received since the last call; keys and commands go on two sockets, so unordered. */
	private void tvGets(String... expected) {
		// Waits up to 5000 ms until at least as many messages as expected have come in.
		Host.waitFor(() -> host.lgTv.received.size() >= expected.length, 5000);
		// The condition never holds, so this only waits out 300 ms. Any message beyond the
		// expected count then lands in the list and fails the comparison, instead of spilling into
		// the next check.
		Host.waitFor(() -> false, 300);
		List<String> got = new ArrayList<String>(host.lgTv.received);
		List<String> wanted = new ArrayList<String>(Arrays.asList(expected));
		// Sorting both lists makes the check ignore order but not counts: two equal expected
		// messages need two equal received ones.
		Collections.sort(got);
		Collections.sort(wanted);
		assertEquals(wanted, got);
		// Clearing keeps each later check to the messages sent after this one.
		host.lgTv.received.clear();
	}

	/** Clicks the view showing this text, or its clickable parent. */
	private static void tap(View root, String text) {
		// The text must be shown under root. A label is often a plain TextView inside a clickable
		// row, so the loop climbs parents until one takes clicks.
		View view = find(root, text);
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
		// Runs the work the click posted before the caller checks its effects.
		Host.idle();
	}

	/**
	 * Depth-first, pre-order search: a view is checked before its children, the children in index
	 * order, and the first exact match wins; null when nothing matches.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		// The instanceof test in the loop condition ends the loop at once for views that are not
		// groups.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The rows on screen, after the list's size. */
	private static List<String> listed(View tab, int list) {
		RecyclerView rows = (RecyclerView) tab.findViewById(list);
		// Waits until the RecyclerView has attached at least one row.
		Host.waitFor(() -> rows.getChildCount() > 0, 5000);
		List<String> shown = Host.texts(rows);
		// The adapter's count covers all items, while the texts cover only the attached rows. For
		// example, the apps list gives "5 rows" with four names, and its fifth app shows only once
		// the search filters the list.
		shown.add(0, rows.getAdapter().getItemCount() + " rows");
		return shown;
	}

	/**
	 * The search box is the action view of the toolbar's search item; setQuery with submit false
	 * filters as the user types.
	 */
	private static void search(Activity screen, String text) {
		((SearchView) ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView())
				.setQuery(text, false);
		Host.idle();
	}

	@Test
	public void appsTabListsLaunchesFavouritesAndFilters() throws Exception {
		ExampleRemoteActivity screen = host.exampleScreen(new Intent());
		View tab = Host.showTab(screen, ActivitySectionsPagerAdapter.TAB_APPS);
		assertEquals(List.of("5 rows", "Hulu", "Live TV", "Netflix", "Web Browser"), listed(tab, R.id.apps_recycler_view));
		tap(tab, "Web Browser");
		// Tapping a row launches that app by its id on the TV.
		tvGets("system.launcher/launch {\"id\":\"com.webos.app.browser\"}");

		((View) find(tab, "Netflix").getParent()).findViewById(R.id.fav).performClick();
		((RecyclerView) tab.findViewById(R.id.apps_recycler_view)).scrollToPosition(0);
		// Index 0 is the count line, so index 1 is the first row. After its star is tapped,
		// Netflix must move to the top; scrolling to 0 makes sure the top rows are attached.
		assertTrue(Host.waitFor(() -> "Netflix".equals(listed(tab, R.id.apps_recycler_view).get(1)), 2000));
		// The lowercase query "tube" still matches YouTube.
		search(screen, "tube");
		assertEquals(List.of("1 rows", "YouTube"), listed(tab, R.id.apps_recycler_view));
	}

	@Test
	public void channelsTabListsChangesAndFilters() throws Exception {
		ExampleRemoteActivity screen = host.exampleScreen(new Intent());
		View tab = Host.showTab(screen, ActivitySectionsPagerAdapter.TAB_CHANNELS);
		// Each channel row gives two texts, its number and then its name, so three rows give six
		// entries after the count.
		assertEquals(List.of("3 rows", "7", "LG News", "9", "Nature One", "11", "Sports Live"), listed(tab, R.id.channels_recycler_view));
		tap(tab, "Nature One");
		// The command carries the channel's id from the TV's list, which differs from the number
		// shown on the row.
		tvGets("tv/openChannel {\"channelId\":\"1_9_1\"}");
		search(screen, "sport");
		assertEquals(List.of("1 rows", "11", "Sports Live"), listed(tab, R.id.channels_recycler_view));
	}

	@Test
	public void controlsTabInputsAndTouchpad() throws Exception {
		ExampleRemoteActivity screen = host.exampleScreen(new Intent());
		// The mute state is read before the taps because Mute sends the opposite of it: if the
		// state holds "muted", setMute goes out with false.
		boolean muted = host.lgTv.state().contains("muted");
		View tab = screen.getCurrentTabView();
		// Labels are matched exactly, so "Vol −" and "Ch −" must use the same minus sign the
		// buttons show.
		for (String button : new String[] { "Vol +", "Vol −", "Ch +", "Ch −", "Mute", "Power" }) {
			tap(tab, button);
			Host.waitFor(() -> false, 100);
		}
		tvGets("audio/volumeUp", "audio/volumeDown", "tv/channelUp", "tv/channelDown", "audio/setMute {\"mute\":" + !muted + "}",
				"system/turnOff");

		tap(tab, "Input");
		// The Input button opens a popup; its content view holds the inputs list.
		View inputs = host.latestPopup().getContentView();
		// Four inputs are in the adapter and three rows are attached.
		assertEquals(List.of("4 rows", "Live TV", "HDMI 1", "HDMI 2"), listed(inputs, R.id.inputs_recycler_view));
		tap(inputs, "HDMI 2");
		tvGets("tv/switchInput {\"inputId\":\"HDMI_2\"}");

		tap(tab, "Touchpad");
		// The Touchpad button starts TouchpadActivity, which openStarted returns.
		Activity touchpad = host.openStarted(screen);
		assertTrue(touchpad instanceof TouchpadActivity);
		View pad = touchpad.findViewById(android.R.id.content);
		long down = SystemClock.uptimeMillis();
		// First gesture: down at (100,100), a move to (130,90), then up. It is reported as one
		// move of 130−100 = 30 across and 90−100 = −10 down, so "MOVE 30.0,-10.0".
		pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 130, 90, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, 130, 90, 0));
		// Second gesture gets its own down time: down and up at the same point 50 ms apart, which
		// is reported as "CLICK".
		down = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 50, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 50, 50, 0));
		tvGets("MOVE 30.0,-10.0", "CLICK");
	}

	@Test
	public void mediaAndOtherTabsReachTheTv() throws Exception {
		ExampleRemoteActivity screen = host.exampleScreen(new Intent());
		View media = Host.showTab(screen, ActivitySectionsPagerAdapter.TAB_MEDIA_CONTROLS);
		for (String button : new String[] { "Up", "Down", "Left", "Right", "OK", "Back", "Menu", "Exit", "Smart", "Rew", "Play",
				"Pause", "Stop", "FFwd" }) {
			tap(media, button);
		}
		// Not every button maps to a key of the same name: OK sends CLICK, Menu sends KEY QMENU,
		// Smart sends KEY HOME, and the player buttons send media.controls commands.
		tvGets("KEY UP", "KEY DOWN", "KEY LEFT", "KEY RIGHT", "CLICK", "KEY BACK", "KEY QMENU", "KEY EXIT", "KEY HOME",
				"media.controls/rewind", "media.controls/play", "media.controls/pause", "media.controls/stop",
				"media.controls/fastForward");

		View other = Host.showTab(screen, ActivitySectionsPagerAdapter.TAB_OTHERS);
		// The 3D state is read first because the 3D button toggles it. If the state holds "3D on",
		// the first tap sends set3DOff and the second tap, further down, sends set3DOn.
		String on = host.lgTv.state().contains("3D on") ? "Off" : "On";
		String off = on.equals("On") ? "Off" : "On";
		for (String button : new String[] { "1", "0", "-", "Red", "Green", "Yellow", "Blue", "Rec", "3D", "Hulu" }) {
			tap(other, button);
		}
		tvGets("KEY 1", "KEY 0", "KEY DASH", "KEY RED", "KEY GREEN", "KEY YELLOW", "KEY BLUE", "KEY RECORD",
				"com.webos.service.tv.display/set3D" + on, "system.launcher/launch {\"id\":\"hulu\"}");
		for (String button : new String[] { "YouTube", "Netflix", "3D" }) {
			tap(other, button);
			Host.waitFor(() -> false, 200);
		}
		tvGets("system.launcher/launch {\"id\":\"youtube.leanback.v4\"}", "system.launcher/launch {\"id\":\"netflix\"}",
				"com.webos.service.tv.display/set3D" + off);
	}

	/** The shortcut that the popup installed last, started on the example screen. */
	private void startShortcut() {
		// The popup's "Add shortcut" sends an install broadcast last; its EXTRA_SHORTCUT_INTENT is
		// the intent the shortcut would fire.
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		Intent shortcut = sent.get(sent.size() - 1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// Starting the screen with that intent makes it run launchShortcutAction, which sends the
		// channel or app to the TV.
		host.start(ExampleRemoteActivity.class, shortcut);
		Host.waitFor(() -> false, 500);
	}

	@Test
	public void shortcutPopupInstallsChannelAndAppShortcutsThatStartThem() throws Exception {
		ExampleRemoteActivity screen = host.exampleScreen(new Intent());
		((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_shortcut, 0);
		// The menu action opens ShortcutPopup, which lists channels first.
		View popup = host.latestPopup().getContentView();
		assertEquals(List.of("3 rows", "7", "LG News", "9", "Nature One", "11", "Sports Live"), listed(popup, R.id.channels_recycler_view));
		tap(popup, "Nature One");
		tap(popup, "Add shortcut");
		startShortcut();
		tvGets("tv/openChannel {\"channelId\":\"1_9_1\"}");

		((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_shortcut, 0);
		View apps = host.latestPopup().getContentView();
		// "Apps" switches the same popup's list to apps; the list keeps the channels_recycler_view
		// id, so it is read by that id.
		tap(apps, "Apps");
		assertTrue(Host.waitFor(() -> listed(apps, R.id.channels_recycler_view).contains("Web Browser"), 5000));
		tap(apps, "Web Browser");
		tap(apps, "Add shortcut");
		startShortcut();
		tvGets("system.launcher/launch {\"id\":\"com.webos.app.browser\"}");
	}

	@Test
	public void aHardwareKeyTypesOnTheTv() throws Exception {
		ExampleRemoteActivity screen = host.exampleScreen(new Intent());
		// A hardware letter key is typed on the TV as inserted text, and Enter is sent as the
		// input method's enter key.
		screen.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0));
		screen.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		tvGets("com.webos.service.ime/insertText {\"text\":\"a\",\"replace\":0}", "com.webos.service.ime/sendEnterKey");
	}
}
