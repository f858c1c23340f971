/*
 * Adapts an iTunes-style library session to the app's generic WifiRemote interface. Commands such
 * as discovery, connection, playback keys, volume, seeking and browsing are wrapped in action
 * objects and passed to executeAction, with discovery and connect first starting the
 * RemoteController. Once setiTunesService supplies a service, a Status object obtained from its
 * session posts change messages to a background HandlerThread. There StatusUpdateHandler copies
 * the status into the shared currentTrack and currentState objects and re-posts listener callbacks
 * to the controller's main-thread handler. Status-backed methods need setiTunesService to have run
 * first.
 */
package com.cynolio.wifi.itunes;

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
import com.cynolio.wifi.callbacks.OnPlaylistLoadListener;
import com.cynolio.wifi.callbacks.OnPlaylistsLoadedListener;
import com.cynolio.wifi.callbacks.OnTrackInfoUpdateListener;
import com.cynolio.wifi.callbacks.OnWifiConnectCallback;
import com.cynolio.wifi.callbacks.OnWifiDiscoveryListener;
import com.cynolio.wifi.callbacks.OnWifiImageLoadListener;
import com.cynolio.wifi.callbacks.OnWifiRemoteStateChangeListener;
import com.cynolio.wifi.control.RemoteController;
import com.cynolio.wifi.itunes.control.BrowseAction;
import com.cynolio.wifi.itunes.control.BrowseRootAction;
import com.cynolio.wifi.itunes.control.ConnectAction;
import com.cynolio.wifi.itunes.control.DiscoverAction;
import com.cynolio.wifi.itunes.control.FineSeekAction;
import com.cynolio.wifi.itunes.control.GetPlaylistAction;
import com.cynolio.wifi.itunes.control.MuteAction;
import com.cynolio.wifi.itunes.control.NextAction;
import com.cynolio.wifi.itunes.control.PlayPauseAction;
import com.cynolio.wifi.itunes.control.PreviousAction;
import com.cynolio.wifi.itunes.control.RepeatAction;
import com.cynolio.wifi.itunes.control.SeekAction;
import com.cynolio.wifi.itunes.control.ShuffleAction;
import com.cynolio.wifi.itunes.control.VolumeAction;
import com.cynolio.wifi.itunes.network.http.daap.Response;
import com.cynolio.wifi.itunes.network.http.daap.Status;
import com.cynolio.wifi.itunes.service.ITunesService;
import com.cynolio.wifi.network.NetInfo;
import com.cynolio.wifi.util.Debug;

import java.util.ArrayList;
import java.util.List;

/**
 * Features not backed by the iTunes protocol are implemented as empty methods or empty results.
 */
public class ITunesWiFiRemote extends WifiRemote implements ITunesRemote {
    /*Default pairing code for iTunes.*/
    public static final String DEFAULT_PAIRING_CODE = "8888";

    /**
     * Built only by initialize, so after the no-arg constructor it stays null until setCtx is
     * called; discovery, connect and the stop methods dereference it.
     */
    private transient RemoteController remoteController;
    /**
     * All fields are transient, so they are skipped by Java serialization and must be rebuilt
     * through setCtx and setiTunesService.
     */
    private transient ITunesService iTunesService;
    /**
     * Null until setiTunesService runs; key handlers, loadImage and the status handler read it.
     */
    private transient Status status;
    /**
     * A Java thread can be started only once, so setiTunesService checks isAlive before starting
     * it and reuses its looper on later calls.
     */
    private transient HandlerThread statusUpdater = new HandlerThread("iTunesStatusUpdater", Process.THREAD_PRIORITY_BACKGROUND);
    /**
     * A single mutable instance that the status handler updates in place and hands to the track
     * listener, so callers hold a live view rather than a snapshot.
     */
    private transient TrackInfo currentTrack = new TrackInfo();

    /**
     * Album id whose cover was last applied to currentTrack; used by the handler to avoid
     * reassigning the cover on every update.
     */
    private transient String showingAlbumId;
    /**
     * Only one listener of each kind is held; registering another replaces the previous one.
     */
    private transient OnTrackInfoUpdateListener trackInfoListener;
    private transient OnWifiRemoteStateChangeListener stateListener;
    private transient WifiRemoteState currentState = new WifiRemoteState();

    public ITunesWiFiRemote(Context ctx) {
        super(ctx);
        initialize(ctx);
    }

    /**
     * Leaves the controller unbuilt; setCtx must follow before any controller-backed call.
     */
    public ITunesWiFiRemote() {
    }

