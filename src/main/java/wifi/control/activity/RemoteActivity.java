/*
 * Hosts the remote UI and sits between its fragments and the bound RemoteService. Commands go
 * through executeServiceCommand, which runs them at once when the service is bound. Otherwise it
 * queues them until onRemoteServiceConnected drains the queue in order. The service calls back
 * through RemoteCallback, possibly off the UI thread, and most callbacks are posted to the UI
 * thread. There they update the subtitle, show the PIN fragment or notify the registered
 * RemoteEventListeners. The options menu goes first to the current tab; the rest covers popups,
 * discovery and two preference toggles.
 */
package wifi.control.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.cynolio.wifi.OttoBus;
import com.cynolio.wifi.TrackInfo;
import com.cynolio.wifi.WifiRemote;
import com.cynolio.wifi.WifiRemoteState;
import com.cynolio.wifi.ottoevents.RemoteActivityKeyUpEvent;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import wifi.control.R;
import wifi.control.events.RemoteCallback;
import wifi.control.events.RemoteCommandExecutor;
import wifi.control.events.RemoteEventListener;
import wifi.control.model.Constants;
import wifi.control.service.RemoteService;
import wifi.control.service.RemoteServiceCommandExecutor;
import wifi.control.ui.InterstitialAdManager;
import wifi.control.ui.fragments.MainRemoteFragment;
import wifi.control.ui.fragments.PinFragment;
import wifi.control.ui.lists.ActivitySectionsPagerAdapter;
import wifi.control.ui.popups.DeleteRemotePopup;
import wifi.control.ui.popups.DetailsEditPopup;
import wifi.control.ui.popups.FeedbackPopup;

/**
 * The remote screen: hosts MainRemoteFragment and its tabs, hands their commands to the service
 * (queued until it is bound) and relays the service's callbacks to them on the UI thread.
 */
public abstract class RemoteActivity extends BaseActivity implements View.OnClickListener, RemoteCallback {

	/**
	 * Request code for startRemoteDiscovery; onNoRemoteAvailable passes the same value as a
	 * literal 1.
	 */
	private static final int REQUEST_DISCOVERY = 1;
	private static final int REQUEST_GESTURES = 2;

	protected AdView mAdView;
	private InterstitialAdManager adManager;
	/**
	 * Volatile because onRatingRunsFulfilled sets it without posting to the UI thread, while
	 * onBackPressed reads it there.
	 */
	private volatile boolean ratingDue;
	/**
	 * The tab that receives clicks, search queries and menu actions; it is null until
	 * setCurrentTab is called.
	 */
	private MainRemoteFragment.RemoteTabFragment currentTab;
	private SearchView searchView;
	private final List<RemoteEventListener> remoteEventListeners = new ArrayList<>();
	/**
	 * Holds commands issued before the service binds; they run in arrival order once it does.
	 */
	private final Queue<RemoteServiceCommandExecutor> pendingServiceCommands = new ConcurrentLinkedQueue<>();

	public abstract int getActiveTabIndex();

	protected abstract void startRemoteDiscovery(int requestCode);

	public abstract void setupTabsIcons(View homeRoot, TabLayout tabs);

	public abstract ActivitySectionsPagerAdapter getSectionsPagerAdapter(FragmentManager fragmentManager);

	protected abstract void showShortcutPopup();

