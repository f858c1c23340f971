/*
 * Adapts the remote screen to Samsung sets. It picks the Samsung service and discovery screen,
 * lays out four tabs, and forwards hardware key-up events and shortcut intents to the connected
 * remote. Every activity it starts for a result gets the Samsung service class name as an extra,
 * so the touchpad and discovery screens bind the same service. The icon setup, the pager's
 * fragment and title lookups and the active tab index all share the tab positions, so they must
 * stay in step with SAMSUNG_TAB_COUNT. Ads are initialized and requested once, at creation.
 */
package wifi.control.samsung;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.cynolio.wifi.WifiFeature;
import com.cynolio.wifi.WifiRemote;
import com.cynolio.wifi.ottoevents.RemoteActivityKeyUpEvent;
import com.squareup.otto.Subscribe;

import wifi.control.activity.RemoteActivity;
import wifi.control.events.RemoteCommandExecutor;
import wifi.control.samsung.service.SamsungRemoteService;
import wifi.control.samsung.ui.fragments.ChannelsFragment;
import wifi.control.samsung.ui.fragments.OtherControlsFragment;
import wifi.control.samsung.ui.fragments.TvControlsFragment;
import wifi.control.samsung.ui.popups.ShortcutPopup;
import wifi.control.service.BaseService;
import wifi.control.service.RemoteService;
import wifi.control.service.RemoteServiceCommandExecutor;
import wifi.control.ui.fragments.MainRemoteFragment;
import wifi.control.ui.fragments.MediaControlsFragment;
import wifi.control.ui.lists.ActivitySectionsPagerAdapter;

public class SamsungRemoteActivity extends RemoteActivity {

  /**
   * Fragments, titles and icons are all chosen by these positions, and SAMSUNG_TAB_COUNT must
   * equal the number of positions.
   */
  public static final int SAMSUNG_TAB_CHANNELS = 0;
  public static final int SAMSUNG_TAB_CONTROLS = 1;
  public static final int SAMSUNG_TAB_MEDIA_CONTROLS = 2;
  public static final int SAMSUNG_TAB_OTHERS = 3;

  private final static int SAMSUNG_TAB_COUNT = 4;

  @Override
  public void launchTouchpad() {
    // The touchpad opens only through executeRemoteCommand, using request code 0, which
    // onActivityResult swallows.
    executeRemoteCommand(new RemoteCommandExecutor() {
      @Override
      public void onCommand(WifiRemote remote) {
        Intent intent = new Intent(SamsungRemoteActivity.this, SamsungTouchpadActivity.class);
        startActivityForResult(intent, 0);
      }
    });
  }

  @Override
  public int getActiveTabIndex() {
    // Controls is the tab that setupTabsIcons tints as selected, so the two must agree.
    return SAMSUNG_TAB_CONTROLS;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 0 belongs to the touchpad; any other code goes to the base class.
    switch (requestCode) {
      case 0:
        // touchpad result is ignored
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Ads are initialized with the app id from resources before the request is built, and the ad
    // loads only if the layout supplied mAdView.
    MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.google_ad_mob_app_id));

    AdRequest adRequest = new AdRequest.Builder()
        .addTestDevice("DFF4DD681F3172C767329D9B79CB499D")
        .addTestDevice("59A8C3CFBA1CD8F41E48A5A710B8E7DD")
        .build();

