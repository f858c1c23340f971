/*
 * Wraps one UPnP player device and caches its state in volatile fields, filled either by the
 * setters or by update's own queries. invoke posts a SOAP action and returns null on failure, so
 * callers keep their old values. update reads volume, mute, transport state and position, then
 * notifies the listener. On its first call it also starts a timer that rereads the position each
 * second until stopChecking. The position is stored as the last reading plus its timestamp, and is
 * counted forward only while PLAYING.
 */
package com.cynolio.wifi.sonos;

import android.net.Uri;

import com.cynolio.wifi.sonos.stream.StreamInfo;
import com.cynolio.wifi.util.Debug;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One Sonos player (a UPnP ZonePlayer): its services, and the state that its events and queries
 * report. Its change listener hears each change; while it plays, its position is asked for every
 * second.
 */
public class ZonePlayer {
	/**
	 * Service type strings used to look up the device's services; invoke treats a missing service
	 * as a failed call.
	 */
	public static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";
	public static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
	public static final String CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1";
	public static final String ZONE_GROUP_TOPOLOGY = "urn:schemas-upnp-org:service:ZoneGroupTopology:1";

	public interface ChangeListener {
		void playerChanged(ZonePlayer player);
	}

	public enum PlayerState {
		STOPPED, PLAYING, PAUSED_PLAYBACK, TRANSITIONING, NO_MEDIA_PRESENT
	}

	private final Device device;
	/**
	 * Volatile so that notifyListener, which reads it once into a local, sees a listener set from
	 * another thread.
	 */
	private volatile ChangeListener listener;
	private volatile boolean supported = true;
	private volatile String groupName;
	/**
	 * Starts as an empty entry; readPosition replaces it only with parsed metadata that has a
	 * title.
	 */
	private volatile StreamInfo info = new StreamInfo();
	private volatile StreamInfo metaInfo;
	private volatile StreamInfo nextTrackInfo;
	private volatile String avTransportUri;
	private volatile PlayerState state = PlayerState.STOPPED;
	private volatile int track;
	private volatile int trackCount;
	private volatile String playMode = "NORMAL";
	private volatile int durationSeconds;
	/**
	 * Position at the moment positionAt (epoch milliseconds); getPositionSeconds adds the time
	 * elapsed since then while playing.
	 */
	private volatile int positionSeconds;
	private volatile long positionAt;
	private volatile int volume;
	private volatile boolean mute;
	private volatile int bass;
	private volatile int treble;
	/**
	 * Both channels start at 100, so getBalance starts at 0.
	 */
	private volatile int leftChannel = 100;
	private volatile int rightChannel = 100;
	private volatile boolean loudness;
	private volatile String actions;
	private volatile boolean crossfade;
	/**
	 * Guarded by this object's lock; null while no position timer runs.
	 */
	private Timer checker;

	public ZonePlayer(Device device) {
		this.device = device;
	}

	public Device getDevice() {
		return device;
	}

	public String getUDN() {
		return device.getUDN();
	}

	public String getLocation() {
		return device.getLocation();
	}

	public String getIpAddress() {
		return Uri.parse(device.getLocation()).getHost();
	}

	public Service getRenderControlService() {
		return device.getService(RENDERING_CONTROL);
	}

	public Service getTopologyService() {
		return device.getService(ZONE_GROUP_TOPOLOGY);
	}

	public Service getAvtransportService() {
		return device.getService(AV_TRANSPORT);
	}

	public Service getContentDirectoryService() {
		return device.getService(CONTENT_DIRECTORY);
	}

