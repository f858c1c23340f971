/*
 * Keeps one Wi-Fi remote connected from a background service, tracks its connection state, and
 * stores known remotes as JSON in shared preferences under "allRemotes" and "currentRemote".
 * Subclasses supply the actual connect, pair and command methods. onDeviceConnected and
 * onConnectFailed are the completion points: they update state, notify registered RemoteCallback
 * clients and, on success, drain commands queued while no remote was ready. Start intents from
 * notification actions are routed through onStartCommand, and phone call events arriving over the
 * Otto bus mute and unmute the remote. Deleting or editing a remote rewrites the stored set and
 * then reconnects to whichever remote is stored as current.
 */
package wifi.control.service;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat.Action;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cynolio.wifi.OttoBus;
import com.cynolio.wifi.TrackInfo;
import com.cynolio.wifi.WifiExtraKey;
import com.cynolio.wifi.WifiFolder;
import com.cynolio.wifi.WifiRemote;
import com.cynolio.wifi.callbacks.OnPlaylistLoadListener;
import com.cynolio.wifi.callbacks.OnPlaylistsLoadedListener;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import wifi.control.events.PhoneStateBroadcastReceiver;
import wifi.control.events.PhoneStateEvent;
import wifi.control.events.RemoteCallback;
import wifi.control.events.RemoteCommandExecutor;
import wifi.control.model.Constants;
import wifi.control.model.WifiRemoteDetails;
import wifi.control.ui.util.ImageUtils;

/**
 * Base interface implementation for android service that adds connect/disconnect support to the
 * device
 */
public abstract class RemoteService extends BaseService {
    public static final String NOTIFICATION_ACTION_SHOW = "action.notification.show";
    public static final String NOTIFICATION_ACTION_CANCEL = "action.notification.cancel";
    public static final String NOTIFICATION_ACTION_VOLDWN = "action.remote.volume_down";
    public static final String NOTIFICATION_ACTION_VOLUP = "action.remote.volume_up";
    public static final String NOTIFICATION_ACTION_CHUP = "action.remote.channel_up";
    public static final String NOTIFICATION_ACTION_CHDWN = "action.remote.channel_down";
    public static final String NOTIFICATION_ACTION_PWR = "action.remote.power";

    public enum State {
        INITIAL, DISCOVERING, CONNECTING, PAIRING, PAIRED, DISCONNECTING
    };

    /**
     * The ID is the hash of RemoteService's own name, not the subclass's, so every notification
     * posted or cancelled here uses one slot and each new post replaces the previous one.
     */
    protected int NOTIFICATION_ID = RemoteService.class.getCanonicalName()
            .hashCode();

    /**
     * Registered in onDeviceConnected only when the permission and the "muteOnCallState"
     * preference allow it; onDestroy unregisters it.
     */
    protected PhoneStateBroadcastReceiver mPhoneReceiver = new PhoneStateBroadcastReceiver();
    /**
     * True only from when a call-triggered mute command actually runs until the matching unmute
     * runs, so an unmute is sent only after a mute this service sent itself.
     */
    protected boolean mutedByPhoneStateEvent               = false;

    /**
     * Commands waiting for a connection. onDeviceConnected runs and removes them in FIFO order
     * once the remote is paired; the concurrent queue tolerates additions from other threads while
     * it drains.
     */
    protected Queue<RemoteCommandExecutor> pendingCommands = new ConcurrentLinkedQueue<>();
    /**
     * Plain list with no synchronization; registerClient keeps it free of duplicates and onDestroy
     * empties it.
     */
    protected List<RemoteCallback> callbacks               = new ArrayList<>();

    protected State state = State.INITIAL;

    /**
     * The getter and setter both lock the service, so a thread reading the state sees the latest
     * value written by another.
     */
    public synchronized State getState() {
        return state;
    }

    public synchronized void setState(State state) {
        this.state = state;
    }

    /**
     * Counts DISCOVERING, CONNECTING and PAIRING as in progress; INITIAL, PAIRED and DISCONNECTING
     * are not. Each comparison re-reads the state, so a change between reads can be seen part way
     * through the check.
     */
    public boolean isConnecting() {
        return getState() == State.CONNECTING           ||
                getState() == State.PAIRING             ||
                getState() == State.DISCOVERING;
    }

