/*
 * Drives the TV tab: power, channel, volume, mute and input buttons, a touchpad launcher, a
 * keyboard launcher guarded by a warning popup, and a header showing the current channel and
 * program. Clicks become RemoteCommandExecutors handed to the inherited offer. onStart and
 * onRemoteSwitch offer a read of the remote's current track and pass it to onChannelUpdate, which
 * fills the header views bound in onTabSetup. kbWarnCount counts warnings shown; it is read from
 * shared preferences in onTabPrepare and written back in onTabStop, so it carries over between
 * sessions.
 */
package wifi.control.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.cynolio.wifi.TrackInfo;
import com.cynolio.wifi.WifiFeature;
import com.cynolio.wifi.WifiRemote;
import com.cynolio.wifi.WifiUnit;

import java.util.List;

import wifi.control.R;
import wifi.control.activity.BaseActivity;
import wifi.control.activity.RemoteActivity;
import wifi.control.events.RemoteCommandExecutor;
import wifi.control.ui.popups.InputListPopup;
import wifi.control.ui.popups.KeyboardWarningPopup;

public class TvControlsFragment extends MainRemoteFragment.RemoteTabFragment {

    private TextView         channelName;
    private TextView         programInfo;
    private ImageView        channelImage;
    private ImageView        channelOverlayImg;
    private LinearLayout     channelInfoContainer;
    /**
     * Number of keyboard warning popups actually shown; at 3 or more the warning is skipped.
     */
    protected int            kbWarnCount = 0;

    @Override
    public View onTabSetup(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_tv_controls, container, false);
        channelName = (TextView) v.findViewById(R.id.channel_name);
        programInfo = (TextView) v.findViewById(R.id.program_name);
        channelImage = (ImageView) v.findViewById(R.id.channel_image);
        channelOverlayImg = (ImageView) v.findViewById(R.id.channel_overlay_no_img);
        channelInfoContainer = (LinearLayout) v.findViewById(R.id.channel_info_container);