    if (mAdView != null) {
      mAdView.loadAd(adRequest);
    }
  }

  @Override
  protected void startRemoteDiscovery(int requestCode) {
    startActivityForResult(new Intent(this, SamsungDiscoveryActivity.class), requestCode);
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode) {
    // Every intent started for a result, including the touchpad and discovery, carries the Samsung
    // service class name under bindServiceClass.
    intent.putExtra("bindServiceClass", SamsungRemoteService.class.getCanonicalName());
    super.startActivityForResult(intent, requestCode);
  }

  @Override
  protected Class<? extends BaseService> getBindingServiceClass() {
    return SamsungRemoteService.class;
  }

  @Override
  public void setupTabsIcons(View homeRoot, TabLayout tabs) {

    // Each tab's icon is chosen by the tab's own position, and null tabs are skipped.
    for (int index = 0; index < tabs.getTabCount(); index++) {

      TabLayout.Tab tab = tabs.getTabAt(index);
      if (null == tab) {
        continue;
      }

      // Positions outside the four constants keep the Other icon, untinted.
      int iconRes = R.drawable.icon_tab_other;
      boolean activeIcon = false;
      switch (tab.getPosition()) {
        case SAMSUNG_TAB_CHANNELS:
          activeIcon = false;
          iconRes = R.drawable.icon_tab_channels;
          break;
        case SAMSUNG_TAB_CONTROLS:
          activeIcon = true;
          iconRes = R.drawable.icon_tab_controls;
          break;
        case SAMSUNG_TAB_MEDIA_CONTROLS:
          activeIcon = false;
          iconRes = R.drawable.icon_tab_media_controls;
          break;
        case SAMSUNG_TAB_OTHERS:
          iconRes = R.drawable.icon_tab_other;
          break;
      }

      Drawable drawable = AppCompatResources.getDrawable(homeRoot.getContext(), iconRes);
      if (null != drawable) {
        // Only the Controls tab is tinted with tabSelectedIconColor using SRC_IN, which recolours
        // every opaque pixel; the other tabs keep the drawable's own colours.
        if (activeIcon) {
          drawable.setColorFilter(ContextCompat.getColor(this, R.color.tabSelectedIconColor), PorterDuff.Mode.SRC_IN);
        }
        tab.setIcon(drawable);
      }
    }
  }

  @Override
  public ActivitySectionsPagerAdapter getSectionsPagerAdapter(FragmentManager fragmentManager) {
    return new ActivitySectionsPagerAdapter(fragmentManager) {

      @Override
      public Fragment getItem(int position) {
        MainRemoteFragment.RemoteTabFragment fragment = null;

        // A new fragment is built on each call, and unknown positions fall back to
        // TvControlsFragment.
        switch (position) {
          case SAMSUNG_TAB_CHANNELS:
            fragment = new ChannelsFragment();
            break;

          case SAMSUNG_TAB_CONTROLS:
            fragment = new TvControlsFragment();
            break;

          case SAMSUNG_TAB_MEDIA_CONTROLS:
            fragment = new MediaControlsFragment();
            break;

          case SAMSUNG_TAB_OTHERS:
            fragment = new OtherControlsFragment();
            break;
          default:
            fragment = new TvControlsFragment();
        }

        return fragment;
      }

      @Override
      public int getCount() {
        return SAMSUNG_TAB_COUNT;
      }

      @Override
      public CharSequence getPageTitle(int position) {
        String title = null;
        // Unknown positions return a null title.
        switch (position) {
          case SAMSUNG_TAB_CHANNELS:
            title = "Channels";
            break;
          case SAMSUNG_TAB_CONTROLS:
            title = "Controls";
            break;
          case SAMSUNG_TAB_MEDIA_CONTROLS:
            title = "Media Controls";
            break;
          case SAMSUNG_TAB_OTHERS:
            title = "Other";
            break;
        }
        return title;
      }
    };
  }

  @Override
  protected void showShortcutPopup() {
    final LayoutInflater layoutInflater
        = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View popupView = layoutInflater.inflate(R.layout.popup_shortcut, null);
    ShortcutPopup shortcutPopup = new ShortcutPopup(this, popupView);

    // Skipped while finishing, since the popup would have no live window to attach to.
    if (!isFinishing()) {
      shortcutPopup.showAtLocation(getCurrentTabView(), Gravity.CENTER, 0, 0);
    }
  }

  @Override
  protected void launchShortcutAction(Intent intent) {
    // The channel change runs only when the intent carries both the remote and the channel extras;
    // with a remote but no channel, nothing happens.
    if (intent != null) {
      final String intentRemote = intent.getStringExtra(ACTIVITY_START_REMOTE_PARAM);

      if (intentRemote != null) {
        final String intentChannel = intent.getStringExtra(ACTIVITY_START_CHANNEL_PARAM);

        if (intentChannel != null) {
          executeServiceCommand(new RemoteServiceCommandExecutor() {
            @Override
            public void onCommand(RemoteService remoteService) {
              // The channel comes first, then the remote identifier taken from the intent.
              remoteService.changeToChannel(intentChannel, intentRemote);
            }
          });
        }
      }
    }
  }

  /**
   * Otto delivers key-up events here by matching the RemoteActivityKeyUpEvent parameter type.
   */
  @Subscribe
  public void onKeyUp(RemoteActivityKeyUpEvent event) {
    int keyCode = event.keyCode;
    Log.d("SamsungRemoteActivity", "Input: key up: " + event.event.toString());
    processLocalKeyEvent(keyCode, event.event);
  }

  private void processLocalKeyEvent(final int keyCode, final KeyEvent evt) {
    executeRemoteCommand(new RemoteCommandExecutor() {
      @Override
      public void onCommand(WifiRemote remote) {
        // Keys that arrive while the remote is disconnected are dropped, not queued.
        if (!remote.isConnected()) {
          return;
        }

        // Enter maps to SELECT and Delete is dropped. Every other key is sent as its Unicode char;
        // keys with no character send nothing.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
          remote.sendButtonKey(WifiFeature.KEY_SELECT);
        } else if (keyCode != KeyEvent.KEYCODE_DEL && evt.getUnicodeChar() != 0) {
          // The int from getUnicodeChar is cast to char, so pressing a gives sendText("a").
          remote.sendText(Character.toString((char) evt.getUnicodeChar()));
        }
      }
    });
  }
}
