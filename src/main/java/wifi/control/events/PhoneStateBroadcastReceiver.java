/*
 * Turns telephony phone-state broadcasts into PhoneStateEvent posts on OttoBus by comparing each
 * new state with the one seen before it. The previous state and the time it was stored sit in
 * static fields, so they are shared by every instance of the receiver. A repeated state within one
 * second is dropped. Each accepted broadcast is checked against the stored state for ringing,
 * outgoing, missed and ended transitions, and only then is the stored state replaced.
 */
package wifi.control.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cynolio.wifi.OttoBus;

public class PhoneStateBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * Starts as idle, so the first off-hook broadcast counts as an outgoing call.
	 */
	private static String LAST_PHONE_STATE = TelephonyManager.EXTRA_STATE_IDLE;
	private static long lastActionTimestamp;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			String state = extras.getString(TelephonyManager.EXTRA_STATE);
			if (state != null)
			{
				if (state.equals(LAST_PHONE_STATE))
				{
					// A repeat of the same state within 1000 ms returns before the timestamp is
					// refreshed, so a burst of duplicates is measured from the last accepted
					// broadcast.
					if (System.currentTimeMillis()
							- lastActionTimestamp < 1000)
					{
						return;
					}

				}
				if (state.equals(TelephonyManager.EXTRA_STATE_RINGING))
				{
					// A ringing state after ringing is never reposted, even when more than a
					// second has passed.
					if (LAST_PHONE_STATE.equals(TelephonyManager.EXTRA_STATE_RINGING))
					{
						return;
					}
					Log.d("PHONE_EVT", "#CALL RINGING");
					OttoBus.post(new PhoneStateEvent(PhoneStateEvent.PhoneState.RINGING));
				}

				// Off-hook after ringing is an answered call and posts nothing; only off-hook
				// straight from idle counts as outgoing.
				if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)
						&& LAST_PHONE_STATE
								.equals(TelephonyManager.EXTRA_STATE_IDLE))
				{
					Log.d("PHONE_EVT", "#CALL OUTGOING");
					OttoBus.post(new PhoneStateEvent(PhoneStateEvent.PhoneState.OUTGOING));
				}

				if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)
						&& LAST_PHONE_STATE
								.equals(TelephonyManager.EXTRA_STATE_RINGING))
				{
					Log.d("PHONE_EVT", "#CALL MISSED");
					OttoBus.post(new PhoneStateEvent(PhoneStateEvent.PhoneState.MISSED));
				}
				if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)
						&& LAST_PHONE_STATE
								.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
				{
					Log.d("PHONE_EVT", "#CALL ENDED");
					OttoBus.post(new PhoneStateEvent(PhoneStateEvent.PhoneState.ENDED));
				}
				// Updated last, so every check above compares against the previous state rather
				// than the current one.
				LAST_PHONE_STATE = state;
				lastActionTimestamp = System.currentTimeMillis();
			}
		}
	}

}
