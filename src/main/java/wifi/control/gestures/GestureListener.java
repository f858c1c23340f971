/*
 * Receives recognised gestures, and the end of hold swipes, each flagged when two fingers were
 * down.
 */
package wifi.control.gestures;

public interface GestureListener {
    void onGestureDetected(final RemoteGesture gesture, boolean isDouble);

    void onHoldGestureStop(final RemoteGesture gesture, boolean isDouble);
}
