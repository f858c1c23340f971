/*
 * Drives networked speakers over UPnP. A control point from the CyberGarage library finds
 * ZonePlayer devices and subscribes to their services, and its event callbacks become player
 * state, group topology and a media-server list. Players are kept in two maps, one by UDN and one
 * by location, and groups in a map keyed by group id. Group changes go out as found, changed or
 * lost notices to soft-referenced listeners and to one discovery listener. Commands from the
 * WifiRemote API are wrapped in action objects passed to executeAction, and track and state
 * updates reach the UI through a main-thread Handler held by the RemoteController.
 */
package com.cynolio.wifi.sonos;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.cynolio.wifi.ImageHoldingObject;
import com.cynolio.wifi.TrackInfo;
import com.cynolio.wifi.WifiExtraKey;
import com.cynolio.wifi.WifiFeature;
import com.cynolio.wifi.WifiFolder;
import com.cynolio.wifi.WifiRemote;
import com.cynolio.wifi.WifiRemoteState;
import com.cynolio.wifi.WifiUnit;
import com.cynolio.wifi.cache.FileSystemCache;
import com.cynolio.wifi.callbacks.OnPlaylistLoadListener;
import com.cynolio.wifi.callbacks.OnPlaylistsLoadedListener;
import com.cynolio.wifi.callbacks.OnTrackInfoUpdateListener;
import com.cynolio.wifi.callbacks.OnWifiConnectCallback;
import com.cynolio.wifi.callbacks.OnWifiDiscoveryListener;
import com.cynolio.wifi.callbacks.OnWifiImageLoadListener;
import com.cynolio.wifi.callbacks.OnWifiRemoteStateChangeListener;
import com.cynolio.wifi.control.RemoteController;
import com.cynolio.wifi.sonos.ZoneGroup.GroupListener;
import com.cynolio.wifi.sonos.ZonePlayer.ChangeListener;
import com.cynolio.wifi.sonos.control.BrowseAction;
import com.cynolio.wifi.sonos.control.BrowseRootAction;
import com.cynolio.wifi.sonos.control.ConnectAction;
import com.cynolio.wifi.sonos.control.CrossFadeAction;
import com.cynolio.wifi.sonos.control.DisconnectAction;
import com.cynolio.wifi.sonos.control.DiscoverAction;
import com.cynolio.wifi.sonos.control.EqualizerAction;
import com.cynolio.wifi.sonos.control.FetchImageAction;
import com.cynolio.wifi.sonos.control.GetPlaylistAction;
import com.cynolio.wifi.sonos.control.LoudnessAction;
import com.cynolio.wifi.sonos.control.MuteAction;
import com.cynolio.wifi.sonos.control.NextAction;
import com.cynolio.wifi.sonos.control.PlayPauseAction;
import com.cynolio.wifi.sonos.control.PreviousAction;
import com.cynolio.wifi.sonos.control.RepeatAction;
import com.cynolio.wifi.sonos.control.SeekAction;
import com.cynolio.wifi.sonos.control.ShuffleAction;
import com.cynolio.wifi.sonos.control.SwitchToLineInAction;
import com.cynolio.wifi.sonos.control.VolumeAction;
import com.cynolio.wifi.sonos.stream.StreamInfo;
import com.cynolio.wifi.sonos.xml.SonosSaxParser;
import com.cynolio.wifi.sonos.xml.XMLHelper;
import com.cynolio.wifi.util.Debug;
import com.cynolio.wifi.util.ImageSource;
import com.cynolio.wifi.util.UpnpControlPoint;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.event.EventListener;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Acts as its own listener for four kinds of callback: device arrival and loss from the control
 * point, UPnP event notifications, group changes it raises itself, and player changes.
 */
