/*
 * Maps the five pager positions to a new control-screen fragment and a tab title each. The public
 * TAB_ constants let other code jump to a tab by index, and getCount limits the positions the
 * pager asks for.
 */
package wifi.control.ui.lists;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import wifi.control.ui.fragments.AppsFragment;
import wifi.control.ui.fragments.ChannelsFragment;
import wifi.control.ui.fragments.MediaControlsFragment;
import wifi.control.ui.fragments.OtherControlsFragment;
import wifi.control.ui.fragments.TvControlsFragment;

/**
 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class ActivitySectionsPagerAdapter extends FragmentPagerAdapter {


    /**
     * Must equal the number of positions handled in getItem and getPageTitle; the pager only
     * requests positions below this value.
     */
    private static final int TAB_COUNT = 5;

    public static final int TAB_APPS = 0;
    public static final int TAB_CHANNELS = 1;
    public static final int TAB_CONTROLS = 2;
    public static final int TAB_MEDIA_CONTROLS = 3;
    public static final int TAB_OTHERS = 4;

    public ActivitySectionsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when the manager holds no fragment for the position
        // yet, and each call builds a new instance.
        switch (position) {
            case TAB_APPS:
                return new AppsFragment();
            case TAB_CHANNELS:
                return new ChannelsFragment();
            case TAB_CONTROLS:
                return new TvControlsFragment();
            case TAB_MEDIA_CONTROLS:
                return new MediaControlsFragment();
            case TAB_OTHERS:
                return new OtherControlsFragment();
            // Any position outside 0 to 4 falls back to the TV controls fragment, the same as
            // TAB_CONTROLS.
            default:
                return new TvControlsFragment();
        }
    }

    @Override
    public int getCount() {
        return TAB_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case TAB_APPS:
                return "Apps";
            case TAB_CHANNELS:
                return "Channels";
            case TAB_CONTROLS:
                return "Controls";
            case TAB_MEDIA_CONTROLS:
                return "Media Controls";
            case TAB_OTHERS:
                return "Other";

        }
        // Positions outside 0 to 4 have no title.
        return null;
    }
}
