/*
 * RelativeLayout that takes over touches for the shared GestureProcessor and relays the gestures
 * it recognises to a GestureInterfaceListener. Every intercepted event goes to interceptEvent,
 * which claims ACTION_DOWN. The ViewGroup then routes the stream to onTouchEvent and on into
 * processGesture. Each call passes this view to getInstance, which makes it the processor's
 * listener, so the view touched most recently receives the callbacks. Both callbacks dereference
 * the listener without a null check, so set it with setGestureInterceptor before touches arrive.
 */
package wifi.control.gestures;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A custom gesture interceptor View, that is meant to wrap another view with the intent of receiving gestures
 */
public class GestureInterceptorView extends RelativeLayout implements GestureListener
{
	private static final String TAG = GestureInterceptorView.class.getCanonicalName();
	private GestureInterfaceListener listener;

	public GestureInterceptorView(final Context context)
	{
		super(context);
	}

	public GestureInterceptorView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	public GestureInterceptorView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setGestureInterceptor(GestureInterfaceListener listener)
	{
		this.listener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev)
	{
		// Returning true here takes the events away from child views, so the wrapped content sees
		// no touches once a down is claimed.
		return GestureProcessor.getInstance(getContext(), this).interceptEvent(ev);
	}

	@Override
	public boolean onTouchEvent(@NonNull final MotionEvent event)
	{
		return GestureProcessor.getInstance(getContext(), this).processGesture(event);
	}

	@Override
	public void onGestureDetected(final RemoteGesture gesture, final boolean isDouble)
	{
		listener.onGestureDetected(gesture, isDouble);
	}

	@Override
	public void onHoldGestureStop(final RemoteGesture gesture, final boolean isDouble)
	{
		// Hold-stop callbacks from the processor are passed on under the name onGestureStopped.
		listener.onGestureStopped(gesture, isDouble);
	}

	public interface GestureInterfaceListener
	{
		void onGestureDetected(RemoteGesture gesture, boolean isDouble);

		void onGestureStopped(RemoteGesture gesture, boolean isDouble);
	}

}