    @Override
    public void setCtx(Context ctx) {
        super.setCtx(ctx);
        initialize(ctx);
    }

    /**
     * The controller receives a handler on the context's main looper, which the status handler
     * later uses to deliver callbacks on the UI thread.
     */
    private void initialize(Context ctx) {
        remoteController = new RemoteController(this, new Handler(ctx.getMainLooper()));
    }


    public ITunesService getiTunesService() {
        return iTunesService;
    }

    /**
     * Repeated calls create a fresh StatusUpdateHandler each time, all on the same background
     * looper.
     */
    public void setiTunesService(ITunesService iTunesService) {
        this.iTunesService = iTunesService;
        if (!statusUpdater.isAlive()){
            statusUpdater.start();
        }

        // getLooper blocks until the just-started thread has prepared its looper, so the handler
        // is never built on a null looper.
        Handler statusUpdateHandler = new StatusUpdateHandler(statusUpdater.getLooper());
        status = iTunesService.getLibrary().getSession().singletonStatus(statusUpdateHandler);
        Debug.e("setiTunesService", "status != null:" +(status!=null));
        // The status is dereferenced without a check, so a null from singletonStatus fails here
        // after being logged above.
        status.updateHandler(statusUpdateHandler);
        // A track message forces an initial full refresh of track, cover and state without waiting
        // for the first change from the server.
        statusUpdateHandler.sendEmptyMessage(Status.TRACK);
    }

    public Status getiTunesStatus() {
        return status;
    }

    /**
     * Maps one container response into an empty folder whose id, title and subtitle come from the
     * tags "miid", "minm" and "mimc"; the subtitle holds the numeric "mimc" value as text.
     */
    public WifiFolder toWiFiFolder(Response response) {
        WifiFolder folder = new WifiFolder();
        folder.setId(String.valueOf(response.getNumberLong("miid")));
        folder.setTitle(response.getString("minm"));
        folder.setSubtitle(String.valueOf(response.getNumberLong("mimc")));
        // Empty lists rather than null let later browsing add children and tracks without null
        // checks.
        folder.setChildFolders(new ArrayList<WifiFolder>());
        folder.setTracks(new ArrayList<TrackInfo>());
        return folder;
    }

    /**
     * Builds a flat folder of tracks from container items, titled "Now playing" whatever the path,
     * with the path kept as its id.
     */
    public WifiFolder toWiFiFolder(String folderPath, List<Response> containerItemResponses) {
        WifiFolder folder = new WifiFolder();
        ArrayList<TrackInfo> tracks = new ArrayList<TrackInfo>();
        folder.setId(folderPath);
        folder.setTitle("Now playing");

        for (Response response : containerItemResponses) {
            TrackInfo track = new TrackInfo();
            track.setId(response.getNumber("miid").toString());
            track.setTrack(response.getString("minm"));
            track.setArtist(response.getString("asar"));
            // The cast binds before the division, so the long is narrowed to int first and then
            // divided; a value of 245000 becomes 245.
            track.setDuration((int) response.getNumberLong("astm") / 1000);
            // Tracks built here carry an empty path rather than null.
            track.setTrackPath("");
            tracks.add(track);
        }
        folder.setTracks(tracks);
        folder.setChildFolders(new ArrayList<WifiFolder>());
        return folder;
    }


    /**
     * Discovery and connect are the only entry points that start the controller; other commands
     * assume it is already running.
     */
    @Override
    public void discoverDevices(Context ctx, OnWifiDiscoveryListener listener) {
        if (!remoteController.isRunning()) {
            remoteController.start();
        }
        executeAction(new DiscoverAction(listener, new NetInfo(ctx)));
    }

    @Override
    public void stopDeviceDiscovery() {
        if (remoteController.isRunning()) {
            Debug.e("MAIN", "STOPPING DISCOVERY");
            remoteController.interruptAction(DiscoverAction.class);
        }
    }

    @Override
    public void stopDeviceConnection() {
        if (remoteController.isRunning()) {
            remoteController.interruptAction(ConnectAction.class);
        }
    }

    /**
     * The listener is called back only when the status reports a cover, with the same holder
     * object it was given; with no cover it is never called.
     */
    @Override
    public void loadImage(ImageHoldingObject imageHoldingObject, OnWifiImageLoadListener listener) {
        if (!status.coverEmpty) {
            listener.onImageLoaded(imageHoldingObject);
        }

    }

