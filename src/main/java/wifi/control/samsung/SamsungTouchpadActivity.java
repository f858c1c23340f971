/*
 * Turns touch gestures and two buttons into remote key presses. A single gesture sends one key
 * through the bound RemoteService and vibrates for 50 ms. A hold gesture starts a background
 * thread that keeps sending the same key every 30 ms until onGestureStopped clears sendContinuous.
 * getRemoteFuncByGesture folds hold variants into their plain swipes and maps one-finger swipes
 * and the tap to arrow and select keys, while isGestureContinuous tells hold gestures apart.
 * Commands go out only when baseService is set and is a RemoteService.
 */
package wifi.control.samsung;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.cynolio.wifi.WifiFeature;
import com.cynolio.wifi.WifiRemote;

import wifi.control.activity.BaseActivity;
import wifi.control.events.RemoteCommandExecutor;
import wifi.control.gestures.GestureInterceptorView;
import wifi.control.gestures.RemoteGesture;
import wifi.control.service.RemoteService;

public class SamsungTouchpadActivity extends BaseActivity {

  /**
   * Click tolerance in pixels, set in onCreate from 15 dp.
   */
  int clickMaxDistance;

  /**
   * Read by the repeat thread and cleared on the UI thread.
   */
  private volatile boolean sendContinuous;

