package com.cynolio.wifi.lgtv.control;

import com.connectsdk16.device.ConnectableDevice;
import com.connectsdk16.device.ConnectableDeviceListener;
import com.connectsdk16.service.DeviceService;
import com.connectsdk16.service.WebOSTVService;
import com.connectsdk16.service.command.ServiceCommandError;
import com.cynolio.wifi.OttoBus;
import com.cynolio.wifi.callbacks.OnWifiConnectCallback;
import com.cynolio.wifi.control.RemoteAction;
import com.cynolio.wifi.lgtv.LgTvWiFiRemote;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Connects the remote to its TV: the given device, the one in its stored details, or one at its
 * address. A TV that wants its PIN ends in onConnectFailed(4) with the remote PAIRING; in that
 * state the remote's password is sent as the PIN on the same connection. A ready TV becomes the
 * remote's device, the remote PAIRED, its state loaded and its key events subscribed.
 */
public class ConnectAction extends RemoteAction {
	private static final long TIMEOUT_S = 10;
	private static final int INTERNAL_ERROR = 0;
	private static final int NOT_FOUND = 1;
	private static final int PIN_REQUIRED = 4;
	private final OnWifiConnectCallback callback;
	private final ConnectableDevice device;

	public ConnectAction(OnWifiConnectCallback callback, ConnectableDevice device) {
		this.callback = callback;
		this.device = device;
	}

	@Override
	protected void execute() {
		final LgTvWiFiRemote remote = (LgTvWiFiRemote) getRemote();
		// A device passed in wins over the remote's stored one; with neither, one is built from
		// the remote's own address details.
		ConnectableDevice target = device != null ? device : remote.getDevice();
		if (target == null) {
			target = new ConnectableDevice(remote.getMacAddress(), remote.getIpAddress(), remote.getName(), "");
			// A port of 0 or less means none is stored, so the webOS default port is used.
			target.addService(new WebOSTVService(remote.getIpAddress(), remote.getPort() > 0 ? remote.getPort() : WebOSTVService.PORT, null));
		}
		// Counted down by whichever of ready, pairing or failure comes first; execute() waits on
		// it below.
		final CountDownLatch answered = new CountDownLatch(1);
		ConnectableDeviceListener listener = new ConnectableDeviceListener() {
			@Override
			public void onDeviceReady(ConnectableDevice ready) {
				// A TV that connects but fails isDeviceCapable is reported as an internal error,
				// not as ready.
				if (!LgTvWiFiRemote.isDeviceCapable(ready)) {
					fail(remote, INTERNAL_ERROR);
				} else {
					remote.setDevice(ready);
					// PAIRED is set before onDeviceConnected runs, so the callback already sees a
					// paired remote.
					remote.setState(LgTvWiFiRemote.State.PAIRED);
					remote.loadState();
					OttoBus.register(remote);
					callback.onDeviceConnected();
				}
				answered.countDown();
			}

			@Override
			public void onPairingRequired(ConnectableDevice pairing, DeviceService service, DeviceService.PairingType pairingType) {
				remote.setDevice(pairing);
				remote.setState(LgTvWiFiRemote.State.PAIRING);
				callback.onConnectFailed(PIN_REQUIRED);
				answered.countDown();
			}

			@Override
			public void onConnectionFailed(ConnectableDevice failed, ServiceCommandError error) {
				fail(remote, NOT_FOUND);
				answered.countDown();
			}

			@Override
			public void onDeviceDisconnected(ConnectableDevice disconnected) {
			}
		};
		target.addListener(listener);
		String pin = remote.getPassword();
		// Only a remote left PAIRING by an earlier attempt, with a non-empty password, sends it as
		// the PIN; anything else starts a fresh connect.
		if (remote.getState() == LgTvWiFiRemote.State.PAIRING && pin != null && pin.length() > 0) {
			target.sendPairingKey(pin);
		} else {
			target.connect();
		}
		try {
			// No answer within 10 s counts as not found; that failure goes out on the main thread.
			if (!answered.await(TIMEOUT_S, TimeUnit.SECONDS)) {
				getMainThreadHandler().post(new Runnable() {
					@Override
					public void run() {
						fail(remote, NOT_FOUND);
					}
				});
			}
		} catch (InterruptedException e) {
			// a new connect took over
		} finally {
			// Removed whatever the outcome, so the listener stays on the device only while
			// execute() waits.
			target.removeListener(listener);
		}
	}

	private void fail(LgTvWiFiRemote remote, int reason) {
		// Back to INITIAL, so the next attempt connects afresh instead of sending a PIN.
		remote.setState(LgTvWiFiRemote.State.INITIAL);
		callback.onConnectFailed(reason);
	}
}
