/*
 * REPLACEMENT of the Connect SDK 1.6 copy "com.connectsdk16" (not served anywhere reachable):
 * only the members that the LG remote, its actions and SSLCertificateHandler call, written from
 * those callers. The project README names it.
 */
package com.connectsdk16.service;

import com.connectsdk16.core.AppInfo;
import com.connectsdk16.core.ChannelInfo;
import com.connectsdk16.core.ExternalInputInfo;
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

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An LG Netcast TV over UDAP (XML over HTTP on the TV's port 8080): pairing by the PIN that the
 * TV shows, kept in the config as the pairing key; keys as HandleKeyInput codes; the TV's data
 * (volume, channels, apps, 3D) read by target. A Netcast TV pushes no changes to a phone without
 * a server, so the subscriptions poll. What it cannot do (inputs, the running app, programme
 * info, a set volume) answers onError.
 */
public class NetcastTVService extends DeviceService implements KeyControl, MediaControl, PowerControl, TVControl,
		VolumeControl, MouseControl, TextInputControl, Launcher, ExternalInputControl {
	public static final int PORT = 8080;
	private static final String PAIRING_KEY = "pairingKey";
	private static final long POLL_MS = 500;
	private static final int POWER = 1, DIGIT_0 = 2, UP = 12, DOWN = 13, LEFT = 14, RIGHT = 15, OK = 20, HOME = 21,
			BACK = 23, VOLUME_UP = 24, VOLUME_DOWN = 25, MUTE = 26, CHANNEL_UP = 27, CHANNEL_DOWN = 28, BLUE = 29,
			GREEN = 30, RED = 31, YELLOW = 32, PLAY = 33, PAUSE = 34, STOP = 35, FAST_FORWARD = 36, REWIND = 37,
			RECORD = 40, INFO = 45, VIDEO_3D = 400, DASH = 402, QUICK_MENU = 405, EXIT = 412;

	/** What a request's answer becomes; the answer is the XML body. */
	private interface Parser<T> {
		T parse(String xml) throws ServiceCommandError;
	}

	private final ExecutorService sender = Executors.newSingleThreadExecutor();
	private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor();
	private volatile boolean paired;
	private String textBuffer = "";

	public NetcastTVService(String ipAddress, int port, JSONObject config) {
		super(ipAddress, port, config);
	}

	// ---------------- connection and pairing ----------------

	/** Says hello with the stored pairing key, or asks the TV to show its PIN. */
	@Override
	public void connect() {
		final String key = config.optString(PAIRING_KEY);
		sender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (key.length() > 0) {
						hello(key);
					} else {
						post("pairing", "<name>showKey</name>");
						listener.onPairingRequired(NetcastTVService.this, PairingType.PIN_CODE);
					}
				} catch (ServiceCommandError e) {
					listener.onConnectionFailure(NetcastTVService.this, e);
				}
			}
		});
	}

	/** The PIN the TV shows; a wrong one asks for the PIN again. */
	@Override
	public void sendPairingKey(final String pairingKey) {
		sender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					hello(pairingKey);
				} catch (ServiceCommandError e) {
					listener.onPairingRequired(NetcastTVService.this, PairingType.PIN_CODE);
				}
			}
		});
	}

	private void hello(String key) throws ServiceCommandError {
		post("pairing", "<name>hello</name><value>" + key + "</value><port>" + port + "</port>");
		try {
			config.put(PAIRING_KEY, key);
		} catch (JSONException ignored) {
		}
		paired = true;
		listener.onConnectionSuccess(this);
	}

	@Override
	public void disconnect() {
		if (paired) {
			paired = false;
			sender.execute(new Runnable() {
				@Override
				public void run() {
					try {
						post("pairing", "<name>byebye</name><port>" + port + "</port>");
					} catch (ServiceCommandError ignored) {
						// the TV forgets the phone anyway
					}
				}
			});
		}
	}

	@Override
	public boolean isConnected() {
		return paired;
	}

	// ---------------- UDAP ----------------

	private String request(String path, String body) throws ServiceCommandError {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://" + ipAddress + ":" + port + path).openConnection();
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(3000);
			connection.setRequestProperty("User-Agent", "UDAP/2.0");
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			if (connection.getResponseCode() != 200) {
				throw new ServiceCommandError("TV answered " + connection.getResponseCode());
			}
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] chunk = new byte[4096];
				for (int n; (n = in.read(chunk)) != -1; ) {
					answer.write(chunk, 0, n);
				}
			}
			return answer.toString("UTF-8");
		} catch (IOException e) {
			throw new ServiceCommandError(e.getMessage());
		}
	}

	/** POSTs an api envelope of the type (pairing, command or event). */
	private String post(String type, String api) throws ServiceCommandError {
		return request("/udap/api/" + type, "<?xml version=\"1.0\" encoding=\"utf-8\"?><envelope><api type=\"" + type + "\">"
				+ api + "</api></envelope>");
	}

	/** Runs the request in turn and hands its parsed answer, or the error, to the listener. */
	private <T> void send(final ResponseListener<T> listener, final Parser<T> parser, final String path, final String body) {
		sender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Util.postSuccess(listener, parser.parse(request(path, body)));
				} catch (ServiceCommandError e) {
					Util.postError(listener, e);
				}
			}
		});
	}

	private static final Parser<Object> ANY = new Parser<Object>() {
		@Override
		public Object parse(String xml) {
			return xml;
		}
	};

	private void command(String api, ResponseListener<Object> listener) {
		send(listener, ANY, "/udap/api/command", "<?xml version=\"1.0\" encoding=\"utf-8\"?><envelope><api type=\"command\">"
				+ api + "</api></envelope>");
	}

	private void event(String api) {
		send(null, ANY, "/udap/api/event", "<?xml version=\"1.0\" encoding=\"utf-8\"?><envelope><api type=\"event\">" + api
				+ "</api></envelope>");
	}

	private <T> void data(String target, ResponseListener<T> listener, Parser<T> parser) {
		send(listener, parser, "/udap/api/data?target=" + target, null);
	}

	private void key(int code, ResponseListener<Object> listener) {
		command("<name>HandleKeyInput</name><value>" + code + "</value>", listener);
	}

	private static String element(String xml, String name) {
		Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return matcher.find() ? matcher.group(1).trim() : "";
	}

	/** Each <data> element of a data list. */
	private static List<String> dataList(String xml) {
		List<String> items = new ArrayList<String>();
		Matcher matcher = Pattern.compile("<data>(.*?)</data>", Pattern.DOTALL).matcher(xml);
		while (matcher.find()) {
			items.add(matcher.group(1));
		}
		return items;
	}

	private static int number(String xml, String name) throws ServiceCommandError {
		try {
			return Integer.parseInt(element(xml, name));
		} catch (NumberFormatException e) {
			throw new ServiceCommandError("no " + name + " in " + xml);
		}
	}

	/**
	 * Asks again every half second and tells the listener each answer that differs from the last;
	 * the first answer is always told.
	 */
	private <T> ServiceSubscription<ResponseListener<T>> poll(final String target, final ResponseListener<T> listener,
			final Parser<T> parser) {
		final String[] last = { null };
		final ScheduledFuture<?> polling = poller.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				if (!paired) {
					return;
				}
				try {
					T answer = parser.parse(request("/udap/api/data?target=" + target, null));
					String shown = answer instanceof ChannelInfo ? ((ChannelInfo) answer).getRawData().toString() : String.valueOf(answer);
					if (!shown.equals(last[0])) {
						last[0] = shown;
						Util.postSuccess(listener, answer);
					}
				} catch (ServiceCommandError ignored) {
					// asked again next time
				}
			}
		}, 0, POLL_MS, TimeUnit.MILLISECONDS);
		return new ServiceSubscription<ResponseListener<T>>() {
			@Override
			public void unsubscribe() {
				polling.cancel(false);
			}
		};
	}

	@SuppressWarnings("unchecked")
	private static <L> ServiceSubscription<L> cast(ServiceSubscription<?> subscription) {
		return (ServiceSubscription<L>) subscription;
	}

	private static <L extends ResponseListener<?>> ServiceSubscription<L> unsupported(L listener) {
		Util.postError(listener, ServiceCommandError.notSupported());
		return new ServiceSubscription<L>() {
			@Override
			public void unsubscribe() {
			}
		};
	}

	// ---------------- KeyControl, MediaControl, PowerControl ----------------

	@Override
	public void up(ResponseListener<Object> listener) {
		key(UP, listener);
	}

	@Override
	public void down(ResponseListener<Object> listener) {
		key(DOWN, listener);
	}

	@Override
	public void left(ResponseListener<Object> listener) {
		key(LEFT, listener);
	}

	@Override
	public void right(ResponseListener<Object> listener) {
		key(RIGHT, listener);
	}

	@Override
	public void ok(ResponseListener<Object> listener) {
		key(OK, listener);
	}

	@Override
	public void back(ResponseListener<Object> listener) {
		key(BACK, listener);
	}

	@Override
	public void home(ResponseListener<Object> listener) {
		key(HOME, listener);
	}

	@Override
	public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
		if (keyCode == null) {
			Util.postError(listener, ServiceCommandError.notSupported());
			return;
		}
		switch (keyCode) {
			case DASH:
				key(DASH, listener);
				break;
			case ENTER:
				key(OK, listener);
				break;
			case QUICK_MENU:
				key(QUICK_MENU, listener);
				break;
			case EXIT:
				key(EXIT, listener);
				break;
			case INFO:
				key(INFO, listener);
				break;
			case RED:
				key(RED, listener);
				break;
			case GREEN:
				key(GREEN, listener);
				break;
			case YELLOW:
				key(YELLOW, listener);
				break;
			case BLUE:
				key(BLUE, listener);
				break;
			case RECORD:
				key(RECORD, listener);
				break;
			default:
				key(DIGIT_0 + keyCode.ordinal(), listener);
		}
	}

	@Override
	public void play(ResponseListener<Object> listener) {
		key(PLAY, listener);
	}

	@Override
	public void pause(ResponseListener<Object> listener) {
		key(PAUSE, listener);
	}

	@Override
	public void stop(ResponseListener<Object> listener) {
		key(STOP, listener);
	}

	@Override
	public void rewind(ResponseListener<Object> listener) {
		key(REWIND, listener);
	}

	@Override
	public void fastForward(ResponseListener<Object> listener) {
		key(FAST_FORWARD, listener);
	}

	@Override
	public void seek(long position, ResponseListener<Object> listener) {
		Util.postError(listener, ServiceCommandError.notSupported());
	}

	@Override
	public void powerOff(ResponseListener<Object> listener) {
		key(POWER, listener);
	}

	// ---------------- VolumeControl: the TV's volume info ----------------

	private static final Parser<Boolean> MUTED = new Parser<Boolean>() {
		@Override
		public Boolean parse(String xml) {
			return Boolean.parseBoolean(element(xml, "mute"));
		}
	};

	private static final Parser<Float> LEVEL = new Parser<Float>() {
		@Override
		public Float parse(String xml) throws ServiceCommandError {
			return number(xml, "level") / 100f;
		}
	};

	@Override
	public void getMute(MuteListener listener) {
		data("volume_info", listener, MUTED);
	}

	@Override
	public void getVolume(VolumeListener listener) {
		data("volume_info", listener, LEVEL);
	}

	@Override
	public ServiceSubscription<MuteListener> subscribeMute(MuteListener listener) {
		return cast(poll("volume_info", listener, MUTED));
	}

	@Override
	public ServiceSubscription<VolumeListener> subscribeVolume(VolumeListener listener) {
		return cast(poll("volume_info", listener, LEVEL));
	}

	@Override
	public void setVolume(float volume, ResponseListener<Object> listener) {
		Util.postError(listener, ServiceCommandError.notSupported());
	}

	/** The mute key, when the TV's mute state is not already the one asked for. */
	@Override
	public void setMute(boolean mute, ResponseListener<Object> listener) {
		keyUnless(mute, "volume_info", MUTED, MUTE, listener);
	}

	/** Reads a state of the TV and sends the key that toggles it only when it differs from the one wanted. */
	private void keyUnless(final boolean wanted, String target, Parser<Boolean> parser, final int code,
			final ResponseListener<Object> listener) {
		data(target, new ResponseListener<Boolean>() {
			@Override
			public void onSuccess(Boolean now) {
				if (now != wanted) {
					key(code, listener);
				} else {
					Util.postSuccess(listener, (Object) now);
				}
			}

			@Override
			public void onError(ServiceCommandError error) {
				Util.postError(listener, error);
			}
		}, parser);
	}

	@Override
	public void volumeUp(ResponseListener<Object> listener) {
		key(VOLUME_UP, listener);
	}

	@Override
	public void volumeDown(ResponseListener<Object> listener) {
		key(VOLUME_DOWN, listener);
	}

	// ---------------- TVControl ----------------

	/** A channel's data, with the fields that a channel change sends back kept in its raw data. */
	private static ChannelInfo channel(String data) throws ServiceCommandError {
		try {
			int major = number(data, "major");
			int minor = number(data, "minor");
			return ChannelInfo.fromJSON(new JSONObject().put("channelId", major + "_" + minor + "_" + element(data, "sourceIndex"))
					.put("channelName", element(data, "chname")).put("channelNumber", major + "-" + minor)
					.put("majorNumber", major).put("minorNumber", minor).put("sourceIndex", element(data, "sourceIndex"))
					.put("physicalNumber", element(data, "physicalNum")).put("programName", element(data, "progName")));
		} catch (JSONException e) {
			throw new ServiceCommandError(e.getMessage());
		}
	}

	private static final Parser<ChannelInfo> CURRENT_CHANNEL = new Parser<ChannelInfo>() {
		@Override
		public ChannelInfo parse(String xml) throws ServiceCommandError {
			return channel(xml);
		}
	};

	@Override
	public void channelUp(ResponseListener<Object> listener) {
		key(CHANNEL_UP, listener);
	}

	@Override
	public void channelDown(ResponseListener<Object> listener) {
		key(CHANNEL_DOWN, listener);
	}

	@Override
	public void setChannel(ChannelInfo channel, ResponseListener<Object> listener) {
		JSONObject raw = channel.getRawData();
		command("<name>HandleChannelChange</name><major>" + channel.getMajorNumber() + "</major><minor>" + channel.getMinorNumber()
				+ "</minor><sourceIndex>" + raw.optString("sourceIndex") + "</sourceIndex><physicalNum>"
				+ raw.optString("physicalNumber") + "</physicalNum>", listener);
	}

	@Override
	public void getCurrentChannel(ChannelListener listener) {
		data("cur_channel", listener, CURRENT_CHANNEL);
	}

	@Override
	public ServiceSubscription<ChannelListener> subscribeCurrentChannel(ChannelListener listener) {
		return cast(poll("cur_channel", listener, CURRENT_CHANNEL));
	}

	@Override
	public void getChannelList(ChannelListListener listener) {
		data("channel_list", listener, new Parser<List<ChannelInfo>>() {
			@Override
			public List<ChannelInfo> parse(String xml) throws ServiceCommandError {
				List<ChannelInfo> channels = new ArrayList<ChannelInfo>();
				for (String data : dataList(xml)) {
					channels.add(channel(data));
				}
				return channels;
			}
		});
	}

	@Override
	public void getProgramInfo(ProgramInfoListener listener) {
		Util.postError(listener, ServiceCommandError.notSupported());
	}

	private static final Parser<Boolean> IS_3D = new Parser<Boolean>() {
		@Override
		public Boolean parse(String xml) {
			return Boolean.parseBoolean(element(xml, "is3D"));
		}
	};

	@Override
	public void get3DEnabled(State3DModeListener listener) {
		data("is_3D", listener, IS_3D);
	}

	/** The 3D key, when the TV's 3D state is not already the one asked for. */
	@Override
	public void set3DEnabled(boolean enabled, ResponseListener<Object> listener) {
		keyUnless(enabled, "is_3D", IS_3D, VIDEO_3D, listener);
	}

	// ---------------- Launcher: the TV's apps by their auid ----------------

	@Override
	public void getAppList(final AppListListener listener) {
		sender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Util.postSuccess(listener, apps());
				} catch (ServiceCommandError e) {
					Util.postError(listener, e);
				}
			}
		});
	}

	private List<AppInfo> apps() throws ServiceCommandError {
		int count = number(request("/udap/api/data?target=appnum_get&type=2", null), "number");
		List<AppInfo> apps = new ArrayList<AppInfo>();
		for (String data : dataList(request("/udap/api/data?target=applist_get&type=2&index=0&number=" + count, null))) {
			try {
				apps.add(new AppInfo(element(data, "auid"), element(data, "name"), new JSONObject().put("auid", element(data, "auid"))
						.put("name", element(data, "name")).put("cpid", element(data, "cpid")).put("icon", element(data, "icon_name"))));
			} catch (JSONException e) {
				throw new ServiceCommandError(e.getMessage());
			}
		}
		return apps;
	}

	private void execute(AppInfo app, AppLaunchListener listener) throws ServiceCommandError {
		post("command", "<name>AppExecute</name><auid>" + app.getId() + "</auid><appname>" + app.getName()
				+ "</appname><contentId></contentId>");
		Util.postSuccess(listener, new LaunchSession(app.getId(), app.getId()));
	}

	/** Launches the app with this auid, or else the one with this name. */
	@Override
	public void launchApp(final String appId, final AppLaunchListener listener) {
		sender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					for (AppInfo app : apps()) {
						if (app.getId().equals(appId) || app.getName().equalsIgnoreCase(appId)) {
							execute(app, listener);
							return;
						}
					}
					throw new ServiceCommandError("no app " + appId);
				} catch (ServiceCommandError e) {
					Util.postError(listener, e);
				}
			}
		});
	}

	@Override
	public void launchHulu(String contentId, AppLaunchListener listener) {
		// Here, as in launchYouTube and launchNetflix below, the content id is ignored and the app
		// is only opened by name, so it starts on its own first screen; Connect SDK's Netcast
		// service sends the id with the launch so that the app opens that content.
		launchApp("Hulu", listener);
	}

	@Override
	public void launchYouTube(String contentId, AppLaunchListener listener) {
		launchApp("YouTube", listener);
	}

	@Override
	public void launchNetflix(String contentId, AppLaunchListener listener) {
		launchApp("Netflix", listener);
	}

	@Override
	public ServiceSubscription<AppInfoListener> subscribeRunningApp(AppInfoListener listener) {
		return unsupported(listener);
	}

	/** RUN is running in front; RUN_NF and LOAD running behind; NONE and TERM not running. */
	@Override
	public void getAppState(LaunchSession launchSession, AppStateListener listener) {
		send(listener, new Parser<AppState>() {
			@Override
			public AppState parse(String status) {
				String state = status.trim();
				return new AppState(state.equals("RUN") || state.equals("RUN_NF") || state.equals("LOAD"), state.equals("RUN"));
			}
		}, "/udap/api/apptoapp/data/" + launchSession.getAppId() + "/status", null);
	}

	// ---------------- ExternalInputControl: the TV's own input list ----------------

	@Override
	public void getExternalInputList(ExternalInputListListener listener) {
		Util.postError(listener, ServiceCommandError.notSupported());
	}

	@Override
	public void setExternalInput(ExternalInputInfo input, ResponseListener<Object> listener) {
		Util.postError(listener, ServiceCommandError.notSupported());
	}

	@Override
	public void launchInputPicker(AppLaunchListener listener) {
		launchApp("Input List", listener);
	}

	@Override
	public void closeInputPicker(LaunchSession launchSession, ResponseListener<Object> listener) {
		key(EXIT, listener);
	}

	// ---------------- MouseControl, TextInputControl ----------------

	@Override
	public void connectMouse() {
		event("<name>CursorVisible</name><value>true</value><mode>auto</mode>");
	}

	@Override
	public void disconnectMouse() {
		event("<name>CursorVisible</name><value>false</value><mode>auto</mode>");
	}

	@Override
	public void click() {
		command("<name>HandleTouchClick</name>", null);
	}

	@Override
	public void move(double dx, double dy) {
		command("<name>HandleTouchMove</name><x>" + (int) dx + "</x><y>" + (int) dy + "</y>", null);
	}

	@Override
	public ServiceSubscription<TextInputStatusListener> subscribeTextInputStatus(TextInputStatusListener listener) {
		return unsupported(listener);
	}

	/** The TV's text field takes the whole text typed so far. */
	@Override
	public synchronized void sendText(String text) {
		textBuffer += text;
		event("<name>TextEdited</name><state>Editing</state><value>" + textBuffer + "</value>");
	}

	@Override
	public synchronized void sendEnter() {
		textBuffer = "";
		key(OK, null);
	}

	@Override
	public synchronized void sendDelete() {
		textBuffer = textBuffer.substring(0, Math.max(0, textBuffer.length() - 1));
		event("<name>TextEdited</name><state>Editing</state><value>" + textBuffer + "</value>");
	}
}
