/*
 * Runs as a background service that owns a single WifiRemote, connects it to a TV and reports
 * progress to every registered RemoteCallback. connectRemote copies stored details onto the remote
 * and starts a connection. A connect failure then either switches to PAIRING, starts a rediscovery
 * that reconnects the same MAC address at its new address, or resets to INITIAL. Commands come in
 * through executeRemoteCommand and run at once on a connected remote; otherwise they are queued in
 * pendingCommands while a connection starts. Track updates load artwork and refresh an ongoing
 * media notification, whose buttons return as actions to onNotificationAction, and phone state
 * events mute and unmute the TV around calls.
 */
package wifi.control.samsung.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.cynolio.wifi.OttoBus;
import com.cynolio.wifi.RemoteType;
import com.cynolio.wifi.TrackInfo;
import com.cynolio.wifi.WifiExtraKey;
import com.cynolio.wifi.WifiFeature;
import com.cynolio.wifi.WifiRemote;
import com.cynolio.wifi.callbacks.OnTrackInfoUpdateListener;
import com.cynolio.wifi.callbacks.OnWifiConnectCallback;
import com.cynolio.wifi.callbacks.OnWifiDiscoveryListener;
import com.squareup.otto.Subscribe;

import wifi.control.activity.BaseActivity;
import wifi.control.events.PhoneStateEvent;
import wifi.control.events.RemoteCallback;
import wifi.control.events.RemoteCommandExecutor;
import wifi.control.model.WifiRemoteDetails;
import wifi.control.samsung.R;
import wifi.control.samsung.SamsungRemoteActivity;
import wifi.control.service.RemoteService;

public class SamsungRemoteService extends RemoteService implements OnWifiConnectCallback, OnTrackInfoUpdateListener {


    /**
     * The one remote this service drives. It is assigned only in connectRemote, on the first call,
     * and reused for every later target, so it stays null until a remote has been connected once.
     */
    private WifiRemote wifiRemote;

    @Override
    public WifiRemote getRemote() {
        return wifiRemote;
    }

    @Override
    public void onConnectFailed(int reason) {
        super.onConnectFailed(reason);
        // Reason 4 moves to PAIRING, reasons 3 and 1 start a rediscovery, and any other reason
        // ends the attempt in INITIAL.
        if (reason == 4) {
            setState(State.PAIRING);
        } else if (reason == 3 || reason == 1) {
            // the device may have changed its address: rediscover it by MAC address
            setState(State.DISCOVERING);
            wifiRemote.discoverDevices(this, new OnWifiDiscoveryListener() {
                // Set when a discovered device matches the stored MAC address. It is read when the
                // scan stops, to choose between the success and failure reports.
                boolean foundRemote = false;

                @Override
                public void onWifiRemoteDiscovered(String ipAddress, String port, String macAddress, String name, RemoteType remoteType, String extraData) {
                    // Only the device with the stored MAC is adopted. Its new IP, port, name and
                    // extra data replace the old values before connect is retried with this
                    // service as callback, so a second failure comes back through onConnectFailed.
                    // Integer.parseInt throws on a non-numeric port.
                    if (macAddress.equals(wifiRemote.getMacAddress())) {
                        foundRemote = true;
                        wifiRemote.setIpAddress(ipAddress);
                        wifiRemote.setPort(Integer.parseInt(port));
                        wifiRemote.setName(name);
                        wifiRemote.setExtraData(extraData);
                        wifiRemote.connect(SamsungRemoteService.this);
                    }
                }

                @Override
                public void onWifiScanInterrupted(int error) {

                }

                @Override
                public void onWifiScanStarted() {
                    // Listeners see a new connection start under the stored name while the scan
                    // runs.
                    for (RemoteCallback callback : callbacks) {
                        callback.onConnectStart(wifiRemote.getName());
                    }
                }

                @Override
                public void onWifiScanStopped() {
                    // A device that matched the MAC address is reported connected only once its
                    // reconnect has connected; a pending one reports through onDeviceConnected.
                    if (foundRemote) {
                        if (wifiRemote.isConnected()) {
                            for (RemoteCallback callback : callbacks) {
                                callback.onRemoteConnected(wifiRemote);
                            }
                        }
                    } else {
                        // Not found: back to INITIAL, so a later connect to this TV is not taken
                        // for one still in progress.
                        setState(State.INITIAL);
                        for (RemoteCallback callback : callbacks) {
                            callback.onRemoteConnectionFailed(1, wifiRemote);
                        }
                    }
                }
            });
        } else {
            setState(State.INITIAL);
        }
    }

