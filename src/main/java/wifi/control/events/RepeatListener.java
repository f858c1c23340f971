/*
 * Touch listener that turns a held press into repeated clicks. On down it schedules a runnable
 * after initialInterval; the runnable reposts itself every normalInterval and calls the click
 * listener with the pressed view each time. On up the repeats are cancelled, and one more click
 * fires if the finger stayed within 20 px of where it started. Cancel, or a move past 20 px, also
 * stops the repeats. The Handler binds to the looper of the thread that builds the listener.
 */
package wifi.control.events;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class RepeatListener implements View.OnTouchListener
{
	private Handler handler = new Handler();

	private int initialInterval;
	private final int normalInterval;
	private final View.OnClickListener clickListener;
	private float touchStartX;
	private float touchStartY;

	private View downView;

	private Runnable handlerRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Reposting before the click makes each delay count from the previous tick. With
			// intervals 400 and 100, clicks land about 400, 500 and 600 ms after down.
			handler.postDelayed(this, normalInterval);
			clickListener.onClick(downView);
		}
	};

	/**
	 * @param initialInterval
	 *            The interval after first click event
	 * @param normalInterval
	 *            The interval after second and subsequent click events
	 * @param clickListener
	 *            OnClickListener, that will be called periodically
	 */
	public RepeatListener(int initialInterval, int normalInterval,
			View.OnClickListener clickListener)
	{
		if (clickListener == null)
			throw new IllegalArgumentException("null runnable");
		if (initialInterval < 0 || normalInterval < 0)
			throw new IllegalArgumentException("negative interval");

		this.initialInterval = initialInterval;
		this.normalInterval = normalInterval;
		this.clickListener = clickListener;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent)
	{
		boolean hasMoved = false;
		// Computed before the switch, so on ACTION_DOWN it compares against the previous touch's
		// start point; the down branch ignores it.
		if (Math.abs(touchStartX - motionEvent.getX()) > 20
				|| Math.abs(touchStartY - motionEvent.getY()) > 20)
		{
			hasMoved = true;
		}
		switch (motionEvent.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				touchStartX = motionEvent.getX();
				touchStartY = motionEvent.getY();
				// Clearing any pending runnable first keeps a second down without an up from
				// starting a parallel repeat chain.
				handler.removeCallbacks(handlerRunnable);
				handler.postDelayed(handlerRunnable, initialInterval);
				downView = view;
				downView.setPressed(true);
				return true;
			case MotionEvent.ACTION_CANCEL:
				handler.removeCallbacks(handlerRunnable);
				if (downView != null && downView.isPressed())
				{
					downView.setPressed(false);
				}
				downView = null;
				break;

			case MotionEvent.ACTION_UP:
				handler.removeCallbacks(handlerRunnable);
				if (downView != null && downView.isPressed() && !hasMoved)
				{
					// The click fires on release even after repeats have run, so a held press
					// gives its repeat clicks plus one final click.
					clickListener.onClick(view);
					downView.setPressed(false);
				}
				downView = null;
				return !hasMoved;
			case MotionEvent.ACTION_MOVE:
				if (hasMoved)
				{
					// Only the repeats stop here; the view stays pressed until up or cancel, and a
					// moved release then gives no click.
					handler.removeCallbacks(handlerRunnable);
				}
				break;
		}

		return false;
	}

}
