/*
 * Extends the shared TV controls tab to take over the keyboard button and to pass the remote's
 * current track to onChannelUpdate. A keyboard press shows a warning popup until three have been
 * shown, counted in the inherited kbWarnCount. After that, each press toggles the soft keyboard,
 * whose state is tracked in isKeyboardShown so that onTabStop can close it.
 */
package wifi.control.samsung.ui.fragments;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.cynolio.wifi.TrackInfo;
import com.cynolio.wifi.WifiRemote;

import wifi.control.activity.BaseActivity;
import wifi.control.activity.RemoteActivity;
import wifi.control.events.RemoteCommandExecutor;
import wifi.control.samsung.R;
import wifi.control.ui.popups.KeyboardWarningPopup;

public class TvControlsFragment extends wifi.control.ui.fragments.TvControlsFragment {

    /**
     * Records whether this class last opened the soft keyboard, since toggleSoftInput itself has
     * no show or hide direction.
     */
    private boolean isKeyboardShown;

    @Override
    public void onControlClick(View view) {
        // The keyboard button is handled here only, so one press shows one warning.
        if (view.getId() == R.id.button_keyboard) {
            showKeyboardWarning();
        } else {
            super.onControlClick(view);
        }
    }

    private void showKeyboardWarning() {
        if (kbWarnCount < 3) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View popupView = inflater.inflate(R.layout.popup_keyboard_warning, null);

            KeyboardWarningPopup infoPopup = new KeyboardWarningPopup((RemoteActivity) getActivity(), popupView);
            if (!getActivity().isFinishing()) {
                infoPopup.showAtLocation(getView(), Gravity.CENTER, 0, 0);
                // Counted only when the popup was actually shown.
                ++kbWarnCount;
            }
        } else {
            toggleKeyboard(!isKeyboardShown);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        offer(new RemoteCommandExecutor() {
            @Override
            public void onCommand(WifiRemote remote) {
                // Reads the remote's current track on start and passes it to onChannelUpdate. A
                // null track leaves the view as it was.
                TrackInfo track = remote.getCurrentTrack();
                if (track != null) {
                    onChannelUpdate(track);
                }
            }
        });
    }

    @Override
    protected void onTabStop(BaseActivity baseActivity) {
        super.onTabStop(baseActivity);
        if (isKeyboardShown) {
            toggleKeyboard(!isKeyboardShown);
        }
    }

    @Override
    public void onRemoteSwitch() {
        // The same refresh as onStart, run for the newly selected remote.
        offer(new RemoteCommandExecutor() {
            @Override
            public void onCommand(WifiRemote remote) {
                TrackInfo track = remote.getCurrentTrack();
                if (track != null) {
                    onChannelUpdate(track);
                }
            }
        });
    }

    /**
     * Both branches make the same toggle call. The flag checks let a call flip the keyboard only
     * when the requested state differs, so asking to show while already shown does nothing.
     */
    private void toggleKeyboard(boolean show) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            if (!isKeyboardShown) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                isKeyboardShown = true;
            }
        } else {
            if (isKeyboardShown) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                isKeyboardShown = false;
            }
        }
    }
}
