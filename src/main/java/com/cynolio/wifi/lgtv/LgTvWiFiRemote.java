/*
 * Adapts a TV reached through the device library's ConnectableDevice and its capability interfaces
 * to the app's WifiRemote contract, turning remote calls into capability commands. Discovery,
 * connection and image delivery run as actions queued on a RemoteController that is started on
 * demand, while the State enum decides what connect does next. loadState reads volume, mute,
 * inputs, channels and apps and subscribes to their changes, caching results in fields that the
 * getters return and the registered listeners are told about. The current track is refreshed by
 * the channel and running-app listeners and by a timer that polls the current channel, rescheduled
 * to the program's end when that is known. disconnect clears the caches, timer and subscriptions,
 * stops the controller and goes back to INITIAL.
 */
package com.cynolio.wifi.lgtv;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import com.connectsdk16.core.AppInfo;
import com.connectsdk16.core.ChannelInfo;
import com.connectsdk16.core.ExternalInputInfo;
import com.connectsdk16.core.ProgramInfo;
import com.connectsdk16.core.TextInputStatusInfo;
import com.connectsdk16.device.ConnectableDevice;
import com.connectsdk16.service.DeviceService;
import com.connectsdk16.service.NetcastTVService;
import com.connectsdk16.service.capability.CapabilityMethods;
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
import com.cynolio.wifi.ImageHoldingObject;
import com.cynolio.wifi.OttoBus;
import com.cynolio.wifi.TrackInfo;
import com.cynolio.wifi.WifiExtraKey;
import com.cynolio.wifi.WifiFeature;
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
import com.cynolio.wifi.lgtv.control.ConnectAction;
import com.cynolio.wifi.lgtv.control.DiscoverAction;
import com.cynolio.wifi.lgtv.control.FetchImageAction;
import com.cynolio.wifi.ottoevents.RemoteActivityKeyUpEvent;
import com.cynolio.wifi.util.ImageSource;
import com.squareup.otto.Subscribe;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LgTvWiFiRemote extends WifiRemote {

    /**
     * Static, so every instance shares one list, filled once by the static block; getExtraKeys
     * hands out this list itself.
     */
    private static List<WifiExtraKey> keys = new ArrayList<>();
    /**
     * Every class listed here must be offered by a device for isDeviceCapable, and so isConnected,
     * to accept it.
     */
    private static List<Class<? extends CapabilityMethods>> capabilities = new ArrayList<>();
    /**
     * Mirrors whether toggleKeyboard last showed the soft keyboard; the input method call only
     * toggles, so this flag is what decides whether a call is needed.
     */
    private boolean isKeyboardShown = false;
    /**
     * Created in setCtx, or given a new main-thread handler there when it already exists;
     * transient, so it is left out of the serialized form.
     */
    private transient RemoteController remoteController;
    /**
     * Replaced by a new object on each loadState and set to null by disconnect; the volume and
     * mute callbacks check for null, so answers that arrive after disconnect are dropped.
     */
    private WifiRemoteState currentState;
    /**
     * Cache filled by ChannelListListenerImpl; getCurrentPlaylist serves it while it holds at
     * least one track.
     */
    private WifiFolder channelList;
    /**
     * Cache filled by AppListListenerImpl; while set, getAllPlaylists answers from it without
     * asking the device.
     */
    private WifiFolder appList;
    private TrackInfo currentTrack;
    /**
     * Session of the last app launched by playTrack; AppListListenerImpl compares app ids with it
     * to ask whether that app is still running and visible.
     */
    private LaunchSession currentAppSession;
    /**
     * Non-null while the input picker opened by sendExtraKey is up; the launch_input key opens the
     * picker when this is null and closes it otherwise.
     */
    private LaunchSession externalInputAppSession;
    private OnWifiRemoteStateChangeListener wifiStateListener;
    private OnTrackInfoUpdateListener currentTrackListener;
    /**
     * Rebuilt on each external input answer, with the Live TV entry always first;
     * getAvailableUnits returns this list itself.
     */
    private List<WifiUnit> inputs = new ArrayList<>();
    /**
     * Keyed by the hashCode of each input's id, so sendExtraKey can map the text after "input_"
     * back to the device's input object: an input with id HDMI_1 is found from "input_HDMI_1".
     */
    private SparseArray<ExternalInputInfo> rawInputs = new SparseArray<>();
    /**
     * Each subscription is made only while its field is null, so repeated loadState or register
     * calls never stack listeners; disconnect unsubscribes and clears all five.
     */
    private ServiceSubscription<?> muteSub, volumeSub, currChannelSub, runningAppSub, textInputSub;
    /**
     * Daemon timer that re-asks the current channel: periodic at first, then one-shot at the
     * program's end once program info gives an end time.
     */
    private Timer programInfoTimer;
    /** The channel of the last channel result: a program answer for an older one is stale. */
    private volatile String lastChannelId;
    /**
     * Read and written only through the synchronized getState and setState; NONE until setCtx
     * runs.
     */
    private State mState = State.NONE;

    /**
     * The capabilities a device must offer for this remote
     */
    static {
        // The order only changes where isDeviceCapable stops early; removing an entry relaxes the
        // check for every device.
        capabilities.add(KeyControl.class);
        capabilities.add(MediaControl.class);
        capabilities.add(PowerControl.class);
        capabilities.add(TVControl.class);
        capabilities.add(VolumeControl.class);
        capabilities.add(MouseControl.class);
        capabilities.add(TextInputControl.class);
        capabilities.add(Launcher.class);
        capabilities.add(ExternalInputControl.class);


        /**
         * Add the extra keys that should be available for this remote type
         * A WifiExtraKey takes an int id, a label, a text value and an optional integer value.
         */
        //enable additional extra keys such as numeric keys
        for (int i = 1; i < 10; i++) {
            // Each digit key gets the hashCode of "DIGIT_n" as id, the digit as label, "digit_n"
            // as text and n as value; for i = 3 that is label "3", text "digit_3", value 3, which
            // sendExtraKey turns into a key code.
            keys.add(new WifiExtraKey(("DIGIT_" + i).hashCode(), i + "", "digit_" + i, i));
        }
        // Zero is added after the loop, so the keys run 1 to 9 and then 0.
        keys.add(new WifiExtraKey("DIGIT_0".hashCode(), "0", "digit_0", 0));
        // The "button_" text values are matched by prefix in sendExtraKey and sent as key codes or
        // launches; the ids are only String hash codes, so equal labels always give equal ids.
        keys.add(new WifiExtraKey("RED".hashCode(), "RED", "button_red"));
        keys.add(new WifiExtraKey("GREEN".hashCode(), "GREEN", "button_green"));
        keys.add(new WifiExtraKey("YELLOW".hashCode(), "YELLOW", "button_yellow"));
        keys.add(new WifiExtraKey("BLUE".hashCode(), "BLUE", "button_blue"));
        // The HDMI text values name the TV's input ids after "input_", so sendExtraKey switches
        // to that input.
        keys.add(new WifiExtraKey("HDMI 1".hashCode(), "HDMI 1", "input_HDMI_1"));
        keys.add(new WifiExtraKey("HDMI 2".hashCode(), "HDMI 2", "input_HDMI_2"));
        keys.add(new WifiExtraKey("HDMI 3".hashCode(), "HDMI 3", "input_HDMI_3"));
        keys.add(new WifiExtraKey("HDMI 4".hashCode(), "HDMI 4", "input_HDMI_4"));
        // These three text values make sendExtraKey call the Launcher's dedicated launch methods
        // for three streaming apps.
        keys.add(new WifiExtraKey("HULU".hashCode(), "HULU", "button_hulu"));
        keys.add(new WifiExtraKey("YOUTUBE".hashCode(), "YOUTUBE", "button_youtube"));
        keys.add(new WifiExtraKey("NETFLIX".hashCode(), "NETFLIX", "button_netflix"));
        // Starts with "input_" like the HDMI keys, but sendExtraKey checks for "livetv" first and
        // launches the live TV app instead of switching inputs.
        keys.add(new WifiExtraKey("LIVE TV".hashCode(), "LIVE TV", "input_livetv"));
        keys.add(new WifiExtraKey("DASH".hashCode(), "DASH", "button_dash"));
        keys.add(new WifiExtraKey("REC".hashCode(), "REC", "button_rec"));
        keys.add(new WifiExtraKey("3D".hashCode(), "3D", "button_3d"));
        // sendExtraKey matches only the text value, so the key that sendButtonKey builds for
        // KEY_INPUT acts like this one even though its id is a different hash.
        keys.add(new WifiExtraKey("INPUT".hashCode(), "INPUT", "launch_input"));
    }

    /**
     * Transient; when null, getDevice tries to rebuild it from the saved extra data.
     */
    private transient ConnectableDevice mDevice;

    /**
     * Passing a context runs setCtx, which creates the controller and sets INITIAL; the
     * no-argument constructor leaves both for a later setCtx call.
     */
    public LgTvWiFiRemote(Context context) {
        setCtx(context);
    }

    public LgTvWiFiRemote() {
    }

    /**
     * connect moves INITIAL to CONNECTING and other non-connected states to PAIRING, and sets
     * PAIRED once a connection is seen; isConnecting counts CONNECTING, PAIRING and DISCOVERING as
     * in progress.
     */
    public enum State {
        NONE, INITIAL, DISCOVERING, CONNECTING, PAIRING, PAIRED, DISCONNECTING;
    }

    /**
     * Synchronized on this instance, the same lock that guards getDevice and setDevice.
     */
    public synchronized State getState() {
        return mState;
    }

    public synchronized void setState(State state) {
        this.mState = state;
    }

    /**
     * Builds a handler on the context's main looper so the controller can post results to the UI
     * thread, keeps an existing controller instead of replacing it, and resets the state to
     * INITIAL on every call.
     */
    @Override
    public void setCtx(Context ctx) {
        super.setCtx(ctx);
        Handler mainThreadHandler = new Handler(ctx.getMainLooper());
        if (remoteController != null) {
            remoteController.setMainThreadHandler(mainThreadHandler);
        } else {
            remoteController = new RemoteController(this, mainThreadHandler);
        }
        setState(State.INITIAL);
    }

    /**
     * Starts the controller thread if needed and queues a discovery action that reports to the
     * given listener.
     */
    @Override
    public void discoverDevices(Context ctx, OnWifiDiscoveryListener discoveryListener) {
        if (!remoteController.isRunning()) {
            remoteController.start();
        }
        executeAction(new DiscoverAction(discoveryListener));
    }


    /**
     * Lazily rebuilds the device from the JSON saved in extra data and keeps it only if it has at
     * least one service; with no services or malformed JSON it returns null and the rebuild is
     * tried again on the next call.
     */
    public synchronized ConnectableDevice getDevice() {
        if (mDevice == null && getExtraData() != null) {
            String json = getExtraData();
            try {
                JSONObject obj = new JSONObject(json);
                ConnectableDevice device = new ConnectableDevice(obj);
                Log.e("LgTvWifiRemote", "getDevice: " + device);
                if (device.getServices().size() > 0) {
                    mDevice = device;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return mDevice;
    }

    /**
     * Saves the device's string form as extra data, or clears it for null; that string is what
     * getDevice later parses as a JSON object.
     */
    public synchronized void setDevice(ConnectableDevice mDevice) {
        setExtraData(mDevice != null ? mDevice.toString() : null);
        this.mDevice = mDevice;
    }

    /**
     * Returns "Netcast" as soon as any service is a NetcastTVService, "WebOS" for any other
     * device, and the base class label when no device can be had.
     */
    @Override
    public String getRemoteTypeNiceFormat() {
        if (getDevice() != null) {
            List<DeviceService> services = getDevice().getServices();
            for (DeviceService deviceService : services) {
                if(deviceService instanceof NetcastTVService){
                    return "Netcast";
                }
            }
            return "WebOS";
        } else {
            return super.getRemoteTypeNiceFormat();
        }
    }

    /**
     * This async method should stop the discovery process
     */
    @Override
    public void stopDeviceDiscovery() {
        Log.e("LgTvWifiRemote", "stopping discovery action");
        if (remoteController.isRunning()) {
            remoteController.interruptAction(DiscoverAction.class);
        }
    }

    /**
     * Interrupts a running ConnectAction by its class, without touching the state.
     */
    @Override
    public void stopDeviceConnection() {
        Log.e("LgTvWifiRemote", "stopping connect action");
        if (remoteController.isRunning()) {
            remoteController.interruptAction(ConnectAction.class);
        }
    }

    /**
     * This async method should connect the device to the unit
     */
    @Override
    public void connect(OnWifiConnectCallback callback) {
        Log.e("LgTvWifiRemote", "connect action state: " + getState());
        if (!remoteController.isRunning()) {
            remoteController.start();
        }
        if (getState() != State.CONNECTING && !isConnected()) {
            if (getState() == State.PAIRED) {
                setState(State.INITIAL);
            }
            if (getState() == State.DISCOVERING) {
                stopDeviceDiscovery();
                setState(State.INITIAL);
            }
            if (getState() == State.INITIAL) {
                setState(State.CONNECTING);
            } else {
                stopDeviceConnection();
                Log.e("LgTvWifiRemote", "stopped connect action state: " + getState());
                setState(State.PAIRING);
            }
            // getDevice() also restores a device saved only in the extra data.
            executeAction(new ConnectAction(callback, getDevice()));
        } else {
            // When already connected, the callback is answered at once, whatever the state was.
            if (isConnected()) {
                setState(State.PAIRED);
                callback.onDeviceConnected();
            }
        }
    }

    /**
     * Needs mDevice set. Starts a fresh state object, re-subscribes track updates for a listener
     * registered earlier, then asks each capability that is present for its values; answers arrive
     * later through callbacks.
     */
    public void loadState() {
        currentState = new WifiRemoteState();
        if (currentTrackListener != null) {
            registerTrackInfoUpdates(currentTrackListener);
        }
        if (mDevice.getCapability(VolumeControl.class) != null) {
            // One-time reads give the state its first values; the subscriptions below keep them
            // current.
            mDevice.getCapability(VolumeControl.class).getMute(new VolumeControl.MuteListener() {
                @Override
                public void onSuccess(Boolean object) {
                    if (currentState != null) {
                        currentState.setMuted(object);
                        if (wifiStateListener != null) {
                            Log.e("#mutestatechange", " " + currentState.isMuted());
                            wifiStateListener.onStateChanged(currentState);
                        }
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {

                }
            });
            mDevice.getCapability(VolumeControl.class).getVolume(new VolumeControl.VolumeListener() {
                @Override
                public void onSuccess(Float object) {
                    if (currentState != null) {
                        // The volume float is treated as a fraction and truncated: 0.456 gives
                        // (int) 45.6 = 45.
                        currentState.setVolume((int) (object * 100));
                        if (wifiStateListener != null) {
                            Log.e("#volumestatechange", " " + currentState.getVolume());
                            wifiStateListener.onStateChanged(currentState);
                        }
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {

                }
            });
            if (volumeSub == null) {
                volumeSub = mDevice.getCapability(VolumeControl.class).subscribeVolume(new VolumeControl.VolumeListener() {
                    @Override
                    public void onSuccess(Float object) {
                        if (currentState != null) {
                            currentState.setVolume((int) (object * 100));
                            Log.e("#statechangevolsub", " " + currentState.getVolume());
                            if (wifiStateListener != null) {
                                Log.e("#volsub NOT NULL", " " + currentState.getVolume());
                                wifiStateListener.onStateChanged(currentState);
                            }
                        }
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                    }
                });
            }
            if (muteSub == null) {
                muteSub = mDevice.getCapability(VolumeControl.class).subscribeMute(new VolumeControl.MuteListener() {
                    @Override
                    public void onSuccess(Boolean object) {
                        if (currentState != null) {
                            currentState.setMuted(object);
                            Log.e("#statechangemutesub", " " + currentState.isMuted());
                            if (wifiStateListener != null) {
                                Log.e("#mutesub NOT NULL", " " + currentState.isMuted());
                                wifiStateListener.onStateChanged(currentState);
                            }
                        }
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                    }
                });
            }
        }
        if (mDevice.getCapability(ExternalInputControl.class) != null) {
            mDevice.getCapability(ExternalInputControl.class).getExternalInputList(new ExternalInputControl.ExternalInputListListener() {
                @Override
                public void onSuccess(List<ExternalInputInfo> object) {
                    // The list is cleared and rebuilt on each answer, while rawInputs is only
                    // written to, so an id seen before keeps its entry and a repeated id
                    // overwrites it.
                    inputs.clear();
                    WifiUnit livetv = new WifiUnit();
                    // This entry uses the live TV app id, so it stands for a launch rather than an
                    // external input.
                    livetv.setId("com.webos.app.livetv");
                    livetv.setName("Live TV");
                    livetv.setIconUrl("ic_live_tv.png");
                    inputs.add(livetv);
                    for (ExternalInputInfo input : object) {
                        WifiUnit unit = new WifiUnit();
                        unit.setId(input.getId());
                        unit.setName(input.getName());
                        unit.setIconUrl(input.getIconURL());
                        inputs.add(unit);
                        rawInputs.put(input.getId().hashCode(), input);
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {

                }
            });
        }
        if (mDevice.getCapability(TVControl.class) != null) {
            // A null listener means these calls only fill the channel and app caches.
            mDevice.getCapability(TVControl.class).getChannelList(new ChannelListListenerImpl(null));
        }
        if (mDevice.getCapability(Launcher.class) != null) {
            mDevice.getCapability(Launcher.class).getAppList(new AppListListenerImpl(null));
        }
        if (mDevice.getCapability(TextInputControl.class) != null && textInputSub == null) {
            // Focus on a text field on the TV shows the phone's keyboard and loss of focus hides
            // it, through the flag-guarded toggleKeyboard.
            textInputSub = mDevice.getCapability(TextInputControl.class).subscribeTextInputStatus(new TextInputControl.TextInputStatusListener() {
                @Override
                public void onSuccess(TextInputStatusInfo object) {
                    Log.e("TextInputStatusInfo", " " + object.toString());
                    toggleKeyboard(object.isFocused());
                }

                @Override
                public void onError(ServiceCommandError error) {

                }
            });
        }
    }

    /**
     * Fetches the image and then queues a FetchImageAction with the result; if fetchImage throws
     * at once, the action gets the original holder instead.
     */
    @Override
    public void loadImage(final ImageHoldingObject imageHolder, final OnWifiImageLoadListener loadListener) {
        try {
            ImageSource.fetchImage(imageHolder, new ImageSource.ImageFetchListener() {
                @Override
                public void onFetchFinished(ImageHoldingObject image) {
                    executeAction(new FetchImageAction(loadListener, image));
                }
            });
        } catch (Exception e) {
            // the listener gets the holder without a new image
            executeAction(new FetchImageAction(loadListener, imageHolder));
        }
    }

    /**
     * Being connected is not enough: a device that lacks any required capability counts as
     * disconnected, so the key and text methods that check this do nothing.
     */
    @Override
    public boolean isConnected() {
        return mDevice != null && mDevice.isConnected() && isDeviceCapable(mDevice);
    }


    /**
     * DISCONNECTING is set first and the listeners and state are nulled before the subscriptions
     * end, so late callbacks find nothing to update; the state returns to INITIAL only after the
     * device itself is disconnected.
     */
    @Override
    public void disconnect() {
        setState(State.DISCONNECTING);
        wifiStateListener = null;
        channelList = null;
        appList = null;
        currentState = null;
        currentTrack = null;
        currentTrackListener = null;
        inputs.clear();
        rawInputs.clear();
        // Cancelled and nulled so the channel listener builds a new periodic timer after the next
        // connection.
        if (programInfoTimer != null) {
            programInfoTimer.cancel();
            programInfoTimer = null;
        }
        if (remoteController != null && remoteController.isRunning()) {
            remoteController.stop();
        }
        if (volumeSub != null) {
            volumeSub.unsubscribe();
            volumeSub = null;
        }
        if (muteSub != null) {
            muteSub.unsubscribe();
            muteSub = null;
        }
        if (currChannelSub != null) {
            currChannelSub.unsubscribe();
            currChannelSub = null;
        }
        if (runningAppSub != null) {
            runningAppSub.unsubscribe();
            runningAppSub = null;
        }
        if (textInputSub != null) {
            textInputSub.unsubscribe();
            textInputSub = null;
        }
        // Stops Otto from delivering key-up events to onKeyUp.
        OttoBus.unregister(this);
        if (mDevice != null) {
            mDevice.disconnect();
            mDevice = null;
        }
        setState(State.INITIAL);
    }

    /**
     * Check to see that all capabilities for this remote are enabled by this particular unit
     */
    public static boolean isDeviceCapable(ConnectableDevice device) {
        boolean isCapable = true;
        for (Class<? extends CapabilityMethods> cap : capabilities) {
            isCapable = device.getCapability(cap) != null;
            if (!isCapable) {
                break;
            }
        }
        return isCapable;
    }


    /**
     * This optional method informs the controller that this particular feature is supported or not.
     * If this feature for example returns false then Remote Fairy will not allow the user to attempt and send this feature
     *
     * @param supportedFeature the feature in question
     * @return true if this feature is supported otherwise false
     */
    @Override
    public boolean isFeatureSupported(WifiFeature supportedFeature) {
        for (WifiFeature feature : getSupportedFeatures()) {
            if (feature.equals(supportedFeature)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ArrayList<WifiFeature> getSupportedFeatures() {
        ArrayList<WifiFeature> supportedFeatures = new ArrayList<>();
        for (WifiFeature feature : WifiFeature.values()) {
            switch (feature) {
                case BROWSE_PLAYLIST:
                case FULL_KEYBOARD:
                case KEY_ARROW_DOWN:
                case KEY_ARROW_LEFT:
                case KEY_ARROW_RIGHT:
                case KEY_ARROW_UP:
                case KEY_BACK:
                case KEY_CHANNEL_DOWN:
                case KEY_CHANNEL_UP:
                case KEY_HOME:
                case KEY_VOLUME_DOWN:
                case KEY_VOLUME_UP:
                case KEY_FAST_BACKWARD:
                case KEY_FAST_FORWARD:
                case KEY_MENU:
                case KEY_PAUSE:
                case KEY_PLAY:
                case KEY_POWEROFF:
                case GET_CURRENT_PLAYLIST:
                case KEY_STOP:
                case KEY_MUTE:
                case KEY_SELECT:
                case SEND_STRING_TEXT:
                case KEY_YELLOW:
                case KEY_GREEN:
                case KEY_RED:
                case KEY_BLUE:
                case KEY_EXIT:
                case KEY_RECORD:
                case SET_SPECIFIC_VOLUME:
                case GET_ALL_PLAYLISTS:
                case UPDATE_CURRENT_TRACK_INFO:
                case GET_REMOTE_STATE:
                    supportedFeatures.add(feature);
                    break;
            }
        }
        return supportedFeatures;
    }

    /**
     * Set the global volume for this unit
     *
     * @param value the volume with the range 0 - 100
     */
    @Override
    public void setVolume(int value) {
        mDevice.getCapability(VolumeControl.class).setVolume(value / 100f, null);
    }

    @Override
    public void setUnitVolume(String unitId, int value) {

    }

    /**
     * A cached app list is answered at once in a one-element list; otherwise AppListListenerImpl
     * both caches the result and answers the listener.
     */
    @Override
    public void getAllPlaylists(final OnPlaylistsLoadedListener allfolderloaded) {
        if (appList != null) {
            ArrayList<WifiFolder> playlists = new ArrayList<>();
            playlists.add(appList);
            allfolderloaded.onPlaylistsLoaded(playlists);
        } else {
            mDevice.getCapability(Launcher.class).getAppList(new AppListListenerImpl(allfolderloaded));
        }
    }

    /**
     * Folders built here already hold their tracks, so the folder is handed straight back.
     */
    @Override
    public void browse(WifiFolder folder, final OnPlaylistLoadListener browseListener) {
        browseListener.onPlaylistLoaded(folder);
    }


    /**
     * A cached list with tracks is answered at once; otherwise ChannelListListenerImpl fetches it,
     * caches it and answers the listener.
     */
    @Override
    public void getCurrentPlaylist(final OnPlaylistLoadListener onloadListener) {
        Log.e("#getchannelslist", " " + channelList);
        // A cached but empty channel list is fetched again.
        if (channelList != null && channelList.getTracks() != null && channelList.getTracks().size() > 0) {
            onloadListener.onPlaylistLoaded(channelList);
        } else {
            mDevice.getCapability(TVControl.class).getChannelList(new ChannelListListenerImpl(onloadListener));
        }
    }

    /**
     * Null tracks are ignored, and so are types other than APPLICATION and CHANNEL.
     */
    @Override
    public void playTrack(TrackInfo trackInfo) {
        if (trackInfo == null) {
            return;
        }
        if (trackInfo.getType().equals(TrackInfo.Type.APPLICATION)) {
            // Launches the app by its id and keeps the session for later app state checks; when
            // the launched id contains "livetv", the current channel is asked so the track info
            // moves to the channel.
            mDevice.getCapability(Launcher.class).launchApp(trackInfo.getId(), new Launcher.AppLaunchListener() {
                @Override
                public void onSuccess(LaunchSession object) {
                    currentAppSession = object;
                    if (object.getAppId() != null && object.getAppId().contains("livetv") && mDevice != null && mDevice.getCapability(TVControl.class) != null) {
                        mDevice.getCapability(TVControl.class).getCurrentChannel(internalChannelListener);
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {

                }
            });
        } else if (trackInfo.getType().equals(TrackInfo.Type.CHANNEL)) {
            // The meta info is the raw channel JSON saved by ChannelListListenerImpl; each
            // fallback is the TrackInfo field that class filled with the same value: track path is
            // the number, track the name, track number the major and duration the minor number.
            ChannelInfo channelInfo = new ChannelInfo();
            try {
                Log.e("#channel info", trackInfo.getMetaInfo());
                JSONObject obj = new JSONObject(trackInfo.getMetaInfo());
                channelInfo.setNumber(obj.optString("channelNumber", trackInfo.getTrackPath()));
                channelInfo.setName(obj.optString("channelName", trackInfo.getTrack()));
                channelInfo.setId(obj.optString("channelId", trackInfo.getId()));
                channelInfo.setMajorNumber(obj.optInt("majorNumber", trackInfo.getTrackNumber()));
                channelInfo.setMinorNumber(obj.optInt("minorNumber", trackInfo.getDuration()));
                channelInfo.setRawData(obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mDevice.getCapability(TVControl.class).setChannel(channelInfo, null);
        }
    }


    /**
     * Send a button key enum type to the unit.
     *
     * @param key the WifiFeature
     */
    @Override
    public void sendButtonKey(WifiFeature key) {
        if (!isConnected()) {
            return;
        }
        switch (key) {
            case KEY_ARROW_UP:
                mDevice.getCapability(KeyControl.class).up(null);
                break;
            case KEY_ARROW_DOWN:
                mDevice.getCapability(KeyControl.class).down(null);
                break;
            case KEY_ARROW_LEFT:
                mDevice.getCapability(KeyControl.class).left(null);
                break;
            case KEY_ARROW_RIGHT:
                mDevice.getCapability(KeyControl.class).right(null);
                break;
            case KEY_BACK:
                mDevice.getCapability(KeyControl.class).back(null);
                break;
            case KEY_CHANNEL_DOWN:
                mDevice.getCapability(TVControl.class).channelDown(null);
                break;
            case KEY_CHANNEL_UP:
                mDevice.getCapability(TVControl.class).channelUp(null);
                break;
            case KEY_FAST_BACKWARD:
                mDevice.getCapability(MediaControl.class).rewind(null);
                break;
            case KEY_FAST_FORWARD:
                mDevice.getCapability(MediaControl.class).fastForward(null);
                break;
            case KEY_HOME:
                mDevice.getCapability(KeyControl.class).home(null);
                break;
            case KEY_MENU:
                mDevice.getCapability(KeyControl.class).sendKeyCode(KeyControl.KeyCode.QUICK_MENU, null);
                break;
            case KEY_EXIT:
                mDevice.getCapability(KeyControl.class).sendKeyCode(KeyControl.KeyCode.EXIT, null);
                break;
            case KEY_INFO:
                mDevice.getCapability(KeyControl.class).sendKeyCode(KeyControl.KeyCode.INFO, null);
                break;
            case KEY_MUTE:
                // Sends the opposite of the cached mute flag: muted true sends false, false sends
                // true; with no cached state it sends false.
                mDevice.getCapability(VolumeControl.class).setMute(currentState != null && !currentState.isMuted(), null);
                break;
            case KEY_PAUSE:
                mDevice.getCapability(MediaControl.class).pause(null);
                break;
            case KEY_PLAY:
                mDevice.getCapability(MediaControl.class).play(null);
                break;
            case KEY_STOP:
                mDevice.getCapability(MediaControl.class).stop(null);
                break;
            case KEY_POWEROFF:
                mDevice.getCapability(PowerControl.class).powerOff(null);
                break;
            case KEY_SELECT:
                mDevice.getCapability(KeyControl.class).ok(null);
                break;
            case WIFI_KEYBOARD:
                toggleKeyboard();
                break;
            case KEY_RED:
                mDevice.getCapability(KeyControl.class).sendKeyCode(KeyControl.KeyCode.RED, null);
                break;
            case KEY_DASH:
                mDevice.getCapability(KeyControl.class).sendKeyCode(KeyControl.KeyCode.DASH, null);
                break;
            case KEY_GREEN:
                mDevice.getCapability(KeyControl.class).sendKeyCode(KeyControl.KeyCode.GREEN, null);
                break;
            case KEY_YELLOW:
                mDevice.getCapability(KeyControl.class).sendKeyCode(KeyControl.KeyCode.YELLOW, null);
                break;
            case KEY_BLUE:
                mDevice.getCapability(KeyControl.class).sendKeyCode(KeyControl.KeyCode.BLUE, null);
                break;
            case KEY_RECORD:
                mDevice.getCapability(KeyControl.class).sendKeyCode(KeyControl.KeyCode.RECORD, null);
                break;
            case KEY_VOLUME_DOWN:
                mDevice.getCapability(VolumeControl.class).volumeDown(null);
                break;
            case KEY_VOLUME_UP:
                mDevice.getCapability(VolumeControl.class).volumeUp(null);
                break;
            default:
                // the input key opens the external input picker
                if (key == WifiFeature.KEY_INPUT) {
                    sendExtraKey(new WifiExtraKey("launch_input".hashCode(), "INPUT", "launch_input"));
                }
                break;
        }

    }

    /**
     * Seek to the passed position in the media
     */
    @Override
    public void seek(int position) {
        mDevice.getCapability(MediaControl.class).seek(position, null);
    }


    /**
     * Otto calls this for each posted key-up event while this remote is registered on the bus;
     * disconnect unregisters it.
     */
    @Subscribe
    public void onKeyUp(RemoteActivityKeyUpEvent event) {
        int keyCode = event.keyCode;
        Log.d("LgTvWifiRemote", "Input: key up: " + event.event.toString());
        processLocalKeyEvent(keyCode, event.event);
    }

    /**
     * Opens the mouse channel that mouseLeftTap and mouseMoveCursor send through.
     */
    public void showMouseCursor() {
        mDevice.getCapability(MouseControl.class).connectMouse();
    }

    public void hideMouseCursor() {
        mDevice.getCapability(MouseControl.class).disconnectMouse();
    }

    @Override
    public void mouseLeftTap() {
        mDevice.getCapability(MouseControl.class).click();
    }

    @Override
    public void mouseMoveCursor(int dx, int dy) {
        // dx and dy are relative moves passed straight to the device.
        mDevice.getCapability(MouseControl.class).move(dx, dy);
    }

    /**
     * Enter and delete map to dedicated commands; any other key is sent as its Unicode character,
     * and keys that have none send nothing.
     */
    private void processLocalKeyEvent(int keyCode, KeyEvent event) {
        if (!isConnected()) {
            return;
        }
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            sendEnter();
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            sendDelete();
        } else if (event.getUnicodeChar() != 0) {
            sendText(Character.toString((char) event.getUnicodeChar()));
        }
    }

    /**
     * Asks for the opposite of the flag, so each call flips the keyboard.
     */
    private void toggleKeyboard() {
        toggleKeyboard(!isKeyboardShown);
    }

    /**
     * toggleSoftInput only flips the keyboard, so each branch calls it only when the flag differs
     * from the wish; a show request while it is already shown would otherwise hide it.
     */
    private void toggleKeyboard(boolean show) {
        InputMethodManager inputMethodManager = (InputMethodManager) getCtx().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            if (!isKeyboardShown) {
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                isKeyboardShown = true;
            }
        } else {
            if (isKeyboardShown) {
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                isKeyboardShown = false;
            }
        }
    }

    /**
     * Sent to the focused text field on the TV through the text input capability.
     */
    @Override
    public void sendText(String text) {
        mDevice.getCapability(TextInputControl.class).sendText(text);
    }

    private void sendEnter() {
        mDevice.getCapability(TextInputControl.class).sendEnter();
    }

    private void sendDelete() {
        mDevice.getCapability(TextInputControl.class).sendDelete();
    }


    /**
     * A state should be returned of the remote unit.
     * Ex. Volume level, muted, top title, bottom title, played duration, total duration, track id, is playing, is in video mode, etc
     *
     * @return a WifiRemoteState with populated fields
     */
    @Override
    public WifiRemoteState getRemoteState() {
        return currentState;
    }

    /**
     * The user wants to listen for any of the states above and populate them as they happen
     */
    @Override
    public void registerWifiStateUpdates(OnWifiRemoteStateChangeListener listener) {
        this.wifiStateListener = listener;
    }

    /**
     * Unregister the state changed listener
     */
    @Override
    public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener listener) {
        wifiStateListener = null;
    }

    @Override
    public List<WifiExtraKey> getExtraKeys() {
        return keys;
    }


    /**
     * Send an extra key to the unit.
     */
    @Override
    public void sendExtraKey(WifiExtraKey key) {
        if (!isConnected()) {
            return;
        }
        if (key.getTextValue() != null && key.getTextValue().startsWith("digit_")) {
            // The key's integer value picks the key code, so "digit_7" with value 7 sends the key
            // code for 7.
            mDevice.getCapability(KeyControl.class).sendKeyCode(KeyControl.KeyCode.createFromInteger(key.getValue()), null);
        }
        if (key.getTextValue() != null && key.getTextValue().startsWith("input_")) {
            if (key.getTextValue().toLowerCase().contains("livetv")) {
                mDevice.getCapability(Launcher.class).launchApp("com.webos.app.livetv", null);
            } else {
                // "input_HDMI_2" becomes "HDMI_2", whose hash finds the input saved by loadState;
                // SparseArray.get returns null when that id has not been loaded.
                mDevice.getCapability(ExternalInputControl.class).setExternalInput(rawInputs.get(key.getTextValue().replace("input_", "").hashCode()), null);
            }
        }
        if (key.getTextValue() != null && key.getTextValue().startsWith("launch_input")) {
            // The session is stored only when the launch succeeds and cleared only when closing
            // succeeds, so a failed call leaves the next press doing the same thing again.
            if (externalInputAppSession == null) {
                mDevice.getCapability(ExternalInputControl.class).launchInputPicker(new Launcher.AppLaunchListener() {
                    @Override
                    public void onSuccess(LaunchSession object) {
                        externalInputAppSession = object;
                    }

                    @Override
                    public void onError(ServiceCommandError error) {

                    }
                });
            } else {
                mDevice.getCapability(ExternalInputControl.class).closeInputPicker(externalInputAppSession, new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(Object object) {
                        externalInputAppSession = null;
                    }

                    @Override
                    public void onError(ServiceCommandError error) {

                    }
                });
            }
        }
        if (key.getTextValue() != null && key.getTextValue().startsWith("button_red")) {
            mDevice.getCapability(KeyControl.class).sendKeyCode(KeyControl.KeyCode.RED, null);
        }
        if (key.getTextValue() != null && key.getTextValue().startsWith("button_green")) {
            mDevice.getCapability(KeyControl.class).sendKeyCode(KeyControl.KeyCode.GREEN, null);
        }
        if (key.getTextValue() != null && key.getTextValue().startsWith("button_yellow")) {
            mDevice.getCapability(KeyControl.class).sendKeyCode(KeyControl.KeyCode.YELLOW, null);
        }
        if (key.getTextValue() != null && key.getTextValue().startsWith("button_blue")) {
            mDevice.getCapability(KeyControl.class).sendKeyCode(KeyControl.KeyCode.BLUE, null);
        }
        if (key.getTextValue() != null && key.getTextValue().startsWith("button_dash")) {
            mDevice.getCapability(KeyControl.class).sendKeyCode(KeyControl.KeyCode.DASH, null);
        }
        if (key.getTextValue() != null && key.getTextValue().startsWith("button_3d")) {
            // Reads the current 3D mode and sets the opposite, so each press flips it.
            mDevice.getCapability(TVControl.class).get3DEnabled(new TVControl.State3DModeListener() {
                @Override
                public void onSuccess(Boolean object) {
                    mDevice.getCapability(TVControl.class).set3DEnabled(!object, null);
                }

                @Override
                public void onError(ServiceCommandError error) {

                }
            });

        }
        if (key.getTextValue() != null && key.getTextValue().startsWith("button_rec")) {
            mDevice.getCapability(KeyControl.class).sendKeyCode(KeyControl.KeyCode.RECORD, null);
        }
        if (key.getTextValue() != null && key.getTextValue().startsWith("button_hulu")) {
            mDevice.getCapability(Launcher.class).launchHulu(null, null);
        }
        if (key.getTextValue() != null && key.getTextValue().startsWith("button_youtube")) {
            mDevice.getCapability(Launcher.class).launchYouTube(null, null);
        }
        if (key.getTextValue() != null && key.getTextValue().startsWith("button_netflix")) {
            mDevice.getCapability(Launcher.class).launchNetflix(null, null);
        }

        if (key.getTextValue() != null && key.getTextValue().equals("force_mute")) {
            mDevice.getCapability(VolumeControl.class).setMute(true, null);
        }
        if (key.getTextValue() != null && key.getTextValue().startsWith("force_unmute")) {
            mDevice.getCapability(VolumeControl.class).setMute(false, null);
        }
    }

    /**
     * Returns the live list that loadState fills, with the Live TV entry first.
     */
    @Override
    public List<WifiUnit> getAvailableUnits() {
        return inputs;
    }


    /**
     * Stores the track listener and subscribes to current channel and running app changes,
     * which are forwarded to the listener.
     */
    @Override
    public void registerTrackInfoUpdates(OnTrackInfoUpdateListener listener) {
        currentTrackListener = listener;
        // Subscriptions are made once and kept until disconnect. Unregistering only clears the
        // listener, so events keep updating currentTrack. Before connect there is no device: the
        // connect's loadState subscribes for a listener registered early.
        if (mDevice == null) {
            return;
        }
        if (currChannelSub == null) {
            currChannelSub = mDevice.getCapability(TVControl.class).subscribeCurrentChannel(internalChannelListener);
        }
        if (runningAppSub == null) {
            runningAppSub = mDevice.getCapability(Launcher.class).subscribeRunningApp(internalAppInfoListener);
        }

    }

    /**
     * Only the listener is dropped; the subscriptions stay and keep updating currentTrack.
     */
    @Override
    public void unregisterTrackInfoUpdates(OnTrackInfoUpdateListener listener) {
        currentTrackListener = null;
    }

    /**
     * Null until a channel or app update sets it, and after disconnect.
     */
    @Override
    public TrackInfo getCurrentTrack() {
        return currentTrack;
    }

    /**
     * PAIRED, INITIAL, NONE and DISCONNECTING do not count as connecting.
     */
    public boolean isConnecting() {
        return getState() == State.CONNECTING || getState() == State.PAIRING || getState() == State.DISCOVERING;
    }


    @Override
    public void scrollAspectRatio() {

    }

    @Override
    public void sendKeyboardKey(char c) {

    }

    @Override
    public void setBass(int value) {

    }

    @Override
    public void setBalance(int value) {

    }

    @Override
    public void setTreble(int value) {

    }

    @Override
    public void setModeRepeat() {

    }

    @Override
    public void setModeShuffle() {

    }

    @Override
    public void toggleFullscreen() {

    }

    @Override
    public void toggleCrossfade() {

    }

    /**
     * One shared listener for the channel subscription, playTrack, the app listener and the timer.
     * It records the channel id first, builds a track from the channel, and then takes the program
     * title from the channel's raw data or, when that is empty, from a program info request.
     */
    private TVControl.ChannelListener internalChannelListener = new TVControl.ChannelListener() {
        @Override
        public void onSuccess(final ChannelInfo object) {
            // optString returns an empty string for a missing key, so the length check below
            // chooses the branch.
            String programInfoName = object.getRawData().optString("programName");
            lastChannelId = object.getId();
            final TrackInfo trackInfo = new TrackInfo();
            trackInfo.setId(object.getId());
            // The track path is the major number as text: major 7 gives "7".
            trackInfo.setTrackPath(String.valueOf(object.getMajorNumber()));
            trackInfo.setArtist(object.getName());
            trackInfo.setImageSource(object.getRawData().optString("screenshot"));

            if (programInfoName != null && programInfoName.length() > 0) {
                // Created only while no timer exists, first firing after 3000 ms and then every
                // 5000 ms; as a daemon it does not keep the process alive.
                if (programInfoTimer == null) {
                    programInfoTimer = new Timer("ProgramInfoTimer", true);
                    programInfoTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (mDevice != null && mDevice.getCapability(TVControl.class) != null) {
                                mDevice.getCapability(TVControl.class).getCurrentChannel(internalChannelListener);
                            }
                        }
                    }, 3000, 5000);
                }
                // Listeners are told only when the program title differs from the current track's
                // title.
                if (currentTrack == null || currentTrack.getTrack() == null || !currentTrack.getTrack().equals(programInfoName)) {
                    trackInfo.setTrack(programInfoName);

                    currentTrack = trackInfo;
                    if (currentTrackListener != null) {
                        currentTrackListener.onTrackInfoUpdated(currentTrack);
                    }
                }
            } else {
                // Same periodic timer as the other branch, so polling starts whichever way the
                // title is found.
                if (programInfoTimer == null) {
                    programInfoTimer = new Timer("ProgramInfoTimer", true);
                    programInfoTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (mDevice != null && mDevice.getCapability(TVControl.class) != null) {
                                mDevice.getCapability(TVControl.class).getCurrentChannel(internalChannelListener);
                            }
                        }
                    }, 3000, 5000);
                }
                if (mDevice != null && mDevice.getCapability(TVControl.class) != null) {
                    mDevice.getCapability(TVControl.class).getProgramInfo(new TVControl.ProgramInfoListener() {
                        @Override
                        public void onSuccess(ProgramInfo programInfo) {
                            // The program is the TV's current one: when the channel changed since
                            // this channel's result, it belongs to the newer result instead.
                            if (!String.valueOf(trackInfo.getId()).equals(lastChannelId)) {
                                return;
                            }
                            trackInfo.setTrack(programInfo.getName());

                            currentTrack = trackInfo;
                            if (currentTrackListener != null) {
                                currentTrackListener.onTrackInfoUpdated(currentTrack);
                            }

                            // The end time is read as comma-separated year, month, day, hour,
                            // minute, second in the phone's default time zone; an empty or
                            // malformed value throws ParseException and leaves the timer as it
                            // was.
                            if (programInfo.getRawData() != null) {
                                SimpleDateFormat programDateFormat = new SimpleDateFormat("yyyy,MM,dd,HH,mm,ss", Locale.US);
                                String endTimeStr = ((JSONObject) programInfo.getRawData()).optString("localEndTime", "");
                                try {
                                    Date programEndTime = programDateFormat.parse(endTimeStr);
                                    Calendar current = Calendar.getInstance();
                                    // A cancelled Timer cannot schedule again, so a new one is
                                    // made. A program ending 90 s from now gives one run after
                                    // 90000 ms; the field stays non-null, so the periodic timer is
                                    // not rebuilt and the next program answer schedules again.
                                    if (current.getTime().before(programEndTime)) {
                                        if (programInfoTimer != null) {
                                            programInfoTimer.cancel();
                                            programInfoTimer = new Timer("ProgramInfoTimer", true);
                                            Log.e("programInfoTimer", "scheduling for: " + ((programEndTime.getTime() - current.getTimeInMillis()) / 1000));
                                            programInfoTimer.schedule(new TimerTask() {
                                                @Override
                                                public void run() {
                                                    if (mDevice != null && mDevice.getCapability(TVControl.class) != null) {
                                                        mDevice.getCapability(TVControl.class).getCurrentChannel(internalChannelListener);
                                                    }
                                                }
                                            }, programEndTime.getTime() - current.getTimeInMillis());
                                        }
                                    } else {
                                        // When the end time has passed, a single check runs after
                                        // 5000 ms.
                                        if (programInfoTimer != null) {
                                            programInfoTimer.cancel();
                                            programInfoTimer = new Timer("ProgramInfoTimer", true);
                                            Log.e("programInfoTimer", "scheduling for: " + 5);
                                            programInfoTimer.schedule(new TimerTask() {
                                                @Override
                                                public void run() {
                                                    if (mDevice != null && mDevice.getCapability(TVControl.class) != null) {
                                                        mDevice.getCapability(TVControl.class).getCurrentChannel(internalChannelListener);
                                                    }
                                                }
                                            }, 5000);
                                        }
                                    }
                                } catch (ParseException e) {

                                }
                            }
                        }

                        // Without program info the bare channel track is used, but only when there
                        // is no current track or its path differs: a current path of "7" against a
                        // new "7" leaves the track unchanged, and so does a null path.
                        @Override
                        public void onError(ServiceCommandError error) {
                            if (mDevice != null) {
                                if (currentTrack == null || (currentTrack.getTrackPath() != null &&
                                        !currentTrack.getTrackPath().equals(trackInfo.getTrackPath()))) {
                                    currentTrack = trackInfo;
                                    if (currentTrackListener != null) {
                                        currentTrackListener.onTrackInfoUpdated(currentTrack);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }

        // Errors are only logged, and no track is changed.
        @Override
        public void onError(ServiceCommandError error) {
            Log.e(getClass().toString(), "subscribeCurrentChannel err " + error.getClass() + " " + error.getMessage());
        }
    };

    /**
     * Turns the device's channel list into CHANNEL tracks sorted by title, caches them as
     * channelList and tells the listener when there is one; loadState passes null just to fill the
     * cache.
     */
    private class ChannelListListenerImpl implements TVControl.ChannelListListener {
        private OnPlaylistLoadListener channelsLoadListener;

        ChannelListListenerImpl(OnPlaylistLoadListener listener) {
            this.channelsLoadListener = listener;
        }

        @Override
        public void onSuccess(List<ChannelInfo> object) {
            ArrayList<TrackInfo> tracks = new ArrayList<TrackInfo>();
            for (ChannelInfo ci : object) {
                // Null channels are skipped, so the folder can hold fewer tracks than the device
                // returned.
                if (ci == null) {
                    continue;
                }
                TrackInfo trackInfo = new TrackInfo();
                trackInfo.setId(ci.getId());
                trackInfo.setTrackNumber(ci.getMajorNumber());
                trackInfo.setDuration(ci.getMinorNumber());
                // The raw JSON is saved so playTrack can rebuild the exact channel object later.
                trackInfo.setMetaInfo(ci.getRawData().toString());
                trackInfo.setTrack(ci.getName());
                trackInfo.setTrackPath(ci.getNumber());
                trackInfo.setType(TrackInfo.Type.CHANNEL);
                trackInfo.setAlbum("Channel " + ci.getNumber());
                tracks.add(trackInfo);
            }
            // A track with no name gets its album, "Channel " plus the number, as its title while
            // being compared, so the title stays set after sorting.
            Collections.sort(tracks, new Comparator<TrackInfo>() {
                @Override
                public int compare(TrackInfo lhs, TrackInfo rhs) {
                    if (lhs.getTrack() == null) {
                        lhs.setTrack(lhs.getAlbum());
                    }
                    if (rhs.getTrack() == null) {
                        rhs.setTrack(rhs.getAlbum());
                    }
                    // String.compareTo is case-sensitive, so capitals sort first: "Zed" comes
                    // before "abc".
                    return lhs.getTrack().compareTo(rhs.getTrack());
                }
            });

            channelList = new WifiFolder();
            channelList.setTitle("CHANNELS");
            channelList.setTracks(tracks);
            Log.e("#getchannelslist#LOADED", " " + channelList + " " + channelsLoadListener);
            if (channelsLoadListener != null) {
                channelsLoadListener.onPlaylistLoaded(channelList);
            }
        }

        @Override
        public void onError(ServiceCommandError error) {
            // Failure is reported with code 1 only while a device is still set and a listener was
            // given.
            if (mDevice != null && channelsLoadListener != null) {
                channelsLoadListener.onPlaylistLoadFailed(1);
            }
        }
    }

    /**
     * Any running app except live TV becomes an APPLICATION track named by its app name and sent
     * at once; for live TV a CHANNEL placeholder is stored without notifying, and the current
     * channel is asked so that answer supplies the update.
     */
    private Launcher.AppInfoListener internalAppInfoListener = new Launcher.AppInfoListener() {
        @Override
        public void onSuccess(AppInfo object) {
            if (!object.getId().contains("livetv")) {
                Log.e("internalAppInfoListener", "getRunningApp " + object.getRawData());
                currentTrack = new TrackInfo();
                currentTrack.setId(object.getId());
                currentTrack.setType(TrackInfo.Type.APPLICATION);
                currentTrack.setTrackPath(object.getName());
                currentTrack.setArtist("");
                // The large icon replaces the image only when it is not empty, so a new track
                // without one has no image source.
                if (object.getRawData().optString("largeIcon").length() > 0) {
                    currentTrack.setImageSource(object.getRawData().optString("largeIcon"));
                }
                if (currentTrackListener != null) {
                    currentTrackListener.onTrackInfoUpdated(currentTrack);
                }
            } else {
                currentTrack = new TrackInfo();
                currentTrack.setId(object.getId());
                currentTrack.setType(TrackInfo.Type.CHANNEL);
                currentTrack.setTrackPath(object.getName());
                currentTrack.setArtist("");
                if (mDevice != null && mDevice.getCapability(TVControl.class) != null) {
                    mDevice.getCapability(TVControl.class).getCurrentChannel(internalChannelListener);
                }
            }
        }

        @Override
        public void onError(ServiceCommandError error) {
            Log.e("internalAppInfoListener", "getRunningApp app error " + error);
        }
    };

    /**
     * Turns the device's app list into APPLICATION tracks, caches them as appList and answers the
     * listener when there is one. On the way it refreshes the current track when its app shows up
     * in the list.
     */
    private class AppListListenerImpl implements Launcher.AppListListener {

        private OnPlaylistsLoadedListener appsLoadListener;

        AppListListenerImpl(OnPlaylistsLoadedListener appsLoadListener) {
            this.appsLoadListener = appsLoadListener;
        }

        @Override
        public void onSuccess(List<AppInfo> object) {
            ArrayList<TrackInfo> tracks = new ArrayList<TrackInfo>();
            for (AppInfo appInfo : object) {
                // Null apps are skipped and do not appear in the folder.
                if (appInfo == null) {
                    continue;
                }
                TrackInfo trackInfo = new TrackInfo();
                trackInfo.setId(appInfo.getId());
                trackInfo.setTrack(appInfo.getName());
                if (appInfo.getRawData() != null) {
                    trackInfo.setMetaInfo(appInfo.getRawData().toString());
                    trackInfo.setImageSource(appInfo.getRawData().optString("icon"));
                }
                trackInfo.setType(TrackInfo.Type.APPLICATION);
                tracks.add(trackInfo);
                // Only an APPLICATION current track with the same id gets its name and large icon
                // from the list, and live TV is left to the channel listener.
                if (currentTrack != null && currentTrack.getType() == TrackInfo.Type.APPLICATION && trackInfo.getId().equals(currentTrack.getId()) && !trackInfo.getId().contains("com.webos.app.livetv")) {
                    currentTrack.setId(trackInfo.getId());
                    currentTrack.setType(TrackInfo.Type.APPLICATION);
                    currentTrack.setTrackPath(trackInfo.getTrack());
                    currentTrack.setArtist("");
                    if (appInfo.getRawData().optString("largeIcon").length() > 0) {
                        currentTrack.setImageSource(appInfo.getRawData().optString("largeIcon"));
                    }
                    if (currentTrackListener != null) {
                        currentTrackListener.onTrackInfoUpdated(currentTrack);
                    }
                }
                // The app launched by playTrack is checked again, and only a running, visible app
                // updates the current track; a current track that was cleared meanwhile stops that
                // update.
                if (mDevice != null && mDevice.getCapability(Launcher.class) != null && currentAppSession != null && appInfo.getId() != null && appInfo.getId().equals(currentAppSession.getAppId())) {
                    mDevice.getCapability(Launcher.class).getAppState(currentAppSession, new Launcher.AppStateListener() {
                        @Override
                        public void onSuccess(Launcher.AppState object) {
                            if (object.running && object.visible) {
                                if (currentTrack == null) {
                                    return;
                                }
                                Log.e("AppState", object.toString());
                                currentTrack.setId(trackInfo.getId());
                                currentTrack.setType(TrackInfo.Type.APPLICATION);
                                currentTrack.setTrackPath(trackInfo.getTrack());
                                currentTrack.setArtist("");
                                if (appInfo.getRawData().optString("largeIcon").length() > 0) {
                                    currentTrack.setImageSource(appInfo.getRawData().optString("largeIcon"));
                                }
                                if (currentTrackListener != null) {
                                    currentTrackListener.onTrackInfoUpdated(currentTrack);
                                }
                            }
                        }

                        @Override
                        public void onError(ServiceCommandError error) {

                        }
                    });
                }
            }
            // A new folder is built on each answer, so a later fetch replaces the cached list as a
            // whole.
            appList = new WifiFolder();
            appList.setTitle("APPLICATIONS");
            appList.setTracks(tracks);
            ArrayList<WifiFolder> appfolders = new ArrayList<>();
            appfolders.add(appList);
            if (appsLoadListener != null) {
                appsLoadListener.onPlaylistsLoaded(appfolders);
            }
        }

        @Override
        public void onError(ServiceCommandError error) {
            // Failure is reported with code 1 only while a device is still set and a listener was
            // given.
            if (mDevice != null && appsLoadListener != null) {
                appsLoadListener.onPlaylistsLoadFailed(1);
            }
        }
    }
}
