/*
 * Robolectric tests that start the app's entry screen and follow one job each, checking three
 * things: which activity starts, what host.service stores in its preferences, and which keys
 * host.tv gets. Saved state is set through host.service before the start, so it decides where the
 * start leads. Connecting and pairing finish later than the tap, so tests poll host.paired or the
 * service state with Host.waitFor. Key checks go through host.tvGets after the buttons are
 * clicked.
 */
package wifi.control.samsung;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynolio.wifi.RemoteType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import com.cynolio.wifi.samsung.SamsungWiFiRemote;
import wifi.control.Host;
import wifi.control.model.WifiRemoteDetails;
import wifi.control.service.RemoteService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's jobs, each from SplashActivity against the stand-in TV.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * No service class is given here, unlike the example host.
	 */
	@Rule
	public final Host host = new Host();

	@Test
	public void startOpensDiscoveryOrTheRemoteScreen() throws Exception {
		// With no saved TV, the start goes to discovery.
		assertTrue(host.startApp() instanceof SamsungDiscoveryActivity);

		// With a saved TV but no current one, the start opens the remote screen and stores the
		// single saved TV "a" as current.
		host.service.putAllRemotesToPreff(new HashSet<>(List.of(host.details("a", RemoteType.SAMSUNG_TV))));
		assertTrue(host.startApp() instanceof SamsungRemoteActivity);
		assertEquals("a", host.service.retrieveCurrentRemoteFromPreff().getId());

		// Once a current TV is set it wins: "b" is used although the saved list holds only "a".
		host.service.putCurrentRemoteDetailsToPreff(host.details("b", RemoteType.SAMSUNG_TV));
		assertTrue(host.startApp() instanceof SamsungRemoteActivity);
		assertEquals("b", host.service.retrieveCurrentRemoteFromPreff().getId());
	}

	@Test
	public void discoveryListsTheTvAndATapConnectsIt() throws Exception {
		Activity discovery = host.startApp();
		// Picks the discovered TV whose row is marked "(tv)".
		Host.tapDiscovered(discovery, "(tv)");

		WifiRemoteDetails stored = host.service.retrieveCurrentRemoteFromPreff();
		assertEquals(RemoteType.SAMSUNG_TV, stored.getType());
		// Type and port come from what discovery found. The list holds one entry afterwards, so
		// the tap saved exactly this TV.
		assertEquals("55000", stored.getPort());
		assertEquals(1, host.service.retrieveAllRemotesFromPreff().size());
		assertTrue(host.openStarted(discovery) instanceof SamsungRemoteActivity);
		// Pairing ends after the tap, so waitFor polls host.paired for up to 10 s.
		assertTrue(Host.waitFor(host::paired, 10000));
		assertEquals(RemoteType.SAMSUNG_TV.toNiceFormat(), host.service.getRemote().getRemoteTypeNiceFormat());
	}

	@Test
	public void theManualPopupChecksTheIpAndConnectsTheChosenType() throws Exception {
		// a search nobody answers: nothing is found
		System.setProperty(SamsungWiFiRemote.SSDP_ADDRESS_PROPERTY, "127.0.0.1:1901");
		Activity discovery = host.startApp();
		// The search above goes to a local port that nobody answers, so nothing is found and the
		// manual popup appears.
		assertTrue(Host.waitFor(() -> host.latestPopup() != null, 10000));
		View popup = host.latestPopup().getContentView();
		((Spinner) popup.findViewById(R.id.remote_type_spinner)).setSelection(2);
		// Spinner position 2 is the type later stored as SAMSUNG_2016_TV.
		EditText ip = (EditText) popup.findViewById(R.id.ip_input);

		// With the address empty, OK shows a red hint and stores nothing.
		popup.findViewById(R.id.button_ok).performClick();
		assertEquals(Color.RED, ip.getCurrentHintTextColor());
		assertNull(host.service.retrieveCurrentRemoteFromPreff());

		ip.setText("127.0.0.1");
		ip.append("x");
		ip.append(".5");
		assertEquals("127.0.0.1", ip.getText().toString());

		popup.findViewById(R.id.button_ok).performClick();
		WifiRemoteDetails stored = host.service.retrieveCurrentRemoteFromPreff();
		assertEquals(RemoteType.SAMSUNG_2016_TV, stored.getType());
		// This type is stored with port 8001, where the older type got 55000.
		assertEquals("8001", stored.getPort());
		assertTrue(host.openStarted(discovery) instanceof SamsungRemoteActivity);
		assertTrue(Host.waitFor(host::paired, 10000));
	}

	@Test
	public void theControlsTabDrivesTheTvAndShowsItsChannel() throws Exception {
		SamsungRemoteActivity screen = host.remoteScreen(RemoteType.SAMSUNG_TV);
		View tab = screen.getCurrentTabView();
		TextView channel = (TextView) tab.findViewById(R.id.channel_name);
		// The channel label shows "Channel " followed by the TV's current channel once the TV has
		// reported it.
		assertTrue(Host.waitFor(() -> channel.getText().toString().contains("Channel " + host.tv.channel()), 5000));

		// The ids map in order to the keys checked below; power sends KEY_POWEROFF.
		for (int id : new int[] { R.id.button_pwr, R.id.button_channel_up, R.id.button_channel_down, R.id.button_vol_up,
				R.id.button_vol_down, R.id.button_mute }) {
			tab.findViewById(id).performClick();
		}
		host.tvGets("KEY_POWEROFF", "KEY_CHUP", "KEY_CHDOWN", "KEY_VOLUP", "KEY_VOLDOWN", "KEY_MUTE");

		// the TV reports inputs: a list to choose from
		tab.findViewById(R.id.button_input).performClick();
		RecyclerView inputs = (RecyclerView) host.latestPopup().getContentView().findViewById(R.id.inputs_recycler_view);
		// Waits for the three reported inputs; the second row sends KEY_HDMI1.
		assertTrue(Host.waitFor(() -> inputs.getChildCount() == 3, 2000));
		inputs.getChildAt(1).findViewById(R.id.input_list_item).performClick();
		host.tvGets("KEY_HDMI1");

		// the keyboard warning: its cancel button sends the keyboard key
		tab.findViewById(R.id.button_keyboard).performClick();
		// The keyboard button opens a warning popup rather than sending at once; its cancel button
		// then sends KEY_KEYPAD.
		PopupWindow warning = host.latestPopup();
		assertTrue(warning.isShowing());
		warning.getContentView().findViewById(R.id.button_cancel).performClick();
		host.tvGets("KEY_KEYPAD");
	}

	@Test
	public void theMediaTabSendsItsKeysAndRepeatsHeldOnes() throws Exception {
		SamsungRemoteActivity screen = host.remoteScreen(RemoteType.SAMSUNG_2016_TV);
		View tab = Host.showTab(screen, SamsungRemoteActivity.SAMSUNG_TAB_MEDIA_CONTROLS);
		for (int id : new int[] { R.id.button_arrow_up, R.id.button_arrow_down, R.id.button_arrow_left, R.id.button_arrow_right,
				R.id.button_ok, R.id.button_exit, R.id.button_back, R.id.button_menu, R.id.button_smart, R.id.button_rew,
				R.id.button_play, R.id.button_pause, R.id.button_stop, R.id.button_ffwd }) {
			tab.findViewById(id).performClick();
		}
		host.tvGets("KEY_UP", "KEY_DOWN", "KEY_LEFT", "KEY_RIGHT", "KEY_ENTER", "KEY_EXIT", "KEY_RETURN", "KEY_MENU",
				"KEY_CONTENTS", "KEY_REWIND", "KEY_PLAY", "KEY_PAUSE", "KEY_STOP", "KEY_FF");

		// held for 450 ms: the first repeat after 200 ms, then one every 100 ms, and the release
		View up = tab.findViewById(R.id.button_arrow_up);
		long down = SystemClock.uptimeMillis();
		up.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Moves the main looper's clock on by 450 ms so that the repeats the held button posted
		// actually run.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
		up.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		// Repeats at 200, 300 and 400 ms plus the one on release make these four KEY_UP.
		host.tvGets("KEY_UP", "KEY_UP", "KEY_UP", "KEY_UP");
	}

	@Test
	public void userChannelsAreKeptDialledStarredDeletedAndSearched() throws Exception {
		SamsungRemoteActivity screen = host.remoteScreen(RemoteType.SAMSUNG_TV);
		View tab = Host.showTab(screen, SamsungRemoteActivity.SAMSUNG_TAB_CHANNELS);
		// Adds two channels through the add popup, one with a dash in its number.
		for (String[] channel : new String[][] { { "7-1", "Seven" }, { "12", "News" } }) {
			tab.findViewById(R.id.fab_add_channel).performClick();
			View popup = host.latestPopup().getContentView();
			((EditText) popup.findViewById(R.id.number_input)).setText(channel[0]);
			((EditText) popup.findViewById(R.id.name_input)).setText(channel[1]);
			popup.findViewById(R.id.button_ok).performClick();
			Host.idle();
		}

		// kept on disk across a restart of the screen
		screen.finish();
		screen = host.remoteScreen(RemoteType.SAMSUNG_TV);
		tab = Host.showTab(screen, SamsungRemoteActivity.SAMSUNG_TAB_CHANNELS);
		RecyclerView list = (RecyclerView) tab.findViewById(R.id.channels_recycler_view);
		// After the screen restarts, the two channels come back from disk.
		assertTrue(Host.waitFor(() -> list.getChildCount() == 2, 2000));
		View news = list.getChildAt(0);
		View seven = list.getChildAt(1);
		assertEquals("News", ((TextView) news.findViewById(R.id.list_item)).getText().toString());

		// The number "7-1" is dialled key by key, and the dash goes out as KEY_PLUS100.
		seven.performClick();
		host.tvGets("KEY_7", "KEY_PLUS100", "KEY_1");

		// the star makes Seven a favourite: favourites come first
		seven.findViewById(R.id.fav).performClick();
		Host.idle();
		assertEquals("Seven", ((TextView) list.getChildAt(0).findViewById(R.id.list_item)).getText().toString());

		Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
		search.setQuery("new", false);
		assertEquals(1, list.getAdapter().getItemCount());
		search.setQuery("", false);
		assertEquals(2, list.getAdapter().getItemCount());

		// edit mode: the delete button removes News, on disk too
		menu.performIdentifierAction(R.id.action_edit, 0);
		Host.idle();
		// In edit mode, with Seven starred, News is the second row.
		View newsRow = list.getChildAt(1);
		assertEquals(View.VISIBLE, newsRow.findViewById(R.id.delete).getVisibility());
		newsRow.findViewById(R.id.delete).performClick();
		// a second tap before the list is laid out again does nothing
		newsRow.findViewById(R.id.delete).performClick();
		Host.idle();
		assertEquals(1, list.getAdapter().getItemCount());
		// The delete reaches both the list and the file saved as "UserChannels".
		assertEquals(1, ((List<?>) host.service.readObjectFromDisk("UserChannels")).size());
	}

	@Test
	public void theOtherTabSendsDigitsColoursAndTvKeys() throws Exception {
		SamsungRemoteActivity screen = host.remoteScreen(RemoteType.SAMSUNG_TV);
		View tab = Host.showTab(screen, SamsungRemoteActivity.SAMSUNG_TAB_OTHERS);
		// This Others tab has none of the 3D or app buttons that the example host's tab shows.
		assertTrue(Collections.disjoint(Host.texts(tab), List.of("3D", "Hulu", "YouTube", "Netflix")));
		for (int id : new int[] { R.id.button_digit_4, R.id.button_dash, R.id.button_digit_0, R.id.button_red, R.id.button_green,
				R.id.button_yellow, R.id.button_blue, R.id.button_ch_list, R.id.button_rec, R.id.button_prev_ch,
				R.id.button_app_list, R.id.button_aspect }) {
			tab.findViewById(id).performClick();
			Host.waitFor(() -> false, 40);
		}
		// The dash sends KEY_PLUS100 and the blue button sends KEY_CYAN.
		host.tvGets("KEY_4", "KEY_PLUS100", "KEY_0", "KEY_RED", "KEY_GREEN", "KEY_YELLOW", "KEY_CYAN", "KEY_CH_LIST", "KEY_REC",
				"KEY_PRECH", "KEY_APP_LIST", "KEY_PICTURE_SIZE");
	}

	@Test
	public void hardwareKeysReachTheTvAsTextAndEnterAsOk() throws Exception {
		SamsungRemoteActivity screen = host.remoteScreen(RemoteType.SAMSUNG_TV);
		// A letter key goes to the TV as text, and Enter goes as KEY_ENTER.
		screen.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		screen.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		host.tvGets("TEXT a", "KEY_ENTER");
	}

	@Test
	public void theEncryptedTvPairsWithThePinShownOnIt() throws Exception {
		// picked on the discovery screen: the PIN is asked for on the remote screen that follows
		Activity discovery = host.startApp();
		Host.tapDiscovered(discovery, "(encrypted)");
		// Waits until the TV shows a PIN and the service is in PAIRING.
		assertTrue(Host.waitFor(() -> host.tv.shownPin() != null && host.service.getState() == RemoteService.State.PAIRING, 10000));
		SamsungRemoteActivity screen = (SamsungRemoteActivity) host.openStarted(discovery);
		assertTrue(Host.waitFor(() -> screen.findViewById(R.id.pin_entry) != null, 10000));
		String pin = host.tv.shownPin();

		EditText entry = (EditText) screen.findViewById(R.id.pin_entry);
		// Builds a wrong PIN by adding one, wrapped to four digits: "0042" becomes "0043" and
		// "9999" becomes "0000", so it never equals the shown PIN.
		entry.setText(String.format("%04d", (Integer.parseInt(pin) + 1) % 10000));
		screen.findViewById(R.id.button_send_pin).performClick();
		// refused: a new PIN screen replaces the old one
		assertTrue(Host.waitFor(() -> screen.findViewById(R.id.pin_entry) != null && screen.findViewById(R.id.pin_entry) != entry
				&& host.service.getState() == RemoteService.State.PAIRING, 10000));
		assertFalse(host.service.isConnected());

		((EditText) screen.findViewById(R.id.pin_entry)).setText(pin);
		screen.findViewById(R.id.button_send_pin).performClick();
		assertTrue(Host.waitFor(host::paired, 10000));
		assertNull(screen.findViewById(R.id.pin_entry));
		// After pairing, the current TV's extra data holds a value that contains ":".
		assertTrue(host.service.retrieveCurrentRemoteFromPreff().getExtraData().contains(":"));

		screen.getCurrentTabView().findViewById(R.id.button_vol_up).performClick();
		host.tvGets("KEY_VOLUP");
	}

	@Test
	public void aTvNotFoundIsLookedForByItsMacAndCanBeRetried() throws Exception {
		// Both TVs are saved with port 55001, which the TV does not answer on. "gone" gets a MAC
		// address that no TV has.
		WifiRemoteDetails moved = host.details("moved", RemoteType.SAMSUNG_TV);
		moved.setPort("55001");
		WifiRemoteDetails gone = host.details("gone", RemoteType.SAMSUNG_TV);
		gone.setPort("55001");
		gone.setMacAddress("00:11:22:33:44:55");
		host.service.putAllRemotesToPreff(new HashSet<>(List.of(moved, gone)));

		// refused on its old port: found again by its MAC on the port it answers
		host.service.connectRemote("moved");
		assertTrue(Host.waitFor(host::paired, 10000));
		// The reconnect used port 55000, the port the TV found by its MAC answers on.
		assertEquals(55000, host.service.getRemote().getPort());

		// no TV with that MAC: the search ends and a later connect is tried again
		host.service.disconnectCurrentRemote();
		host.service.connectRemote("gone");
		// The search by MAC runs and then ends, and the state goes back to INITIAL.
		assertTrue(Host.waitFor(() -> host.service.getState() == RemoteService.State.DISCOVERING, 10000));
		assertTrue(Host.waitFor(() -> host.service.getState() == RemoteService.State.INITIAL, 10000));
		host.service.connectRemote("gone");
		// A later connect starts again at once; the failed search does not block it.
		assertEquals(RemoteService.State.CONNECTING, host.service.getState());
	}
}
