/*
 * Builds a read-only screen that lists touch gestures and the remote key each one sends, in either
 * media or TV mode as chosen by the launching intent. onCreate reads the "requestCode" extra into
 * isMediaGesture, then createGestureLayout walks the RemoteGesture values and adds header rows and
 * one inflated row per shown gesture. Each row takes its title from the static gestureTypes map,
 * its subtitle from getCommandPerGesture and its icon from AppIcons. isMediaGesture must be set
 * before createGestureLayout runs, because every subtitle depends on it.
 */
package wifi.control.activity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynolio.wifi.WifiFeature;

import java.util.HashMap;

import wifi.control.R;
import wifi.control.gestures.RemoteGesture;
import wifi.control.ui.AppIcons;

public class GestureRemoteSettings extends BaseActivity {

    LinearLayout gesturesLayout;
    /**
     * Filled once by the static block when the class loads, and shared by every instance. A
     * gesture without an entry here gets a null title from gestureTypes.get.
     */
    public static HashMap<RemoteGesture, String> gestureTypes = new HashMap<>();

    static {
        initGestureTypeStrings();
    }

    /**
     * False selects the TV mapping in getCommandPerGesture. It is assigned only in onCreate.
     */
    private boolean isMediaGesture = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A requestCode of 1 selects media mode. Any other value selects TV mode, including the -1
        // default when the extra is absent.
        int requestCode = getIntent().getIntExtra("requestCode", -1);
        isMediaGesture = (requestCode == 1);

