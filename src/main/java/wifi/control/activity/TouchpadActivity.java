/*
 * Turns the screen into a touchpad for the remote. Finger movement is sent as relative cursor
 * moves, a short stationary touch as a left tap and a long one as a right tap, and two buttons
 * send the back and home keys. onTouch stores the down position and time, plus the previous
 * event's position, in fields and compares each new event with them. Every command goes through
 * the bound service and is skipped when that service is not a RemoteService.
 */
package wifi.control.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.cynolio.wifi.WifiFeature;
import com.cynolio.wifi.WifiRemote;

import wifi.control.R;
import wifi.control.events.RemoteCommandExecutor;
import wifi.control.service.RemoteService;

public class TouchpadActivity extends BaseActivity implements View.OnTouchListener {

    /**
     * Largest movement in pixels, on each axis, for a touch to count as a tap; set in onCreate.
     */
    int clickMaxDistance;
    long lastDownTstamp = 0;
    int lastDownX = 0;
    int lastDownY = 0;
    /**
     * Touches held longer than this many milliseconds become right taps.
     */
    int clickMaxTime = 1000;

    /**
     * Position of the previous handled event; -1 means there has been no event yet, so the first
     * move sends nothing.
     */
    int prevX = -1;
    int prevY = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        // Converts 15 density-independent pixels to physical pixels, e.g. 30 px at density 2.0.
        clickMaxDistance = (int) (15 * metrics.density);

        setContentView(R.layout.activity_touchpad);

        FrameLayout touch = (FrameLayout) findViewById(R.id.touchpad);
        touch.setOnTouchListener(this);

        findViewById(R.id.fab_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTouchpadButtonClick(view);
            }
        });

        findViewById(R.id.fab_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTouchpadButtonClick(view);
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Without a RemoteService the event is still consumed, but the down and previous positions
        // are not updated.
        if (baseService != null && baseService instanceof RemoteService) {

            final int curX = (int) motionEvent.getX();
            final int curY = (int) motionEvent.getY();
            final int action = motionEvent.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                lastDownTstamp = System.currentTimeMillis();
                lastDownX = curX;
                lastDownY = curY;
            }

            if (action == MotionEvent.ACTION_UP) {
                // Both axes must stay under clickMaxDistance, or the lift ends a drag and sends no
                // tap. Example with a limit of 30: down at (100,100) and up at (110,95) is a tap,
                // and if it was held 1200 ms it becomes a right tap.
                if (Math.abs(lastDownX - curX) < clickMaxDistance && Math.abs(lastDownY - curY) < clickMaxDistance) {
                    if (System.currentTimeMillis() - lastDownTstamp > clickMaxTime) {
                        ((RemoteService) baseService).executeRemoteCommand(new RemoteCommandExecutor() {
                            @Override
                            public void onCommand(WifiRemote remote) {
                                remote.mouseRightTap();
                            }
                        });
                    } else {
                        ((RemoteService) baseService).executeRemoteCommand(new RemoteCommandExecutor() {
                            @Override
                            public void onCommand(WifiRemote remote) {
                                remote.mouseLeftTap();
                            }
                        });
                    }
                }
            }

            if (action == MotionEvent.ACTION_MOVE) {
                if (prevX != -1) {
                    // Deltas are taken from the previous event, not the down point; e.g. prev
                    // (100,200) and cur (105,197) move the cursor by (5,-3). ACTION_DOWN also
                    // updates prev, so a new drag starts from its own down point.
                    final int diffX = curX - prevX;
                    final int diffY = curY - prevY;


                    if (diffX != 0 || diffY != 0) {
                        ((RemoteService) baseService).executeRemoteCommand(new RemoteCommandExecutor() {
                            @Override
                            public void onCommand(WifiRemote remote) {
                                remote.mouseMoveCursor(diffX, diffY);
                            }
                        });
                    }
                }
            }

            // Updated for every action so the next move is measured from here.
            prevX = curX;
            prevY = curY;

        }
        return true;
    }

    /**
     * Sends back or home according to the tapped button's id; any other id is ignored.
     */
    public void onTouchpadButtonClick(View view) {
        if (baseService != null && baseService instanceof RemoteService) {
            int id = view.getId();
            if (id == R.id.fab_back) {

                ((RemoteService) baseService).executeRemoteCommand(new RemoteCommandExecutor() {
                    @Override
                    public void onCommand(WifiRemote remote) {
                        remote.sendButtonKey(WifiFeature.KEY_BACK);
                    }
                });

            } else if (id == R.id.fab_home) {
                ((RemoteService) baseService).executeRemoteCommand(new RemoteCommandExecutor() {
                    @Override
                    public void onCommand(WifiRemote remote) {
                        remote.sendButtonKey(WifiFeature.KEY_HOME);
                    }
                });
            }
        }

    }

    @Override
    protected void onRemoteServiceConnected() {

    }
}
