package com.cynolio.wifi.sonos.control;

import com.cynolio.wifi.callbacks.OnWifiConnectCallback;
import com.cynolio.wifi.sonos.SonosWifiRemote;
import com.cynolio.wifi.sonos.ZoneGroup;

/**
 * Starts the remote's UPnP control point when it is not running, and waits for the group whose
 * coordinator is the remote's (by UDN in its MAC address, or by its address); that group becomes
 * the controlled one.
 */
public class ConnectAction extends SonosAction {
	private static final long WAIT_MS = 10000;
	private static final int NOT_FOUND = 1;
	private final OnWifiConnectCallback callback;

	public ConnectAction(OnWifiConnectCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void execute() throws InterruptedException {
		SonosWifiRemote remote = remote();
		if (!remote.isStarted()) {
			remote.start();
		}
		ZoneGroup group = remote.getCurrentControlledGroup();
		// Polls every 100 ms for up to 10 s, since the group and its coordinator appear only as
		// the control point finds them.
		for (long until = System.currentTimeMillis() + WAIT_MS; (group == null || group.getCoordinator() == null)
				&& System.currentTimeMillis() < until; group = remote.getCurrentControlledGroup()) {
			Thread.sleep(100);
		}
		// Still missing after the wait: NOT_FOUND is reported on the main thread.
		if (group == null || group.getCoordinator() == null) {
			getMainThreadHandler().post(new Runnable() {
				@Override
				public void run() {
					callback.onConnectFailed(NOT_FOUND);
				}
			});
			return;
		}
		// Fixes the controlled group by its coordinator's UDN, then lets its listener hear the
		// current state at once.
		remote.setCurrentControlledGroupUDN(group.getCoordinator().getUDN());
		group.getCoordinator().notifyListener();
		getMainThreadHandler().post(new Runnable() {
			@Override
			public void run() {
				callback.onDeviceConnected();
			}
		});
	}
}
