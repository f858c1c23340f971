/*
 * Shows the arrow pad and media buttons of one remote tab, scales them to the tab's height, and
 * turns taps into key commands. onTabSetup inflates the layout and caches the pad and both button
 * containers. onStart registers the pad's parent for layout observation, and onSizeChanged, given
 * a height, sizes the pad and each button as a percentage of it. onControlClick maps the tapped
 * view's id to one WifiFeature key, wraps the send in a RemoteCommandExecutor and hands it to the
 * inherited offer; an id it does not know produces no command.
 */
package wifi.control.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.cynolio.wifi.WifiFeature;
import com.cynolio.wifi.WifiRemote;

import wifi.control.R;
import wifi.control.events.RemoteCommandExecutor;

public class MediaControlsFragment extends MainRemoteFragment.RemoteTabFragment {

    /**
     * Square pad that holds the arrows; onSizeChanged sets it to 90% of the height.
     */
    private FrameLayout mArrowPad;

    /**
     * Parent of the arrow and OK buttons, whose children are sized in the first loop of
     * onSizeChanged.
     */
    private RelativeLayout mArrowsContainer;
    /**
     * Parent of the exit, menu, back and smart buttons, sized in the second loop of onSizeChanged;
     * an arrow_pad child found here is skipped.
     */
    private RelativeLayout mMediaControlsContainer;

    @Override
    public View onTabSetup(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Not attached to container here; the view is returned to the caller instead.
        final View v = inflater.inflate(R.layout.fragment_media_controls, container, false);
        mArrowPad = (FrameLayout) v.findViewById(R.id.arrow_pad);
        mArrowsContainer = (RelativeLayout) v.findViewById(R.id.arrows_container);
        mMediaControlsContainer = (RelativeLayout) v.findViewById(R.id.media_controls_container);
        return v;
    }

    @Override
    public void onStart() {
        // The pad's parent must be a RelativeLayout or this cast throws ClassCastException, and
        // mArrowPad is only set in onTabSetup, so that must have run first. The observer is
        // registered before super.onStart.
        setupLayoutObserverForView((RelativeLayout) mArrowPad.getParent());
        super.onStart();
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    @Override
    protected void onSizeChanged(View parent, int width, int height) {
        // Every size follows the height alone; width is never read. Multiplying before dividing
        // keeps integer precision: a height of 400 gives a 360 pixel pad.
        final int padSize = 90 * height / 100;
        resizeView(mArrowPad, padSize, padSize);

        // Shared by both loops; each case that sets it also copies it into w and h.
        int diameter;
        for (int i = 0; i < mArrowsContainer.getChildCount(); i++) {
            final View child = mArrowsContainer.getChildAt(i);
            // A child with no matching case keeps its measured size but still passes through
            // resizeView.
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            switch (child.getId()) {
                case R.id.button_arrow_down:
                case R.id.button_arrow_right:
                case R.id.button_arrow_left:
                case R.id.button_arrow_up:
                    // A height of 400 gives each arrow button 100 pixels.
                    diameter = 25 * height / 100;
                    w = diameter;
                    h = diameter;
                    break;
                case R.id.button_ok:
                    // A height of 400 gives the OK button 120 pixels, larger than the arrows.
                    diameter = 30 * height / 100;
                    w = diameter;
                    h = diameter;
                    break;
                // Last label with no statements, so an arrow_pad found in this container is
                // resized to its own measured size, like any unlisted child.
                case R.id.arrow_pad:
            }
            resizeView(child, w, h);
        }

        for (int i = 0; i < mMediaControlsContainer.getChildCount(); i++) {
            final View child = mMediaControlsContainer.getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            switch (child.getId()) {

                case R.id.button_exit:
                case R.id.button_menu:
                case R.id.button_back:
                case R.id.button_smart:
                    // A height of 400 gives each of these buttons 108 pixels.
                    diameter = 27 * height / 100;
                    w = diameter;
                    h = diameter;
                    break;
                case R.id.arrow_pad:
                    // Unlike the empty case in the first loop, continue skips the resizeView call
                    // below for this child.
                    continue; // leave arrow pad as is
            }
            resizeView(child, w, h);
        }
    }

    @Override
    public void onControlClick(View v) {
        // Each tap builds a fresh executor; the chain is tested in order and only one branch
        // matches a given id.
        final int id = v.getId();
        RemoteCommandExecutor commandExecutor;
        if (id == R.id.button_exit) {
            commandExecutor = new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    remote.sendButtonKey(WifiFeature.KEY_EXIT);
                }
            };
        } else if (id == R.id.button_back) {
            commandExecutor = new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    remote.sendButtonKey(WifiFeature.KEY_BACK);
                }
            };
        } else if (id == R.id.button_menu) {
            commandExecutor = new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    remote.sendButtonKey(WifiFeature.KEY_MENU);
                }
            };
        } else if (id == R.id.button_smart) {
            commandExecutor = new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    // The smart button sends the home key.
                    remote.sendButtonKey(WifiFeature.KEY_HOME);
                }
            };
        } else if (id == R.id.button_arrow_up) {
            commandExecutor = new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    remote.sendButtonKey(WifiFeature.KEY_ARROW_UP);
                }
            };
        } else if (id == R.id.button_arrow_left) {
            commandExecutor = new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    remote.sendButtonKey(WifiFeature.KEY_ARROW_LEFT);
                }
            };
        } else if (id == R.id.button_arrow_right) {
            commandExecutor = new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    remote.sendButtonKey(WifiFeature.KEY_ARROW_RIGHT);
                }
            };
        } else if (id == R.id.button_arrow_down) {
            commandExecutor = new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    remote.sendButtonKey(WifiFeature.KEY_ARROW_DOWN);
                }
            };
        } else if (id == R.id.button_ok) {
            commandExecutor = new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    // The OK button sends the select key.
                    remote.sendButtonKey(WifiFeature.KEY_SELECT);
                }
            };
        } else if (id == R.id.button_rew) {
            commandExecutor = new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    remote.sendButtonKey(WifiFeature.KEY_FAST_BACKWARD);
                }
            };
        } else if (id == R.id.button_play) {
            commandExecutor = new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    remote.sendButtonKey(WifiFeature.KEY_PLAY);
                }
            };
        } else if (id == R.id.button_pause) {
            commandExecutor = new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    remote.sendButtonKey(WifiFeature.KEY_PAUSE);
                }
            };
        } else if (id == R.id.button_stop) {
            commandExecutor = new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    remote.sendButtonKey(WifiFeature.KEY_STOP);
                }
            };
        } else if (id == R.id.button_ffwd) {
            commandExecutor = new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    remote.sendButtonKey(WifiFeature.KEY_FAST_FORWARD);
                }
            };
        } else {
            // An unmatched id returns before offer, so nothing is sent.
            return;
        }

        // The key is sent only from onCommand, so nothing reaches the remote until the executor
        // given to offer is run.
        offer(commandExecutor);
    }
}