	protected abstract void launchShortcutAction(Intent intent);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remote);
		final SharedPreferences preferences = getSharedPreferences(Constants.WIFI_REMOTES, MODE_PRIVATE);
		adManager = new InterstitialAdManager(this, preferences, R.string.interstitial_ad_unit_id,
				new InterstitialAdManager.AdCloseListener() {
					@Override
					public void onAdClosed() {
						Log.d("RemoteActivity", "interstitial closed");
					}
				}, new InterstitialAdManager.RewardedAdListener() {
					@Override
					public void onAdLoaded() {
					}

					@Override
					public void onRewarded() {
						// the reward is an app without ads
						preferences.edit().putBoolean("show_ads", false).apply();
					}
				});
		mAdView = (AdView) findViewById(R.id.adView);
		// Without ads, the banner is hidden and mAdView is set to null, so subclasses must check
		// it before use.
		if (!adManager.adsEnabled()) {
			mAdView.setVisibility(View.GONE);
			mAdView = null;
		}
	}

	@Override
	protected void onRemoteServiceConnected() {
		RemoteService service = (RemoteService) baseService;
		// Registered before the queued commands run, so callbacks caused by them can reach this
		// screen.
		service.registerClient(this);
		// a TV that asked for its PIN before this screen was there (picked on the discovery screen)
		if (service.getState() == RemoteService.State.PAIRING && service.getRemote() != null) {
			// Replays the PIN request as reason 4, which onRemoteConnectionFailed turns into the
			// PIN fragment.
			onRemoteConnectionFailed(4, service.getRemote());
		}
		while (!pendingServiceCommands.isEmpty()) {
			// Drains the queue in FIFO order; each command receives the bound service.
			pendingServiceCommands.remove().onCommand((RemoteService) baseService);
		}
		// Handled only once bound; onNewIntent defers to this path while not yet bound.
		launchShortcutAction(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes a later getIntent in onRemoteServiceConnected see this intent rather
		// than the first one.
		setIntent(intent);
		if (baseService != null) {
			launchShortcutAction(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while in the foreground, so bus events reach this screen only then.
		OttoBus.register(this);
	}

	@Override
	protected void onPause() {
		OttoBus.unregister(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (baseService != null) {
			((RemoteService) baseService).removeClient(this);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Posts every key release to the bus, then lets the default handling run, so Back still
		// works.
		OttoBus.post(new RemoteActivityKeyUpEvent(keyCode, event));
		return super.onKeyUp(keyCode, event);
	}

	// -------------------------------------------
	// |           Command execution             |
	// -------------------------------------------

	public void executeRemoteCommand(final RemoteCommandExecutor command) {
		executeServiceCommand(new RemoteServiceCommandExecutor() {
			@Override
			public void onCommand(RemoteService service) {
				// Wrapped so that remote commands share the same queue-until-bound path.
				service.executeRemoteCommand(command);
			}
		});
	}

	/**
	 * Runs at once while the service is bound, else when it binds.
	 */
	public void executeServiceCommand(RemoteServiceCommandExecutor command) {
		// baseService is set and cleared by the binding callbacks; while it is null, the command
		// waits.
		if (baseService != null) {
			command.onCommand((RemoteService) baseService);
		} else {
			pendingServiceCommands.add(command);
		}
	}

	public void connectRemoteAfterPinEntry(final WifiRemote remote) {
		Fragment pin = getSupportFragmentManager().findFragmentById(R.id.pin_container);
		if (pin != null) {
			// Uses commitAllowingStateLoss, so the removal works even after the state is saved.
			getSupportFragmentManager().beginTransaction().remove(pin).commitAllowingStateLoss();
		}
		executeServiceCommand(new RemoteServiceCommandExecutor() {
			@Override
			public void onCommand(RemoteService service) {
				// The remote is stored and paired through the service, either now or once the
				// service binds.
				service.persistAndPairRemote(remote);
			}
		});
	}

	// -------------------------------------------
	// |                  Tabs                   |
	// -------------------------------------------

	public void setCurrentTab(MainRemoteFragment.RemoteTabFragment tab) {
		currentTab = tab;
		if (searchView != null) {
			// Search queries follow the current tab; a menu not yet created picks the tab up in
			// onCreateOptionsMenu.
			searchView.setOnQueryTextListener(tab);
		}
	}

	public View getCurrentTabView() {
		// Falls back to the activity's content view while no tab or tab view exists, so popups
		// still have an anchor.
		return currentTab != null && currentTab.getView() != null ? currentTab.getView() : findViewById(android.R.id.content);
	}

	public void addRemoteEventListener(RemoteEventListener listener) {
		// The list is not thread-safe; the UI-thread callbacks iterate copies, so listeners may
		// remove themselves while being notified.
		remoteEventListeners.add(listener);
	}

	public void removeRemoteEventListener(RemoteEventListener listener) {
		remoteEventListeners.remove(listener);
	}

	@Override
	public void onClick(View view) {
		if (currentTab != null) {
			// Clicks are dropped while no tab is set.
			currentTab.onControlClick(view);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_remote, menu);
		searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setOnQueryTextListener(currentTab);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SharedPreferences preferences = getSharedPreferences(Constants.WIFI_REMOTES, MODE_PRIVATE);
		// Each item is checked only when its stored value equals STATE_ON; a missing key reads as
		// empty, so the item shows unchecked.
		menu.findItem(R.id.action_notification).setChecked(Constants.STATE_ON.equals(preferences.getString(Constants.NOTIF_STATE, "")));
		menu.findItem(R.id.action_mute_on_call).setChecked(Constants.STATE_ON.equals(preferences.getString(Constants.MUTE_ON_CALL_STATE, "")));
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The current tab gets the first claim on any menu item.
		if (currentTab != null && currentTab.handlesAction(item.getItemId())) {
			return currentTab.handleAction(item);
		}
		int id = item.getItemId();
		if (id == R.id.action_shortcut) {
			showShortcutPopup();
		} else if (id == R.id.action_gestures) {
			startActivityForResult(new Intent(this, GesturesActivity.class), REQUEST_GESTURES);
		} else if (id == R.id.action_add_tv) {
			startRemoteDiscovery(REQUEST_DISCOVERY);
		} else if (id == R.id.action_rename) {
			showPopup(new DetailsEditPopup(this, getLayoutInflater().inflate(R.layout.popup_details_edit, null)));
		} else if (id == R.id.action_delete) {
			showPopup(new DeleteRemotePopup(this, getLayoutInflater().inflate(R.layout.popup_delete_remote, null)));
		} else if ((id == R.id.action_notification || id == R.id.action_mute_on_call) && baseService != null) {
			RemoteService service = (RemoteService) baseService;
			// isChecked holds the state before this tap, so the new state is its inverse.
			boolean on = !item.isChecked();
			item.setChecked(on);
			// The choice is stored before the service acts on it.
			service.putStringToPreff(id == R.id.action_notification ? Constants.NOTIF_STATE : Constants.MUTE_ON_CALL_STATE,
					on ? Constants.STATE_ON : Constants.STATE_OFF);
			if (id == R.id.action_notification && on) {
				service.showNotification();
			} else if (id == R.id.action_notification) {
				service.cancelNotification();
			} else if (!on) {
				// Turning mute-on-call off unregisters the phone-state receiver. Turning it on
				// registers the receiver only if READ_PHONE_STATE is already granted. Otherwise it
				// asks for the permission with request code 0 and registers in
				// onRequestPermissionsResult.
				service.unregisterPhoneStateReceiver();
			} else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				service.registerPhoneStateReceiver();
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_PHONE_STATE }, 0);
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Mute during calls starts once the phone state may be read.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The first result decides, and the receiver is registered only while the service is
		// bound.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && baseService != null) {
			((RemoteService) baseService).registerPhoneStateReceiver();
		}
	}

	private void showPopup(PopupWindow popup) {
		// No popup is shown while finishing, as the window is going away.
		if (!isFinishing()) {
			popup.showAtLocation(getCurrentTabView(), Gravity.CENTER, 0, 0);
		}
	}

	public void showInterstitialAd() {
		adManager.showInterstitialAd(this);
	}

	/**
	 * Once the app was used often enough, leaving the remote screen asks for a rating first.
	 */
	@Override
	public void onBackPressed() {
		if (ratingDue && baseService != null && baseService.isAskForRating()) {
			// Cleared first, so each fulfilled-runs signal asks only once; the popup consumes this
			// Back press.
			ratingDue = false;
			showPopup(new FeedbackPopup(this, getLayoutInflater().inflate(R.layout.popup_feedback, null)));
		} else {
			super.onBackPressed();
		}
	}

	// -------------------------------------------
	// |     Service callbacks, on the UI thread |
	// -------------------------------------------

	@Override
	public void onRemoteConnectionFailed(final int reason, final WifiRemote remote) {
		// Service callbacks may arrive off the UI thread, so the fragment and view work is posted.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Reason 4 shows the PIN fragment in pin_container, replacing any fragment there;
				// other reasons show WifiRemoteState's text for the code.
				if (reason == 4) {
					PinFragment pin = new PinFragment();
					pin.setRemote(remote);
					getSupportFragmentManager().beginTransaction().replace(R.id.pin_container, pin).commitAllowingStateLoss();
				} else {
					Toast.makeText(RemoteActivity.this, WifiRemoteState.getConnectionFailReasonString(reason), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onRemoteConnected(final WifiRemote remote) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setSubtitle(remote.getName());
				// Iterates a copy, so listeners may add or remove themselves during the callback.
				for (RemoteEventListener listener : new ArrayList<>(remoteEventListeners)) {
					listener.onRemoteSwitch();
				}
			}
		});
	}

	@Override
	public void onChannelChanged(final TrackInfo trackInfo) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (RemoteEventListener listener : new ArrayList<>(remoteEventListeners)) {
					listener.onChannelUpdate(trackInfo);
				}
			}
		});
	}

	@Override
	public void onRemoteNameChanged(final String name) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setSubtitle(name);
			}
		});
	}

	@Override
	public void onNoRemoteAvailable() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// With no remote available to connect, the screen starts discovery.
				startRemoteDiscovery(1);
			}
		});
	}

	@Override
	public void onRemoteDisconnected() {
	}

	@Override
	public void onRatingRunsFulfilled() {
		// Only sets a flag; the prompt waits for the next Back press.
		ratingDue = true;
	}

	@Override
	public void onCurrentRemoteDeleted() {
	}

	@Override
	public void onConnectStart(final String remoteName) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setSubtitle(remoteName);
			}
		});
	}

	private void setSubtitle(String text) {
		ActionBar actionBar = getSupportActionBar();
		// The action bar is absent under a theme that has none.
		if (actionBar != null) {
			actionBar.setSubtitle(text);
		}
	}
}