    @Override
    public BaseService getInstance() {
        return this;
    }

    // Hook methods
    public abstract void connectRemote(WifiRemoteDetails details);
    public abstract void pairRemote(WifiRemote remote);
    public abstract void disconnectCurrentRemote();

    public abstract void executeRemoteCommand(RemoteCommandExecutor commandExecutor);
    public abstract void executeRemoteCommand(RemoteCommandExecutor commandExecutor, String remoteId);
    public abstract WifiRemote getRemote();
    public abstract boolean isConnected();
    @NonNull
    protected abstract NotificationCompat.Builder getBasicBuilder();
    @NonNull
    protected abstract NotificationCompat.Builder getBasicBuilder(TrackInfo trackInfo);
    protected abstract void onNotificationAction(String action);
    protected abstract PendingIntent getContentPendingIntent();
    protected abstract PendingIntent getCancelPendingIntent();


    @Override
    public void onCreate() {
        super.onCreate();

        // The run count and rating flag are loaded from preferences so onDeviceConnected keeps
        // counting across restarts; the flag defaults to "ON" until deactivateRatingPopup stores
        // "OFF".
        setRunsCount(retrieveIntFromPreff("runsCount"));
        setAskForRating(retrieveStringFromPreff("askForRatingState", "ON")
                .equals("ON"));

        setState(State.INITIAL);
    }

    @Override
    public void onDestroy() {
        // Disconnect runs while callbacks are still registered; unregistering the receiver
        // tolerates it never having been registered.
        disconnectCurrentRemote();
        unregisterPhoneStateReceiver();
        callbacks.clear();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as delivered after a sticky restart, yields a null action.
        final String action = intent != null && intent.getAction() != null ? intent
                .getAction() : null;
        // While no remote is connected every action is ignored and only a reconnect to the stored
        // current remote is attempted.
        if (!isConnected()) {
            connectDefaultRemote();
        } else {
            if (NOTIFICATION_ACTION_CANCEL.equals(action)) {
                cancelNotification();
            }
            if (NOTIFICATION_ACTION_SHOW.equals(action)) {
                showNotification();
            }

            // The subclass sees every action, including show, cancel and null, after the base
            // class has handled show and cancel.
            onNotificationAction(action);
        }

        // START_STICKY asks the system to recreate the service after it is killed, which is why a
        // null intent must be handled above.
        return START_STICKY;
    }

    public void notifyOnRatingsFulfilled() {
        for (RemoteCallback cb : callbacks) {
            cb.onRatingRunsFulfilled();
        }
    }

    public void onDeviceConnected() {
        Log.e(this.getClass().toString(), "onDeviceConnected: " + getState());

        // Call muting is set up only when the phone-state permission is granted and the
        // "muteOnCallState" preference reads "ON".
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED
                && retrieveStringFromPreff("muteOnCallState").equals("ON")) {
            registerPhoneStateReceiver();
        }

        // If the connection callback arrives but the remote is gone or not connected, the whole
        // connect is restarted from preferences and none of the success steps below run, so the
        // state never reaches PAIRED.
        if (getRemote() == null || !getRemote().isConnected()) {
            disconnectCurrentRemote();
            connectDefaultRemote();
            return;
        }

        setState(State.PAIRED);

        showNotification();
        // Stores the password and extra data the remote now holds so a later connect can reuse
        // them.
        persistRemote(getRemote());

        // Registration is what lets onPhoneStateEvent receive PhoneStateEvent posts.
        OttoBus.register(this);

        // increment runs so we can ask for ratings later
        putIntToPreff("runsCount", ++runsCount);
        // runsCount is pre-incremented before storing, so the stored value includes this
        // connection. With APP_RUNS_BEFORE_RATING of 5, clients hear onRatingRunsFulfilled on the
        // fifth connection and on every later one until deactivateRatingPopup turns the flag off.
        if (isAskForRating() && runsCount >= Constants.APP_RUNS_BEFORE_RATING) {
            notifyOnRatingsFulfilled();
        }

        for (RemoteCallback cb : callbacks) {
            cb.onRemoteConnected(getRemote());
        }