    @Override
    public void onTrackInfoUpdated(final TrackInfo track) {
        // Updates are ignored until a remote exists, since registration for them happens only when
        // the remote is created.
        if (wifiRemote == null) {
            return;
        }
        // An image URI counts as content only when it is non-null and non-empty. Caching is turned
        // off for real artwork and on for the empty case, which shows and caches the placeholder
        // drawable.
        boolean hasContent = track.getImageSource() != null && track.getImageSource().length() > 0;

        // The requested bitmap size is scaled by screen density, so a density of 2.0 doubles both
        // sides.
        float density = getBaseContext().getResources().getDisplayMetrics().density;
        ImageLoader.getInstance().loadImage(track.getImageSource(), new ImageSize((int) (1.71049E07F * density), (int) (1.7104902E07F * density)), new DisplayImageOptions.Builder()
                .cacheInMemory(!hasContent)
                .cacheOnDisk(!hasContent)
                .showImageForEmptyUri(R.drawable.channel_background_img)
                .build(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // A null bitmap leaves the track's earlier image in place. Because the load
                // finishes asynchronously, listeners are told again only if the remote is still
                // connected at that point.
                if (loadedImage != null) {
                    track.setImageBitmap(loadedImage);
                }
                if (wifiRemote.isConnected()) {
                    notifyChannelInfoChanged(track);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });


        // Listeners and the notification get the text at once, without waiting for the image; a
        // finished load sends a second update with the bitmap.
        notifyChannelInfoChanged(track);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // String.hashCode depends only on the characters, so the class name gives the same
        // notification id on every run and later posts replace the earlier notification.
        NOTIFICATION_ID = SamsungRemoteService.class.getCanonicalName().hashCode();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNotificationAction(String action) {

        // Action strings come from the buttons built in getBasicBuilder, and each maps to one key.
        // An unknown action sends nothing. wifiRemote must already exist here.
        if ("action.remote.volume_down".equals(action)) {
            wifiRemote.sendButtonKey(WifiFeature.KEY_VOLUME_DOWN);
        }
        if ("action.remote.volume_up".equals(action)) {
            wifiRemote.sendButtonKey(WifiFeature.KEY_VOLUME_UP);
        }
        if ("action.remote.channel_down".equals(action)) {
            wifiRemote.sendButtonKey(WifiFeature.KEY_CHANNEL_DOWN);
        }
        if ("action.remote.channel_up".equals(action)) {
            wifiRemote.sendButtonKey(WifiFeature.KEY_CHANNEL_UP);
        }
        if ("action.remote.power".equals(action)) {
            wifiRemote.sendButtonKey(WifiFeature.KEY_POWEROFF);
        }

    }

    @Override
    public void executeRemoteCommand(RemoteCommandExecutor executor) {
        // When nothing is connected, a connection to the default remote starts and the executor
        // waits in pendingCommands. disconnectCurrentRemote clears that queue.
        if (wifiRemote != null && wifiRemote.isConnected()) {
            executor.onCommand(wifiRemote);
        } else {
            connectDefaultRemote();
            pendingCommands.add(executor);
        }
    }

    @Override
    public void executeRemoteCommand(RemoteCommandExecutor executor, String remoteId) {
        // A missing, unconnected or different remote forces a disconnect first. That disconnect
        // clears pendingCommands, which is why the executor is queued only after it and the
        // connection to remoteId is started last. Anything queued earlier for another remote is
        // dropped.
        if (wifiRemote == null || !wifiRemote.isConnected() || !wifiRemote.getId().equals(remoteId)) {
            disconnectCurrentRemote();
            pendingCommands.add(executor);
            connectRemote(remoteId);
        } else {
            executor.onCommand(wifiRemote);
        }
    }

    @Override
    public void connectRemote(WifiRemoteDetails remoteDetails) {
        if (remoteDetails == null) {
            return;
        }
        if (wifiRemote != null) {
            // A repeated request for the remote already connecting is ignored. A request for a
            // different remote stops the running attempt and reuses the same object, which keeps
            // the type it was created with while all its fields below are replaced.
            if (remoteDetails.getId().equals(wifiRemote.getId()) && isConnecting()) {
                Log.d(getClass().toString(), "connectRemote: already CONNECTING");
                return;
            }
            if (isConnecting()) {
                wifiRemote.stopDeviceConnection();
            }

        } else {
            // Creation goes through the type's factory, and the registration for track updates
            // happens only here, once per object.
            wifiRemote = remoteDetails.getType().createWifiRemote(this);
            wifiRemote.registerTrackInfoUpdates(this);
        }

        // CONNECTING is set before connect, so the isConnecting check above catches a repeat
        // request made during this attempt.
        setState(State.CONNECTING);

        for (RemoteCallback callback : callbacks) {
            callback.onConnectStart(remoteDetails.getName());
        }

        wifiRemote.setId(remoteDetails.getId());
        wifiRemote.setName(remoteDetails.getName());
        wifiRemote.setIpAddress(remoteDetails.getIp());
        wifiRemote.setMacAddress(remoteDetails.getMacAddress());
        // Integer.valueOf throws on a non-numeric port string, before any connect starts.
        wifiRemote.setPort(Integer.valueOf(remoteDetails.getPort()));
        wifiRemote.setExtraData(remoteDetails.getExtraData());
        wifiRemote.setPassword(remoteDetails.getPassword());
        wifiRemote.setRemoteTypeNiceFormat(remoteDetails.getType().toNiceFormat());
        wifiRemote.connect(this);
    }

    @Override
    public void pairRemote(WifiRemote toPairRemote) {
        // Retries connect on the current remote with this service as callback, then tells
        // listeners a connection has started. wifiRemote must already exist.
        Log.e(getClass().toString(), "pairRemote: " + wifiRemote.isConnected());
        wifiRemote.connect(this);
        for (RemoteCallback callback : callbacks) {
            callback.onConnectStart(wifiRemote.getName());
        }
    }

    @Override
    public void disconnectCurrentRemote() {
        Log.e(getClass().toString(), "disconnectCurrentRemote: ");
        // Leaving the event bus stops phone state events from reaching onPhoneStateEvent. A
        // running attempt is stopped before the disconnect.
        if (wifiRemote != null) {
            OttoBus.unregister(this);
            if (isConnecting()) {
                wifiRemote.stopDeviceConnection();
            }
            wifiRemote.disconnect();
            for (RemoteCallback callback : callbacks) {
                callback.onRemoteDisconnected();
            }
        }
        // Even with no remote, the queue is emptied, the state returns to INITIAL and the
        // notification is removed.
        if (pendingCommands != null) {
            pendingCommands.clear();
        }
        setState(State.INITIAL);
        cancelNotification();

    }


    @Override
    public void changeRemoteDetails(String name, String ipAddress) {
        // The live remote gets the new name and IP before the base class handles the change.
        wifiRemote.setName(name);
        wifiRemote.setIpAddress(ipAddress);
        super.changeRemoteDetails(name, ipAddress);
    }

    private void notifyChannelInfoChanged(TrackInfo info) {
        // The notification is updated first, then each listener receives the same TrackInfo.
        updateNotificationWithChannelInfo(info);
        for (RemoteCallback callback : callbacks) {
            callback.onChannelChanged(info);
        }
    }

    @Override
    public void addAppShortcut(TrackInfo app) {
        super.addAppShortcut(app);
        // The shortcut opens the activity with the app id and the current remote's id as extras.
        // The INSTALL_SHORTCUT broadcast with "duplicate" false asks the launcher not to add a
        // second copy.
        Intent shortcutIntent = new Intent(getApplicationContext(), SamsungRemoteActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.putExtra(BaseActivity.ACTIVITY_START_APP_PARAM, app.getId());
        shortcutIntent.putExtra(BaseActivity.ACTIVITY_START_REMOTE_PARAM, wifiRemote.getId());
        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, app.getTrack());
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.app_icon));
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        addIntent.putExtra("duplicate", false);
        getApplicationContext().sendBroadcast(addIntent);
    }

