package wifi.control.example;

import com.cynolio.wifi.TrackInfo;
import com.cynolio.wifi.WifiFolder;
import com.cynolio.wifi.WifiRemote;
import com.cynolio.wifi.callbacks.OnPlaylistLoadListener;

import wifi.control.events.RemoteCommandExecutor;
import wifi.control.samsung.service.SamsungRemoteService;

/**
 * The example host's service: the app's SamsungRemoteService creates the remote from the saved
 * TV's type, so it serves an LG TV too, except for a channel shortcut, which it sends as a Samsung
 * channel's digits. Here the channel with that id is played from the TV's own list, as
 * RemoteService does.
 */
public class ExampleRemoteService extends SamsungRemoteService {

	@Override
	public void changeToChannel(final String channelId, String remoteId) {
		executeRemoteCommand(new RemoteCommandExecutor() {
			@Override
			public void onCommand(final WifiRemote remote) {
				remote.getCurrentPlaylist(new OnPlaylistLoadListener() {
					@Override
					public void onPlaylistLoaded(WifiFolder channels) {
						// Ids are compared exactly and every match is played. No match sends
						// nothing, and neither does a failed load.
						for (TrackInfo channel : channels.getTracks()) {
							if (channel.getId().equals(channelId)) {
								remote.playTrack(channel);
							}
						}
					}

					@Override
					public void onPlaylistLoadFailed(int error) {
					}
				});
			}
		}, remoteId);
	}
}
