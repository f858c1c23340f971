/*
 * Adapts a remote media player reached through a library service to the generic WifiRemote
 * interface, so the app can drive it with buttons, extra keys and browse requests. Each command
 * becomes an action object handed to executeAction, and connect and discovery start the
 * RemoteController first. After setiTunesService runs, a background HandlerThread receives
 * messages from the session's shared Status object. StatusUpdateHandler copies that data into one
 * reused TrackInfo and WifiRemoteState and posts listener callbacks to the main thread through the
 * controller's handler. A context must come in through the constructor or setCtx before any call
 * that uses remoteController, and setiTunesService must run before calls that read status.
 */
package com.cynolio.wifi.apple.itunes;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.cynolio.wifi.ImageHoldingObject;
import com.cynolio.wifi.TrackInfo;
import com.cynolio.wifi.WifiExtraKey;
import com.cynolio.wifi.WifiFeature;
import com.cynolio.wifi.WifiFeatureExtraKey;
import com.cynolio.wifi.WifiFolder;
import com.cynolio.wifi.WifiRemote;
import com.cynolio.wifi.WifiRemoteState;
import com.cynolio.wifi.WifiUnit;
import com.cynolio.wifi.apple.itunes.control.ArrowAction;
import com.cynolio.wifi.itunes.control.BrowseAction;
import com.cynolio.wifi.itunes.control.BrowseRootAction;
import com.cynolio.wifi.itunes.control.ConnectAction;
import com.cynolio.wifi.itunes.control.DiscoverAction;
import com.cynolio.wifi.itunes.control.FineSeekAction;
import com.cynolio.wifi.itunes.control.GetPlaylistAction;
import com.cynolio.wifi.apple.itunes.control.HomeAction;
import com.cynolio.wifi.apple.itunes.control.MenuAction;
import com.cynolio.wifi.itunes.control.MuteAction;
import com.cynolio.wifi.itunes.control.NextAction;
import com.cynolio.wifi.itunes.control.PlayPauseAction;
import com.cynolio.wifi.itunes.control.PreviousAction;
import com.cynolio.wifi.itunes.control.RepeatAction;
import com.cynolio.wifi.itunes.control.SeekAction;
import com.cynolio.wifi.apple.itunes.control.SelectAction;
import com.cynolio.wifi.apple.itunes.control.SendTextAction;
import com.cynolio.wifi.itunes.control.ShuffleAction;
import com.cynolio.wifi.itunes.control.VolumeAction;
import com.cynolio.wifi.itunes.ITunesRemote;
import com.cynolio.wifi.itunes.network.http.daap.Response;
import com.cynolio.wifi.itunes.network.http.daap.Status;
import com.cynolio.wifi.itunes.service.ITunesService;
import com.cynolio.wifi.callbacks.OnPlaylistLoadListener;
import com.cynolio.wifi.callbacks.OnPlaylistsLoadedListener;
import com.cynolio.wifi.callbacks.OnTrackInfoUpdateListener;
import com.cynolio.wifi.callbacks.OnWifiConnectCallback;
import com.cynolio.wifi.callbacks.OnWifiDiscoveryListener;
import com.cynolio.wifi.callbacks.OnWifiImageLoadListener;
import com.cynolio.wifi.callbacks.OnWifiRemoteStateChangeListener;
import com.cynolio.wifi.control.RemoteController;
import com.cynolio.wifi.network.NetInfo;
import com.cynolio.wifi.util.Debug;

import java.util.ArrayList;
import java.util.List;

public class AppleTvWiFiRemote extends WifiRemote implements ITunesRemote {

	public static final String DEFAULT_PAIRING_CODE = "8888";

	/** Background thread on which status updates are handled **/
	private transient HandlerThread statusUpdater = new HandlerThread(
			"iTunesStatusUpdater", Process.THREAD_PRIORITY_BACKGROUND);

	private transient ITunesService iTunesService;
	/**
	 * Shared status object taken from the session in setiTunesService; the handler reads it on the
	 * background thread, and the fast-seek keys and loadImage read it on the caller's thread.
	 */
	private transient Status status;
	private transient RemoteController remoteController;
	private transient OnTrackInfoUpdateListener trackInfoListener;
	private transient OnWifiRemoteStateChangeListener stateListener;

