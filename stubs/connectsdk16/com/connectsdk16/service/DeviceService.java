/*
 * REPLACEMENT of the Connect SDK 1.6 copy "com.connectsdk16" (not served anywhere reachable):
 * only the members that the LG remote, its actions and SSLCertificateHandler call, written from
 * those callers. The project README names it.
 */
package com.connectsdk16.service;

import com.connectsdk16.service.command.ServiceCommandError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One way of talking to a TV. Its config keeps what pairing gave (a client key), so a device
 * restored from its JSON connects without pairing again.
 */
public abstract class DeviceService {

	public enum PairingType {
		NONE, FIRST_SCREEN, PIN_CODE, MIXED
	}

	/** What the device hears from its service, on any thread. */
	public interface DeviceServiceListener {
		/**
		 * Connect SDK's listener also reports pairing success and failure and capability changes;
		 * this stub's has only these four.
		 */
		void onConnectionSuccess(DeviceService service);

		void onPairingRequired(DeviceService service, PairingType pairingType);

		void onConnectionFailure(DeviceService service, ServiceCommandError error);

		void onDisconnect(DeviceService service);
	}

	protected final String ipAddress;
	protected final int port;
	protected final JSONObject config;
	protected DeviceServiceListener listener;

	protected DeviceService(String ipAddress, int port, JSONObject config) {
		this.ipAddress = ipAddress;
		this.port = port;
		this.config = config != null ? config : new JSONObject();
	}

	public void setListener(DeviceServiceListener listener) {
		this.listener = listener;
	}

	public abstract void connect();

	public abstract void disconnect();

	public abstract boolean isConnected();

	public abstract void sendPairingKey(String pairingKey);

	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("class", getClass().getSimpleName());
		json.put("port", port);
		json.put("config", config);
		return json;
	}

	/** The service that toJSONObject wrote, for the TV at the address; null for an unknown class. */
	public static DeviceService fromJSONObject(String ipAddress, JSONObject json) {
		JSONObject config = json.optJSONObject("config");
		if (WebOSTVService.class.getSimpleName().equals(json.optString("class"))) {
			return new WebOSTVService(ipAddress, json.optInt("port", WebOSTVService.PORT), config);
		}
		if (NetcastTVService.class.getSimpleName().equals(json.optString("class"))) {
			return new NetcastTVService(ipAddress, json.optInt("port", NetcastTVService.PORT), config);
		}
		return null;
	}
}
