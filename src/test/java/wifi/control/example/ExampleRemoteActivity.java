package wifi.control.example;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;

import wifi.control.R;
import wifi.control.activity.RemoteActivity;
import wifi.control.service.BaseService;
import wifi.control.service.RemoteService;
import wifi.control.service.RemoteServiceCommandExecutor;
import wifi.control.ui.lists.ActivitySectionsPagerAdapter;
import wifi.control.ui.popups.ShortcutPopup;

/**
 * The example host's screen: the shortest remote screen that takes the app layer's defaults (its
 * five tabs, TouchpadActivity, the generic shortcut popup) for a TV with apps, bound to
 * ExampleRemoteService. A brand app would add its icons, its discovery and its ads.
 */
public class ExampleRemoteActivity extends RemoteActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// MainRemoteFragment sets its own toolbar
		setTheme(R.style.AppTheme_NoActionBar);
		// setTheme only applies to views inflated after it, so it must come before super.onCreate.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Class<? extends BaseService> getBindingServiceClass() {
		return ExampleRemoteService.class;
	}

	@Override
	public int getActiveTabIndex() {
		// The controls tab opens first. ExampleHostTest relies on this when it reads
		// getCurrentTabView without choosing a tab.
		return ActivitySectionsPagerAdapter.TAB_CONTROLS;
	}

	@Override
	protected void startRemoteDiscovery(int requestCode) {
		// the example's TV is saved by its host
	}

	@Override
	public void setupTabsIcons(View homeRoot, TabLayout tabs) {
		// the tabs keep their titles
	}

	@Override
	public ActivitySectionsPagerAdapter getSectionsPagerAdapter(FragmentManager fragmentManager) {
		return new ActivitySectionsPagerAdapter(fragmentManager);
	}

	@Override
	protected void showShortcutPopup() {
		new ShortcutPopup(this, getLayoutInflater().inflate(R.layout.popup_app_shortcut, null)).showAtLocation(getCurrentTabView(),
				Gravity.CENTER, 0, 0);
	}

	@Override
	protected void launchShortcutAction(Intent intent) {
		final String remote = intent.getStringExtra(ACTIVITY_START_REMOTE_PARAM);
		final String app = intent.getStringExtra(ACTIVITY_START_APP_PARAM);
		final String channel = intent.getStringExtra(ACTIVITY_START_CHANNEL_PARAM);
		// A shortcut needs the remote id and either an app or a channel; otherwise nothing is
		// sent.
		if (remote != null && (app != null || channel != null)) {
			executeServiceCommand(new RemoteServiceCommandExecutor() {
				@Override
				public void onCommand(RemoteService service) {
					// The app wins when the intent carries both.
					if (app != null) {
						service.launchApp(app, remote);
					} else {
						service.changeToChannel(channel, remote);
					}
				}
			});
		}
	}
}