	/**
	 * One TrackInfo changed in place by the status handler and handed out by getCurrentTrack and
	 * the listener callbacks, so holders of it see later updates on the same object.
	 */
	private transient TrackInfo currentTrack = new TrackInfo();
	/**
	 * One state object changed in place by the handler's state case and returned by
	 * getRemoteState, shared like currentTrack.
	 */
	private transient WifiRemoteState currentState = new WifiRemoteState();

	/**
	 * Leaves remoteController null; setCtx must be called before discovery, connect or any key is
	 * sent.
	 */
	public AppleTvWiFiRemote() {

	}

	public AppleTvWiFiRemote(Context ctx) {
		super(ctx);
		initialize(ctx);
	}

	/**
	 * Each call builds a new RemoteController, replacing the previous one along with whatever
	 * state it held.
	 */
	@Override
	public void setCtx(Context ctx) {
		super.setCtx(ctx);
		initialize(ctx);
	}

	/**
	 * Album id whose cover was last applied; it starts null, so the first track message with a
	 * non-empty cover refreshes the cover, because equals against null is false.
	 */
	private transient String showingAlbumId;

	/**
	 * Runs on the statusUpdater looper; the status codes are ordered so that track, cover and
	 * state cases fall through into each other.
	 */
	private class StatusUpdateHandler extends Handler {
		public StatusUpdateHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive while no status is set are dropped without any update or
			// callback.
			if (status != null) {
				switch (msg.what) {
				case Status.UPDATE_PROGRESS:
					// progress only
					break;
				case Status.TRACK:
					// track changed
					currentTrack.setId(status.getTrackName());
					currentTrack.setTrack(status.getTrackName());
					currentTrack.setAlbum(status.getTrackAlbum());
					currentTrack.setArtist(status.getTrackArtist());
					currentTrack.setDuration(status.getProgressTotal());
					currentTrack.setCurrentPosition(status.getProgress());
					if (trackInfoListener != null) {
						// Listener calls are posted to the main-thread handler and not made here,
						// since this method runs on the background status thread.
						remoteController.getMainThreadHandler().post(new Runnable() {
							@Override
							public void run() {
								trackInfoListener.onTrackInfoUpdated(currentTrack);
							}
						});
					}
				// No break above: a track message runs this cover check and then the state update
				// under the state case.
				case Status.COVER: {
					// a cover message always refreshes the cover
					boolean updateCover = msg.what == Status.COVER;
					// A track message falls through into this block, so a track change refreshes the
					// cover only when the album id differs from the one shown and the cover is not
					// empty. A cover message always refreshes it.
					updateCover |= !status.albumId.equals(showingAlbumId)
							&& !status.coverEmpty;

					if (updateCover) {
						// An empty cover clears the bitmap; a non-empty cover with no cached
						// bitmap keeps the old image, but the new album id is still recorded as
						// shown.
						if (status.coverEmpty) {
							currentTrack.setImageBitmap(null);
						} else if (status.coverCache != null) {
							currentTrack.setImageBitmap(status.coverCache);
						}
						showingAlbumId = status.albumId;
						currentTrack.setMetaInfo(status.albumId);
					}
				}
				// Reached by state, track and cover messages. Each of them updates the state and then
				// the position after the switch.
				case Status.STATE:
					// Play status 4 maps to playing; any other value maps to paused.
					currentState.setTrackStatus(status.getPlayStatus() == 4 ? WifiRemoteState.STATUS_PLAYING : WifiRemoteState.STATUS_PAUSED);
					// The cast turns the status volume into the int the state object stores.
					currentState.setVolume((int)status.getVolume());
					// Repeat on (one track or all) maps to MODE_REPEAT; off maps to MODE_SHUFFLE.
					currentState.setRepeatMode(status.getRepeat() != 0 ? WifiRemoteState.MODE_REPEAT : WifiRemoteState.MODE_SHUFFLE);
					currentState.setMuted(status.isMuted());
					// The state listener gets the same shared state object on every post, not a
					// copy.
					if (stateListener != null) {
						remoteController.getMainThreadHandler().post(new Runnable() {
							@Override
							public void run() {
								stateListener.onStateChanged(currentState);
							}
						});
					}
					break;
				// Unknown message codes return here, so they neither move the position nor notify
				// the track listener.
				default:
					return;
				}
				// A progress message skips straight to this point, so only the position and
				// a track-info callback change.
				currentTrack.setCurrentPosition(status.getProgress());
				if (trackInfoListener != null) {
					remoteController.getMainThreadHandler().post(new Runnable() {
						@Override
						public void run() {
							trackInfoListener.onTrackInfoUpdated(currentTrack);
						}
					});
				}
			}
		}
	};

	/**
	 * The handler built from the context's main looper becomes the controller's main-thread
	 * handler, where every listener callback in this class is posted.
	 */
	private void initialize(final Context ctx) {
		remoteController = new RemoteController(this, new Handler(ctx.getMainLooper()));
	}

	public ITunesService getiTunesService() {
		return iTunesService;
	}

	/**
	 * The isAlive check starts the HandlerThread only on the first call, since starting a thread
	 * twice throws; getLooper then blocks until that thread's looper is ready. Each call makes a
	 * new handler on the same looper and binds it to the session's status.
	 */
	public void setiTunesService(ITunesService iTunesService) {
		this.iTunesService = iTunesService;
		if (!statusUpdater.isAlive())
			statusUpdater.start();
		StatusUpdateHandler statusHandler = new StatusUpdateHandler(
				statusUpdater.getLooper());
		// Asks the session for its single shared status, bound to the new handler.
		status = iTunesService.getLibrary().getSession()
				.singletonStatus(statusHandler);
		Debug.e("setiTunesService", "status != null:" + (status != null));
		status.updateHandler(statusHandler);
		// A track message forces a full initial refresh of track, cover and state through the
		// fall-through chain.
		statusHandler.sendEmptyMessage(Status.TRACK);
	}

	public Status getiTunesStatus() {
		return status;
	}

	/**
	 * Maps one browse response to a folder: miid gives the id, minm the title, and mimc is shown
	 * as the subtitle text, so a count of 12 becomes "12". The child and track lists start empty.
	 */
	public WifiFolder toWiFiFolder(Response folder) {
		WifiFolder wifiFolder = new WifiFolder();

		wifiFolder.setId(String.valueOf(folder.getNumberLong("miid")));
		wifiFolder.setTitle(folder.getString("minm"));
		wifiFolder.setSubtitle(String.valueOf(folder.getNumberLong("mimc")));
		wifiFolder.setChildFolders(new ArrayList<WifiFolder>());
		wifiFolder.setTracks(new ArrayList<TrackInfo>());

		return wifiFolder;
	}

	/**
	 * Builds a folder titled "Now playing" from track responses. astm is divided by 1000 for the
	 * duration, so 215000 becomes 215, and every track path is set to an empty string.
	 */
	public WifiFolder toWiFiFolder(String id, List<Response> tracks) {
		WifiFolder wifiFolder = new WifiFolder();
		ArrayList<TrackInfo> trackInfos = new ArrayList<TrackInfo>();

		wifiFolder.setId(id);
		wifiFolder.setTitle("Now playing");

		for (Response track : tracks) {
			TrackInfo trackInfo = new TrackInfo();
			trackInfo.setId(track.getNumber("miid").toString());
			trackInfo.setTrack(track.getString("minm"));
			trackInfo.setArtist(track.getString("asar"));
			trackInfo.setDuration((int) track.getNumberLong("astm") / 1000);
			trackInfo.setTrackPath("");
			trackInfos.add(trackInfo);
		}
		wifiFolder.setTracks(trackInfos);
		wifiFolder.setChildFolders(new ArrayList<WifiFolder>());
		return wifiFolder;
	}

	/**
	 * Starts the controller if it is idle, then queues a DiscoverAction that carries network info
	 * built from the given context.
	 */
	@Override
	public void discoverDevices(Context ctx, OnWifiDiscoveryListener listener) {
		if (!remoteController.isRunning())
			remoteController.start();
		executeAction(new DiscoverAction(listener, new NetInfo(ctx)));
	}

	/**
	 * Interrupts only a running controller; when it is stopped, nothing happens.
	 */
	@Override
	public void stopDeviceDiscovery() {
        if (remoteController.isRunning()) {
            remoteController.interruptAction(DiscoverAction.class);
        }
	}

    /**
     * Same pattern as stopDeviceDiscovery, aimed at a pending ConnectAction.
     */
    @Override
    public void stopDeviceConnection() {
        if (remoteController.isRunning()) {
            remoteController.interruptAction(ConnectAction.class);
        }
    }

    /**
     * Loads nothing itself: covers arrive through status messages and land on currentTrack. This
     * only reports the holding object back when the status has a cover, and never calls the
     * listener otherwise.
     */
    @Override
	public void loadImage(ImageHoldingObject holdingImage,
			OnWifiImageLoadListener listener) {
		if (!status.coverEmpty) {
			listener.onImageLoaded(holdingImage);
		}
	}

	@Override
	public void connect(OnWifiConnectCallback callback) {
        if (!remoteController.isRunning())
            remoteController.start();
		executeAction(new ConnectAction(callback));
	}

	/**
	 * Counts as connected only when a service, its library and a status exist and that status is
	 * not destroyed.
	 */
	@Override
	public boolean isConnected() {
		return iTunesService != null && iTunesService.getLibrary() != null && getiTunesStatus() != null && !getiTunesStatus().isDestroyed();
	}

	/**
	 * Does nothing when no service has been set; otherwise purges every status the session holds.
	 */
	@Override
	public void disconnect() {
		if (iTunesService != null)
			iTunesService.getLibrary().getSession().purgeAllStatus();
	}

	/**
	 * Linear scan over a list that getSupportedFeatures rebuilds on each call.
	 */
	@Override
	public boolean isFeatureSupported(WifiFeature feature) {
		for (WifiFeature supportedFeature : getSupportedFeatures()) {
			if (supportedFeature.equals(feature)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks every WifiFeature value and keeps only those named in the switch; any feature not
	 * listed falls out of the switch and is left out of the result.
	 */
	@Override
	public ArrayList<WifiFeature> getSupportedFeatures() {
		ArrayList<WifiFeature> supportedFeatures = new ArrayList<WifiFeature>();
		for (WifiFeature feature : WifiFeature.values()) {
			switch (feature) {
			case KEY_PLAY:
			case KEY_PAUSE:
			case KEY_MUTE:
			case KEY_NEXT_TRACK:
			case KEY_PREV_TRACK:
			case KEY_VOLUME_UP:
			case KEY_VOLUME_DOWN:
			case SET_SPECIFIC_VOLUME:
			case GET_ALL_PLAYLISTS:
			case GET_CURRENT_PLAYLIST:
			case GET_CURRENT_TRACK:
			case TOGGLE_CROSSFADE:
			case PLAY_SPECIFIC_TRACK:
			case MODE_REPEAT:
			case MODE_SHUFFLE:
			case SEEK_TO_TRACK_POSITION:
			case SET_FAVORITE_TRACK:
			case UPDATE_CURRENT_TRACK_INFO:
			case GET_REMOTE_STATE:
			case KEY_ARROW_DOWN:
			case KEY_ARROW_LEFT:
			case KEY_ARROW_RIGHT:
			case KEY_ARROW_UP:
			case KEY_SELECT:
			case KEY_HOME:
			case KEY_MENU:
			case SEND_STRING_TEXT:
				supportedFeatures.add(feature);
			}
		}
		return supportedFeatures;
	}

	@Override
	public void setVolume(int vol) {
		executeAction(new VolumeAction(vol));
	}

	/**
	 * Starts at the root listing; browse then opens a chosen folder with BrowseAction.
	 */
	@Override
	public void getAllPlaylists(OnPlaylistsLoadedListener callback) {
		executeAction(new BrowseRootAction(callback));
	}

	@Override
	public void browse(WifiFolder wifiFolder,
			OnPlaylistLoadListener playlistLoadListener) {
		executeAction(new BrowseAction(playlistLoadListener, wifiFolder));
	}

	@Override
	public void getCurrentPlaylist(
			OnPlaylistLoadListener playlistLoadedListener) {
		executeAction(new GetPlaylistAction(playlistLoadedListener));
	}

	@Override
	public void toggleCrossfade() {

	}

	@Override
	public void toggleFullscreen() {
	}

	/**
	 * Returns the live shared instance that the status handler keeps updating.
	 */
	@Override
	public TrackInfo getCurrentTrack() {
		return currentTrack;
	}

	@Override
	public void scrollAspectRatio() {

	}

	/**
	 * Null keys are ignored. KEY_PLAY and KEY_PAUSE send the same PlayPauseAction with no track,
	 * and repeat and shuffle send their actions without reading the current mode.
	 */
	@Override
	public void sendButtonKey(WifiFeature clickedKey) {
		if (clickedKey == null)
			return;
		switch (clickedKey) {
		case KEY_PLAY:
			executeAction(new PlayPauseAction(null));
			break;
		case KEY_PAUSE:
			executeAction(new PlayPauseAction(null));
			break;
		case KEY_MUTE:
			executeAction(new MuteAction());
			break;
		case KEY_NEXT_TRACK:
			executeAction(new NextAction());
			break;
		case KEY_PREV_TRACK:
			executeAction(new PreviousAction());
			break;
		case KEY_VOLUME_DOWN:
			executeAction(new VolumeAction(VolumeAction.VolumeDirection.DOWN));
			break;
		case KEY_VOLUME_UP:
			executeAction(new VolumeAction(VolumeAction.VolumeDirection.UP));
			break;
		case MODE_REPEAT:
			executeAction(new RepeatAction());
			break;
		case MODE_SHUFFLE:
			executeAction(new ShuffleAction());
			break;
		case KEY_ARROW_DOWN:
			// The arrow codes are up 1, left 2, down 3 and right 4, the same mapping used in
			// sendExtraKey.
			executeAction(new ArrowAction(3));
			break;
		case KEY_ARROW_LEFT:
			executeAction(new ArrowAction(2));
			break;
		case KEY_ARROW_RIGHT:
			executeAction(new ArrowAction(4));
			break;
		case KEY_ARROW_UP:
			executeAction(new ArrowAction(1));
			break;
		case KEY_SELECT:
			executeAction(new SelectAction());
			break;
		case KEY_MENU:
			executeAction(new MenuAction());
			break;
		case KEY_HOME:
			executeAction(new HomeAction());
			break;
        // Fast-forward reads the current play status: at 5 it sends play/pause, and for any other
        // value it sends a fine seek of +1. Fast-backward does the same with status 6 and -1.
        case KEY_FAST_FORWARD:
            if(status.getPlayStatus() == 5) {
                executeAction(new PlayPauseAction(null));
            } else {
                executeAction(new FineSeekAction(1));
            }
            break;
        case KEY_FAST_BACKWARD:
            if(status.getPlayStatus() == 6) {
                executeAction(new PlayPauseAction(null));
            } else {
                executeAction(new FineSeekAction(-1));
            }
            break;

		}
	}

	@Override
	public void setModeRepeat() {
		executeAction(new RepeatAction());
	}

	@Override
	public void setModeShuffle() {
		executeAction(new ShuffleAction());
	}

	@Override
	public void setUnitVolume(String unitName, int vol) {

	}

	/**
	 * Unlike the key handlers, which pass null, this gives PlayPauseAction the chosen track.
	 */
	@Override
	public void playTrack(TrackInfo trackInfo) {
		executeAction(new PlayPauseAction(trackInfo));
	}

	@Override
	public void sendKeyboardKey(char character) {

	}

	@Override
	public void seek(int progress) {
		// The progress value goes straight to SeekAction with no range check here.
		executeAction(new SeekAction(progress));
	}

	@Override
	public void setBass(int newValue) {

	}

	@Override
	public void setTreble(int newValue) {

	}

	@Override
	public void setBalance(int newValue) {

	}

	/**
	 * Only one track listener is kept; registering a new one replaces the old.
	 */
	@Override
	public void registerTrackInfoUpdates(
			OnTrackInfoUpdateListener trackInfoListener) {
		this.trackInfoListener = trackInfoListener;
	}

	/**
	 * Clears the stored listener whatever argument is passed, even if it is not the registered
	 * one.
	 */
	@Override
	public void unregisterTrackInfoUpdates(
			OnTrackInfoUpdateListener trackInfoListener) {
		this.trackInfoListener = null;
	}

	@Override
	public void sendText(String txt) {
		executeAction(new SendTextAction(txt));
	}

	@Override
	public WifiRemoteState getRemoteState() {
		return currentState;
	}

	/**
	 * Holds a single state listener; a second registration replaces the first.
	 */
	@Override
	public void registerWifiStateUpdates(
			OnWifiRemoteStateChangeListener stateChangeListener) {
		this.stateListener = stateChangeListener;
	}

	/**
	 * Clears the state listener no matter which listener is passed.
	 */
	@Override
	public void unregisterWifiStateUpdates(
			OnWifiRemoteStateChangeListener stateChangeListener) {
		this.stateListener = null;
	}

	/**
	 * Returns a new empty list on each call, so no extra keys are offered beyond the feature keys.
	 */
	@Override
	public List<WifiExtraKey> getExtraKeys() {
		return new ArrayList<WifiExtraKey>();
	}

	/**
	 * Starts from the superclass key and changes only the type or range. Seek becomes a slider,
	 * shuffle and repeat become toggles, and specific volume becomes a 0 to 100 slider. Every
	 * other feature keeps the base settings.
	 */
	@Override
	public WifiExtraKey getExtraKeyForFeature(WifiFeatureExtraKey feature) {
		WifiExtraKey extraKeyForFeature = super
				.getExtraKeyForFeature(feature);
		switch (feature) {
			case KEY_PLAY:
				break;
			case KEY_PAUSE:
				break;
			case KEY_MUTE:
				break;
			case KEY_NEXT_TRACK:
				break;
			case KEY_PREV_TRACK:
				break;
			case KEY_VOLUME_DOWN:
				break;
			case KEY_VOLUME_UP:
				break;
			case SEEK_TO_TRACK_POSITION: {
				extraKeyForFeature.setType(WifiExtraKey.Type.SLIDER);
				break;
			}
			case MODE_SHUFFLE: {
				extraKeyForFeature.setType(WifiExtraKey.Type.TOGGLE);
				break;
			}
			case MODE_REPEAT: {
				extraKeyForFeature.setType(WifiExtraKey.Type.TOGGLE);
				break;
			}
			case SET_SPECIFIC_VOLUME: {
				extraKeyForFeature.setMinValue(0);
				extraKeyForFeature.setMaxValue(100);
				extraKeyForFeature.setType(WifiExtraKey.Type.SLIDER);
				break;
			}
		}
		return extraKeyForFeature;
	}

	/**
	 * A null key, or an id with no matching feature, is ignored. For slider keys the key's value
	 * is passed on: seek position to SeekAction, volume level to VolumeAction.
	 */
	@Override
	public void sendExtraKey(WifiExtraKey keyToSend) {
		if (keyToSend == null) return;
		WifiFeatureExtraKey featureExtraKey = WifiFeatureExtraKey
				.getExtraKeyForId(keyToSend.getId());
		if (featureExtraKey == null) return;
		switch (featureExtraKey) {
		case KEY_PLAY:
			executeAction(new PlayPauseAction(null));
			break;
		case KEY_PAUSE:
			executeAction(new PlayPauseAction(null));
			break;
		case KEY_MUTE:
			executeAction(new MuteAction());
			break;
		case KEY_NEXT_TRACK:
			executeAction(new NextAction());
			break;
		case KEY_PREV_TRACK:
			executeAction(new PreviousAction());
			break;
		case KEY_VOLUME_DOWN:
			executeAction(new VolumeAction(VolumeAction.VolumeDirection.DOWN));
			break;
		case KEY_VOLUME_UP:
			executeAction(new VolumeAction(VolumeAction.VolumeDirection.UP));
			break;
		case SEEK_TO_TRACK_POSITION:
			executeAction(new SeekAction(keyToSend.getValue()));
			break;
		case MODE_SHUFFLE:
			executeAction(new ShuffleAction());
			break;
		case MODE_REPEAT:
			executeAction(new RepeatAction());
			break;
		case KEY_ARROW_DOWN:
			executeAction(new ArrowAction(3));
			break;
		case KEY_ARROW_LEFT:
			executeAction(new ArrowAction(2));
			break;
		case KEY_ARROW_RIGHT:
			executeAction(new ArrowAction(4));
			break;
		case KEY_ARROW_UP:
			executeAction(new ArrowAction(1));
			break;
		case KEY_SELECT:
			executeAction(new SelectAction());
			break;
		case KEY_MENU:
			executeAction(new MenuAction());
			break;
		case KEY_HOME:
			executeAction(new HomeAction());
			break;
        case SET_SPECIFIC_VOLUME:
            executeAction(new VolumeAction(keyToSend.getValue()));
            break;
        // Same play-status test as in sendButtonKey: 5 toggles play/pause, and any other value
        // seeks forward by a fine step of +1.
        case KEY_FAST_FORWARD:
            if(status.getPlayStatus() == 5) {
                executeAction(new PlayPauseAction(null));
            } else {
                executeAction(new FineSeekAction(1));
            }
            break;
        // Mirrors fast-forward: status 6 toggles play/pause, and any other value seeks back by a
        // fine step of -1.
        case KEY_FAST_BACKWARD:
            if(status.getPlayStatus() == 6) {
                executeAction(new PlayPauseAction(null));
            } else {
                executeAction(new FineSeekAction(-1));
            }
            break;
        }
	}

    /**
     * Returns null rather than a list, so callers have to check for null before they iterate.
     */
    @Override
    public List<WifiUnit> getAvailableUnits() {
        return null;
    }
}
