/*
 * REPLACEMENT of the Connect SDK 1.6 copy "com.connectsdk16" (not served anywhere reachable):
 * only the members that the LG remote, its actions and SSLCertificateHandler call, written from
 * those callers. The project README names it.
 */
package com.connectsdk16.service.webos;

import com.connectsdk16.service.capability.listeners.ResponseListener;
import com.connectsdk16.service.command.ServiceCommandError;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.X509TrustManager;

/**
 * The SSAP connection to a webOS TV: JSON requests and subscriptions on one websocket, answered by
 * id, and the registration that pairs the phone with the TV. Listeners are called on the socket's
 * thread.
 */
public class WebOSTVServiceSocketClient extends WebSocketClient {

	/** Trusts every certificate: a TV's own certificate is self-signed. */
	public static class TrustManager implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		/**
		 * Accepts any chain and keeps no certificate, unlike Connect SDK's TrustManager, which
		 * records the server's certificate and throws when an expected certificate was set and
		 * another one arrives.
		 */
		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

	/** What the registration gives. */
	public interface RegistrationListener {
		void onOpened();

		void onPairingRequired(String pairingType);

		void onRegistered(String clientKey);

		void onFailed(ServiceCommandError error);

		void onClosed();
	}

	private final AtomicInteger nextId = new AtomicInteger(1);
	private final Map<Integer, ResponseListener<JSONObject>> waiting = new ConcurrentHashMap<Integer, ResponseListener<JSONObject>>();
	private final Map<Integer, Boolean> subscriptions = new ConcurrentHashMap<Integer, Boolean>();
	private final RegistrationListener registrationListener;
	private volatile int registerId = -1;
	private volatile boolean registered;

	public WebOSTVServiceSocketClient(URI uri, RegistrationListener registrationListener) {
		super(uri);
		this.registrationListener = registrationListener;
	}

	public boolean isRegistered() {
		return registered && isOpen();
	}

	/** Asks to be registered, with the client key of an earlier pairing if there is one. */
	public void register(String clientKey, String pairingType) {
		try {
			JSONObject manifest = new JSONObject().put("manifestVersion", 1).put("permissions", new org.json.JSONArray()
					.put("LAUNCH").put("CONTROL_AUDIO").put("CONTROL_INPUT_TV").put("CONTROL_POWER").put("READ_TV_CHANNEL_LIST")
					.put("READ_CURRENT_CHANNEL").put("READ_INSTALLED_APPS").put("READ_RUNNING_APPS").put("CONTROL_INPUT_TEXT")
					.put("CONTROL_MOUSE_AND_KEYBOARD").put("CONTROL_INPUT_JOYSTICK").put("CONTROL_TV_SCREEN"));
			JSONObject payload = new JSONObject().put("pairingType", pairingType).put("manifest", manifest);
			if (clientKey != null && clientKey.length() > 0) {
				payload.put("client-key", clientKey);
			}
			registerId = nextId.getAndIncrement();
			send(new JSONObject().put("type", "register").put("id", registerId).put("payload", payload).toString());
		} catch (JSONException e) {
			registrationListener.onFailed(new ServiceCommandError(e.getMessage()));
		}
	}

	/** Sends a request; the listener (null is fine) gets the payload of the answer, once. */
	public int request(String uri, JSONObject payload, ResponseListener<JSONObject> listener) {
		return send("request", uri, payload, listener, false);
	}

	/** Subscribes; the listener gets each payload the TV sends until unsubscribe. */
	public int subscribe(String uri, JSONObject payload, ResponseListener<JSONObject> listener) {
		return send("subscribe", uri, payload, listener, true);
	}

	public void unsubscribe(int id) {
		subscriptions.remove(id);
		waiting.remove(id);
		if (isOpen()) {
			try {
				send(new JSONObject().put("type", "unsubscribe").put("id", id).toString());
			} catch (JSONException ignored) {
			}
		}
	}

	private int send(String type, String uri, JSONObject payload, ResponseListener<JSONObject> listener, boolean subscription) {
		int id = nextId.getAndIncrement();
		if (subscription) {
			subscriptions.put(id, true);
		}
		if (listener != null) {
			waiting.put(id, listener);
		}
		try {
			JSONObject message = new JSONObject().put("type", type).put("id", id).put("uri", uri);
			if (payload != null) {
				message.put("payload", payload);
			}
			send(message.toString());
		} catch (Exception e) {
			waiting.remove(id);
			if (listener != null) {
				listener.onError(new ServiceCommandError("not sent: " + e.getMessage()));
			}
		}
		return id;
	}

	@Override
	public void onOpen(ServerHandshake handshake) {
		registrationListener.onOpened();
	}

	@Override
	public void onMessage(String text) {
		try {
			JSONObject message = new JSONObject(text);
			String type = message.optString("type");
			int id = message.optInt("id", -1);
			JSONObject payload = message.optJSONObject("payload");
			if (id == registerId) {
				if ("registered".equals(type)) {
					registered = true;
					registrationListener.onRegistered(payload != null ? payload.optString("client-key") : "");
				} else if ("error".equals(type)) {
					registrationListener.onFailed(new ServiceCommandError(message.optString("error")));
				} else if (payload != null && payload.has("pairingType")) {
					registrationListener.onPairingRequired(payload.optString("pairingType"));
				}
				return;
			}
			ResponseListener<JSONObject> listener = subscriptions.containsKey(id) ? waiting.get(id) : waiting.remove(id);
			if (listener == null) {
				return;
			}
			if ("error".equals(type)) {
				listener.onError(new ServiceCommandError(message.optString("error")));
			} else if (payload != null && payload.has("returnValue") && !payload.optBoolean("returnValue")) {
				listener.onError(new ServiceCommandError(payload.optString("errorText", "refused")));
			} else {
				// Success and error callbacks run here on the websocket's own thread, unlike
				// Connect SDK, which posts each answer to the main thread.
				listener.onSuccess(payload != null ? payload : new JSONObject());
			}
		} catch (JSONException e) {
			// not SSAP: ignored
		}
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		registered = false;
		for (ResponseListener<JSONObject> listener : waiting.values()) {
			listener.onError(new ServiceCommandError("connection closed"));
		}
		waiting.clear();
		subscriptions.clear();
		registrationListener.onClosed();
	}

	@Override
	public void onError(Exception e) {
		// onClose follows
	}
}