public class SonosWifiRemote extends WifiRemote implements DeviceChangeListener, EventListener,
        GroupListener, ChangeListener {

    /**
     * Null until start and again after stop; isStarted tests it, and background tasks re-check it
     * before each use because stop can clear it at any time.
     */
    private transient ControlPoint cp;
    /**
     * Keyed by device UDN. LastChange events are routed here by rebuilding the UDN from the
     * subscription uuid.
     */
    private transient ConcurrentHashMap<String, ZonePlayer> players = new ConcurrentHashMap<String, ZonePlayer>();
    /**
     * Keyed by device description location; getPlayer reads only this map. stop clears players and
     * groups but not this map.
     */
    private transient ConcurrentHashMap<String, ZonePlayer> playersByLocation = new ConcurrentHashMap<String, ZonePlayer>();
    /**
     * Keyed by group id; rebuilt from each ZoneGroupState event and pruned when a coordinator
     * device disappears.
     */
    private transient ConcurrentHashMap<String, ZoneGroup> groups = new ConcurrentHashMap<String, ZoneGroup>();
    /**
     * Soft references let listeners be collected; cleared entries are removed the next time a
     * notice is sent.
     */
    private transient HashSet<SoftReference<GroupListener>> listeners = new HashSet<SoftReference<GroupListener>>();

    /**
     * Parsed groups that failed isValid. They wait here until checkInvalidGroups finds them valid
     * and adds them to groups.
     */
    private transient HashSet<ZoneGroup> invalidGroups = new HashSet<ZoneGroup>();

    /**
     * Each server is stored twice, under its UDN and under its Md value. The whole map is rebuilt
     * from every ThirdPartyMediaServers event.
     */
    private transient ConcurrentHashMap<String, MediaServer> mediaServers = new ConcurrentHashMap<String, MediaServer>();

    /**
     * Runs the periodic index check set up by monitorIndexChange; cancelled by stop.
     */
    private transient Timer indexMonitor;
    /**
     * Renews subscriptions and repeats the search every minute while started; cancelled by stop.
     */
    private transient Timer upnpMonitor;

    /**
     * Only one listener of each kind is held; registering another replaces it.
     */
    private transient OnTrackInfoUpdateListener onTrackInfoUpdateListener;
    private transient OnWifiRemoteStateChangeListener stateListener;

    /**
     * Kept across calls to initialize while it is running, so re-initializing only swaps its
     * Handler instead of building a new controller.
     */
    private transient RemoteController remoteController;

    /**
     * isConnected requires this to equal getMacAddress().
     */
    private transient String currentControlledGroupUDN;

    /**
     * Does not call initialize, so remoteController stays null until setCtx runs or connect
     * initializes it.
     */
    public SonosWifiRemote() {
        super();
    }

    public SonosWifiRemote(Context ctx) {
        super(ctx);
        initialize(ctx);
    }

    /**
     * Re-runs initialize, which replaces every player, group and listener collection with an empty
     * one.
     */
    @Override
    public void setCtx(Context ctx) {
        super.setCtx(ctx);
        initialize(ctx);
    }

    /**
     * Resets the remote's working state: new action queue, empty maps and listener set, this
     * instance re-registered as a group listener, preferences and disk cache handed to State, and
     * the SAX parser installed for UPnP. It must run before discoverDevices, disconnect or
     * isConnected, which call remoteController without a null check.
     */
    private void initialize(Context context) {
        actionQueue = new LinkedBlockingQueue<>();
        this.players = new ConcurrentHashMap<String, ZonePlayer>();

        this.playersByLocation = new ConcurrentHashMap<String, ZonePlayer>();
        this.groups = new ConcurrentHashMap<String, ZoneGroup>();
        this.mediaServers = new ConcurrentHashMap<String, MediaServer>();
        this.listeners = new HashSet<SoftReference<GroupListener>>();

        this.invalidGroups = new HashSet<ZoneGroup>();
        addGroupListener(this);
        // Runnables posted through this Handler run on the UI thread; playerChanged relies on it
        // to call listeners there.
        Handler mainThreadHandler = new Handler(context.getMainLooper());

        // The new controller is not started here; discoverDevices and connect start it when
        // needed.
        if (remoteController != null && remoteController.isRunning()) {
            remoteController.setMainThreadHandler(mainThreadHandler);
        } else {
            remoteController = new RemoteController(this, mainThreadHandler);
        }

        State.setPreferences(context.getSharedPreferences("com.cynolio.wifi.sonos", Context.MODE_PRIVATE));

        final File cacheDir = context.getCacheDir();
        final File discoveryCacheDir = new File(cacheDir, ".sonoscache");
        // mkdir returns false when the directory already exists, so isDirectory accepts an
        // existing one. If both fail, State gets no new cache.
        if (discoveryCacheDir.mkdir() || discoveryCacheDir.isDirectory()) {
            final FileSystemCache cache = new FileSystemCache(discoveryCacheDir);
            State.setCache(cache);
        }

        // Always use SAX as the standard parser. The DOM parser is not available
        // on Android
        UPnP.setXMLParser(new SonosSaxParser());
    }

    /**
     * A second call first runs stop, so at most one control point and one pair of timers exist at
     * a time. Devices the new control point already lists are passed to deviceAdded before the
     * listeners are attached and the search starts.
     */
    public void start() {
        if (isStarted()) {
            stop();
        }
        cp = UpnpControlPoint.newControlPoint();
        // create a new ControlPoint instance from the 3rd party UPnP engine Cyber Garage

        UPnP.setEnable(UPnP.USE_ONLY_IPV4_ADDR);
        cp.setNMPRMode(true);

        // deviceAdded filters by device type itself, so every listed device can be passed to it.
        if (cp.getDeviceList() != null) {
            final DeviceList deviceList = cp.getDeviceList();
            for (int i = 0; i < deviceList.size(); i++) {
                Debug.d("upnp", "reporting previously added devices: " + deviceList.getDevice(i).getFriendlyName());
                deviceAdded(deviceList.getDevice(i));
            }
        }

        cp.addDeviceChangeListener(this);
        cp.addEventListener(this);
        // Searches only for the ZonePlayer device type; deviceAdded drops any other type the
        // control point reports.
        cp.start("urn:schemas-upnp-org:device:ZonePlayer:1");

        monitorIndexChange();
        // Periodically renew the UPnP subscriptions and search again

        upnpMonitor = new Timer("monitor", true);
        // The timer thread is a daemon; the first run comes 60 s after start and later runs every
        // 60 s.
        upnpMonitor.schedule(new TimerTask() {
            @Override
            public void run() {
                // stop may have cleared cp after this task was queued.
                if (cp == null) {
                    return;
                }

                Debug.d("Renewing");
                cp.renewSubscriberService();
                Debug.d("Searching");
                cp.search("urn:schemas-upnp-org:device:ZonePlayer:1");
            }

        }, 60000L, 60000L);

        Debug.d("Started SonosWifiRemote");
    }

    /**
     * Removes this instance as a group listener, and start does not add it back; only initialize
     * does. Without a control point, none of the cleanup below runs.
     */
    public void stop() {
        Debug.d("Stopping SonosWifiRemote");
        removeGroupListener(this);

        if (cp != null) {
            cp.stop();
            cp = null;

            for (ZonePlayer player : players.values()) {
                // Each player stops its own checking before the maps are cleared, so no player
                // keeps running after it is dropped.
                player.stopChecking();
            }

            players.clear();
            groups.clear();

            if (indexMonitor != null) {
                indexMonitor.cancel();
            }
            if (upnpMonitor != null) {
                upnpMonitor.cancel();
            }
        }
    }

    /**
     * Runs first after 30 s and then every 180 s. A player reporting -1 is removed as if the
     * device left; a player reporting a newer index time than the stored one empties the cache and
     * stores the new time. Example: stored 1000, reported 1200, so the cache is cleared and 1200
     * is stored; a later run reporting 1200 again does nothing.
     */
    private void monitorIndexChange() {

        indexMonitor = new Timer("IndexMonitor", true);
        indexMonitor.schedule(new TimerTask() {

            @Override
            public void run() {
                // getPlayers returns a snapshot, so deviceRemoved can change the map while this
                // loop runs.
                for (ZonePlayer player : getPlayers()) {
                    long indexChangeTime = player.getIndexChanged();
                    // A player without an index change time is treated as lost

                    if (indexChangeTime == -1) {
                        deviceRemoved(player.getDevice());
                    } else {

                        // The stored index time is kept per player UDN.
                        long lastKnownIndexChange = State.getLastIndexChange(player.getUDN());

                        // A newer index time than the stored one clears the whole shared cache,
                        // not only this player's entries.
                        if (indexChangeTime > lastKnownIndexChange) {
                            Debug.d("Upnp cache expired");
                            // Clear the cache if the index has changed
                            State.getCache().clear();
                            State.setLastIndexChange(player.getUDN(), indexChangeTime);
                        }

                    }
                }
            }

        }, 30000L, 180000L);
    }

    /**
     * Dispatches on the evented variable name. Group topology, per-player LastChange values and
     * media-server lists each have a handler; other names are only logged.
     */
    @Override
    public void eventNotifyReceived(String uuid, long sequence, String name, String value) {

        Debug.d("SonosWifiRemote.eventNotifyReceived(): " + name + ", value: " + value);
        if ("ZoneGroupState".equals(name)) {
            handleGroupEvent(value);
        } else if ("LastChange".equals(name)) {
            // The player key is the subscription uuid with "uuid:" added and everything from its
            // last underscore cut off: "abc_def" becomes "uuid:abc". A uuid without an underscore
            // makes substring throw StringIndexOutOfBoundsException.
            String udn = "uuid:" + uuid;
            String safeUdn = udn.substring(0, udn.lastIndexOf('_'));

            // Null for an unknown UDN; EventHandler then ignores every element and sends no
            // notice.
            ZonePlayer player = players.get(safeUdn);
            XMLHelper.parseXML(value, new EventHandler(player));
        } else if ("ThirdPartyMediaServers".equals(name)) {
            setMediaServers(value);
        } else {
            Debug.d("SonosWifiRemote.eventNotifyReceived(): " + name + ", value: " + value);
        }

    }

    /**
     * Read only by isConnected.
     */
    public void setCurrentControlledGroupUDN(String currentControlledGroupUDN) {
        this.currentControlledGroupUDN = currentControlledGroupUDN;
    }

    /**
     * Applies the values of a LastChange event to a player.
     */
    private static class EventHandler extends DefaultHandler {
        /**
         * Set by each element that changes state that listeners show. endDocument then notifies
         * once per event instead of once per element. AVTransportURI and NextTrackMetaData do not
         * set it.
         */
        private boolean hasChanges = false;

        private final ZonePlayer player;

        /**
         * Becomes true once transport metadata with a title is applied. From then on,
         * CurrentTrackMetaData elements that come later in the same document are ignored, so the
         * result depends on element order.
         */
        private boolean hasTransport;

        /**
         * player may be null; startElement then does nothing.
         */
        public EventHandler(ZonePlayer player) {
            this.player = player;
        }

        /**
         * Each element carries its value in the "val" attribute, and volume and mute also carry a
         * "channel" attribute. Integer.valueOf throws NumberFormatException when val is missing or
         * not a number.
         */
        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes)
                throws SAXException {

            if (player == null) {
                return;
            }

            // Only "1" means muted; any other value, including a missing one, clears mute.
            if ("Mute".equals(localName) && "Master".equals(attributes.getValue("channel"))) {
                player.setMute("1".equals(attributes.getValue("val")));
                hasChanges = true;
            } else if ("Volume".equals(localName)
                    && "Master".equals(attributes.getValue("channel"))) {
                // The Master channel is matched first; the LF and RF volume branches below still
                // run because they need a different channel value.
                player.setVolume(Integer.valueOf(attributes.getValue("val")));
                hasChanges = true;
            } else if (("AVTransportURIMetaData".equals(localName)
                    || "EnqueuedTransportURIMetaData".equals(localName))
                    && attributes.getValue("val") != null) {
                // An empty value is skipped and keeps the player's current info.
                if (!"".equals(attributes.getValue("val"))) {

                    // Keep the current track's info and only fill in
                    // a missing album art URI

                    StreamInfo info = StreamInfo.parse(attributes
                            .getValue("val"));

                    if ((info != null) && (info.getTitle() != null)) {
                        hasTransport = true;
                        // A player whose current info is not a track takes the new stream info
                        // whole. A track keeps its own info and only gains album art if it has
                        // none.
                        if (!player.getInfo().isTrack()) {
                            player.setStreamInfo(info);
                        } else {
                            if (player.getInfo().getAlbumArtUri() == null) {
                                player.getInfo().setAlbumArtUri(info.getAlbumArtUri());
                            }
                        }

                        // The metadata copy is always replaced, whether or not the current info
                        // was.
                        player.setMetaStreamInfo(info);
                        hasChanges = true;
                    }
                }
            } else if ("AVTransportURI".equals(localName)) {

                // Stored without setting hasChanges, so this element alone triggers no notice.
                player.setAVTransportURI(attributes.getValue("val"));

            } else if ("CurrentTrackMetaData".equals(localName) && !hasTransport) {
                // Reached only when no titled transport metadata appeared earlier in this
                // document.
                StreamInfo info = StreamInfo.parse(attributes.getValue("val"));
                if (info != null && info.getTitle() != null) {

                    player.setStreamInfo(info);
                    hasChanges = true;
                }
            } else if ("NextTrackMetaData".equals(localName)) {
                // A missing or empty value clears the next-track info.
                String valueStr = attributes.getValue("val");
                if (valueStr != null && !"".equals(valueStr)) {
                    StreamInfo info = StreamInfo.parse(attributes.getValue("val"));
                    player.setNextTrackInfo(info);
                } else {
                    player.setNextTrackInfo(null);
                }
            } else if ("TransportState".equals(localName)) {

                player.setState(attributes.getValue("val"));
                hasChanges = true;

            } else if ("CurrentTrack".equals(localName)) {
                player.setTrack(Integer.valueOf(attributes.getValue("val")));
                hasChanges = true;
            } else if ("NumberOfTracks".equals(localName)) {
                player.setTrackCount(Integer.valueOf(attributes.getValue("val")));
                hasChanges = true;
            } else if ("TransportState".equals(localName)) {
                player.setState(attributes.getValue("val"));
                hasChanges = true;

            } else if ("CurrentPlayMode".equals(localName)) {
                player.setPlayMode(attributes.getValue("val"));
                hasChanges = true;
            } else if ("CurrentTrackDuration".equals(localName)) {
                player.setDuration(attributes.getValue("val"));
                hasChanges = true;
            } else if ("Bass".equals(localName)) {
                player.setBass(Integer.valueOf(attributes.getValue("val")));
                hasChanges = true;
            } else if ("Treble".equals(localName)) {
                player.setTreble(Integer.valueOf(attributes.getValue("val")));
                hasChanges = true;
            } else if ("Volume".equals(localName) && "LF".equals(attributes.getValue("channel"))) {
                player.setLeftChannel(Integer.valueOf(attributes.getValue("val")));
                hasChanges = true;
            } else if ("Volume".equals(localName) && "RF".equals(attributes.getValue("channel"))) {
                player.setRightChannel(Integer.valueOf(attributes.getValue("val")));
                hasChanges = true;
            } else if ("Loudness".equals(localName)) {
                // As with mute, only "1" turns loudness on.
                player.setLoudness("1".equals(attributes.getValue("val")));
                hasChanges = true;
            } else if ("CurrentTransportActions".equals(localName)) {
                player.setActions(attributes.getValue("val"));
                hasChanges = true;
            } else if ("CurrentCrossfadeMode".equals(localName)) {
                player.setCrossfade(attributes.getValue("val"));
                hasChanges = true;
            } else {
                Debug.d("Unhandled event " + localName);
            }

        }

        @Override
        public void endDocument() throws SAXException {
            // hasChanges can only be true when player is non-null, because startElement returns
            // before touching it otherwise.
            if (hasChanges) {
                player.notifyListener();
            }
        }

    }

    /**
     * Clears the map before parsing, so a parse failure leaves it empty or partly filled.
     * ConcurrentHashMap rejects null keys, so a Service element without a UDN or Md attribute
     * makes put throw NullPointerException.
     */
    private void setMediaServers(String value) {

        Debug.d("Servers: " + value);

        mediaServers.clear();

        XMLHelper.parseXML(value, new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String name, Attributes attributes)
                    throws SAXException {

                if ("Service".equals(localName)) {

                    MediaServer server = new MediaServer(attributes.getValue("UDN"),
                            attributes.getValue("Md"),
                            attributes.getValue("Username0"), attributes.getValue("Password0"));
                    mediaServers.put(server.getUdn(), server);
                    mediaServers.put(server.getMd(), server);

                    Debug.d("Adding MediaServer (" + server.getUdn() + "): " + server);
                }

            }
        });
    }

    /**
     * Every known id starts out marked as removed, and each parsed group clears its mark; ids
     * still marked are dropped and reported lost. Example: known {A, B}, and the event lists A
     * valid and C invalid. A is updated and reported changed, C is parked, and B is removed and
     * reported lost. A known group that comes back invalid keeps its entry but is not updated.
     */
    private synchronized void handleGroupEvent(String value) {

        HashSet<String> removedGroups = new HashSet<String>();
        for (ZoneGroup group : groups.values()) {
            removedGroups.add(group.getId());
        }

        // groupsCount is set before any notice goes out, so notifyGroupFound compares against this
        // event's group count.
        List<ZoneGroup> newGroups = ZoneGroup.parse(value);

        // set the initial groups count
        groupsCount.set(newGroups.size());

        for (final ZoneGroup group : newGroups) {
            group.linkToRemote(SonosWifiRemote.this);
            if (group.isValid()) {
                // A valid group with a new id is added only if no known group isSame with it.
                // Otherwise it is neither stored nor reported.
                ZoneGroup existingGroup = groups.get(group.getId());
                if (existingGroup != null) {
                    existingGroup.update(group);
                    // The changed notice is sent only if the updated group still passes isValid.
                    if (existingGroup.isValid()) {
                        notifyGroupChanged(existingGroup);
                    }
                } else if (!hasGroup(group)) {
                    // New group
                    groups.put(group.getId(), group);
                    notifyGroupFound(group);
                }

            } else {
                invalidGroups.add(group);
            }

            removedGroups.remove(group.getId());
        }

        // Check for removed groups
        for (String id : removedGroups) {

            // Ids are taken from groups itself, so remove returns a group here unless another
            // path (deviceRemoved) removed it first.
            ZoneGroup group = groups.remove(id);
            if (group != null) {
                notifyGroupLost(group);
            }
        }

        // Runs after the main pass, so groups parked by earlier events get another check too.
        checkInvalidGroups();
    }

    /**
     * Returns the first group whose coordinator device matches this remote's MAC address by UDN or
     * its IP address by location host. Iteration order of the map is not fixed, so the pick among
     * several matches is not fixed either. Returns null when none match.
     */
    public ZoneGroup getCurrentControlledGroup() {
        for (ZoneGroup group : groups.values()) {
            Device device = group.getCoordinator().getDevice();
            String host = "";
            try {
                host = Uri.parse(device.getLocation()).getHost();
            } catch (Exception e) {
            }
            if (device.getUDN().equals(getMacAddress()) || getIpAddress().equals(host)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Compares with isSame rather than by id, so a group that reappears under a new id is caught.
     */
    private boolean hasGroup(ZoneGroup group) {

        for (ZoneGroup existingGroup : groups.values()) {
            if (existingGroup.isSame(group)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works on an array copy so entries can be removed while iterating. A group that became valid
     * leaves the parked set; it is added and reported only if its id is not already known,
     * otherwise it is dropped without a notice. Synchronized with handleGroupEvent because
     * device-added threads call it too.
     */
    private synchronized void checkInvalidGroups() {
        ZoneGroup[] invalid = invalidGroups.toArray(new ZoneGroup[invalidGroups.size()]);

        for (ZoneGroup group : invalid) {
            if (group.isValid()) {
                invalidGroups.remove(group);

                if (!groups.containsKey(group.getId())) {
                    // New group
                    groups.put(group.getId(), group);
                    notifyGroupFound(group);
                }

            }
        }
    }

    /**
     * Notifies group listeners from a snapshot, pruning collected ones, then tells the discovery
     * listener about the coordinator.
     */
    private void notifyGroupFound(final ZoneGroup group) {

        for (SoftReference<GroupListener> listenerRef : getListeners()) {
            GroupListener listener = listenerRef.get();
            if (listener != null) {
                listener.groupFound(group);
                Debug.d("SonosWifiRemote.groupFound: " + group.getName());
            } else {
                listeners.remove(listenerRef);
            }
        }

        if (discoveryListener != null) {
            final ZonePlayer player = group.getCoordinator();

            if (player != null) {
                player.setGroupName(group.getName());
                discoveryListener.discoveredDevice(player);
            }

            Debug.d("SonosWifiRemote.notifyGroupFound: groupsCount: " + groupsCount.get() + ", groups.size: " + groups.size());

            // Finishes when the group count from the last event is reached or 5 s have passed
            // since discoveryStartTime. Example: an event with 3 groups sets groupsCount to 3, and
            // the third group added makes groups.size() 3. While groupsCount is -1 only the
            // timeout applies, and every later find that meets either test calls discoveryFinished
            // again.
            if (groupsCount.get() == groups.size() || (System.currentTimeMillis() > (discoveryStartTime + DISCOVERY_TIMEOUT))) {
                discoveryListener.discoveryFinished();
            }
        }
    }

    /**
     * Same snapshot-and-prune pattern as notifyGroupFound, without a discovery step.
     */
    private void notifyGroupChanged(ZoneGroup group) {
        for (SoftReference<GroupListener> listenerRef : getListeners()) {
            GroupListener listener = listenerRef.get();
            if (listener != null) {
                Debug.d("SonosWifiRemote.groupChanged: " + group.getName());
                listener.groupChanged(group);
            } else {
                listeners.remove(listenerRef);
            }
        }
    }

    private void notifyGroupLost(ZoneGroup group) {
        for (SoftReference<GroupListener> listenerRef : getListeners()) {
            GroupListener listener = listenerRef.get();
            if (listener != null) {
                Debug.d("SonosWifiRemote.groupLost: " + group.getName());
                listener.groupLost(group);
            } else {
                listeners.remove(listenerRef);
            }
        }
    }

    /**
     * Returns a copy so callers can prune listeners while iterating; the cast is unchecked because
     * Java cannot create a generic array.
     */
    @SuppressWarnings("unchecked")
    private SoftReference<GroupListener>[] getListeners() {
        return listeners.toArray(new SoftReference[listeners.size()]);
    }

    /**
     * Never returns null; an unknown location throws IllegalArgumentException listing the known
     * players.
     */
    public ZonePlayer getPlayer(String location) {

        ZonePlayer result = playersByLocation.get(location);
        if (result == null) {
            throw new IllegalArgumentException("No player for " + location + ", players: "
                    + playersByLocation.values());
        }

        return result;
    }

    /**
     * A player counts as a coordinator when some group's coordinator location equals the player's
     * location.
     */
    public boolean isCoordinator(ZonePlayer player) {

        for (ZoneGroup group : groups.values().toArray(new ZoneGroup[groups.size()])) {
            if (group.getCoordinatorLocation().equals(player.getLocation())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Snapshot array; later map changes do not affect it.
     */
    public ZoneGroup[] getGroups() {
        return groups.values().toArray(new ZoneGroup[groups.size()]);
    }

    public ZonePlayer[] getPlayers() {
        return players.values().toArray(new ZonePlayer[players.size()]);
    }

    /**
     * SoftReference keeps Object identity equality, so adding the same listener twice stores two
     * entries and it is notified twice.
     */
    public void addGroupListener(GroupListener listener) {
        listeners.add(new SoftReference<GroupListener>(listener));
    }

    /**
     * Removes every entry pointing to this exact listener object, compared by identity.
     */
    public void removeGroupListener(GroupListener listener) {
        Iterator<SoftReference<GroupListener>> iter = listeners.iterator();
        while (iter.hasNext()) {
            if (iter.next().get() == listener) {
                iter.remove();
            }
        }
    }

    // ------------------- remote functions -------------------------

    @Override
    public void loadImage(ImageHoldingObject holder, final OnWifiImageLoadListener loadListener) {

        try {
            // Whether the fetch succeeds or throws, a FetchImageAction is queued with the holder,
            // so the load listener is always called through the action queue.
            ImageSource.fetchImage(holder, new ImageSource.ImageFetchListener() {
                @Override
                public void onFetchFinished(ImageHoldingObject holder) {
                    executeAction(new FetchImageAction(loadListener, holder));
                }
            });
        } catch (Exception e) {
            // the listener gets the holder without a new image
            executeAction(new FetchImageAction(loadListener, holder));
        }
    }

    //------------------discovery--------------
    @Override
    public void discoverDevices(Context ctx, OnWifiDiscoveryListener listener) {
        // Resetting groupsCount to -1 means discovery can finish only by timeout until a group
        // event sets a real count.
        if (!remoteController.isRunning()) {
            remoteController.start();
        }
        groupsCount.set(-1);
        executeAction(new DiscoverAction(listener));
    }

    @Override
    public void connect(OnWifiConnectCallback callback) {
        // Lets connect recover a remote created with the no-argument constructor; this relies on
        // getCtx() returning a context.
        if (remoteController == null) {
            initialize(getCtx());
        }
        if (!remoteController.isRunning()) {
            remoteController.start();
        }
        // The count is reset only before the first start; a running remote keeps the count from
        // its last group event.
        if (!isStarted()) {
            groupsCount.set(-1);
        }
        executeAction(new ConnectAction(callback));
    }

    @Override
    public boolean isConnected() {
        Log.e("#is connected", isStarted() + " / " + currentControlledGroupUDN + " / " + remoteController.isRunning());
        // All four must hold: control point started, controlled group UDN recorded, that UDN equal
        // to this remote's MAC address, and the controller running.
        return isStarted() && currentControlledGroupUDN != null && currentControlledGroupUDN.equals(getMacAddress()) && remoteController.isRunning();
    }

    @Override
    public void disconnect() {
        // The disconnect action is queued before the controller is stopped.
        executeAction(new DisconnectAction());
        if (remoteController.isRunning()) {
            remoteController.stop();
        }
    }

    @Override
    public void stopDeviceConnection() {
        // Stopping a connection attempt and stopping discovery both end in a full disconnect.
        disconnect();
    }

    @Override
    public void stopDeviceDiscovery() {
        disconnect();
    }

    @Override
    public boolean isFeatureSupported(WifiFeature feature) {
        for (WifiFeature supported : getSupportedFeatures()) {
            if (supported.equals(feature)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ArrayList<WifiFeature> getSupportedFeatures() {
        final ArrayList<WifiFeature> supportedFeatures = new ArrayList<WifiFeature>();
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
                case SET_BALANCE:
                case SET_BASS:
                case SET_TREBLE:
                case CONTROL_MULTIPLE_VOLUMES:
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
                    supportedFeatures.add(feature);
                    break;
            }
        }
        return supportedFeatures;
    }

    @Override
    public void scrollAspectRatio() {
    }

    @Override
    public void sendKeyboardKey(char key) {
    }

    @Override
    public void sendText(String text) {
    }

    @Override
    public void toggleFullscreen() {
    }

    @Override
    public void setVolume(int volume) {
        // Passes a null unit id, unlike setUnitVolume, which names one unit.
        executeAction(new VolumeAction(null, volume));
    }

    @Override
    public void setUnitVolume(String unitId, int volume) {
        executeAction(new VolumeAction(unitId, volume));
    }

    @Override
    public void setBass(int bassLevel) {
        // Bass, treble and balance all go through EqualizerAction and differ only in the control
        // kind passed.
        executeAction(new EqualizerAction(EqualizerAction.EqualizerControl.BASS, bassLevel));
    }

    @Override
    public void setTreble(int trebleLevel) {
        executeAction(new EqualizerAction(EqualizerAction.EqualizerControl.TREBLE, trebleLevel));
    }

    @Override
    public void setBalance(int balanceLevel) {
        executeAction(new EqualizerAction(EqualizerAction.EqualizerControl.BALANCE, balanceLevel));
    }

    @Override
    public List<WifiUnit> getAvailableUnits() {
        ZoneGroup currentGroup = getCurrentControlledGroup();
        List<WifiUnit> units = new ArrayList<WifiUnit>();
        if (currentGroup != null) {
            List<String> udns = currentGroup.getRawMembers();
            List<String> names = currentGroup.getMemberNames();

            if (udns.size() == names.size()) {
                for (int i = 0; i < udns.size(); i++) {
                    WifiUnit unit = new WifiUnit();
                    unit.setId(udns.get(i));
                    unit.setName(names.get(i));
                    units.add(unit);
                }
            }
        }

        return units;
    }

    @Override
    public void getAllPlaylists(OnPlaylistsLoadedListener listener) {
        executeAction(new BrowseRootAction(listener));
    }

    @Override
    public void browse(WifiFolder folder, OnPlaylistLoadListener folderListener) {
        executeAction(new BrowseAction(folderListener, folder));
    }

    @Override
    public void getCurrentPlaylist(OnPlaylistLoadListener playlistLoadListener) {
        executeAction(new GetPlaylistAction(playlistLoadListener));
    }

    @Override
    public TrackInfo getCurrentTrack() {
        // A null player makes getCurrentTrack use the coordinator of the controlled group.
        return getCurrentTrack(null);
    }

    /**
     * Builds the track info of the given player, or of the current group's coordinator
     *
     * @param requestedPlayer the player to read, or null for the coordinator
     * @return A TrackInfo representing the player's current track
     */
    public TrackInfo getCurrentTrack(ZonePlayer requestedPlayer) {
        ZoneGroup currentGroup = getCurrentControlledGroup();
        TrackInfo trackInfo = new TrackInfo();

        // With no controlled group, an empty TrackInfo comes back even when a player was passed
        // in.
        if (currentGroup != null) {
            ZonePlayer coordinator = requestedPlayer == null
                    ? currentGroup.getCoordinator() : requestedPlayer;
            if (coordinator != null) {
                Debug.d("PLAYER: ", "@" + coordinator.getLocation());
                trackInfo = toTrackInfo(coordinator.getInfo());
                // Position and duration are only filled for tracks; for other content both are set
                // to -1.
                if (coordinator.getInfo().isTrack()) {
                    Debug.d("POSTIION: ", "" + coordinator.getPositionSeconds());
                    Debug.d("DURATION: ", "" + coordinator.getDurationSeconds());

                    trackInfo.setCurrentPosition(coordinator.getPositionSeconds());
                    trackInfo.setDuration(coordinator.getDurationSeconds());
                } else {
                    trackInfo.setCurrentPosition(-1);
                    trackInfo.setDuration(-1);
                }
                trackInfo.setImageSource(coordinator.getUri(coordinator.getInfo()));
            }
        }

        return trackInfo;
    }

    @Override
    public void sendButtonKey(WifiFeature feature) {
        if (feature == null) {
            return;
        }

        switch (feature) {

            case KEY_NEXT_TRACK:
                executeAction(new NextAction());
                break;
            case KEY_PAUSE:
                executeAction(new PlayPauseAction(null));
                break;
            case KEY_PLAY:
                executeAction(new PlayPauseAction(null));
                break;
            case KEY_PREV_TRACK:
                executeAction(new PreviousAction());
                break;

            case KEY_VOLUME_UP:
                executeAction(new VolumeAction(3));
                break;
            case KEY_VOLUME_DOWN:
                executeAction(new VolumeAction(-3));
                break;
            case KEY_MUTE:
                executeAction(new MuteAction());
                break;
            case TOGGLE_CROSSFADE:
                executeAction(new CrossFadeAction());
                break;
            case MODE_REPEAT:
                executeAction(new RepeatAction());
                break;
            case MODE_SHUFFLE:
                executeAction(new ShuffleAction());
                break;
            case TOGGLE_LOUDNESS:
                executeAction(new LoudnessAction());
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
    public void playTrack(TrackInfo track) {
        executeAction(new PlayPauseAction(track));
    }

    @Override
    public void seek(int timeInSeconds) {
        executeAction(new SeekAction(timeInSeconds));
    }

    @Override
    public void toggleCrossfade() {
        executeAction(new CrossFadeAction());
    }

    @Override
    public void registerTrackInfoUpdates(OnTrackInfoUpdateListener listener) {
        this.onTrackInfoUpdateListener = listener;
    }

    @Override
    public void unregisterTrackInfoUpdates(OnTrackInfoUpdateListener listener) {
        this.onTrackInfoUpdateListener = null;
    }

    @Override
    public WifiRemoteState getRemoteState() {
        ZoneGroup currentGroup = getCurrentControlledGroup();
        if (currentGroup != null) {
            return toWiFiRemoteState(currentGroup.getCoordinator());
        }
        return new WifiRemoteState();
    }

    @Override
    public void registerWifiStateUpdates(OnWifiRemoteStateChangeListener listener) {
        this.stateListener = listener;
    }

    @Override
    public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener listener) {
        this.stateListener = null;
    }

    /**
     * Copies id, album, artist, title, encoded URI and URI metadata; position, duration and image
     * are left for callers to set.
     */
    public TrackInfo toTrackInfo(StreamInfo streamInfo) {
        final TrackInfo trackInfo = new TrackInfo();
        trackInfo.setId(streamInfo.getId());
        trackInfo.setAlbum(streamInfo.getAlbum());
        trackInfo.setArtist(streamInfo.getArtist());
        trackInfo.setTrack(streamInfo.getTitle());
        trackInfo.setTrackPath(streamInfo.getEncodedUri());
        trackInfo.setMetaInfo(streamInfo.getURIMetadata());
        return trackInfo;
    }

    /**
     * Splits entries by isTrack into tracks and child folders, keeping the original order within
     * each list; every entry gets its image URI from the given player. The returned folder's own
     * id and title stay unset.
     */
    public WifiFolder toWiFiFolder(List<StreamInfo> streamInfo, ZonePlayer player) {
        final WifiFolder wifiFolder = new WifiFolder();

        final ArrayList<TrackInfo> tracks = new ArrayList<TrackInfo>();
        final ArrayList<WifiFolder> childFolders = new ArrayList<WifiFolder>();
        for (StreamInfo trackStream : streamInfo) {
            if (trackStream.isTrack()) {
                final TrackInfo trackInfo = toTrackInfo(trackStream);

                trackInfo.setImageSource(player.getUri(trackStream));
                tracks.add(trackInfo);
            } else {
                final WifiFolder folder = new WifiFolder();
                folder.setId(trackStream.getId());
                folder.setTitle(trackStream.getTitle());
                folder.setImageSource(player.getUri(trackStream));
                childFolders.add(folder);
            }
        }
        wifiFolder.setTracks(tracks);
        wifiFolder.setChildFolders(childFolders);

        return wifiFolder;
    }

    /**
     * Mute, group volume and per-member volumes, keyed by member location, are filled only when a
     * controlled group exists. All other fields come from the given player.
     */
    private WifiRemoteState toWiFiRemoteState(ZonePlayer player) {
        WifiRemoteState remoteState = new WifiRemoteState();
        ZoneGroup currentGroup = getCurrentControlledGroup();
        if (currentGroup != null) {

            Map<String, Integer> unitsVolume = new HashMap<String, Integer>();
            remoteState.setMuted(currentGroup.isMute());
            remoteState.setVolume(currentGroup.getVolume());
            for (ZonePlayer groupPlayer : currentGroup.getMembers()) {
                unitsVolume.put(groupPlayer.getLocation(), groupPlayer.getVolume());
            }
            remoteState.setUnitsVolume(unitsVolume);
        }
        // Repeat is reported as MODE_REPEAT when on and MODE_SHUFFLE when off.
        remoteState.setRepeatMode(player.isRepeat() ? WifiRemoteState.MODE_REPEAT : WifiRemoteState.MODE_SHUFFLE);
        remoteState.setCrossfade(player.isCrossfade());
        // Track status: playing, paused, or stopped for any other state.
        remoteState.setTrackStatus(player.getState() == ZonePlayer.PlayerState.PLAYING
                ? WifiRemoteState.STATUS_PLAYING
                : player.getState() == ZonePlayer.PlayerState.PAUSED_PLAYBACK ? WifiRemoteState.STATUS_PAUSED : WifiRemoteState.STATUS_STOPPED);
        remoteState.setBass(player.getBass());
        remoteState.setTreble(player.getTreble());
        remoteState.setBalance(player.getBalance());
        remoteState.setLoudness(player.isLoudness());

        return remoteState;
    }

    // ------------------- end remote functions -------------------------

    public interface SonosDiscoveryListener {

        /**
         * Called by notifyGroupFound with each new group's coordinator, after its group name is
         * set.
         */
        public void discoveredDevice(ZonePlayer player);

        /**
         * May be called more than once during one discovery.
         */
        public void discoveryFinished();

    }

    /**
     * Only notifyGroupFound reports to this listener.
     */
    private transient SonosDiscoveryListener discoveryListener;
    /**
     * Static, so it is shared by every instance. -1 means no group count is known yet.
     */
    private static final transient AtomicInteger groupsCount = new AtomicInteger(-1);
    /**
     * Milliseconds after discoveryStartTime at which notifyGroupFound ends discovery whatever the
     * count.
     */
    private static final long DISCOVERY_TIMEOUT = 5000;
    /**
     * Defaults to 0; until setDiscoveryStartTime is called, the timeout test is always true and
     * the first group found ends discovery.
     */
    private transient long discoveryStartTime;

    public void registerDiscoveryListener(SonosDiscoveryListener discoveryListener) {
        this.discoveryListener = discoveryListener;
    }

    public void unregisterDiscoveryListener() {
        this.discoveryListener = null;
    }

    @Override
    public void playerChanged(final ZonePlayer player) {
        remoteController.getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (player.getDevice().getUDN().equals(getMacAddress()) || getIpAddress().equals(player.getIpAddress())) {
                    if (onTrackInfoUpdateListener != null) {
                        TrackInfo trackInfo = getCurrentTrack(player);
                        if (player.getNextTrackInfo() != null) {
                            TrackInfo nextTrack = toTrackInfo(player.getNextTrackInfo());
                            nextTrack.setImageSource(player.getUri(player.getNextTrackInfo()));
                            trackInfo.setNextTrack(nextTrack);
                        }
                        Debug.d("onTrackInfoUpdateListener.onTrackInfoUpdated: ", ":::" + player.getPositionSeconds() + " >> " + trackInfo.getCurrentPosition());
                        onTrackInfoUpdateListener.onTrackInfoUpdated(trackInfo);
                    }
                    if (stateListener != null) {
                        stateListener.onStateChanged(toWiFiRemoteState(player));
                    }
                }
            }
        });
    }

    @Override
    public void groupFound(ZoneGroup group) {
        group.linkToRemote(this);
    }

    @Override
    public void groupChanged(ZoneGroup group) {
        group.linkToRemote(this);
    }

    @Override
    public void groupLost(ZoneGroup group) {
        if (group.getCoordinator() != null) {
            group.unlinkRemote();
        }
    }

    public void setDiscoveryStartTime(long startTime) {
        this.discoveryStartTime = startTime;
    }

    @Override
    public void deviceAdded(Device device) {
        if (!"urn:schemas-upnp-org:device:ZonePlayer:1".equals(device.getDeviceType())) {
            return;
        }

        final ZonePlayer player = new ZonePlayer(device);
        final Service render = player.getRenderControlService();
        if (render == null) {
            Debug.d("Skipping unsupported device " + player);
            return;
        }

        players.put(device.getUDN(), player);
        playersByLocation.put(player.getLocation(), player);

        new Thread(new Runnable() {

            @Override
            public void run() {

                if (cp == null) {
                    return;
                }

                Service topologyService = player.getTopologyService();
                Service avTransport = player.getAvtransportService();

                if (topologyService == null || avTransport == null) {
                    Debug.d("Player " + player + " not supported");
                    player.setSupported(false);
                }

                if (topologyService != null && cp != null) {
                    cp.subscribe(topologyService);
                }

                if (cp != null) {
                    cp.subscribe(render);
                }

                if (avTransport != null && cp != null) {
                    cp.subscribe(avTransport);
                }

                // After the first update, parked groups are checked again, since this player may
                // now let them pass isValid.
                player.update();
                checkInvalidGroups();

            }
        }).start();

        Debug.d("Added device " + device.getLocation());
    }

    @Override
    public void deviceRemoved(Device device) {
        ZonePlayer player = players.remove(device.getUDN());
        if (player == null) {
            return;
        }
        player.stopChecking();

        if (player.getLocation() != null) {
            playersByLocation.remove(player.getLocation());
        }
        Debug.d("Lost contact to " + player);

        // Check if we lost the coordinator
        for (int i = 0; i < getGroups().length; i++) {
            ZoneGroup group = getGroups()[i];
            if (group.getCoordinatorLocation().equals(player.getLocation())) {
                groups.remove(group.getId());
                notifyGroupLost(group);
            }
        }
    }

    /**
     * Tied only to the control point; the RemoteController has its own running flag.
     */
    public boolean isStarted() {
        return (cp != null);
    }

    // ------------------ extra keys ----------------- //

    private static final String LINE_IN = "Line-in";

    @Override
    public List<WifiExtraKey> getExtraKeys() {
        return new ArrayList<WifiExtraKey>() {{
            add(new WifiExtraKey(LINE_IN.hashCode(), LINE_IN));
        }};
    }

    @Override
    public void sendExtraKey(WifiExtraKey extraKey) {
        if (extraKey.getId() == LINE_IN.hashCode()) {
            executeAction(new SwitchToLineInAction());
        }
    }

    // ------------------- iOS Hax ----------------- //

    private static HashMap<String, String> iosMap;

    /**
     * Maps lowercase codes to WifiFeature constant names; "linein" maps to the serialized line-in
     * extra key instead.
     */
    private static void initIosMap() {
        iosMap = new HashMap<String, String>();

        iosMap.put("previous", "KEY_PREV_TRACK");
        iosMap.put("pause", "KEY_PAUSE");
        iosMap.put("play", "KEY_PLAY");
        iosMap.put("next", "KEY_NEXT_TRACK");
        iosMap.put("mute", "KEY_MUTE");
        iosMap.put("volumedown", "KEY_VOLUME_DOWN");
        iosMap.put("volumeup", "KEY_VOLUME_UP");
        iosMap.put("crossfade", "TOGGLE_CROSSFADE");
        iosMap.put("currenttrack", "GET_CURRENT_TRACK");
        iosMap.put("volumecustom", "SET_SPECIFIC_VOLUME");
        iosMap.put("moderepeat", "MODE_REPEAT");
        iosMap.put("modeshuffle", "MODE_SHUFFLE");
        iosMap.put("browsequeue", "GET_CURRENT_PLAYLIST");
        iosMap.put("linein", new WifiExtraKey(LINE_IN.hashCode(), LINE_IN).toSerializedString());

    }

    /**
     * Concatenating with "" turns null into "null", which has no entry, so null input returns null
     * instead of throwing. Codes are lowercased before lookup, so "Play" gives "KEY_PLAY"; unknown
     * codes give null.
     */
    public static String fromIosCode(String iosCode) {
        if (iosMap == null) {
            initIosMap();
        }

        String safeCode = iosCode + "";
        return iosMap.get(safeCode.toLowerCase());
    }

}