    @Override
    public void connect(OnWifiConnectCallback listener) {
        if (!remoteController.isRunning()) {
            remoteController.start();
        }
        executeAction(new ConnectAction(listener));
    }


    /**
     * Every link from service to library to status must be present and the status not destroyed; a
     * fresh remote with no service returns false.
     */
    @Override
    public boolean isConnected() {
        return iTunesService != null && iTunesService.getLibrary() != null && getiTunesStatus() != null && !getiTunesStatus().isDestroyed();
    }

    /**
     * Only the session's statuses are purged; the controller and background thread keep running.
     */
    @Override
    public void disconnect() {
        if (iTunesService != null) {
            iTunesService.getLibrary().getSession().purgeAllStatus();
        }
    }

    /**
     * Linear scan over a freshly built list, so each call rebuilds the supported set.
     */
    @Override
    public boolean isFeatureSupported(WifiFeature feature) {
        List<WifiFeature> features = getSupportedFeatures();
        for (WifiFeature supportedFeature : features) {
            if (supportedFeature.equals(feature)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ArrayList<WifiFeature> getSupportedFeatures() {
        ArrayList<WifiFeature> supportFeatures = new ArrayList<WifiFeature>();

        // Iterating the enum values keeps the result in the enum's declaration order; listed cases
        // fall into the default break after adding.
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
                    supportFeatures.add(feature);
                default:
                    break;
            }
        }
        return supportFeatures;
    }

    @Override
    public void setVolume(int level) {
        executeAction(new VolumeAction(level));
    }

    @Override
    public void getAllPlaylists(OnPlaylistsLoadedListener listener) {
        executeAction(new BrowseRootAction(listener));
    }
    @Override
    public void browse(WifiFolder parent, OnPlaylistLoadListener listener) {
        executeAction(new BrowseAction(listener, parent));
    }

    @Override
    public void getCurrentPlaylist(OnPlaylistLoadListener listener) {
        executeAction(new GetPlaylistAction(listener));
    }

    @Override
    public TrackInfo getCurrentTrack() {
        return currentTrack;
    }

    /**
     * A null feature, or any feature outside the cases below, is ignored.
     */
    @Override
    public void sendButtonKey(WifiFeature featureSupported) {

        if (featureSupported != null) {
            switch (featureSupported) {
                // Play and pause both send the same PlayPauseAction with no track, so either key
                // toggles playback.
                case KEY_PLAY:
                case KEY_PAUSE:
                    executeAction(new PlayPauseAction(null));
                    break;
                case KEY_MUTE:
                    executeAction(new MuteAction());
                    break;
                case MODE_REPEAT:
                    executeAction(new RepeatAction());
                    break;
                case MODE_SHUFFLE:
                    executeAction(new ShuffleAction());
                    break;
                case KEY_NEXT_TRACK:
                    executeAction(new NextAction());
                    break;
                case KEY_PREV_TRACK:
                    executeAction(new PreviousAction());
                    break;
                case KEY_VOLUME_UP:
                    executeAction(new VolumeAction(VolumeAction.VolumeDirection.UP));
                    break;
                case KEY_VOLUME_DOWN:
                    executeAction(new VolumeAction(VolumeAction.VolumeDirection.DOWN));
                    break;
                case KEY_FAST_FORWARD:
                    // With play status 5 the key toggles play/pause instead of stepping the
                    // position; any other status sends a forward fine seek of 1.
                    if (status.getPlayStatus() == 5) {
                        executeAction(new PlayPauseAction(null));
                    } else {
                        executeAction(new FineSeekAction(1));
                    }
                    break;
                case KEY_FAST_BACKWARD:
                    // Mirrors the forward case: status 6 toggles play/pause, otherwise a fine seek
                    // of -1 is sent.
                    if (status.getPlayStatus() == 6) {
                        executeAction(new PlayPauseAction(null));
                    } else {
                        executeAction(new FineSeekAction(-1));
                    }
                    break;
            }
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

    /**
     * Fullscreen, keyboard, text and crossfade have no iTunes counterpart here and do nothing.
     */
    @Override
    public void toggleFullscreen() {
    }


    @Override
    public void sendKeyboardKey(char key) {
    }

    @Override
    public void sendText(String key) {
    }


    @Override
    public void playTrack(TrackInfo track) {
        // Passing a track makes PlayPauseAction target that track instead of the null used by the
        // play and pause keys.
        executeAction(new PlayPauseAction(track));
    }

    @Override
    public void toggleCrossfade() {
    }

    @Override
    public void seek(int seekValue) {
        executeAction(new SeekAction(seekValue));
    }

    @Override
    public void registerTrackInfoUpdates(OnTrackInfoUpdateListener listener) {
        trackInfoListener = listener;
    }

    @Override
    public void unregisterTrackInfoUpdates(OnTrackInfoUpdateListener listener) {
        // Clears whichever listener is held, regardless of the argument passed in.
        trackInfoListener = null;
    }

    @Override
    public WifiRemoteState getRemoteState() {
        // Returns the shared state object that the status handler mutates, not a copy.
        return currentState;
    }

    @Override
    public void registerWifiStateUpdates(OnWifiRemoteStateChangeListener listener) {
        this.stateListener = listener;
    }

    @Override
    public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener listener) {
        // As with track updates, the argument is not compared against the held listener.
        this.stateListener = null;
    }

    @Override
    public List<WifiExtraKey> getExtraKeys() {
        return new ArrayList<WifiExtraKey>();
    }

    /**
     * Starts from the superclass key and only adjusts its type and range; features outside the
     * cases are returned as the superclass built them.
     */
    @Override
    public WifiExtraKey getExtraKeyForFeature(WifiFeatureExtraKey feature) {
        WifiExtraKey key = super.getExtraKeyForFeature(feature);

        switch (feature){
            case SET_SPECIFIC_VOLUME:
                key.setType(WifiExtraKey.Type.SLIDER);
                // Volume is offered as a 0 to 100 slider, matching the value later passed to
                // VolumeAction by sendExtraKey.
                key.setMinValue(0);
                key.setMaxValue(100);
                break;
            case MODE_REPEAT:
                key.setType(WifiExtraKey.Type.TOGGLE);
                break;
            case MODE_SHUFFLE:
                key.setType(WifiExtraKey.Type.TOGGLE);
                break;
            case SEEK_TO_TRACK_POSITION:
                // No range is set for the seek slider here, so it keeps whatever the superclass
                // key holds.
                key.setType(WifiExtraKey.Type.SLIDER);
                break;
        }
        return key;
    }

    @Override
    public void sendExtraKey(WifiExtraKey extraKey) {
        if (extraKey != null){
            // The key's id is resolved back to a feature; a null key or an id with no matching
            // feature is ignored.
            WifiFeatureExtraKey feature = WifiFeatureExtraKey.getExtraKeyForId(extraKey.getId());
            if (feature != null){
                switch (feature){
                    // Same play-status rule as sendButtonKey: status 6 toggles play/pause,
                    // otherwise a backward fine seek.
                    case KEY_FAST_BACKWARD:
                        if (status.getPlayStatus() == 6) {
                            executeAction(new PlayPauseAction(null));
                        } else {
                            executeAction(new FineSeekAction(-1));
                        }
                        break;
                    case KEY_FAST_FORWARD:
                        if (status.getPlayStatus() == 5) {
                            executeAction(new PlayPauseAction(null));
                        } else {
                            executeAction(new FineSeekAction(1));
                        }
                        break;
                    case KEY_PAUSE:
                        executeAction(new PlayPauseAction(null));
                        break;
                    case KEY_NEXT_TRACK:
                        executeAction(new NextAction());
                        break;
                    case KEY_PLAY:
                        executeAction(new PlayPauseAction(null));
                        break;
                    case KEY_MUTE:
                        executeAction(new MuteAction());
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
                    case SET_SPECIFIC_VOLUME:
                        // The slider's current value is passed straight through as the target
                        // volume.
                        executeAction(new VolumeAction(extraKey.getValue()));
                        break;
                    case SEEK_TO_TRACK_POSITION:
                        // The slider value becomes the seek target, as in seek(int).
                        executeAction(new SeekAction(extraKey.getValue()));
                        break;
                }
            }
        }
    }

    @Override
    public List<WifiUnit> getAvailableUnits() {
        // Callers receive null, not an empty list, so they must check before iterating.
        return null;
    }

    /**
     * Bass, treble, balance, per-unit volume and aspect ratio are no-ops for this remote.
     */
    @Override
    public void setBass(int bassValue) {
    }

    @Override
    public void setTreble(int trebleValue) {
    }

    @Override
    public void setBalance(int balanceValue) {
    }

    @Override
    public void setUnitVolume(String unitDid, int unitVolume) {
    }

    @Override
    public void scrollAspectRatio() {
    }

    /**
     * An inner class, so it reads and writes the outer remote's status, currentTrack, currentState
     * and listener fields from the background thread.
     */
    private class StatusUpdateHandler extends Handler{
        StatusUpdateHandler (Looper looper){
            super (looper);
        }

        /**
         * Messages arrive on the background "iTunesStatusUpdater" looper, so listener callbacks
         * are re-posted to the main thread handler. Codes other than those of Status return without
         * touching the track or state.
         */
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive before a status exists are dropped without any update.
            if (status != null) {
                switch (msg.what) {
                    // A progress update does nothing in the switch but still reaches the progress
                    // update and track listener post below the switch.
                    case Status.UPDATE_PROGRESS:
                        break;
                    // A track change deliberately falls through into the cover and then the state
                    // case, so it also re-checks the cover and republishes the remote state. Keep
                    // the cases in this order and without breaks, or those later steps are skipped.
                    case Status.TRACK:
                        // The track name fills both the id and the title, so two tracks with the
                        // same name share an id.
                        currentTrack.setId(status.getTrackName());
                        currentTrack.setTrack(status.getTrackName());
                        currentTrack.setAlbum(status.getTrackAlbum());
                        currentTrack.setArtist(status.getTrackArtist());
                        // Duration and position come from the status progress values rather than
                        // from a track response.
                        currentTrack.setDuration(status.getProgressTotal());
                        currentTrack.setCurrentPosition(status.getProgress());
                        // The track listener may be notified twice for a track change: here with
                        // full metadata and again after the switch with the refreshed position.
                        if (trackInfoListener != null) {
                            remoteController.getMainThreadHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    trackInfoListener.onTrackInfoUpdated(currentTrack);
                                }
                            });
                        }
                    // Reached directly for a cover message or by fall-through from a track change.
                    // The cover is compared by album id so it is not reassigned on every tick.
                    case Status.COVER:
                        // status.albumId is dereferenced here, so it must be non-null whenever a
                        // track or cover message arrives. showingAlbumId starts null, so the first
                        // album with a cover always counts as changed.
                        boolean albumHasChanged = !status.albumId.equals(showingAlbumId) && !status.coverEmpty;
                        // The cover is refreshed on a cover message or when another album with a cover is playing.
                        if (msg.what == Status.COVER || albumHasChanged) {
                            // An empty cover clears the bitmap; a non-empty cover with no cached
                            // bitmap leaves the previous bitmap in place while still recording the
                            // new album id below.
                            if (status.coverEmpty) {
                                currentTrack.setImageBitmap(null);
                            } else if (status.coverCache != null) {
                                currentTrack.setImageBitmap(status.coverCache);
                            }
                            // Example: showing "A", status album "B" with a cover, track message
                            // arrives; albumHasChanged is true, the cached bitmap is applied and
                            // showingAlbumId becomes "B", so the next track tick for "B" skips
                            // this block.
                            showingAlbumId = status.albumId;
                            currentTrack.setMetaInfo(status.albumId);
                        }
                    // A state message only refreshes play state, volume, repeat mode and mute. It
                    // is also the landing point for track and cover messages.
                    case Status.STATE:
                        // Play status 4 maps to playing, and every other value maps to paused.
                        currentState.setTrackStatus(status.getPlayStatus() == 4 ? WifiRemoteState.STATUS_PLAYING : WifiRemoteState.STATUS_PAUSED);
                        // The status volume is narrowed to int before being stored.
                        currentState.setVolume((int) status.getVolume());
                        // Repeat on (one track or all) maps to MODE_REPEAT, off to MODE_SHUFFLE.
                        currentState.setRepeatMode(status.getRepeat() != 0 ? WifiRemoteState.MODE_REPEAT : WifiRemoteState.MODE_SHUFFLE);
                        currentState.setMuted(status.isMuted());
                        if (stateListener != null) {
                            remoteController.getMainThreadHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    stateListener.onStateChanged(currentState);
                                }
                            });
                        }
                        break;
                    default:
                        return;
                }
                // Reached after progress, track, cover and state messages; the position is
                // refreshed and the listener notified for each of them.
                currentTrack.setCurrentPosition(status.getProgress());
                if (trackInfoListener != null) {
                    // The posted runnable passes the shared currentTrack, so the listener reads
                    // its fields as they are when the runnable runs on the main thread.
                    remoteController.getMainThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            trackInfoListener.onTrackInfoUpdated(currentTrack);
                        }
                    });
                }
            }
        }
    }
}
