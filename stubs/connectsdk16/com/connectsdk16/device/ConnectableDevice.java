/*
 * REPLACEMENT of the Connect SDK 1.6 copy "com.connectsdk16" (not served anywhere reachable):
 * only the members that the LG remote, its actions and SSLCertificateHandler call, written from
 * those callers. The project README names it.
 */
package com.connectsdk16.device;

import com.connectsdk16.core.Util;
import com.connectsdk16.service.DeviceService;
import com.connectsdk16.service.capability.CapabilityMethods;
import com.connectsdk16.service.command.ServiceCommandError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A TV and its services. toString() is its JSON, which the JSON constructor reads back with the
 * services and what pairing gave them.
 */
public class ConnectableDevice implements DeviceService.DeviceServiceListener {
	private final String id;
	private final String ipAddress;
	private final String friendlyName;
	private final String modelName;
	private final List<DeviceService> services = new ArrayList<DeviceService>();
	private final List<ConnectableDeviceListener> listeners = new CopyOnWriteArrayList<ConnectableDeviceListener>();

	public ConnectableDevice(String id, String ipAddress, String friendlyName, String modelName) {
		this.id = id;
		this.ipAddress = ipAddress;
		this.friendlyName = friendlyName;
		this.modelName = modelName;
	}

	public ConnectableDevice(JSONObject json) {
		this(json.optString("id"), json.optString("ipAddress"), json.optString("friendlyName"), json.optString("modelName"));
		JSONArray list = json.optJSONArray("services");
		for (int i = 0; list != null && i < list.length(); i++) {
			DeviceService service = DeviceService.fromJSONObject(ipAddress, list.optJSONObject(i));
			if (service != null) {
				addService(service);
			}
		}
	}

	public void addService(DeviceService service) {
		service.setListener(this);
		services.add(service);
	}

	public List<DeviceService> getServices() {
		return services;
	}

	public String getId() {
		return id;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public String getModelName() {
		return modelName;
	}

	/** The first service that has the capability, or null. */
	public <T extends CapabilityMethods> T getCapability(Class<T> capability) {
		for (DeviceService service : services) {
			if (capability.isInstance(service)) {
				return capability.cast(service);
			}
		}
		return null;
	}

	public void addListener(ConnectableDeviceListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(ConnectableDeviceListener listener) {
		listeners.remove(listener);
	}

	public boolean isConnected() {
		// One connected service is enough here, unlike Connect SDK, whose device counts as
		// connected only when every service that needs a connection is connected.
		for (DeviceService service : services) {
			if (service.isConnected()) {
				return true;
			}
		}
		return false;
	}

	public void connect() {
		for (DeviceService service : services) {
			service.connect();
		}
	}

	public void disconnect() {
		for (DeviceService service : services) {
			service.disconnect();
		}
	}

	public void sendPairingKey(String pairingKey) {
		for (DeviceService service : services) {
			service.sendPairingKey(pairingKey);
		}
	}

	@Override
	public void onConnectionSuccess(DeviceService service) {
		// Listeners hear onDeviceReady each time any one service connects, unlike Connect SDK,
		// which tells them only once isConnected holds for the whole device.
		Util.runOnUI(new Runnable() {
			@Override
			public void run() {
				for (ConnectableDeviceListener listener : listeners) {
					listener.onDeviceReady(ConnectableDevice.this);
				}
			}
		});
	}

	@Override
	public void onPairingRequired(final DeviceService service, final DeviceService.PairingType pairingType) {
		Util.runOnUI(new Runnable() {
			@Override
			public void run() {
				for (ConnectableDeviceListener listener : listeners) {
					listener.onPairingRequired(ConnectableDevice.this, service, pairingType);
				}
			}
		});
	}

	@Override
	public void onConnectionFailure(DeviceService service, final ServiceCommandError error) {
		Util.runOnUI(new Runnable() {
			@Override
			public void run() {
				for (ConnectableDeviceListener listener : listeners) {
					listener.onConnectionFailed(ConnectableDevice.this, error);
				}
			}
		});
	}

	@Override
	public void onDisconnect(DeviceService service) {
		Util.runOnUI(new Runnable() {
			@Override
			public void run() {
				for (ConnectableDeviceListener listener : listeners) {
					listener.onDeviceDisconnected(ConnectableDevice.this);
				}
			}
		});
	}

	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("ipAddress", ipAddress);
			json.put("friendlyName", friendlyName);
			json.put("modelName", modelName);
			JSONArray list = new JSONArray();
			for (DeviceService service : services) {
				list.put(service.toJSONObject());
			}
			json.put("services", list);
		} catch (JSONException e) {
			// only strings and numbers are put
		}
		return json;
	}

	@Override
	public String toString() {
		return toJSONObject().toString();
	}
}
