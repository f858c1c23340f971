/*
 * Single-method callback that runs some command against a given WifiRemote.
 */
package wifi.control.events;

import com.cynolio.wifi.WifiRemote;

public interface RemoteCommandExecutor
{
	public void onCommand(WifiRemote remote);

}