        // Runs each queued command once against the now-paired remote, oldest first; remove()
        // cannot throw here because the loop checks for a next element first.
        while (pendingCommands.iterator().hasNext()) {
            pendingCommands.remove().onCommand(getRemote());
        }

        Answers.getInstance().logCustom(
                new CustomEvent("Connection success")
                    .putCustomAttribute("type", getRemote().getRemoteTypeNiceFormat())
                    .putCustomAttribute("ip", getRemote().getIpAddress())
                    .putCustomAttribute("port", String.valueOf(getRemote().getPort())));
    }

    public void onConnectFailed(int reason) {
        Answers.getInstance().logCustom(
                new CustomEvent("Connection failed")
                    .putCustomAttribute("type", getRemote().getRemoteTypeNiceFormat())
                    .putCustomAttribute("ip", getRemote().getIpAddress())
                    .putCustomAttribute("port", String.valueOf(getRemote().getPort()))
                    .putCustomAttribute("reason", String.valueOf(reason)));

        // Callbacks run before the state changes, so they still see the state the failed attempt
        // was in.
        for (RemoteCallback cb : callbacks) {
            cb.onRemoteConnectionFailed(reason, getRemote());
        }

        // reason 4 means the remote needs pairing credentials
        if (reason == 4) {
            setState(State.PAIRING);
        } else {
            setState(State.INITIAL);
        }
    }

    public void cancelNotification() {
        Log.e(this.getClass().toString(), "cancelNotification");
        final NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    public void connectDefaultRemote() {
        // The stored current remote may be null when none parses; it is passed to connectRemote
        // unchanged.
        connectRemote(retrieveCurrentRemoteFromPreff());
    }

    /**
     * Looks in preferences for known remotes by their unique IDs and attempts to connect to them
     */
    public void connectRemote(String remoteId) {
        // An unknown id yields null details, which are both passed to connectRemote and stored as
        // the current remote.
        final WifiRemoteDetails remoteDetails = retrieveRemoteFromPreff(remoteId);
        connectRemote(remoteDetails);

        // change the current remote in preferences so we remember user's last set preference
        putCurrentRemoteDetailsToPreff(remoteDetails);
    }

    /**
     * Attempts to first persist *if detected as known remote* and then attempts to pair to it.
     * Once paired, the provided crerdentials will be saved to preferences
     */
    public void persistAndPairRemote(WifiRemote remote) {
        // Only a remote already in the stored set gets its credentials updated and becomes
        // current; a remote with an unmatched id is not added. The whole set is written back
        // afterwards.
        Set<WifiRemoteDetails> remotes = retrieveAllRemotesFromPreff();
        for (WifiRemoteDetails rmt : remotes) {
            if (rmt.getId().equals(remote.getId())) {
                rmt.setPassword(remote.getPassword());
                rmt.setExtraData(remote.getExtraData());
                putCurrentRemoteDetailsToPreff(rmt);
            }
        }
        putAllRemotesToPreff(remotes);
        // PAIRING is set before pairRemote, so isConnecting already reports true while pairing
        // runs.
        setState(State.PAIRING);

        // ok now try to pair...
        pairRemote(remote);
    }

    /**
     * Saves remote details needed for successful reconnection to preferences
     */
    protected void persistRemote(WifiRemote remote) {
        // Same update as persistAndPairRemote, without changing state or starting a pair;
        // onDeviceConnected calls it after a successful connect.
        Set<WifiRemoteDetails> remotes = retrieveAllRemotesFromPreff();
        for (WifiRemoteDetails rmt : remotes) {
            if (rmt.getId().equals(remote.getId())) {
                rmt.setPassword(remote.getPassword());
                rmt.setExtraData(remote.getExtraData());
                putCurrentRemoteDetailsToPreff(rmt);
            }
        }
        putAllRemotesToPreff(remotes);
    }

    public void deleteCurrentRemote() {
        Answers.getInstance().logCustom(
                new CustomEvent("Delete remote")
                    .putCustomAttribute("type", getRemote().getRemoteTypeNiceFormat())
                    .putCustomAttribute("ip", getRemote().getIpAddress())
                    .putCustomAttribute("port", String.valueOf(getRemote().getPort())));

        // DISCONNECTING is set first, so isConnecting reports false for the whole deletion.
        setState(State.DISCONNECTING);
        disconnectCurrentRemote();
        WifiRemoteDetails currentRemote = retrieveCurrentRemoteFromPreff();
        Set<WifiRemoteDetails> remotes = retrieveAllRemotesFromPreff();

        if (currentRemote != null) {
            // remove current remote from list of known remotes
            WifiRemoteDetails previousRemote = null;
            // Neighbours follow HashSet iteration order, not the order remotes were added.
            // Example: iterating A, B, C with B current removes B and makes C current; with C
            // current it makes B current; with the only remote current neither branch runs, and
            // the null stored below clears it.
            Iterator<WifiRemoteDetails> iter = remotes.iterator();
            while (iter.hasNext()) {
                WifiRemoteDetails rmt = iter.next();
                if (rmt.getId().equals(currentRemote.getId())) {
                    iter.remove();
                    // get the next or the previous in queue
                    if (iter.hasNext()) {
                        putCurrentRemoteDetailsToPreff(iter.next());
                    } else if (previousRemote != null) {
                        putCurrentRemoteDetailsToPreff(previousRemote);
                    }
                }
                previousRemote = rmt;
            }
        }

        // persist remotes sow we know deletion was successful
        putAllRemotesToPreff(remotes);

        // With nothing left, clients hear disconnected and then no-remote, and the current remote
        // is cleared; otherwise they hear onCurrentRemoteDeleted and the service connects to the
        // newly chosen current remote.
        if (remotes.size() == 0) {
            for (RemoteCallback cb : callbacks) {
                cb.onRemoteDisconnected();
                cb.onNoRemoteAvailable();
            }

            putCurrentRemoteDetailsToPreff(null);

        } else {
            // some remotes remained, try to automatically connect to the one defined in preferences
            for (RemoteCallback cb : callbacks) {
                cb.onCurrentRemoteDeleted();
            }

            connectDefaultRemote();
        }
    }

    public void changeRemoteDetails(String remoteName, String ip) {
        // Edits the stored current remote, not the live WifiRemote.
        WifiRemoteDetails rmt = retrieveCurrentRemoteFromPreff();
        if (rmt != null) {
            // persist current remote to preferences in order to mark it as currently active
            rmt.setName(remoteName);
            rmt.setIp(ip);
            putCurrentRemoteDetailsToPreff(rmt);

            // now change data throughout the known remote listing
            Set<WifiRemoteDetails> remotes = retrieveAllRemotesFromPreff();
            // The stored entry is removed by id and the edited copy is added, so the set keeps one
            // entry per id whatever equality WifiRemoteDetails defines.
            Iterator<WifiRemoteDetails> iter = remotes.iterator();
            while (iter.hasNext()) {
                WifiRemoteDetails remote = iter.next();
                if (remote.getId().equals(rmt.getId())) {
                    iter.remove();
                }
            }
            remotes.add(rmt);

            putAllRemotesToPreff(remotes);
            for (RemoteCallback cb : callbacks) {
                cb.onRemoteNameChanged(remoteName);
            }
        }

        // Reconnection runs even when no current remote is stored, so the new name and IP take
        // effect on the next connect.
        disconnectCurrentRemote();
        connectDefaultRemote();
    }

    public void addAppShortcut(TrackInfo trackInfo) {
        // Only records an analytics event; nothing is stored or sent to the remote, and trackInfo
        // must be non-null for toString.
        Answers.getInstance().logCustom(
                new CustomEvent("Add shortcut")
                        .putCustomAttribute("type", "app")
                        .putCustomAttribute("info", trackInfo.toString()));
    }

    public void addChannelShortcut(TrackInfo trackInfo) {
        Answers.getInstance().logCustom(
                new CustomEvent("Add shortcut")
                        .putCustomAttribute("type", "channel")
                        .putCustomAttribute("info", trackInfo.toString()));
    }

    public void deactivateRatingPopup() {
        setAskForRating(false);
        // Stored so that onCreate reads the flag as off on every later start.
        putStringToPreff("askForRatingState", "OFF");
    }

    public void launchApp(final String intentApp, String ip) {
        // The ip argument fills the remoteId parameter of executeRemoteCommand, and a failed
        // playlist load is ignored.
        executeRemoteCommand(new RemoteCommandExecutor() {
            @Override
            public void onCommand(final WifiRemote remote) {
                remote.getAllPlaylists(new OnPlaylistsLoadedListener() {
                    @Override
                    public void onPlaylistsLoaded(List<WifiFolder> folders) {
                        // Only the first folder is searched for the app; an empty folder list or
                        // an unmatched id does nothing.
                        if (folders.isEmpty()) {
                            return;
                        }
                        for (TrackInfo track : folders.get(0).getTracks()) {
                            if (track.getId().equals(intentApp)) {
                                remote.playTrack(track);
                                return;
                            }
                        }
                    }

                    @Override
                    public void onPlaylistsLoadFailed(int what) {
                    }
                });
            }
        }, ip);
    }

    public void changeToChannel(final String intentChannel, String ip) {
        // Searches only the remote's current playlist for a track whose id equals intentChannel
        // and plays the first match; no match or a failed load does nothing.
        executeRemoteCommand(new RemoteCommandExecutor() {
            @Override
            public void onCommand(final WifiRemote remote) {
                remote.getCurrentPlaylist(new OnPlaylistLoadListener() {
                    @Override
                    public void onPlaylistLoaded(WifiFolder folder) {
                        for (TrackInfo track : folder.getTracks()) {
                            if (track.getId().equals(intentChannel)) {
                                remote.playTrack(track);
                                return;
                            }
                        }
                    }

                    @Override
                    public void onPlaylistLoadFailed(int what) {
                    }
                });
            }
        }, ip);
    }

    public void showNotification() {
        // Nothing is posted unless a remote is connected and the "notifState" preference reads
        // "ON"; the builder overload below applies the same check.
        if (!isConnected() || !retrieveStringFromPreff("notifState").equals("ON")) {
            return;
        }

        final NotificationCompat.Builder builder = getBasicBuilder();

        final NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    public void registerPhoneStateReceiver() {
        registerReceiver(mPhoneReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    public void unregisterPhoneStateReceiver() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered; swallowing it lets onDestroy call this unconditionally.
            unregisterReceiver(mPhoneReceiver);
        } catch (IllegalArgumentException ignore) {}
    }

    protected void showNotification(NotificationCompat.Builder builder) {
        if (!isConnected() || !retrieveStringFromPreff("notifState").equals("ON")) {
            return;
        }

        final NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    protected Action generateAction(int icon, String title, String intentAction, String uriString,
                                    Class<? extends Service> serviceToCall) {
        Intent intent = new Intent(getBaseContext(), serviceToCall);
        intent.setAction(intentAction);
        intent.setData(Uri.parse(uriString));
        // With request code 0 and no flags, getService returns an existing PendingIntent when
        // action, data and component match, so each notification action needs a distinct action or
        // URI to stay separate.
        PendingIntent pendingIntent = PendingIntent.getService(getBaseContext(), 0, intent, 0);
        return new Action.Builder(icon, title, pendingIntent).build();
    }

    protected Bitmap getIconBitmap(int drawable) {
        return ImageUtils.drawableToBitmap(
                ContextCompat.getDrawable(getBaseContext(), drawable));
    }

    protected void updateNotificationWithChannelInfo(TrackInfo trackInfo) {
        NotificationCompat.Builder builder = getBasicBuilder(trackInfo);
        // The large icon is set only when the track carries a bitmap; posting still passes the
        // connection and "notifState" checks.
        if (trackInfo.getImageBitmap() != null) {
            builder.setLargeIcon(trackInfo.getImageBitmap());
        }
        showNotification(builder);
    }

    public void registerClient(RemoteCallback cb) {
        // Duplicate registrations are ignored, so each client receives each callback once.
        if (callbacks.contains(cb)) {
            return;
        }

        callbacks.add(cb);
    }

    public void removeClient(RemoteCallback cb) {
        callbacks.remove(cb);

    }

    @Subscribe
    public void onPhoneStateEvent(PhoneStateEvent event) {
        // Mute is sent on ringing or an outgoing call only when not already muted by a call. The
        // flag is set inside the command, so it changes only when the command actually runs
        // against a remote.
        if ((event.state == PhoneStateEvent.PhoneState.RINGING ||
                event.state == PhoneStateEvent.PhoneState.OUTGOING) && !this.mutedByPhoneStateEvent) {

            executeRemoteCommand(new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    // The key code is the string's hashCode, as with the unmute key below.
                    remote.sendExtraKey(new WifiExtraKey("force_mute".hashCode(), "MUTE", "force_mute"));
                    RemoteService.this.mutedByPhoneStateEvent = true;
                }
            });
        }

        // Unmute is sent only if this service muted for a call, so a call ending never unmutes a
        // remote this service did not mute.
        if ((event.state == PhoneStateEvent.PhoneState.ENDED ||
                event.state == PhoneStateEvent.PhoneState.MISSED) && this.mutedByPhoneStateEvent) {
            executeRemoteCommand(new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote remote) {
                    remote.sendExtraKey(new WifiExtraKey("force_unmute".hashCode(), "UNMUTE", "force_unmute"));
                    RemoteService.this.mutedByPhoneStateEvent = false;
                }
            });
        }
    }

    // -------------------------------------------
    // |           Preferences helpers           |
    // -------------------------------------------
    @Nullable
    public WifiRemoteDetails retrieveCurrentRemoteFromPreff() {
        // Returns null when the stored JSON fails to parse, because the IOException is caught and
        // only printed.
        final ObjectMapper mapper = new ObjectMapper();
        WifiRemoteDetails remote = null;

        try {
            String sdetails = retrieveStringFromPreff("currentRemote");
            remote = mapper.readValue(sdetails, WifiRemoteDetails.class);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return remote;
    }

    @Nullable
    public WifiRemoteDetails retrieveRemoteFromPreff(String remoteId) {
        final ObjectMapper mapper = new ObjectMapper();

        // Parses each stored JSON string until one has a matching id. Entries that fail to parse
        // are skipped, and null is returned when none match.
        Set<String> existing = retrieveStringSetFromPreff("allRemotes");
        for (String sdetails : existing) {
            try {
                WifiRemoteDetails rmt = mapper.readValue(sdetails, WifiRemoteDetails.class);
                if (rmt.getId().equals(remoteId)) {
                    return rmt;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @NonNull
    public Set<WifiRemoteDetails> retrieveAllRemotesFromPreff() {
        // Never returns null. Entries that fail to parse are left out, and because callers write
        // the set back with putAllRemotesToPreff, those entries disappear from storage on the next
        // write.
        final Set<WifiRemoteDetails> remotes = new HashSet<>();
        final ObjectMapper mapper = new ObjectMapper();

        Set<String> existing = retrieveStringSetFromPreff("allRemotes");
        for (String sdetails : existing) {
            try {
                WifiRemoteDetails rmt = mapper.readValue(sdetails, WifiRemoteDetails.class);
                remotes.add(rmt);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return remotes;
    }

    public void putAllRemotesToPreff(Set<WifiRemoteDetails> remotes) {
        // Replaces the whole "allRemotes" set, and a remote that fails to serialize is left out of
        // it.
        final Set<String> json = new HashSet<>();
        final ObjectMapper mapper = new ObjectMapper();
        for (WifiRemoteDetails rmt : remotes) {
            try {
                json.add(mapper.writeValueAsString(rmt));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        putStringSetToPreff("allRemotes", json);
    }

    public void putCurrentRemoteDetailsToPreff(WifiRemoteDetails remoteDetails) {
        putRemoteDetailsToPreff("currentRemote", remoteDetails);
    }

    public void putRemoteDetailsToPreff(String prefName, WifiRemoteDetails details) {
        final ObjectMapper mapper = new ObjectMapper();
        // apply() writes asynchronously; when serialization fails the editor is applied with no
        // change, so the old value stays.
        SharedPreferences.Editor editor = preferences.edit();
        try {
            editor.putString(prefName, mapper.writeValueAsString(details));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        editor.apply();
    }

    // -------------------------------------------
    // |           Command execution             |
    // -------------------------------------------
    public void executeServiceCommand(RemoteServiceCommandExecutor executor) {
        // Runs the executor immediately on the calling thread, passing this service.
        executor.onCommand(this);
    }
}
