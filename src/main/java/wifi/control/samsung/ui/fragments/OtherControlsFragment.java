/*
 * Tab of extra remote buttons: the digits, the four colour keys, dash, record, previous channel,
 * aspect, channel list and app list. Each click becomes a command passed to offer, which runs it
 * against a remote. Most buttons send an extra key built from a fixed name, while channel list and
 * app list send feature button keys.
 */
package wifi.control.samsung.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cynolio.wifi.WifiExtraKey;
import com.cynolio.wifi.WifiFeature;
import com.cynolio.wifi.WifiRemote;

import wifi.control.events.RemoteCommandExecutor;
import wifi.control.samsung.R;
import wifi.control.ui.fragments.MainRemoteFragment;

public class OtherControlsFragment extends MainRemoteFragment.RemoteTabFragment {
    @Override
    public View onTabSetup(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_other_controls, container, false);
        // 3D and the app buttons are the app layer's; this tab handles none of them
        view.findViewById(R.id.row_app_buttons).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onControlClick(final View v) {
        // A click sends at most one key, and an id with no case is ignored.
        int id = v.getId();

        switch (id) {
            case R.id.button_digit_0:
            case R.id.button_digit_1:
            case R.id.button_digit_2:
            case R.id.button_digit_3:
            case R.id.button_digit_4:
            case R.id.button_digit_5:
            case R.id.button_digit_6:
            case R.id.button_digit_7:
            case R.id.button_digit_8:
            case R.id.button_digit_9:
                // Each digit button is a frame layout whose first child is a text view. Its label
                // must parse as an integer and gives the digit, so a label of "7" sends digit_7.
                FrameLayout frameLayout = (FrameLayout) v;
                final int digit = Integer.valueOf(((TextView) frameLayout.getChildAt(0)).getText().toString());
                // offer receives a command object rather than a remote, so each case puts off its
                // send until a remote is handed in.
                offer(new RemoteCommandExecutor() {
                    @Override
                    public void onCommand(WifiRemote remote) {
                        // The key's id is the hash of its name and its label is the digit. The
                        // instance initializer sets the numeric value before sending, the same way
                        // the channel list tab builds digit keys.
                        WifiExtraKey key = new WifiExtraKey(("digit_" + digit).hashCode(), digit + "", "digit_" + digit) {
                            {
                                setValue(digit);
                            }
                        };
                        remote.sendExtraKey(key);
                    }
                });
            // Without this break the digit case would fall through into the red button case.
            break;

            case R.id.button_red:
                offer(new RemoteCommandExecutor() {
                    @Override
                    public void onCommand(WifiRemote remote) {
                        // Every colour key follows the same pattern of hashed name as id,
                        // upper-case label and name.
                        WifiExtraKey color = new WifiExtraKey("button_red".hashCode(),"RED","button_red");
                        remote.sendExtraKey(color);
                    }
                });
                break;
            case R.id.button_green:
                offer(new RemoteCommandExecutor() {
                    @Override
                    public void onCommand(WifiRemote remote) {
                        WifiExtraKey color = new WifiExtraKey("button_green".hashCode(),"GREEN","button_green");
                        remote.sendExtraKey(color);
                    }
                });
                break;
            case R.id.button_yellow:
                offer(new RemoteCommandExecutor() {
                    @Override
                    public void onCommand(WifiRemote remote) {
                        WifiExtraKey color = new WifiExtraKey("button_yellow".hashCode(),"YELLOW","button_yellow");
                        remote.sendExtraKey(color);
                    }
                });
                break;
            case R.id.button_blue:
                offer(new RemoteCommandExecutor() {
                    @Override
                    public void onCommand(WifiRemote remote) {
                        WifiExtraKey color = new WifiExtraKey("button_blue".hashCode(),"BLUE","button_blue");
                        remote.sendExtraKey(color);
                    }
                });
                break;

            case R.id.button_dash:
                offer(new RemoteCommandExecutor() {
                    @Override
                    public void onCommand(WifiRemote remote) {
                        // The same dash key the channel tab sends for a '-' in a channel path.
                        WifiExtraKey dash = new WifiExtraKey("button_dash".hashCode(),"DASH","button_dash");
                        remote.sendExtraKey(dash);
                    }
                });
                break;
            case R.id.button_ch_list:
                offer(new RemoteCommandExecutor() {
                    @Override
                    public void onCommand(WifiRemote remote) {
                        // Channel list is a feature key rather than an extra key, so it goes
                        // through sendButtonKey.
                        remote.sendButtonKey(WifiFeature.KEY_CHANNEL_LIST);
                    }
                });
                break;

            case R.id.button_rec:
                offer(new RemoteCommandExecutor() {
                    @Override
                    public void onCommand(WifiRemote remote) {
                        WifiExtraKey rec = new WifiExtraKey("button_rec".hashCode(),"REC","button_rec");
                        remote.sendExtraKey(rec);
                    }
                });
                break;
            case R.id.button_prev_ch:
                offer(new RemoteCommandExecutor() {
                    @Override
                    public void onCommand(WifiRemote remote) {
                        // The previous-channel button sends the key named button_prech, which
                        // differs from its view id.
                        WifiExtraKey prech = new WifiExtraKey("button_prech".hashCode(),"PRECH","button_prech");
                        remote.sendExtraKey(prech);
                    }
                });
                break;
            case R.id.button_app_list:
                offer(new RemoteCommandExecutor() {
                    @Override
                    public void onCommand(WifiRemote remote) {
                        // Like channel list, app list is sent as a feature key.
                        remote.sendButtonKey(WifiFeature.KEY_APP_LIST);
                    }
                });
                break;
            case R.id.button_aspect:
                offer(new RemoteCommandExecutor() {
                    @Override
                    public void onCommand(WifiRemote remote) {
                        WifiExtraKey aspect = new WifiExtraKey("button_aspect".hashCode(),"ASPECT","button_aspect");
                        remote.sendExtraKey(aspect);
                    }
                });
                break;


        }
    }
}