        return v;
    }

    @Override
    public void onControlClick(View v) {
        final int id = v.getId();
        RemoteCommandExecutor commandExecutor;
        // Ids are tested in order; touchpad and keyboard act at once and return, so only the other
        // branches reach offer.
        if (id == R.id.button_pwr) {
            commandExecutor = new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    remote.sendButtonKey(WifiFeature.KEY_POWEROFF);
                }
            };
        } else if (id == R.id.button_channel_up) {
            commandExecutor = new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    remote.sendButtonKey(WifiFeature.KEY_CHANNEL_UP);
                }
            };
        } else if (id == R.id.button_channel_down) {
            commandExecutor = new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    remote.sendButtonKey(WifiFeature.KEY_CHANNEL_DOWN);
                }
            };
        } else if (id == R.id.button_vol_up) {
            commandExecutor = new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    remote.sendButtonKey(WifiFeature.KEY_VOLUME_UP);
                }
            };
        } else if (id == R.id.button_vol_down) {
            commandExecutor = new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    remote.sendButtonKey(WifiFeature.KEY_VOLUME_DOWN);
                }
            };
        } else if (id == R.id.button_mute) {
            commandExecutor = new RemoteCommandExecutor() {

                @Override
                public void onCommand(WifiRemote remote) {
                    remote.sendButtonKey(WifiFeature.KEY_MUTE);
                }

            };
        } else if (id == R.id.button_input) {
            // The input list is read inside the executor because it comes from the remote passed
            // to onCommand.
            commandExecutor = new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    // May be null or empty; showInputList then sends a plain input key instead of
                    // showing a popup.
                    List<WifiUnit> availableUnits = remote.getAvailableUnits();
                    showInputList(availableUnits);
                }
            };
        } else if (id == R.id.button_touchpad) {
            ((BaseActivity) getActivity()).launchTouchpad();
            // The touchpad is launched by the host, which must be a BaseActivity, and no remote
            // command is offered.
            return;
        } else if (id == R.id.button_keyboard) {
            showKeyboardWarning();
            return;
        } else {
            return;
        }

        offer(commandExecutor);
    }

    private void showInputList(List<WifiUnit> availableUnits) {
        // Null and empty lists are treated alike: the remote's own input key is sent through a new
        // offer.
        if (availableUnits == null || availableUnits.isEmpty()) {
            offer(new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    remote.sendButtonKey(WifiFeature.KEY_INPUT);
                }
            });
        } else {
            // Inflated with a null root, so no parent layout params are applied.
            View popupView = ((LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.popup_input, null);

            // The host must be a RemoteActivity for this cast.
            final InputListPopup popup = new InputListPopup((RemoteActivity) getActivity(), popupView, availableUnits);
            // A finishing activity gets no popup; the popup is built but never shown.
            if (!getActivity().isFinishing()) {
                popup.showAtLocation(getView(), Gravity.CENTER, 0, 0);
            }
        }
    }

    private void showKeyboardWarning() {
        // Logged on every keyboard press, before the choice below, with the count as it stood.
        Answers.getInstance().logCustom(new CustomEvent("Launch keyboard")
                .putCustomAttribute("warningCount", kbWarnCount));

        // With three warnings already shown, including ones restored by onTabPrepare from earlier
        // sessions, this press sends FULL_KEYBOARD at once.
        if (kbWarnCount >= 3) {
            offer(new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    remote.sendButtonKey(WifiFeature.FULL_KEYBOARD);
                }
            });
            return;
        }

        View popupView = ((LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.popup_keyboard_warning, null);

        final KeyboardWarningPopup popup = new KeyboardWarningPopup((RemoteActivity) getActivity(), popupView);
        // show the popup at the center
        if (!getActivity().isFinishing()) {
            popup.showAtLocation(getView(), Gravity.CENTER, 0, 0);
            // Counted only when the popup really shows, so a press while finishing does not bring
            // the skip closer.
            kbWarnCount++;
        }
    }

    @Override
    public void onStart() {
        // super.onStart runs before the track request is offered.
        super.onStart();
        offer(new RemoteCommandExecutor() {
            @Override
            public void onCommand(WifiRemote remote) {
                TrackInfo trackInfo = remote.getCurrentTrack();
                // A null track leaves the header unchanged.
                if (trackInfo != null) {
                    onChannelUpdate(trackInfo);
                }
            }
        });
    }

    @Override
    public void onRemoteSwitch() {
        // Same refresh as onStart, so the header follows the newly chosen remote.
        offer(new RemoteCommandExecutor() {
            @Override
            public void onCommand(WifiRemote remote) {
                TrackInfo trackInfo = remote.getCurrentTrack();
                if (trackInfo != null) {
                    onChannelUpdate(trackInfo);
                }
            }
        });
    }

    @Override
    public void onChannelUpdate(TrackInfo trackInfo) {
        // Updates that arrive before the tab's views exist are dropped.
        if (!viewCreated) return;

        // The track path is shown only for a positive track number, and a missing artist becomes
        // empty. Track number 0 with artist News gives a leading space followed by News.
        channelName.setText((trackInfo.getTrackNumber() > 0 ? trackInfo.getTrackPath() : "")
                + " "
                + (trackInfo.getArtist() != null ? trackInfo.getArtist() : ""));
        channelName.setHorizontallyScrolling(true);
        channelName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        channelName.setMaxLines(1);
        channelName.setMarqueeRepeatLimit(-1);
        // Selection is what starts a marquee scrolling, and a repeat limit of -1 makes it loop
        // forever.
        channelName.setSelected(true);

        if (trackInfo.getTrack() != null) {
            // Newlines become spaces because the view keeps to one line.
            programInfo.setText(trackInfo.getTrack().replace("\n", " "));
            programInfo.setVisibility(View.VISIBLE);
        } else {
            // Without a program the view is hidden but still given placeholder text; INVISIBLE
            // keeps its space in the layout.
            programInfo.setVisibility(View.INVISIBLE);
            programInfo.setText(R.string.no_program_info);
        }
        programInfo.setHorizontallyScrolling(true);
        programInfo.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        programInfo.setMaxLines(1);
        programInfo.setMarqueeRepeatLimit(-1);
        programInfo.setSelected(true);

        // An empty string counts as no image, the same as null.
        boolean hasImage = trackInfo.getImageSource() != null && trackInfo.getImageSource().length() > 0;

        // With no image the overlay shows on a transparent container; with an image the overlay
        // hides and the black_overlay color sits behind the text.
        if (!hasImage) {
            channelOverlayImg.setVisibility(View.VISIBLE);
            channelInfoContainer.setBackgroundColor(getActivity().getResources().getColor(android.R.color.transparent));
        } else {
            channelOverlayImg.setVisibility(View.INVISIBLE);
            channelInfoContainer.setBackgroundColor(getActivity().getResources().getColor(R.color.black_overlay));
        }

        // The empty-URI option shows the default channel drawable when there is no source. Caching
        // is on only when hasImage is false, so a real image source is loaded without memory or
        // disk caching. The fade-in lasts 500 ms.
        ImageLoader.getInstance().displayImage(trackInfo.getImageSource(), channelImage, new DisplayImageOptions.Builder()
                .cacheInMemory(!hasImage)
                .cacheOnDisk(!hasImage)
                .displayer(new FadeInBitmapDisplayer(500))
                .showImageForEmptyUri(R.drawable.channel_background_img)
                .build());
    }

    @Override
    protected void onTabPrepare(BaseActivity activity) {
        // Restores the count from the WifiRemotes preferences, 0 on first use; the file and key
        // names must match onTabStop.
        kbWarnCount = activity.getSharedPreferences("WifiRemotes", Context.MODE_PRIVATE).getInt("kbWarnCount", 0);
    }

    @Override
    protected void onTabStop(BaseActivity activity) {
        SharedPreferences.Editor editor = activity.getSharedPreferences("WifiRemotes", Context.MODE_PRIVATE).edit();
        editor.putInt("kbWarnCount", kbWarnCount);
        // apply writes in the background, so onTabStop does not wait on disk.
        editor.apply();
    }
}