        setContentView(R.layout.activity_gesture_info);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // This yields "Media Gestures" or "TV Gestures".
            actionBar.setTitle((isMediaGesture ? "Media " : "TV ") + "Gestures");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDefaultDisplayHomeAsUpEnabled(true);
        }

        gesturesLayout = (LinearLayout) findViewById(R.id.gestures_content);

        createGestureLayout();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow acts like Back, and the item is still passed on to super afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Nothing happens when the service connects, because the list is built from static data and
     * the mode flag alone.
     */
    @Override
    protected void onRemoteServiceConnected() {

    }


    void createGestureLayout() {
        // Clearing first means a second call rebuilds the list instead of appending duplicate
        // rows.
        gesturesLayout.removeAllViews();

        createHeader("One finger");

        // This loop relies on enum declaration order. The "Two fingers" header is added just
        // before TAP_2, so any one-finger constant declared after TAP_2 would land under the wrong
        // header.
        for (RemoteGesture gestureInfo : RemoteGesture.values()) {

            // DEFAULT is skipped, as is any constant whose lowercased name contains "hold". For
            // example, SWIPE_UP_HOLD becomes "swipe_up_hold" and is left out, while SWIPE_UP is
            // shown.
            if (gestureInfo != RemoteGesture.DEFAULT && !gestureInfo.name().toLowerCase().contains("hold")) {

                if (gestureInfo == RemoteGesture.TAP_2)
                    createHeader("Two fingers");

                View view = createOptionPerGesture(gestureInfo, gestureTypes.get(gestureInfo));
                gesturesLayout.addView(view);
            }
        }

    }

    void createHeader(String name) {
        TextView view = new TextView(this);

        // The header spans the full width, and its height wraps the 25sp text.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setText(name);
        view.setTextColor(Color.WHITE);
        view.setTypeface(Typeface.SANS_SERIF);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        view.setBackground(getResources().getDrawable(R.drawable.button_rectangle_background));
        // The same padding dimension is used for the left, top and bottom, and the right is 0.
        // getDimension returns pixels as a float, and the int cast truncates it.
        view.setPadding((int) getResources().getDimension(R.dimen.padding_divider_withIcon), (int) getResources().getDimension(R.dimen.padding_divider_withIcon), 0, (int) getResources().getDimension(R.dimen.padding_divider_withIcon));
        gesturesLayout.addView(view, params);

    }

    /**
     * Runs from the static initializer before any instance exists. Putting the same gesture twice
     * would overwrite its earlier label.
     */
    static void initGestureTypeStrings() {
        gestureTypes.put(RemoteGesture.TAP, "Tap");
        gestureTypes.put(RemoteGesture.DOUBLE_TAP, "Double Tap");
        gestureTypes.put(RemoteGesture.LONG_TAP, "Long Tap");
        gestureTypes.put(RemoteGesture.SWIPE_UP, "Swipe Up");
        gestureTypes.put(RemoteGesture.SWIPE_DOWN, "Swipe Down");
        gestureTypes.put(RemoteGesture.SWIPE_LEFT, "Swipe Left");
        gestureTypes.put(RemoteGesture.SWIPE_RIGHT, "Swipe Right");
        gestureTypes.put(RemoteGesture.TAP_2, "Tap Two Fingers");
        gestureTypes.put(RemoteGesture.DOUBLE_TAP_2, "Double Tap Two Fingers");
        gestureTypes.put(RemoteGesture.LONG_TAP_2, "Long Tap Two Fingers");
        gestureTypes.put(RemoteGesture.SWIPE_UP_2, "Swipe Up Two Fingers");
        gestureTypes.put(RemoteGesture.SWIPE_DOWN_2, "Swipe Down Two Fingers");
        gestureTypes.put(RemoteGesture.SWIPE_LEFT_2, "Swipe Left Two Fingers");
        gestureTypes.put(RemoteGesture.SWIPE_RIGHT_2, "Swipe Right Two Fingers");
    }


    /**
     * Picks one of two keys per gesture, depending on isMediaGesture. For example, SWIPE_LEFT
     * gives KEY_ARROW_LEFT in media mode and KEY_CHANNEL_DOWN in TV mode. DEFAULT gives KEY_SELECT
     * in both modes.
     */
    private WifiFeature getCommandPerGesture(RemoteGesture gesture) {
        WifiFeature key;

        switch (gesture) {
            case TAP:
                key = isMediaGesture ? WifiFeature.KEY_SELECT : WifiFeature.KEY_CHANNEL_LIST;
                break;
            case DOUBLE_TAP:
                key = isMediaGesture ? WifiFeature.KEY_BACK : WifiFeature.KEY_MUTE;
                break;
            case LONG_TAP:
                key = isMediaGesture ? WifiFeature.KEY_MENU : WifiFeature.KEY_INPUT;
                break;
            case SWIPE_UP:
                key = isMediaGesture ? WifiFeature.KEY_ARROW_UP : WifiFeature.KEY_VOLUME_UP;
                break;
            case SWIPE_LEFT:
                key = isMediaGesture ? WifiFeature.KEY_ARROW_LEFT : WifiFeature.KEY_CHANNEL_DOWN;
                break;
            case SWIPE_RIGHT:
                key = isMediaGesture ? WifiFeature.KEY_ARROW_RIGHT : WifiFeature.KEY_CHANNEL_UP;
                break;
            case SWIPE_DOWN:
                key = isMediaGesture ? WifiFeature.KEY_ARROW_DOWN : WifiFeature.KEY_VOLUME_DOWN;
                break;
            case TAP_2:
                key = isMediaGesture ? WifiFeature.KEY_PAUSE : WifiFeature.KEY_BLUE;
                break;
            case DOUBLE_TAP_2:
                key = isMediaGesture ? WifiFeature.KEY_HOME : WifiFeature.KEY_INFO;
                break;
            case LONG_TAP_2:
                key = isMediaGesture ? WifiFeature.KEY_EXIT : WifiFeature.KEY_POWEROFF;
                break;
            case SWIPE_UP_2:
                key = isMediaGesture ? WifiFeature.KEY_STOP : WifiFeature.KEY_RECORD;
                break;
            case SWIPE_LEFT_2:
                key = isMediaGesture ? WifiFeature.KEY_FAST_BACKWARD : WifiFeature.KEY_GREEN;
                break;
            case SWIPE_RIGHT_2:
                key = isMediaGesture ? WifiFeature.KEY_FAST_FORWARD : WifiFeature.KEY_YELLOW;
                break;
            case SWIPE_DOWN_2:
                key = isMediaGesture ? WifiFeature.KEY_PLAY : WifiFeature.KEY_RED;
                break;
            // Gestures with no case of their own, such as the hold variants, fall here and return
            // null. Placing default before case DEFAULT does not change matching, so DEFAULT still
            // reaches its own case.
            default:
                key = null;
                break;
            case DEFAULT:
                key = WifiFeature.KEY_SELECT;
                break;
        }
        return key;
    }


    View createOptionPerGesture(final RemoteGesture gesture, String title) {
        // Because the parent is null, layout params from the XML root are not applied. The row
        // later gets addView's defaults instead. The tag keeps the gesture so code holding only
        // the view can recover it.
        View view = getLayoutInflater().inflate(R.layout.list_gestures_item, null);
        view.setTag(gesture);

        TextView iconText = (TextView) view.findViewById(R.id.row_icon);
        TextView titleText = (TextView) view.findViewById(R.id.title);
        TextView subtitleText =  (TextView) view.findViewById(R.id.subtitle);

        WifiFeature key = getCommandPerGesture(gesture);

        // The label is derived from the enum name. For example, KEY_CHANNEL_DOWN becomes "CHANNEL
        // DOWN" and KEY_FAST_FORWARD becomes "FAST FORWARD". A null key shows the not_set string
        // instead.
        if (key != null)
            subtitleText.setText(key.name().replace("KEY_", "").replace("_", " "));
        else
            subtitleText.setText(R.string.not_set);

        view.setClickable(true);

        // The title can be null for gestures missing from gestureTypes.
        titleText.setText(title);

        // Several gestures share an icon. LONG_TAP and LONG_TAP_2 both use Tap, and TAP_2 and
        // DOUBLE_TAP_2 both use Two_Finger_Double_Tap. The hold cases have icons even though
        // createGestureLayout filters them out. A gesture without a case, such as DEFAULT, keeps
        // whatever text the layout inflated.
        switch (gesture) {

            case TAP:
                AppIcons.setIcon(iconText, AppIcons.Tap);
                break;
            case DOUBLE_TAP:
                AppIcons.setIcon(iconText, AppIcons.Double_Tap);
                break;
            case LONG_TAP:
                AppIcons.setIcon(iconText, AppIcons.Tap);
                break;
            case SWIPE_UP:
                AppIcons.setIcon(iconText, AppIcons.Swipe_Up);
                break;
            case SWIPE_LEFT:
                AppIcons.setIcon(iconText, AppIcons.Swipe_Left);
                break;
            case SWIPE_RIGHT:
                AppIcons.setIcon(iconText, AppIcons.Swipe_Right);
                break;
            case SWIPE_DOWN:
                AppIcons.setIcon(iconText, AppIcons.Swipe_Down);
                break;
            case TAP_2:
                AppIcons.setIcon(iconText, AppIcons.Two_Finger_Double_Tap);
                break;
            case DOUBLE_TAP_2:
                AppIcons.setIcon(iconText, AppIcons.Two_Finger_Double_Tap);
                break;
            case LONG_TAP_2:
                AppIcons.setIcon(iconText, AppIcons.Tap);
                break;
            case SWIPE_UP_2:
                AppIcons.setIcon(iconText, AppIcons.Swipe_Up);
                break;
            case SWIPE_LEFT_2:
                AppIcons.setIcon(iconText, AppIcons.Swipe_Left);
                break;
            case SWIPE_RIGHT_2:
                AppIcons.setIcon(iconText, AppIcons.Swipe_Right);
                break;
            case SWIPE_DOWN_2:
                AppIcons.setIcon(iconText, AppIcons.Swipe_Down);
                break;
            case SWIPE_UP_HOLD:
                AppIcons.setIcon(iconText, AppIcons.Swipe_Up);
                break;
            case SWIPE_LEFT_HOLD:
                AppIcons.setIcon(iconText, AppIcons.Swipe_Left);
                break;
            case SWIPE_RIGHT_HOLD:
                AppIcons.setIcon(iconText, AppIcons.Swipe_Right);
                break;
            case SWIPE_DOWN_HOLD:
                AppIcons.setIcon(iconText, AppIcons.Swipe_Down);
                break;
            case SWIPE_UP_HOLD_2:
                AppIcons.setIcon(iconText, AppIcons.Swipe_Up);
                break;
            case SWIPE_LEFT_HOLD_2:
                AppIcons.setIcon(iconText, AppIcons.Swipe_Left);
                break;
            case SWIPE_RIGHT_HOLD_2:
                AppIcons.setIcon(iconText, AppIcons.Swipe_Right);
                break;
            case SWIPE_DOWN_HOLD_2:
                AppIcons.setIcon(iconText, AppIcons.Swipe_Down);
                break;
        }

        // The caller adds this view to gesturesLayout, because this method does not attach it.
        return view;
    }


}
