/*
 * Turns taps on the digit, color and extra-feature buttons into extra-key commands for the remote.
 * onTabSetup only inflates the layout. onControlClick picks a branch by view id, builds a
 * RemoteCommandExecutor whose onCommand sends a WifiExtraKey, and passes it to the inherited
 * offer. Each key's integer code is the hashCode of its lower-case name, so a given name yields
 * the same code on every run, since String.hashCode is fixed by the language.
 */
package wifi.control.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cynolio.wifi.WifiExtraKey;
import com.cynolio.wifi.WifiRemote;

import wifi.control.R;
import wifi.control.events.RemoteCommandExecutor;

public class OtherControlsFragment extends MainRemoteFragment.RemoteTabFragment {
    @Override
    public View onTabSetup(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // No views are cached, because click handling reads all it needs from the tapped view.
        return inflater.inflate(R.layout.fragment_other_controls, container, false);
    }

    @Override
    public void onControlClick(View v) {
        final int id = v.getId();
        RemoteCommandExecutor commandExecutor;
        // The ten digit ids share one branch; the digit itself comes from the button's label, not
        // from its id.
        if (id == R.id.button_digit_0 || id == R.id.button_digit_1 || id == R.id.button_digit_2
                || id == R.id.button_digit_3 || id == R.id.button_digit_4 || id == R.id.button_digit_5
                || id == R.id.button_digit_6 || id == R.id.button_digit_7 || id == R.id.button_digit_8
                || id == R.id.button_digit_9) {
            // Requires the tapped view to be a FrameLayout whose first child is a TextView holding
            // an integer; otherwise a cast throws ClassCastException or Integer.valueOf throws
            // NumberFormatException. A label of 7 gives digit 7. Parsing happens at tap time,
            // before offer.
            final int digit = Integer.valueOf(((TextView) ((FrameLayout) v).getChildAt(0)).getText().toString());
            commandExecutor = new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    // The double-brace anonymous subclass calls setValue(digit) as it is built.
                    // For digit 7 the code is the hashCode of digit_7, the label is 7 and the name
                    // is digit_7.
                    remote.sendExtraKey(new WifiExtraKey(("digit_" + digit).hashCode(), "" + digit, "digit_" + digit) {{setValue(digit);}});
                }
            };
        } else if (id == R.id.button_red) {
            commandExecutor = new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    // The code is the hashCode of the name passed last and the label is its
                    // upper-case form; each of the other non-digit branches follows this pattern.
                    remote.sendExtraKey(new WifiExtraKey("button_red".hashCode(), "RED", "button_red"));
                }
            };
        } else if (id == R.id.button_green) {
            commandExecutor = new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    remote.sendExtraKey(new WifiExtraKey("button_green".hashCode(), "GREEN", "button_green"));
                }
            };
        } else if (id == R.id.button_yellow) {
            commandExecutor = new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    remote.sendExtraKey(new WifiExtraKey("button_yellow".hashCode(), "YELLOW", "button_yellow"));
                }
            };
        } else if (id == R.id.button_blue) {
            commandExecutor = new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    remote.sendExtraKey(new WifiExtraKey("button_blue".hashCode(), "BLUE", "button_blue"));
                }
            };
        } else if (id == R.id.button_dash) {
            commandExecutor = new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    remote.sendExtraKey(new WifiExtraKey("button_dash".hashCode(), "DASH", "button_dash"));
                }
            };
        } else if (id == R.id.button_3d) {
            commandExecutor = new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    remote.sendExtraKey(new WifiExtraKey("button_3d".hashCode(), "3D", "button_3d"));
                }
            };
        } else if (id == R.id.button_rec) {
            commandExecutor = new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    remote.sendExtraKey(new WifiExtraKey("button_rec".hashCode(), "REC", "button_rec"));
                }
            };
        } else if (id == R.id.button_hulu) {
            commandExecutor = new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    remote.sendExtraKey(new WifiExtraKey("button_hulu".hashCode(), "HULU", "button_hulu"));
                }
            };
        } else if (id == R.id.button_youtube) {
            commandExecutor = new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    remote.sendExtraKey(new WifiExtraKey("button_youtube".hashCode(), "YOUTUBE", "button_youtube"));
                }
            };
        } else if (id == R.id.button_netflix) {
            commandExecutor = new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    remote.sendExtraKey(new WifiExtraKey("button_netflix".hashCode(), "NETFLIX", "button_netflix"));
                }
            };
        } else {
            // An unknown id leaves without calling offer, so no key is sent.
            return;
        }

        offer(commandExecutor);
    }
}
