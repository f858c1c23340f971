package com.cynolio.wifi.itunes.control;

import com.cynolio.wifi.WifiRemote;
import com.cynolio.wifi.callbacks.OnWifiConnectCallback;
import com.cynolio.wifi.itunes.ITunesWiFiRemote;
import com.cynolio.wifi.itunes.service.ITunesService;
import com.cynolio.wifi.itunes.service.Pairing;
import com.cynolio.wifi.network.NetInfo;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * Logs in to the library at the remote's address with the remote's pairing guid (kept in its extra
 * data, made on the first connect). A library that does not know the guid ends in reason 4, and
 * the remote waits for pairing: a person types the passcode into the library.
 */
public class ConnectAction extends ITunesAction {
	private static final int NOT_FOUND = 1;
	private static final int PAIRING_REQUIRED = 4;
	private final OnWifiConnectCallback callback;

	public ConnectAction(OnWifiConnectCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void execute() {
		WifiRemote wifiRemote = getRemote();
		String guid = wifiRemote.getExtraData();
		// A stored guid of any other shape (null, lower case, wrong length) is replaced and
		// stored, so the library sees the same guid on the next connect.
		if (guid == null || !guid.matches("[0-9A-F]{16}")) {
			// 16 upper-case hex digits with leading zeros, e.g. a random long of 255 gives
			// 00000000000000FF.
			guid = String.format(Locale.US, "%016X", new SecureRandom().nextLong());
			wifiRemote.setExtraData(guid);
		}
		int failure;
		try {
			ITunesService service = ITunesService.login(wifiRemote.getIpAddress(), wifiRemote.getPort(), guid);
			if (service != null) {
				remote().setiTunesService(service);
				getMainThreadHandler().post(new Runnable() {
					@Override
					public void run() {
						callback.onDeviceConnected();
					}
				});
				return;
			}
			// The library refused the guid, so it is announced for pairing; this connect still
			// fails, and a connect after pairing logs in.
			Pairing.announce(new NetInfo(wifiRemote.getCtx()).getAddress(), guid, ITunesWiFiRemote.DEFAULT_PAIRING_CODE);
			failure = PAIRING_REQUIRED;
		} catch (IOException e) {
			// The library is unreachable, or announcing for pairing failed.
			failure = NOT_FOUND;
		}
		final int reason = failure;
		getMainThreadHandler().post(new Runnable() {
			@Override
			public void run() {
				callback.onConnectFailed(reason);
			}
		});
	}
}
