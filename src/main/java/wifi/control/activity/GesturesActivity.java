/*
 * Turns touch gestures on a black full-screen surface into remote key presses sent through the
 * bound service. The gesture view reports each detected gesture to the listener set up in
 * onCreate. That listener maps the gesture to a key with getRemoteFuncByGesture and sends it once;
 * for hold swipes it instead starts a background thread that resends the key every 100 ms until
 * onGestureStopped clears sendContinuous. A switch chooses between a TV key set and a media key
 * set, and each send shows a short-lived fading status label through showStatus. The info and exit
 * buttons, and the back key, act only on a second tap within 500 ms.
 */
package wifi.control.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.cynolio.wifi.WifiFeature;
import com.cynolio.wifi.WifiRemote;

import wifi.control.R;
import wifi.control.events.RemoteCommandExecutor;
import wifi.control.gestures.GestureInterceptorView;
import wifi.control.gestures.RemoteGesture;
import wifi.control.service.RemoteService;

public class GesturesActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Request codes for the settings screen; the one matching the current key set is passed both
     * as the request code and as the "requestCode" extra.
     */
    public static final int ACTIVITY_REQUEST_INFO_TV = 0;
    public static final int ACTIVITY_REQUEST_INFO_MEDIA = 1;
    GestureInterceptorView gestureLayout;
    RelativeLayout hint, parent;
    FloatingActionButton exitButton, infoButton;
    SwitchCompat gestureSwitch;
    /**
     * Read by the resend thread and written on the main thread; volatile makes the cleared flag
     * visible to the loop so that it stops.
     */
    volatile boolean sendContinuous;
    TextView status;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on that thread and may touch views.
     */
    Handler mainHandler = new Handler();
    /**
     * Tap counters for the double-tap guard in onClick; each is 0 or 1 between taps and goes back
     * to 0 through the posted reset or on the second tap.
     */
    int indexInfoButton = 0;
    int indexExitButton = 0;
    /** One handler per button, so a second tap cancels the reset that the first one posted. */
    final Handler infoButtonHandler = new Handler(), exitButtonHandler = new Handler();
    TextView layout_hint_text;
    TextView layout_info;
    /**
     * False selects the TV key set and true the media key set; only the switch changes it.
     */
    private boolean isMediaGesture = false;
    /**
     * Non-null while a status fade-out is pending. Later calls to showStatus only push the timer
     * back instead of fading in again.
     */
    Runnable hideStatusRunnable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The layout must be set before the findViewById lookups below, which return null
        // otherwise.
        setContentView(R.layout.activity_gestures);

        gestureLayout = (GestureInterceptorView) findViewById(R.id.gesture_layout);
        gestureSwitch = (SwitchCompat) findViewById(R.id.gesture_switch);
        parent = (RelativeLayout) findViewById(R.id.parent);
        hint = (RelativeLayout) findViewById(R.id.layout_hint);
        exitButton = (FloatingActionButton) findViewById(R.id.fab_exit);
        infoButton = (FloatingActionButton) findViewById(R.id.fab_info);
        layout_hint_text = (TextView) findViewById(R.id.layout_hint_text);
        layout_info = (TextView) findViewById(R.id.layout_info);
        status = (TextView) findViewById(R.id.status);

        hint.setVisibility(View.VISIBLE);

        parent.setBackgroundColor(Color.BLACK);
        // The label starts hidden; showStatus makes it visible when its fade-in starts.
        status.setVisibility(View.INVISIBLE);

        infoButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        gestureSwitch.setOnCheckedChangeListener(this);

        // onGestureDetected chooses between a single send and a repeating one, and
        // onGestureStopped ends the repeating one.
        gestureLayout.setGestureInterceptor(new GestureInterceptorView.GestureInterfaceListener() {
            @Override
            public void onGestureDetected(final RemoteGesture gesture_draw, final boolean twopointer) {


                // Looked up on each gesture and used for a 50 ms buzz with every key that is sent.
                final Vibrator vibe = (Vibrator) GesturesActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
                Log.d("onGestureDetected", " detected " + gesture_draw + " isTwoPointers: " + twopointer);

                // hold gestures map to their base swipe and repeat until stopped
                final RemoteGesture gesture = isGestureContinuous(gesture_draw);

                // A non-null result only picks this branch. For example, SWIPE_UP_HOLD gives
                // SWIPE_UP and so repeats, while a plain TAP gives null and is sent once below.
                if (gesture != null) {
                    Log.d("onGestureDetected", "continuous gesture " + gesture.name());
                    // The key is looked up from the drawn gesture rather than the base swipe.
                    // getRemoteFuncByGesture does its own hold-to-swipe reduction and also applies
                    // the two-pointer variant.
                    final WifiFeature feature = getRemoteFuncByGesture(gesture_draw, twopointer);
                    if (feature != null) {
                        Answers.getInstance().logCustom(new CustomEvent("Send gesture fct").putCustomAttribute("function", feature.name()).putCustomAttribute("continuous", String.valueOf(sendContinuous)));
                        // Set before the thread starts, so the loop runs at least once; when
                        // onGestureStopped clears it, the loop ends after its current pass.
                        sendContinuous = true;
                        new Thread() {
                            @Override
                            public void run() {
                                // Each pass posts a status update, sends the key, vibrates 50 ms
                                // and sleeps 100 ms, so a hold resends the key about ten times a
                                // second. Each posted status call pushes back the 1000 ms hide
                                // timer, so the label stays up for the whole hold.
                                while (sendContinuous) {
                                    if (baseService != null && baseService instanceof RemoteService) {

                                        // Status updates must run on the main thread because they
                                        // touch views.
                                        mainHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Strips "KEY_" and turns underscores into spaces,
                                                // e.g. KEY_VOLUME_UP is shown as "VOLUME UP".
                                                showStatus(feature.name().replace("KEY_", "").replace("_", " "));
                                            }
                                        }, 200);

                                        ((RemoteService) baseService).executeRemoteCommand(new RemoteCommandExecutor() {
                                            @Override
                                            public void onCommand(WifiRemote remote) {
                                                remote.sendButtonKey(feature);
                                            }
                                        });
                                        vibe.vibrate(50);
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }.start();
                    } else {
                        // No key is set for this gesture, so nothing is sent and only the message
                        // is shown; gestureTypes supplies the gesture's display label.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showStatus("Gesture " + GestureRemoteSettings.gestureTypes.get(gesture_draw) + " not set");
                            }
                        });
                    }

                } else {

                    final WifiFeature feature = getRemoteFuncByGesture(gesture_draw, twopointer);
                    if (feature != null) {
                        Answers.getInstance().logCustom(new CustomEvent("Send gesture fct").putCustomAttribute("function", feature.name()).putCustomAttribute("continuous", String.valueOf(sendContinuous)));
                        // The status is posted before the service check, so it appears even when
                        // no key can be sent.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showStatus(feature.name().replace("KEY_", "").replace("_", " "));
                            }
                        });
                        // The key is sent only when the bound service is a RemoteService;
                        // otherwise the gesture is dropped with no message.
                        if (baseService != null && baseService instanceof RemoteService) {

                            ((RemoteService) baseService).executeRemoteCommand(new RemoteCommandExecutor() {
                                @Override
                                public void onCommand(WifiRemote remote) {
                                    remote.sendButtonKey(feature);
                                }
                            });
                            vibe.vibrate(50);
                        }
                    } else {
                        Log.d("onGestureDetected", "COMM TO SEND " + gesture_draw.name() + " NOT SET");
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showStatus("Gesture " + GestureRemoteSettings.gestureTypes.get(gesture_draw) + " not set");
                            }
                        });
                    }
                }

            }

            @Override
            public void onGestureStopped(RemoteGesture remoteGesture, boolean twoPointerGesture) {
                // Ends any running resend loop and does nothing if none is running; the gesture
                // passed in is not checked.
                sendContinuous = false;
            }
        });
    }

    /**
     * Shows txt and hides it 1000 ms after the last call. Only the first call of a visible period
     * fades in over 200 ms and schedules the fade-out; later calls only reschedule it, so calls at
     * 0 ms and 600 ms make the label fade out at 1600 ms. Call this on the main thread, because it
     * touches views and the unsynchronized hideStatusRunnable.
     */
    public void showStatus(String txt) {
        status.setText(txt);
        if (hideStatusRunnable == null) {
            AlphaAnimation anim = new AlphaAnimation(0, 1);
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    status.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            status.startAnimation(anim);

            hideStatusRunnable = new Runnable() {
                @Override
                public void run() {
                    // From here on a new status fades in again instead of only pushing the timer.
                    hideStatusRunnable = null;
                    AlphaAnimation anim = new AlphaAnimation(1, 0);
                    anim.setDuration(200);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            status.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    status.startAnimation(anim);
                }
            };
            mainHandler.postDelayed(hideStatusRunnable, 1000);
        } else {
            // Removing before reposting keeps a single fade-out pending, so the label hides 1000
            // ms after the latest status and no earlier.
            mainHandler.removeCallbacks(hideStatusRunnable);
            mainHandler.postDelayed(hideStatusRunnable, 1000);
        }

    }

    /**
     * Returns the base swipe for each of the eight hold gestures (one- and two-pointer) and null
     * for every other gesture. A name without "hold" returns null without reaching the
     * comparisons.
     */
    RemoteGesture isGestureContinuous(RemoteGesture gesture) {
        if (gesture.name().toLowerCase().contains("hold")) {
            if (gesture == RemoteGesture.SWIPE_UP_HOLD) {
                return RemoteGesture.SWIPE_UP;
            } else if (gesture == RemoteGesture.SWIPE_DOWN_HOLD) {
                return RemoteGesture.SWIPE_DOWN;
            } else if (gesture == RemoteGesture.SWIPE_LEFT_HOLD) {
                return RemoteGesture.SWIPE_LEFT;
            } else if (gesture == RemoteGesture.SWIPE_RIGHT_HOLD) {
                return RemoteGesture.SWIPE_RIGHT;
            } else if (gesture == RemoteGesture.SWIPE_UP_HOLD_2) {
                return RemoteGesture.SWIPE_UP_2;
            } else if (gesture == RemoteGesture.SWIPE_DOWN_HOLD_2) {
                return RemoteGesture.SWIPE_DOWN_2;
            } else if (gesture == RemoteGesture.SWIPE_LEFT_HOLD_2) {
                return RemoteGesture.SWIPE_LEFT_2;
            } else if (gesture == RemoteGesture.SWIPE_RIGHT_HOLD_2) {
                return RemoteGesture.SWIPE_RIGHT_2;
            } else return null;
        } else return null;
    }

    /**
     * Maps a detected gesture to a key in two steps. The first switch turns a one-pointer gesture
     * reported with twoPointerGesture into its _2 variant and reduces the four one-pointer hold
     * swipes to their base swipe or its _2 variant; the second picks the key from the TV or media
     * set. For example, SWIPE_LEFT_HOLD with two pointers becomes SWIPE_LEFT_2, which gives
     * KEY_FAST_BACKWARD in media mode and KEY_GREEN otherwise. A gesture with no case in the
     * second switch returns null, which callers show as not set.
     */
    private WifiFeature getRemoteFuncByGesture(RemoteGesture gesture_draw, boolean twoPointerGesture) {
        switch (gesture_draw) {
            case TAP:
                if (twoPointerGesture) {
                    gesture_draw = RemoteGesture.TAP_2;
                }
                break;
            case DOUBLE_TAP:
                if (twoPointerGesture) {
                    gesture_draw = RemoteGesture.DOUBLE_TAP_2;
                }
                break;
            case LONG_TAP:
                if (twoPointerGesture) {
                    gesture_draw = RemoteGesture.LONG_TAP_2;
                }
                break;
            case SWIPE_UP:
                if (twoPointerGesture) {
                    gesture_draw = RemoteGesture.SWIPE_UP_2;
                }
                break;
            case SWIPE_LEFT:
                if (twoPointerGesture) {
                    gesture_draw = RemoteGesture.SWIPE_LEFT_2;
                }
                break;
            case SWIPE_RIGHT:
                if (twoPointerGesture) {
                    gesture_draw = RemoteGesture.SWIPE_RIGHT_2;
                }
                break;
            case SWIPE_DOWN:
                if (twoPointerGesture) {
                    gesture_draw = RemoteGesture.SWIPE_DOWN_2;
                }
                break;
            case SWIPE_UP_HOLD:
                if (twoPointerGesture) {
                    gesture_draw = RemoteGesture.SWIPE_UP_2;
                } else {
                    gesture_draw = RemoteGesture.SWIPE_UP;
                }
                break;
            case SWIPE_LEFT_HOLD:
                if (twoPointerGesture) {
                    gesture_draw = RemoteGesture.SWIPE_LEFT_2;
                } else {
                    gesture_draw = RemoteGesture.SWIPE_LEFT;
                }
                break;
            case SWIPE_RIGHT_HOLD:
                if (twoPointerGesture) {
                    gesture_draw = RemoteGesture.SWIPE_RIGHT_2;
                } else {
                    gesture_draw = RemoteGesture.SWIPE_RIGHT;
                }
                break;
            case SWIPE_DOWN_HOLD:
                if (twoPointerGesture) {
                    gesture_draw = RemoteGesture.SWIPE_DOWN_2;
                } else {
                    gesture_draw = RemoteGesture.SWIPE_DOWN;
                }
                break;
            default:
                break;
        }

        WifiFeature feature = null;
        switch (gesture_draw) {
            case SWIPE_LEFT:
                feature = isMediaGesture ? WifiFeature.KEY_ARROW_LEFT : WifiFeature.KEY_CHANNEL_DOWN;
                break;
            case SWIPE_RIGHT:
                feature = isMediaGesture ? WifiFeature.KEY_ARROW_RIGHT : WifiFeature.KEY_CHANNEL_UP;
                break;
            case SWIPE_DOWN:
                feature = isMediaGesture ? WifiFeature.KEY_ARROW_DOWN : WifiFeature.KEY_VOLUME_DOWN;
                break;
            case SWIPE_UP:
                feature = isMediaGesture ? WifiFeature.KEY_ARROW_UP : WifiFeature.KEY_VOLUME_UP;
                break;
            case TAP:
                feature = isMediaGesture ? WifiFeature.KEY_SELECT : WifiFeature.KEY_CHANNEL_LIST;
                break;
            case DOUBLE_TAP:
                feature = isMediaGesture ? WifiFeature.KEY_BACK : WifiFeature.KEY_MUTE;
                break;
            case LONG_TAP:
                feature = isMediaGesture ? WifiFeature.KEY_MENU : WifiFeature.KEY_INPUT;
                break;
            case TAP_2:
                feature = isMediaGesture ? WifiFeature.KEY_PAUSE : WifiFeature.KEY_BLUE;
                break;
            case SWIPE_LEFT_2:
                feature = isMediaGesture ? WifiFeature.KEY_FAST_BACKWARD : WifiFeature.KEY_GREEN;
                break;
            case SWIPE_RIGHT_2:
                feature = isMediaGesture ? WifiFeature.KEY_FAST_FORWARD : WifiFeature.KEY_YELLOW;
                break;
            case SWIPE_UP_2:
                feature = isMediaGesture ? WifiFeature.KEY_STOP : WifiFeature.KEY_RECORD;
                break;
            case SWIPE_DOWN_2:
                feature = isMediaGesture ? WifiFeature.KEY_PLAY : WifiFeature.KEY_RED;
                break;
            case LONG_TAP_2:
                feature = isMediaGesture ? WifiFeature.KEY_EXIT : WifiFeature.KEY_POWEROFF;
                break;
            case DOUBLE_TAP_2:
                feature = isMediaGesture ? WifiFeature.KEY_HOME : WifiFeature.KEY_INFO;
                break;
        }

        return feature;
    }

    /**
     * Nothing is needed on connection, because every send checks baseService at the moment it
     * happens.
     */
    @Override
    protected void onRemoteServiceConnected() {
    }

    @Override
    public void onClick(View v) {

        // Double-tap guard: a single tap only shows a hint. The second tap counts if it lands
        // before the first one's 500 ms reset fires, and cancels that reset.
        if (v == infoButton) {

            final Handler h = infoButtonHandler;

            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    indexInfoButton = 0;
                }
            };

            // Example: the first tap makes the count 1, shows the toast and schedules the reset. A
            // second tap within 500 ms makes it 2 and opens the settings screen; a second tap
            // after the reset makes it 1 again and the sequence starts over.
            indexInfoButton++;
            if (indexInfoButton == 2) {
                indexInfoButton = 0;
                h.removeCallbacksAndMessages(null);
                final Intent i = new Intent(this, GestureRemoteSettings.class);
                // Tells the settings screen which service class to bind, by canonical name.
                i.putExtra("bindServiceClass", getBindingServiceClass().getCanonicalName());
                // The "requestCode" extra tells the settings screen which key set is active.
                i.putExtra("requestCode", isMediaGesture ? ACTIVITY_REQUEST_INFO_MEDIA : ACTIVITY_REQUEST_INFO_TV);
                startActivityForResult(i, isMediaGesture ? ACTIVITY_REQUEST_INFO_MEDIA : ACTIVITY_REQUEST_INFO_TV);
            } else {
                Toast.makeText(this, "You need to tap twice to open the info screen", Toast.LENGTH_SHORT).show();
                h.postDelayed(r, 500);
            }
        }

        // Same two-tap rule as the info button, except that the second tap closes the activity.
        if (v == exitButton) {
            final Handler h = exitButtonHandler;
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    indexExitButton = 0;
                }
            };
            indexExitButton++;
            if (indexExitButton == 2) {
                indexExitButton = 0;
                h.removeCallbacksAndMessages(null);
                finish();
            } else {
                Toast.makeText(this, "You need to tap twice to exit", Toast.LENGTH_SHORT).show();
                h.postDelayed(r, 500);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the exit button's double-tap guard, so a single press only shows the
        // hint.
        onClick(exitButton);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Handling the back key-up here sends it through the same guard, and returning true marks
        // the event as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Affects only gestures mapped after the change; a resend loop that is already running
        // keeps the key it captured.
        this.isMediaGesture = isChecked;
    }


}
