/*
 * REPLACEMENT of the Connect SDK 1.6 copy "com.connectsdk16" (not served anywhere reachable):
 * only the members that the LG remote, its actions and SSLCertificateHandler call, written from
 * those callers. The project README names it.
 */
package com.connectsdk16.service;

import com.connectsdk16.core.AppInfo;
import com.connectsdk16.core.ChannelInfo;
import com.connectsdk16.core.ExternalInputInfo;
import com.connectsdk16.core.ProgramInfo;
import com.connectsdk16.core.TextInputStatusInfo;
import com.connectsdk16.core.Util;
import com.connectsdk16.service.capability.ExternalInputControl;
import com.connectsdk16.service.capability.KeyControl;
import com.connectsdk16.service.capability.Launcher;
import com.connectsdk16.service.capability.MediaControl;
import com.connectsdk16.service.capability.MouseControl;
import com.connectsdk16.service.capability.PowerControl;
import com.connectsdk16.service.capability.TVControl;
import com.connectsdk16.service.capability.TextInputControl;
import com.connectsdk16.service.capability.VolumeControl;
import com.connectsdk16.service.capability.listeners.ResponseListener;
import com.connectsdk16.service.command.ServiceCommandError;
import com.connectsdk16.service.command.ServiceSubscription;
import com.connectsdk16.service.sessions.LaunchSession;
import com.connectsdk16.service.webos.WebOSTVServiceSocketClient;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * An LG webOS TV over SSAP (ws://ip:3000): requests and subscriptions on the main socket, keys,
 * clicks and moves on the pointer-input socket that the TV names. Pairing asks for a PIN that the
 * TV shows; the client key it gives is kept in the config.
 */
public class WebOSTVService extends DeviceService implements KeyControl, MediaControl, PowerControl, TVControl,
		VolumeControl, MouseControl, TextInputControl, Launcher, ExternalInputControl {
	public static final int PORT = 3000;
	private static final String CLIENT_KEY = "clientKey";
	private static final int TIMEOUT_S = 3;

	private interface Parser<T> {
		T parse(JSONObject payload) throws JSONException;
	}

	private volatile WebOSTVServiceSocketClient socket;
	private volatile WebSocketClient pointer;
	private final ExecutorService pointerSender = Executors.newSingleThreadExecutor();

	public WebOSTVService(String ipAddress, int port, JSONObject config) {
		super(ipAddress, port, config);
	}

	// ---------------- connection and pairing ----------------

	/**
	 * Registers with the stored client key, or asks the TV for a PIN. A connection that waits for
	 * its PIN is kept: calling connect again only reports that again.
	 */
	@Override
	public synchronized void connect() {
		final WebOSTVServiceSocketClient current = socket;
		if (current != null && current.isOpen()) {
			if (current.isRegistered()) {
				listener.onConnectionSuccess(this);
			} else {
				listener.onPairingRequired(this, PairingType.PIN_CODE);
			}
			return;
		}
		final WebOSTVServiceSocketClient client = new WebOSTVServiceSocketClient(URI.create("ws://" + ipAddress + ":" + port),
				new WebOSTVServiceSocketClient.RegistrationListener() {
					private boolean wasRegistered;

					@Override
					public void onOpened() {
						socket.register(config.optString(CLIENT_KEY), "PIN");
					}

					@Override
					public void onPairingRequired(String pairingType) {
						listener.onPairingRequired(WebOSTVService.this,
								"PIN".equals(pairingType) ? PairingType.PIN_CODE : PairingType.FIRST_SCREEN);
					}

					@Override
					public void onRegistered(String clientKey) {
						wasRegistered = true;
						try {
							config.put(CLIENT_KEY, clientKey);
						} catch (JSONException ignored) {
						}
						listener.onConnectionSuccess(WebOSTVService.this);
					}

					@Override
					public void onFailed(ServiceCommandError error) {
						listener.onConnectionFailure(WebOSTVService.this, error);
					}

					@Override
					public void onClosed() {
						if (wasRegistered) {
							listener.onDisconnect(WebOSTVService.this);
						} else {
							listener.onConnectionFailure(WebOSTVService.this, new ServiceCommandError("no connection"));
						}
					}
				});
		socket = client;
		client.connect();
	}

	@Override
	public synchronized void disconnect() {
		disconnectMouse();
		WebOSTVServiceSocketClient current = socket;
		socket = null;
		if (current != null) {
			current.close();
		}
	}

	@Override
	public boolean isConnected() {
		WebOSTVServiceSocketClient current = socket;
		return current != null && current.isRegistered();
	}

	/** The PIN, on the connection that asked for it; a wrong one asks for the PIN again. */
	@Override
	public void sendPairingKey(String pairingKey) {
		WebOSTVServiceSocketClient current = socket;
		if (current == null || !current.isOpen()) {
			listener.onConnectionFailure(this, new ServiceCommandError("no connection"));
			return;
		}
		try {
			current.request("ssap://pairing/setPin", new JSONObject().put("pin", pairingKey), new ResponseListener<JSONObject>() {
				@Override
				public void onSuccess(JSONObject object) {
					// "registered" follows
				}

				@Override
				public void onError(ServiceCommandError error) {
					listener.onPairingRequired(WebOSTVService.this, PairingType.PIN_CODE);
				}
			});
		} catch (JSONException ignored) {
		}
	}

	// ---------------- SSAP ----------------

	private static JSONObject payload(Object... keysAndValues) {
		JSONObject payload = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				payload.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException ignored) {
		}
		return payload;
	}

	private <T> ResponseListener<JSONObject> parsing(final ResponseListener<T> listener, final Parser<T> parser) {
		return new ResponseListener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject payload) {
				try {
					Util.postSuccess(listener, parser.parse(payload));
				} catch (JSONException e) {
					Util.postError(listener, new ServiceCommandError("unexpected answer: " + payload));
				}
			}

			@Override
			public void onError(ServiceCommandError error) {
				Util.postError(listener, error);
			}
		};
	}

	private <T> void query(String uri, JSONObject payload, ResponseListener<T> listener, Parser<T> parser) {
		WebOSTVServiceSocketClient current = socket;
		if (current == null || !current.isRegistered()) {
			Util.postError(listener, new ServiceCommandError("not connected"));
		} else {
			current.request(uri, payload, parsing(listener, parser));
		}
	}

	private void command(String uri, JSONObject payload, ResponseListener<Object> listener) {
		query(uri, payload, listener, new Parser<Object>() {
			@Override
			public Object parse(JSONObject answer) {
				return answer;
			}
		});
	}

	private <L extends ResponseListener<T>, T> ServiceSubscription<L> subscribe(String uri, L listener, Parser<T> parser) {
		final WebOSTVServiceSocketClient current = socket;
		if (current == null || !current.isRegistered()) {
			Util.postError(listener, new ServiceCommandError("not connected"));
			return new ServiceSubscription<L>() {
				@Override
				public void unsubscribe() {
				}
			};
		}
		final int id = current.subscribe(uri, null, parsing(listener, parser));
		return new ServiceSubscription<L>() {
			@Override
			public void unsubscribe() {
				current.unsubscribe(id);
			}
		};
	}

	// ---------------- pointer-input socket: keys, clicks, moves ----------------

	private WebSocketClient pointerSocket() throws Exception {
		WebSocketClient open = pointer;
		if (open != null && open.isOpen()) {
			return open;
		}
		final CountDownLatch answered = new CountDownLatch(1);
		final String[] path = { null };
		WebOSTVServiceSocketClient current = socket;
		if (current == null) {
			throw new IOException("not connected");
		}
		current.request("ssap://com.webos.service.networkinput/getPointerInputSocket", null, new ResponseListener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject payload) {
				path[0] = payload.optString("socketPath", null);
				answered.countDown();
			}

			@Override
			public void onError(ServiceCommandError error) {
				answered.countDown();
			}
		});
		answered.await(TIMEOUT_S, TimeUnit.SECONDS);
		if (path[0] == null) {
			throw new IOException("no pointer input socket");
		}
		WebSocketClient client = new WebSocketClient(URI.create(path[0])) {
			@Override
			public void onOpen(ServerHandshake handshake) {
			}

			@Override
			public void onMessage(String message) {
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
			}

			@Override
			public void onError(Exception ex) {
			}
		};
		if (!client.connectBlocking(TIMEOUT_S, TimeUnit.SECONDS)) {
			throw new IOException("pointer input socket not reached");
		}
		pointer = client;
		return client;
	}

	private void pointer(final String message, final ResponseListener<Object> listener) {
		pointerSender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					pointerSocket().send(message);
					Util.postSuccess(listener, null);
				} catch (Exception e) {
					Util.postError(listener, new ServiceCommandError("not sent: " + e.getMessage()));
				}
			}
		});
	}

	private void button(String name, ResponseListener<Object> listener) {
		pointer("type:button\nname:" + name + "\n\n", listener);
	}

	// ---------------- KeyControl ----------------

	@Override
	public void up(ResponseListener<Object> listener) {
		button("UP", listener);
	}

	@Override
	public void down(ResponseListener<Object> listener) {
		button("DOWN", listener);
	}

	@Override
	public void left(ResponseListener<Object> listener) {
		button("LEFT", listener);
	}

	@Override
	public void right(ResponseListener<Object> listener) {
		button("RIGHT", listener);
	}

	@Override
	public void ok(ResponseListener<Object> listener) {
		pointer("type:click\n\n", listener);
	}

	@Override
	public void back(ResponseListener<Object> listener) {
		button("BACK", listener);
	}

	@Override
	public void home(ResponseListener<Object> listener) {
		button("HOME", listener);
	}

	@Override
	public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
		if (keyCode == null) {
			Util.postError(listener, new ServiceCommandError("no such key"));
		} else {
			button(keyCode.getButton(), listener);
		}
	}

	// ---------------- MouseControl ----------------

	@Override
	public void connectMouse() {
		pointerSender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					pointerSocket();
				} catch (Exception ignored) {
				}
			}
		});
	}

	@Override
	public void disconnectMouse() {
		WebSocketClient open = pointer;
		pointer = null;
		if (open != null) {
			open.close();
		}
	}

	@Override
	public void click() {
		pointer("type:click\n\n", null);
	}

	@Override
	public void move(double dx, double dy) {
		pointer("type:move\ndx:" + dx + "\ndy:" + dy + "\ndown:0\n\n", null);
	}

	// ---------------- MediaControl, PowerControl ----------------

	@Override
	public void play(ResponseListener<Object> listener) {
		command("ssap://media.controls/play", null, listener);
	}

	@Override
	public void pause(ResponseListener<Object> listener) {
		command("ssap://media.controls/pause", null, listener);
	}

	@Override
	public void stop(ResponseListener<Object> listener) {
		command("ssap://media.controls/stop", null, listener);
	}

	@Override
	public void rewind(ResponseListener<Object> listener) {
		command("ssap://media.controls/rewind", null, listener);
	}

	@Override
	public void fastForward(ResponseListener<Object> listener) {
		command("ssap://media.controls/fastForward", null, listener);
	}

	@Override
	public void seek(long position, ResponseListener<Object> listener) {
		Util.postError(listener, ServiceCommandError.notSupported());
	}

	@Override
	public void powerOff(ResponseListener<Object> listener) {
		command("ssap://system/turnOff", null, listener);
	}

	// ---------------- VolumeControl ----------------

	private static final Parser<Boolean> MUTE = new Parser<Boolean>() {
		@Override
		public Boolean parse(JSONObject payload) throws JSONException {
			return payload.getBoolean("mute");
		}
	};

	private static final Parser<Float> VOLUME = new Parser<Float>() {
		@Override
		public Float parse(JSONObject payload) throws JSONException {
			return payload.getInt("volume") / 100f;
		}
	};

	@Override
	public void getMute(MuteListener listener) {
		query("ssap://audio/getMute", null, listener, MUTE);
	}

	@Override
	public void getVolume(VolumeListener listener) {
		query("ssap://audio/getVolume", null, listener, VOLUME);
	}

	@Override
	public ServiceSubscription<MuteListener> subscribeMute(MuteListener listener) {
		return subscribe("ssap://audio/getMute", listener, MUTE);
	}

	@Override
	public ServiceSubscription<VolumeListener> subscribeVolume(VolumeListener listener) {
		return subscribe("ssap://audio/getVolume", listener, VOLUME);
	}

	@Override
	public void setVolume(float volume, ResponseListener<Object> listener) {
		command("ssap://audio/setVolume", payload("volume", Math.round(volume * 100)), listener);
	}

	@Override
	public void setMute(boolean mute, ResponseListener<Object> listener) {
		command("ssap://audio/setMute", payload("mute", mute), listener);
	}

	@Override
	public void volumeUp(ResponseListener<Object> listener) {
		command("ssap://audio/volumeUp", null, listener);
	}

	@Override
	public void volumeDown(ResponseListener<Object> listener) {
		command("ssap://audio/volumeDown", null, listener);
	}

	// ---------------- TVControl ----------------

	private static final Parser<ChannelInfo> CHANNEL = new Parser<ChannelInfo>() {
		@Override
		public ChannelInfo parse(JSONObject payload) {
			return ChannelInfo.fromJSON(payload);
		}
	};

	@Override
	public void channelUp(ResponseListener<Object> listener) {
		command("ssap://tv/channelUp", null, listener);
	}

	@Override
	public void channelDown(ResponseListener<Object> listener) {
		command("ssap://tv/channelDown", null, listener);
	}

	@Override
	public void setChannel(ChannelInfo channel, ResponseListener<Object> listener) {
		command("ssap://tv/openChannel", payload("channelId", channel.getId()), listener);
	}

	@Override
	public void getCurrentChannel(ChannelListener listener) {
		query("ssap://tv/getCurrentChannel", null, listener, CHANNEL);
	}

	@Override
	public ServiceSubscription<ChannelListener> subscribeCurrentChannel(ChannelListener listener) {
		return subscribe("ssap://tv/getCurrentChannel", listener, CHANNEL);
	}

	@Override
	public void getChannelList(ChannelListListener listener) {
		query("ssap://tv/getChannelList", null, listener, new Parser<List<ChannelInfo>>() {
			@Override
			public List<ChannelInfo> parse(JSONObject payload) throws JSONException {
				List<ChannelInfo> channels = new ArrayList<ChannelInfo>();
				JSONArray list = payload.getJSONArray("channelList");
				for (int i = 0; i < list.length(); i++) {
					channels.add(ChannelInfo.fromJSON(list.getJSONObject(i)));
				}
				return channels;
			}
		});
	}

	@Override
	public void getProgramInfo(ProgramInfoListener listener) {
		query("ssap://tv/getChannelCurrentProgramInfo", null, listener, new Parser<ProgramInfo>() {
			@Override
			public ProgramInfo parse(JSONObject payload) throws JSONException {
				return new ProgramInfo(payload.getString("programName"), payload);
			}
		});
	}

	@Override
	public void get3DEnabled(State3DModeListener listener) {
		query("ssap://com.webos.service.tv.display/get3DStatus", null, listener, new Parser<Boolean>() {
			@Override
			public Boolean parse(JSONObject payload) throws JSONException {
				return payload.getJSONObject("status3D").getBoolean("status");
			}
		});
	}

	@Override
	public void set3DEnabled(boolean enabled, ResponseListener<Object> listener) {
		command("ssap://com.webos.service.tv.display/" + (enabled ? "set3DOn" : "set3DOff"), null, listener);
	}

	// ---------------- TextInputControl ----------------

	@Override
	public ServiceSubscription<TextInputStatusListener> subscribeTextInputStatus(TextInputStatusListener listener) {
		return subscribe("ssap://com.webos.service.ime/registerRemoteKeyboard", listener, new Parser<TextInputStatusInfo>() {
			@Override
			public TextInputStatusInfo parse(JSONObject payload) {
				JSONObject widget = payload.optJSONObject("currentWidget");
				return new TextInputStatusInfo(widget != null && widget.optBoolean("focus"));
			}
		});
	}

	@Override
	public void sendText(String text) {
		command("ssap://com.webos.service.ime/insertText", payload("text", text, "replace", 0), null);
	}

	@Override
	public void sendEnter() {
		command("ssap://com.webos.service.ime/sendEnterKey", null, null);
	}

	@Override
	public void sendDelete() {
		command("ssap://com.webos.service.ime/deleteCharacters", payload("count", 1), null);
	}

	// ---------------- Launcher ----------------

	private static final Parser<AppInfo> FOREGROUND_APP = new Parser<AppInfo>() {
		@Override
		public AppInfo parse(JSONObject payload) throws JSONException {
			return new AppInfo(payload.getString("appId"), payload.optString("appName"), payload);
		}
	};

	@Override
	public void launchApp(final String appId, AppLaunchListener listener) {
		query("ssap://system.launcher/launch", payload("id", appId), listener, new Parser<LaunchSession>() {
			@Override
			public LaunchSession parse(JSONObject payload) {
				return new LaunchSession(appId, payload.optString("sessionId"));
			}
		});
	}

	@Override
	public void getAppList(AppListListener listener) {
		query("ssap://com.webos.applicationManager/listApps", null, listener, new Parser<List<AppInfo>>() {
			@Override
			public List<AppInfo> parse(JSONObject payload) throws JSONException {
				List<AppInfo> apps = new ArrayList<AppInfo>();
				JSONArray list = payload.getJSONArray("apps");
				for (int i = 0; i < list.length(); i++) {
					JSONObject app = list.getJSONObject(i);
					apps.add(new AppInfo(app.getString("id"), app.optString("title"), app));
				}
				return apps;
			}
		});
	}

	@Override
	public void launchHulu(String contentId, AppLaunchListener listener) {
		// The content id is ignored in this stub, so Hulu always starts as it is; Connect SDK
		// passes the id to the app as a launch parameter.
		launchApp("hulu", listener);
	}

	@Override
	public void launchYouTube(String contentId, AppLaunchListener listener) {
		// The content id is ignored in this stub, so YouTube always starts as it is; Connect SDK
		// passes the id to the app as a launch parameter.
		launchApp("youtube.leanback.v4", listener);
	}

	@Override
	public void launchNetflix(String contentId, AppLaunchListener listener) {
		// The content id is ignored in this stub, so Netflix always starts as it is; Connect SDK
		// passes the id to the app as a launch parameter.
		launchApp("netflix", listener);
	}

	@Override
	public ServiceSubscription<AppInfoListener> subscribeRunningApp(AppInfoListener listener) {
		return subscribe("ssap://com.webos.applicationManager/getForegroundAppInfo", listener, FOREGROUND_APP);
	}

	@Override
	public void getAppState(LaunchSession launchSession, AppStateListener listener) {
		query("ssap://system.launcher/getAppState", payload("id", launchSession.getAppId(), "sessionId", launchSession.getSessionId()),
				listener, new Parser<AppState>() {
					@Override
					public AppState parse(JSONObject payload) {
						return new AppState(payload.optBoolean("running"), payload.optBoolean("visible"));
					}
				});
	}

	// ---------------- ExternalInputControl ----------------

	@Override
	public void getExternalInputList(ExternalInputListListener listener) {
		query("ssap://tv/getExternalInputList", null, listener, new Parser<List<ExternalInputInfo>>() {
			@Override
			public List<ExternalInputInfo> parse(JSONObject payload) throws JSONException {
				List<ExternalInputInfo> inputs = new ArrayList<ExternalInputInfo>();
				JSONArray list = payload.getJSONArray("devices");
				for (int i = 0; i < list.length(); i++) {
					JSONObject device = list.getJSONObject(i);
					inputs.add(new ExternalInputInfo(device.getString("id"), device.optString("label"), device.optString("icon")));
				}
				return inputs;
			}
		});
	}

	@Override
	public void setExternalInput(ExternalInputInfo input, ResponseListener<Object> listener) {
		if (input == null) {
			Util.postError(listener, new ServiceCommandError("no such input"));
		} else {
			command("ssap://tv/switchInput", payload("inputId", input.getId()), listener);
		}
	}

	@Override
	public void launchInputPicker(AppLaunchListener listener) {
		launchApp("com.webos.app.inputpicker", listener);
	}

	@Override
	public void closeInputPicker(LaunchSession launchSession, ResponseListener<Object> listener) {
		command("ssap://system.launcher/close", payload("id", launchSession.getAppId(), "sessionId", launchSession.getSessionId()),
				listener);
	}
}
