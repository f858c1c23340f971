package wifi.control.events;

import com.cynolio.wifi.TrackInfo;

/**
 * A simple listener for remote updates
 */
public interface RemoteEventListener
{
	/**
	 * Called when the current track or channel changes.
	 */
	public void onChannelUpdate(TrackInfo trackInfo);

	/**
	 * Called when the active remote changes.
	 */
	public void onRemoteSwitch();

}
