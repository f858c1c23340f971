/*
 * Callback contract for the life of a WifiRemote connection, reporting connect attempts, failures
 * with their retry count, connection, disconnection and deletion, along with channel and name
 * changes.
 */
package wifi.control.events;

import com.cynolio.wifi.TrackInfo;
import com.cynolio.wifi.WifiRemote;

public interface RemoteCallback
{
    public void onRemoteConnectionFailed(final int retries, final WifiRemote remote);

    public void onRemoteConnected(final WifiRemote remote);

    public void onChannelChanged(final TrackInfo trackInfo);

    public void onRemoteNameChanged(final String name);

    public void onNoRemoteAvailable();

    public void onRemoteDisconnected();

    public void onRatingRunsFulfilled();

    public void onCurrentRemoteDeleted();

    public void onConnectStart(String remoteName);
}
