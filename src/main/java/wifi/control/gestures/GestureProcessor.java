/*
 * Classifies touch streams into RemoteGesture values (taps, double taps, long taps, flings and
 * swipe-holds) on top of GestureDetectorCompat. It reports each one to a single GestureListener
 * with a two-finger flag. One static instance holds all the state, and getInstance swaps the
 * listener in. Events enter through interceptEvent, which detects swiping and resets state on
 * release, and through processGesture, which tracks two-finger touches, flattens them to the
 * primary pointer and ends holds. Both feed the detector, whose callbacks emit the gestures.
 */
package wifi.control.gestures;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class GestureProcessor implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener
{
	private static final String TAG = GestureProcessor.class.getCanonicalName();

	/**
	 * Shared by every caller; the context matters only when the first call constructs it.
	 */
	private static GestureProcessor instance;
	/**
	 * A scroll lasting at least this long after its down counts as a hold swipe in onScroll.
	 */
	private final int mLongPressTimeout;
	/**
	 * A down arriving within this time of the previous down keeps mIsDouble from an earlier
	 * two-finger touch.
	 */
	private final int mDoubleTapTimeout;

	private GestureDetectorCompat mDetector;

	private GestureListener mListener;

	private enum SwipeDirection
	{
		LEFT,
		RIGHT,
		UP,
		DOWN,
		STATIC
	}

	/**
	 * True while exactly two pointers are down. It is cleared after each reported gesture, and by
	 * a down arriving later than the double-tap timeout.
	 */
	private boolean mIsDouble;

	/**
	 * Id of the first finger down; multi-pointer events are reduced to this pointer. It is set to
	 * -1 on ACTION_UP.
	 */
	private int mPrimaryPointerId;
	/**
	 * Set once a move exceeds the touch slop in interceptEvent, and cleared on up, pointer up or
	 * cancel.
	 */
	private boolean mIsSwiping;
	private int mTouchSlop;
	private long mLastDownActionTime;
	/**
	 * Hold-swipe state: set when a scroll outlasts the long-press timeout, the direction is
	 * latched once, and fired ensures a single SWIPE_*_HOLD per gesture. The up branch of
	 * processGesture reads all three to send the matching stop.
	 */
	private boolean mIsLongSwipe;
	private SwipeDirection mLongSwipeDirection;
	private boolean mIsLongSwipeFired;

	private GestureProcessor(final Context context)
	{
		mDetector = new GestureDetectorCompat(context, this);
		mDetector.setOnDoubleTapListener(this);
		mDetector.setIsLongpressEnabled(true);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mLongPressTimeout = ViewConfiguration.getLongPressTimeout();
		mDoubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
	}

	/**
	 * The context is used only on the first call, while the listener is replaced on every call, so
	 * just one listener receives gestures at a time.
	 */
	public static GestureProcessor getInstance(final Context context, final GestureListener listener)
	{
		if (instance == null)
		{
			instance = new GestureProcessor(context);
		}
		if (instance.mListener != listener)
		{
			instance.mListener = listener;
		}
		return instance;
	}

	public boolean interceptEvent(final MotionEvent ev)
	{
		// Masking strips the pointer-index bits, so POINTER_DOWN and POINTER_UP for any finger
		// match their cases.
		final int action = MotionEventCompat.getActionMasked(ev);
		switch (action)
		{

			case MotionEvent.ACTION_DOWN:
				Log.d(TAG, "Action was DOWN");
				mPrimaryPointerId = ev.getPointerId(0);
				// Returns before the detector runs. Claiming the down makes the ViewGroup send it
				// and the rest of the stream to onTouchEvent.
				return true;
			case MotionEvent.ACTION_POINTER_DOWN:
				Log.d(TAG, "Action was POINTER DOWN");
				return true;

			case MotionEvent.ACTION_MOVE:
				Log.d(TAG, "Action was MOVE");

				if (mIsSwiping)
				{
					Log.d(TAG, "Action was MOVE and isSwiping is TRUE");
					return true;
				}
				final float dX = getDistanceX(ev);

				final float dY = getDistanceY(ev);
				// Example: with a slop of 16, a step of -20 px on any pointer starts swiping, and
				// later moves return true straight away.
				if ((Math.abs(dX) > mTouchSlop) || (Math.abs(dY) > mTouchSlop))
				{
					mIsSwiping = true;
					Log.d(TAG, "Action was MOVE and we START SWIPING");
					return true;
				}

				break;

			case MotionEvent.ACTION_UP:
				// Falls through on purpose: a full release clears the primary pointer, then shares
				// the reset with pointer-up and cancel. Lifting one of two fingers therefore also
				// ends swipe and hold state.
				mPrimaryPointerId = -1;
			case MotionEvent.ACTION_POINTER_UP:

			case MotionEvent.ACTION_CANCEL:
				mIsLongSwipe = false;

				mIsSwiping = false;
				mLongSwipeDirection = SwipeDirection.STATIC;
				mIsLongSwipeFired = false;

				break;

			case MotionEvent.ACTION_OUTSIDE:
				Log.d(TAG, "Movement occurred outside bounds of current screen element");
				break;
		}
		// Every case that breaks, rather than returning, is also fed to the detector, and its
		// result is returned.
		return mDetector.onTouchEvent(ev);
	}

	/**
	 * Compares each pointer's oldest history sample with its current position and keeps the signed
	 * difference with the largest magnitude. A pointer moving from x 100 to 130 gives -30, and an
	 * event without history gives 0.
	 */
	private float getDistanceX(final MotionEvent ev)
	{
		float largestDistance = 0F;
		for (int i = 0; i < ev.getPointerCount(); i++)
		{
			if (ev.getHistorySize() > 0 && (Math.abs(ev.getHistoricalX(i, 0) - ev.getX(i)) > Math.abs(largestDistance)))
			{
				largestDistance = ev.getHistoricalX(i, 0) - ev.getX(i);
			}
		}
		return largestDistance;
	}

	/**
	 * Start minus end, so a positive value means the finger moved left; a null event gives 0.
	 */
	private float getDistanceX(final MotionEvent ev1, final MotionEvent ev2)
	{
		if (ev1 != null && ev2 != null && Math.abs(ev1.getX() - ev2.getX()) > 0F)
		{
			return ev1.getX() - ev2.getX();
		}
		return 0F;
	}

	private float getDistanceY(final MotionEvent ev)
	{
		float largestDistance = 0F;
		for (int i = 0; i < ev.getPointerCount(); i++)
		{
			if (ev.getHistorySize() > 0 && (Math.abs(ev.getHistoricalY(i, 0) - ev.getY(i)) > Math.abs(largestDistance)))
			{
				largestDistance = ev.getHistoricalY(i, 0) - ev.getY(i);
			}
		}
		return largestDistance;
	}

	private float getDistanceY(final MotionEvent ev1, final MotionEvent ev2)
	{
		if (ev1 != null && ev2 != null && Math.abs(ev1.getY() - ev2.getY()) > 0F)
		{
			return ev1.getY() - ev2.getY();
		}
		return 0F;
	}

	/**
	 * The larger magnitude picks the axis. A start-minus-end y below 0 means the finger went down,
	 * since screen y grows downward. Example: (-50, 10) gives RIGHT. Equal magnitudes, including
	 * (0, 0), give STATIC, which callers ignore.
	 */
	private SwipeDirection getSwipeDirection(final float distanceX, final float distanceY)
	{
		if (Math.abs(distanceX) > Math.abs(distanceY))
		{
			if (distanceX > 0)
			{
				return SwipeDirection.LEFT;
			}
			return SwipeDirection.RIGHT;
		}
		else if (Math.abs(distanceX) < Math.abs(distanceY))
		{
			if (distanceY < 0)
			{
				return SwipeDirection.DOWN;
			}
			return SwipeDirection.UP;
		}
		return SwipeDirection.STATIC;
	}

	public boolean processGesture(final MotionEvent ev)
	{
		MotionEvent event = ev;
		final int action = MotionEventCompat.getActionMasked(event);

		if (action == MotionEvent.ACTION_DOWN)
		{
			// Example: with a 300 ms timeout, a down 250 ms after the last one keeps the
			// two-finger flag, while one 400 ms later clears it.
			if (event.getEventTime() - mLastDownActionTime > mDoubleTapTimeout)
			{
				mIsDouble = false;
			}
			mPrimaryPointerId = event.getPointerId(0);

			mLastDownActionTime = event.getEventTime();
		}

		if (action == MotionEvent.ACTION_POINTER_DOWN)
		{
			// Exactly two pointers set the flag; a third finger clears it.
			mIsDouble = event.getPointerCount() == 2;
		}

		// With two fingers down, feed the detector a single-pointer copy of the primary pointer
		if (event.getPointerCount() > 1 && mIsDouble)
		{
			// If anything in this rewrite throws, the original multi-pointer event goes on
			// unchanged.
			try
			{
				MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties()};
				event.getPointerProperties(event.findPointerIndex(mPrimaryPointerId), pointers[0]);
				MotionEvent.PointerCoords[] outCoords = {new MotionEvent.PointerCoords()};
				if (event.getHistorySize() > 0)
				{
					// The rebuilt event starts from the oldest history sample, or from the current
					// position when there is none.
					event.getHistoricalPointerCoords(event.findPointerIndex(mPrimaryPointerId), 0, outCoords[0]);
				}
				else
				{
					event.getPointerCoords(event.findPointerIndex(mPrimaryPointerId), outCoords[0]);
				}

				// Pointer down and pointer up become ACTION_MOVE, so a second finger
				// does not look like a new gesture to the detector.
				MotionEvent newEvent = MotionEvent.obtain(event.getDownTime(),
						event.getHistorySize() > 0 ? event.getHistoricalEventTime(0) : event.getEventTime(),
						(action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP
								? MotionEvent.ACTION_MOVE : action),
						1, pointers, outCoords, event.getMetaState(), event.getButtonState(), event.getXPrecision(),
						event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags(), event.getSource(),
						event.getFlags());
				// Sample 0 already seeded the event, so the loop appends the rest. The current
				// position is appended last, so the copy retraces the primary pointer's full path.
				for (int i = 1; i < event.getHistorySize(); i++)
				{
					MotionEvent.PointerCoords[] nextCoords = {new MotionEvent.PointerCoords()};
					event.getHistoricalPointerCoords(event.findPointerIndex(mPrimaryPointerId), i, nextCoords[0]);
					newEvent.addBatch(event.getHistoricalEventTime(i), nextCoords, event.getMetaState());
				}
				MotionEvent.PointerCoords[] lastCoords = {new MotionEvent.PointerCoords()};

				event.getPointerCoords(event.findPointerIndex(mPrimaryPointerId), lastCoords[0]);
				newEvent.addBatch(event.getEventTime(), lastCoords, event.getMetaState());

				event = newEvent;
			}
			catch (final Exception ignored)
			{
			}
		}

		if (action == MotionEvent.ACTION_MOVE)
		{
			// A move counts as handled when the detector consumes it, or when the largest step
			// stays within the slop. With a slop of 16, a 5 px jitter is consumed either way.
			return mDetector.onTouchEvent(event) || Math.abs(getDistanceX(event)) <= mTouchSlop
					&& Math.abs(getDistanceY(event)) <= mTouchSlop;
		}

		if (action == MotionEvent.ACTION_UP)
		{
			// The stop is sent only if a hold gesture actually fired in this stream. The state is
			// then reset so the stop cannot be sent twice.
			if (mIsLongSwipe && mIsLongSwipeFired && mListener != null)
			{
				switch (mLongSwipeDirection)
				{
					case UP:
						mListener.onHoldGestureStop(RemoteGesture.SWIPE_UP_HOLD, mIsDouble);
						break;
					case DOWN:
						mListener.onHoldGestureStop(RemoteGesture.SWIPE_DOWN_HOLD, mIsDouble);
						break;
					case LEFT:
						mListener.onHoldGestureStop(RemoteGesture.SWIPE_LEFT_HOLD, mIsDouble);
						break;
					case RIGHT:
						mListener.onHoldGestureStop(RemoteGesture.SWIPE_RIGHT_HOLD, mIsDouble);
						break;
				}
				mIsLongSwipe = false;
				mLongSwipeDirection = SwipeDirection.STATIC;
				mIsLongSwipeFired = false;
			}
		}

		// Short-circuiting means pointer down and up events are returned as handled without
		// reaching the detector. ACTION_UP does reach the detector, and is always reported
		// handled.
		return action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP
				|| mDetector.onTouchEvent(event) || action == MotionEvent.ACTION_UP;
	}

	@Override
	public boolean onDown(final MotionEvent e)
	{
		// Returning true lets the detector treat the down as consumed, so it goes on to recognise
		// taps, scrolls and flings.
		return true;
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY)
	{
		if (mListener != null)
		{
			// The direction comes from the total displacement between down and final event, not
			// from velocity. Example: start (100,200), end (300,210) gives dx -200, so RIGHT. A
			// STATIC result sends nothing but still clears the two-finger flag.
			SwipeDirection direction = getSwipeDirection(getDistanceX(e1, e2), getDistanceY(e1, e2));
			switch (direction)
			{
				case UP:
				{
					mListener.onGestureDetected(RemoteGesture.SWIPE_UP, mIsDouble);
					break;
				}
				case DOWN:
				{
					mListener.onGestureDetected(RemoteGesture.SWIPE_DOWN, mIsDouble);
					break;
				}
				case LEFT:
				{
					mListener.onGestureDetected(RemoteGesture.SWIPE_LEFT, mIsDouble);
					break;
				}
				case RIGHT:
				{
					mListener.onGestureDetected(RemoteGesture.SWIPE_RIGHT, mIsDouble);
					break;
				}
			}
		}
		mIsDouble = false;
		return true;
	}

	@Override
	public void onLongPress(final MotionEvent e)
	{
		if (mListener != null)
		{
			mListener.onGestureDetected(RemoteGesture.LONG_TAP, mIsDouble);
		}
		mIsDouble = false;
	}

	@Override
	public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY)
	{
		// Example: with a 500 ms timeout and a slop of 16, a scroll at 600 ms with a
		// start-minus-end y of 40 latches UP and sends SWIPE_UP_HOLD once. Later scrolls only keep
		// mIsLongSwipe set.
		if ((e2.getEventTime() - e1.getEventTime()) >= mLongPressTimeout)
		{
			mIsLongSwipe = true;
			float currentDistanceX = getDistanceX(e1, e2);
			float currentDistanceY = getDistanceY(e1, e2);
			if ((Math.abs(currentDistanceX) > mTouchSlop) || (Math.abs(currentDistanceY) > mTouchSlop))
			{
				if (!mIsLongSwipeFired)
				{
					mLongSwipeDirection = getSwipeDirection(currentDistanceX, currentDistanceY);

					switch (mLongSwipeDirection)
					{

						case UP:
							mListener.onGestureDetected(RemoteGesture.SWIPE_UP_HOLD, mIsDouble);
							break;
						case DOWN:
							mListener.onGestureDetected(RemoteGesture.SWIPE_DOWN_HOLD, mIsDouble);
							break;
						case LEFT:
							mListener.onGestureDetected(RemoteGesture.SWIPE_LEFT_HOLD, mIsDouble);
							break;
						case RIGHT:
							mListener.onGestureDetected(RemoteGesture.SWIPE_RIGHT_HOLD, mIsDouble);
							break;

					}
					mIsLongSwipeFired = true;
				}
			}
		}
		return true;
	}

	@Override
	public void onShowPress(final MotionEvent e)
	{
	}

	@Override
	public boolean onSingleTapUp(final MotionEvent e)
	{
		// A single tap is reported in onSingleTapConfirmed instead, once the detector has ruled
		// out a second tap, so single and double taps stay distinct.
		return true;
	}

	@Override
	public boolean onDoubleTap(final MotionEvent e)
	{
		if (mListener != null)
		{
			mListener.onGestureDetected(RemoteGesture.DOUBLE_TAP, mIsDouble);
		}
		mIsDouble = false;
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(final MotionEvent e)
	{
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(final MotionEvent e)
	{
		if (mListener != null)
		{
			mListener.onGestureDetected(RemoteGesture.TAP, mIsDouble);
		}
		mIsDouble = false;
		return true;
	}

}
