/*
 * Carries one call transition, fixed at construction, as PhoneStateBroadcastReceiver posts it.
 */
package wifi.control.events;

public class PhoneStateEvent
{

	public final PhoneState state;

	public PhoneStateEvent(PhoneState state)
	{
		this.state = state;
	}

	public enum PhoneState
	{
		RINGING,
		OUTGOING,
		MISSED,
		ENDED
	}
}