  @Override
  protected void onRemoteServiceConnected() {

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    DisplayMetrics metrics = new DisplayMetrics();
    ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
    // 15 dp scaled by screen density, so at density 2.0 this is 30 px.
    clickMaxDistance = (int) (15 * metrics.density);

    setContentView(R.layout.activity_touchpad);
    final GestureInterceptorView gestureView = (GestureInterceptorView) findViewById(R.id.gesture_layout);


    findViewById(R.id.fab_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onTouchpadButtonClick(v);
      }
    });

    findViewById(R.id.fab_home).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onTouchpadButtonClick(v);
      }
    });

    gestureView.setGestureInterceptor(new GestureInterceptorView.GestureInterfaceListener() {
      @Override
      public void onGestureDetected(RemoteGesture remoteGesture, final boolean isTwoFingerGesture) {
        final Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        Log.d("onGestureDetected", " detected " + remoteGesture + " isTwoPointers: " + isTwoFingerGesture);
        // Only null versus non-null matters here: a non-null result marks a hold gesture.
        final RemoteGesture contGesture = isGestureContinuous(remoteGesture);
        if (contGesture != null) {
          Log.d("onGestureDetected", "continuous gesture " + contGesture.name());
          // The key is looked up from the original hold gesture, which getRemoteFuncByGesture
          // folds into its plain swipe; for example, a one-finger SWIPE_LEFT_HOLD sends
          // KEY_ARROW_LEFT.
          final WifiFeature fct = getRemoteFuncByGesture(remoteGesture, isTwoFingerGesture);
          if (fct != null) {
            // Set before the thread starts so its first loop check sees true; onGestureStopped
            // sets it to false to end the loop.
            sendContinuous = true;
            // repeat the key until the gesture stops
            new Thread() {
              @Override
              public void run() {
                // Each pass sends the key, starts a 30 ms vibration and sleeps 30 ms, so a
                // one-second hold sends about 30 keys.
                while (sendContinuous) {
                  if (baseService != null) {
                    if (baseService instanceof RemoteService) {
                      ((RemoteService) baseService).executeRemoteCommand(
                          new RemoteCommandExecutor() {
                            @Override
                            public void onCommand(WifiRemote remote) {
                              remote.sendButtonKey(fct);
                            }
                          }
                      );

                      vibrator.vibrate(30);
                      try {
                        Thread.sleep(30);
                      } catch (InterruptedException e) {
                        // An interrupt only cuts that sleep short; the loop keeps running while
                        // sendContinuous is true.
                        e.printStackTrace();
                      }
                    }
                  }
                }
              }
            }.start();

          }
        } else {
          // A non-hold gesture sends one key; a gesture with no mapped key, such as DOUBLE_TAP,
          // sends nothing and does not vibrate.
          final WifiFeature fct = getRemoteFuncByGesture(remoteGesture, isTwoFingerGesture);
          if (fct != null) {
            if (baseService != null) {
              if (baseService instanceof RemoteService) {
                ((RemoteService) baseService)
                    .executeRemoteCommand(new RemoteCommandExecutor() {
                      @Override
                      public void onCommand(WifiRemote remote) {
                        remote.sendButtonKey(fct);
                      }
                    });
                vibrator.vibrate(50);
              }
            }
          }
        }
      }

      @Override
      public void onGestureStopped(RemoteGesture rGesture, boolean isTwoFingerGesture) {
        sendContinuous = false;
      }
    });
  }

  /**
   * The first switch rewrites one-finger gestures to their _2 forms when two pointers are down and
   * folds hold swipes into plain swipes. The second switch maps only plain one-finger swipes and
   * TAP, so any _2 result returns null; for example, a two-finger TAP becomes TAP_2 and returns
   * null.
   */
  private WifiFeature getRemoteFuncByGesture(RemoteGesture gesture, boolean isTwoPointers) {
    switch (gesture) {
      case TAP:
        if (isTwoPointers)
          gesture = RemoteGesture.TAP_2;
        break;
      case DOUBLE_TAP:
        if (isTwoPointers)
          gesture = RemoteGesture.DOUBLE_TAP_2;
        break;
      case LONG_TAP:
        if (isTwoPointers)
          gesture = RemoteGesture.LONG_TAP_2;
        break;
      case SWIPE_UP:
        if (isTwoPointers)
          gesture = RemoteGesture.SWIPE_UP_2;
        break;
      case SWIPE_LEFT:
        if (isTwoPointers)
          gesture = RemoteGesture.SWIPE_LEFT_2;
        break;
      case SWIPE_RIGHT:
        if (isTwoPointers)
          gesture = RemoteGesture.SWIPE_RIGHT_2;
        break;
      case SWIPE_DOWN:
        if (isTwoPointers)
          gesture = RemoteGesture.SWIPE_DOWN_2;
        break;
      case SWIPE_UP_HOLD:
        if (isTwoPointers)
          gesture = RemoteGesture.SWIPE_UP_2;
        else
          gesture = RemoteGesture.SWIPE_UP;
        break;
      case SWIPE_LEFT_HOLD:
        if (isTwoPointers)
          gesture = RemoteGesture.SWIPE_LEFT_2;
        else
          gesture = RemoteGesture.SWIPE_LEFT;
        break;
      case SWIPE_RIGHT_HOLD:
        if (isTwoPointers)
          gesture = RemoteGesture.SWIPE_RIGHT_2;
        else
          gesture = RemoteGesture.SWIPE_RIGHT;
        break;
      case SWIPE_DOWN_HOLD:
        if (isTwoPointers)
          gesture = RemoteGesture.SWIPE_DOWN_2;
        else
          gesture = RemoteGesture.SWIPE_DOWN;
        break;
    }

    switch (gesture) {
      case SWIPE_UP:
        return WifiFeature.KEY_ARROW_UP;
      case SWIPE_LEFT:
        return WifiFeature.KEY_ARROW_LEFT;
      case SWIPE_RIGHT:
        return WifiFeature.KEY_ARROW_RIGHT;
      case SWIPE_DOWN:
        return WifiFeature.KEY_ARROW_DOWN;
      case TAP:
        return WifiFeature.KEY_SELECT;
    }
    return null;
  }

  /**
   * Matches on "hold" in the lowercased enum name, then maps each of the eight hold variants to
   * its plain swipe; any other name containing hold returns null.
   */
  RemoteGesture isGestureContinuous(RemoteGesture gesture) {
    if (!gesture.name().toLowerCase().contains("hold")) {
      return null;
    } else {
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
      }
    }
    return null;
  }

  public void onTouchpadButtonClick(View view) {

    // Button presses are ignored unless a RemoteService is bound.
    if (baseService != null && baseService instanceof RemoteService) {
      switch (view.getId()) {
        case R.id.fab_back:
          ((RemoteService) baseService).executeRemoteCommand(new RemoteCommandExecutor() {
            @Override
            public void onCommand(WifiRemote remote) {
              remote.sendButtonKey(WifiFeature.KEY_BACK);
            }
          });

          break;

        case R.id.fab_home:
          ((RemoteService) baseService).executeRemoteCommand(new RemoteCommandExecutor() {
            @Override
            public void onCommand(WifiRemote remote) {
              remote.sendButtonKey(WifiFeature.KEY_HOME);
            }
          });

          break;

        default:
          break;
      }
    }
  }
}