	public void setSupported(boolean supported) {
		this.supported = supported;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setChangeListener(ChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Calls a SOAP action of the service with the arguments (name, value, name, value...); the
	 * answered action, or null when it failed.
	 */
	public static Action invoke(Service service, String name, String... arguments) {
		Action action = service != null ? service.getAction(name) : null;
		if (action == null) {
			return null;
		}
		// Reads arguments in name/value pairs; an odd trailing name has no value and is skipped,
		// e.g. ("InstanceID", "0", "Channel") sets only InstanceID.
		for (int i = 0; i + 1 < arguments.length; i += 2) {
			action.setArgumentValue(arguments[i], arguments[i + 1]);
		}
		if (!action.postControlAction()) {
			Debug.d("ZonePlayer", name + " failed: " + action.getControlStatus().getDescription());
			return null;
		}
		return action;
	}

	/** Reads what the events do not carry (the position) and the rest once, then tells the listener. */
	public void update() {
		Action volumeNow = invoke(getRenderControlService(), "GetVolume", "InstanceID", "0", "Channel", "Master");
		if (volumeNow != null) {
			volume = Integer.parseInt(volumeNow.getArgumentValue("CurrentVolume"));
		}
		Action muteNow = invoke(getRenderControlService(), "GetMute", "InstanceID", "0", "Channel", "Master");
		if (muteNow != null) {
			mute = "1".equals(muteNow.getArgumentValue("CurrentMute"));
		}
		Action transport = invoke(getAvtransportService(), "GetTransportInfo", "InstanceID", "0");
		if (transport != null) {
			setState(transport.getArgumentValue("CurrentTransportState"));
		}
		// Reading the position before notifying lets the listener see the fresh position along
		// with the fresh volume and state.
		readPosition();
		notifyListener();
		// The lock makes concurrent update calls start only one timer.
		synchronized (this) {
			if (checker == null) {
				// A daemon timer, so it does not keep the process alive; the first run comes after
				// 1000 ms and then one every 1000 ms.
				checker = new Timer("ZonePlayerPosition", true);
				checker.schedule(new TimerTask() {
					@Override
					public void run() {
						// The extrapolated position before the read lets a paused player still
						// notify when its position moved, e.g. after a seek.
						int before = getPositionSeconds();
						if (readPosition() && (state == PlayerState.PLAYING || before != positionSeconds)) {
							notifyListener();
						}
					}
				}, 1000, 1000);
			}
		}
	}

	private boolean readPosition() {
		Action position = invoke(getAvtransportService(), "GetPositionInfo", "InstanceID", "0");
		// On a failed query the position, duration and info keep their last values.
		if (position == null) {
			return false;
		}
		positionSeconds = seconds(position.getArgumentValue("RelTime"));
		// The new timestamp restarts the counting forward from the value just read.
		positionAt = System.currentTimeMillis();
		durationSeconds = seconds(position.getArgumentValue("TrackDuration"));
		StreamInfo current = StreamInfo.parse(position.getArgumentValue("TrackMetaData"));
		if (current != null && current.getTitle() != null) {
			info = current;
		}
		return true;
	}

	public synchronized void stopChecking() {
		if (checker != null) {
			checker.cancel();
			checker = null;
		}
	}

	/** The library's last index change, -1 when the player does not answer. */
	public long getIndexChanged() {
		Action index = invoke(getContentDirectoryService(), "GetLastIndexChange");
		if (index == null) {
			return -1;
		}
		// Keeps only the digits, e.g. "1234abc" becomes 1234; a null value becomes the text
		// "null", which leaves no digits, so the method returns -1.
		String digits = String.valueOf(index.getArgumentValue("LastIndexChange")).replaceAll("\\D", "");
		return digits.isEmpty() ? -1 : Long.parseLong(digits);
	}

	/** "H:MM:SS" in seconds; 0 when unknown. */
	private static int seconds(String time) {
		// Exactly three numeric parts are required, e.g. "1:02:03" gives 3600 + 120 + 3 = 3723,
		// while "02:03" or "0:00:05.5" gives 0.
		if (time == null || !time.matches("\\d+:\\d+:\\d+")) {
			return 0;
		}
		String[] parts = time.split(":");
		return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
	}

	public void setMute(boolean mute) {
		this.mute = mute;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public void setStreamInfo(StreamInfo info) {
		this.info = info;
	}

	public void setMetaStreamInfo(StreamInfo metaInfo) {
		this.metaInfo = metaInfo;
	}

	public void setAVTransportURI(String uri) {
		this.avTransportUri = uri;
	}

	public void setNextTrackInfo(StreamInfo nextTrackInfo) {
		this.nextTrackInfo = nextTrackInfo;
	}

	public void setState(String transportState) {
		try {
			// valueOf throws for an unknown name and for null; both are RuntimeExceptions and are
			// caught below.
			PlayerState next = PlayerState.valueOf(transportState);
			if (next != state) {
				// The position is frozen under the old state before the switch, so PLAYING to
				// PAUSED_PLAYBACK keeps the seconds elapsed while playing, and PAUSED to PLAYING
				// counts on from the stored value.
				positionSeconds = getPositionSeconds();
				positionAt = System.currentTimeMillis();
			}
			state = next;
		} catch (RuntimeException e) {
			// a state this remote does not know keeps the last one
		}
	}

	public void setTrack(int track) {
		this.track = track;
	}

	public void setTrackCount(int trackCount) {
		this.trackCount = trackCount;
	}

	public void setPlayMode(String playMode) {
		this.playMode = playMode;
	}

	public void setDuration(String duration) {
		this.durationSeconds = seconds(duration);
	}

	public void setBass(int bass) {
		this.bass = bass;
	}

	public void setTreble(int treble) {
		this.treble = treble;
	}

	public void setLeftChannel(int leftChannel) {
		this.leftChannel = leftChannel;
	}

	public void setRightChannel(int rightChannel) {
		this.rightChannel = rightChannel;
	}

	public void setLoudness(boolean loudness) {
		this.loudness = loudness;
	}

	public void setActions(String actions) {
		this.actions = actions;
	}

	public void setCrossfade(String crossfade) {
		// Only "1" turns crossfade on; any other value, null included, turns it off.
		this.crossfade = "1".equals(crossfade);
	}

	public void notifyListener() {
		ChangeListener current = listener;
		if (current != null) {
			current.playerChanged(this);
		}
	}

	/** What is playing; an empty entry when nothing is known. */
	public StreamInfo getInfo() {
		return info;
	}

	public StreamInfo getNextTrackInfo() {
		return nextTrackInfo;
	}

	public String getAVTransportURI() {
		return avTransportUri;
	}

	public PlayerState getState() {
		return state;
	}

	public int getVolume() {
		return volume;
	}

	public boolean isMute() {
		return mute;
	}

	public int getBass() {
		return bass;
	}

	public int getTreble() {
		return treble;
	}

	/** -100 (left only) to 100 (right only), from the channels' volumes. */
	public int getBalance() {
		// E.g. left 100 and right 60 give -40, toward the left.
		return rightChannel - leftChannel;
	}

	public boolean isLoudness() {
		return loudness;
	}

	public boolean isCrossfade() {
		return crossfade;
	}

	public String getPlayMode() {
		return playMode;
	}

	public boolean isRepeat() {
		// Plain "SHUFFLE" counts as repeating, while isShuffle matches any mode that starts with
		// SHUFFLE.
		return "REPEAT_ALL".equals(playMode) || "SHUFFLE".equals(playMode);
	}

	public boolean isShuffle() {
		return playMode.startsWith("SHUFFLE");
	}

	public int getPositionSeconds() {
		// E.g. 30 stored seconds and 2500 ms elapsed while PLAYING give 32. The result is capped
		// at the duration only when the duration is known, that is, above 0.
		int position = positionSeconds + (state == PlayerState.PLAYING ? (int) ((System.currentTimeMillis() - positionAt) / 1000) : 0);
		return durationSeconds > 0 ? Math.min(position, durationSeconds) : position;
	}

	public int getDurationSeconds() {
		return durationSeconds;
	}

	/** The stream's album art as an absolute URL on this player; null when it has none. */
	public String getUri(StreamInfo stream) {
		if (stream == null || stream.getAlbumArtUri() == null) {
			return null;
		}
		if (stream.getAlbumArtUri().startsWith("http")) {
			return stream.getAlbumArtUri();
		}
		Uri location = Uri.parse(device.getLocation());
		return "http://" + location.getHost() + ":" + location.getPort() + stream.getAlbumArtUri();
	}

	@Override
	public String toString() {
		return device.getFriendlyName() + " (" + getLocation() + ")";
	}
}