    @Override
    public void addChannelShortcut(TrackInfo channel) {
        super.addChannelShortcut(channel);
        Intent shortcutIntent = new Intent(getApplicationContext(), SamsungRemoteActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.putExtra(BaseActivity.ACTIVITY_START_CHANNEL_PARAM, channel.getId());
        shortcutIntent.putExtra(BaseActivity.ACTIVITY_START_REMOTE_PARAM, wifiRemote.getId());
        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        // The label uses the track number when it is positive and the track path otherwise. For
        // example, number 5 and name "News" give "5 / News", while number 0 with path "A1" gives
        // "A1 / News".
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, (channel.getTrackNumber() > 0 ? channel.getTrackNumber() : channel.getTrackPath()) + " / " + channel.getTrack());
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.app_icon));
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        addIntent.putExtra("duplicate", false);
        getApplicationContext().sendBroadcast(addIntent);
    }

    @Override
    public boolean isConnected() {
        // False before the first connectRemote, since no remote exists then.
        return wifiRemote != null && wifiRemote.isConnected();
    }

    @Override
    @NonNull
    protected NotificationCompat.Builder getBasicBuilder() {
        // Builds the notification from the remote's current track; wifiRemote must already exist.
        return getBasicBuilder(wifiRemote.getCurrentTrack());
    }


    @Override
    protected PendingIntent getContentPendingIntent() {

        Intent notificationIntent = new Intent(this, SamsungRemoteActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing activity to the front instead of stacking
        // another copy. The parent stack makes Back follow the activity's declared parents.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(SamsungRemoteActivity.class);
        stackBuilder.addNextIntent(notificationIntent);

        return stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

    }

    @Override
    protected PendingIntent getCancelPendingIntent() {
        // Cancel taps come back to this service as the action "action.notification.cancel".
        Intent cancelIntent = new Intent(this, SamsungRemoteService.class);
        cancelIntent.setAction("action.notification.cancel");
        return PendingIntent.getService(getBaseContext(), 0, cancelIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    @NonNull
    protected NotificationCompat.Builder getBasicBuilder(TrackInfo info) {

        // The title joins track path and artist, and the text turns newlines into spaces. With
        // null info both are empty strings.
        String title = info != null ? info.getTrackPath() + " " + info.getArtist() : "";
        String text = info != null && info.getTrack() != null ? info.getTrack().replace("\n", " ") : "";

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

        notificationBuilder.setAutoCancel(false)
                .setSubText(wifiRemote.getName())
                .setOngoing(true)
                .setShowWhen(false)
                .setStyle(new NotificationCompat.MediaStyle()
                                .setShowActionsInCompactView(0, 3, 4)
                                .setShowCancelButton(true)
                                .setCancelButtonIntent(getCancelPendingIntent())
                )
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.app_icon_notif)
                .setLargeIcon(getIconBitmap(R.drawable.app_icon_notif_large))
                .setContentIntent(getContentPendingIntent());

        notificationBuilder.getBigContentView();


        // These five calls must keep this order, because setShowActionsInCompactView selects
        // actions by index. Each action name is one of the strings matched in
        // onNotificationAction.
        notificationBuilder.addAction(generateAction(R.drawable.button_icon_power_togle, "Power Off", "action.remote.power", "file://" + System.currentTimeMillis() + rand.nextInt(), SamsungRemoteService.class));

        notificationBuilder.addAction(generateAction(R.drawable.button_icon_channel_down, "Channel Down", "action.remote.channel_down", "file://" + System.currentTimeMillis() + rand.nextInt(), SamsungRemoteService.class));

        notificationBuilder.addAction(generateAction(R.drawable.button_icon_channel_up, "Channel Up", "action.remote.channel_up", "file://" + System.currentTimeMillis() + rand.nextInt(), SamsungRemoteService.class));

        notificationBuilder.addAction(generateAction(R.drawable.button_icon_volume_down_2, "Volume Down", "action.remote.volume_down", "file://" + System.currentTimeMillis() + rand.nextInt(), SamsungRemoteService.class));

        notificationBuilder.addAction(generateAction(R.drawable.button_icon_volume_up_2, "Volume Up", "action.remote.volume_up", "file://" + System.currentTimeMillis() + rand.nextInt(), SamsungRemoteService.class));

        return notificationBuilder;
    }

    @Override
    @Subscribe
    public void onPhoneStateEvent(PhoneStateEvent event) {
        // The flag pairs each mute with one later unmute. It is set only when the mute key is
        // actually sent for RINGING or OUTGOING, and cleared only when the second key is sent for
        // ENDED or MISSED. A call with no earlier mute therefore sends nothing when it ends.
        if ((event.state == PhoneStateEvent.PhoneState.RINGING || event.state == PhoneStateEvent.PhoneState.OUTGOING) && !mutedByPhoneStateEvent) {
            executeRemoteCommand(new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote wifiRemote) {
                    wifiRemote.sendButtonKey(WifiFeature.KEY_MUTE);
                    mutedByPhoneStateEvent = true;
                }
            });
        }

        if ((event.state == PhoneStateEvent.PhoneState.ENDED || event.state == PhoneStateEvent.PhoneState.MISSED) && mutedByPhoneStateEvent) {
            executeRemoteCommand(new RemoteCommandExecutor() {
                @Override
                public void onCommand(WifiRemote wifiRemote) {
                    wifiRemote.sendButtonKey(WifiFeature.KEY_MUTE);
                    mutedByPhoneStateEvent = false;
                }
            });
        }
    }

    @Override
    public void changeToChannel(final String intentChannel, String remoteId) {
        executeRemoteCommand(new RemoteCommandExecutor() {
            @Override
            public void onCommand(final WifiRemote wifiRemote) {
                // A separate thread keeps the 30 ms pauses between digits off the caller's thread.
                new Thread() {
                    @Override
                    public void run() {
                        // Each character minus 48, the code of '0', gives its digit. For example,
                        // "7-1" becomes 7, -3, 1.
                        char[] channelDigits = String.valueOf(intentChannel).toCharArray();
                        int[] intChannel = new int[channelDigits.length];
                        for (int i = 0; i < channelDigits.length; i++) {
                            intChannel[i] = channelDigits[i] - 48;
                        }

                        for (final int digit : intChannel) {
                            // '-' - '0' == -3
                            if(digit == -3) {
                                // A dash is sent as its own named key instead of a digit.
                                wifiRemote.sendExtraKey(new WifiExtraKey("button_dash".hashCode(), "DASH", "button_dash"));
                            } else {
                                // A digit key's id is the hash of a name such as "digit_7", its
                                // label is "7" and its value is 7.
                                wifiRemote.sendExtraKey(new WifiExtraKey(("digit_" + digit).hashCode(),
                                        ("" + digit), "digit_" + digit) {{
                                    setValue(digit);
                                }});
                            }
                            try {
                                // Keys are spaced 30 ms apart. An interruption is only printed,
                                // and the remaining digits are still sent.
                                Thread.sleep(30);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }.start();
            }
        }, remoteId);
    }


    @Override
    public SamsungRemoteService getInstance() {
        // Returns this running service itself.
        return this;
    }
}
