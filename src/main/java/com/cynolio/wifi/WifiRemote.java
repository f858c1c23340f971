package com.cynolio.wifi;

import android.content.Context;
import android.util.Log;

import com.cynolio.wifi.callbacks.OnPlaylistLoadListener;
import com.cynolio.wifi.callbacks.OnPlaylistsLoadedListener;
import com.cynolio.wifi.callbacks.OnTrackInfoUpdateListener;
import com.cynolio.wifi.callbacks.OnWifiConnectCallback;
import com.cynolio.wifi.callbacks.OnWifiDiscoveryListener;
import com.cynolio.wifi.callbacks.OnWifiImageLoadListener;
import com.cynolio.wifi.callbacks.OnWifiRemoteStateChangeListener;
import com.cynolio.wifi.control.RemoteAction;
import com.cynolio.wifi.util.BitmapCache;
import com.cynolio.wifi.util.Debug;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(using = WifiRemoteSerializer.class)
public abstract class WifiRemote implements Serializable {
	private String name = "";
	private String pathName = "";
	private String id = "";
	private int status;
	private int sortPosition = 0;
	private String ipAddress = "";
	private int port = 0;
	private String macAddress = "";
	private String username = "";
	private String password = "";
	private String extraData = "";
	private String remoteTypeNiceFormat = "";
	/**
	 * Transient, so it is null after Java deserialization; access goes through getActionQueue(),
	 * which creates it on demand.
	 */
	protected transient LinkedBlockingQueue<RemoteAction> actionQueue;
	/**
	 * Transient and not written by the JSON serializer, so a restored remote has no context until
	 * setCtx is called.
	 */
	private transient Context ctx;

	/**
	 * Subclasses that support discovery must override this; the base version always throws.
	 */
	public void discoverDevices(Context ctx, OnWifiDiscoveryListener discoveryListener) {
		throw new RuntimeException("discovery not implemented for this wifi remote");
	}

	public void stopDeviceDiscovery() {
		throw new RuntimeException("discovery stop not implemented for this wifi remote");
	}

	/**
	 * Blocks the calling thread until executeAction supplies an action, then removes and returns
	 * the oldest one. An interrupt is logged and the wait resumes, so this only returns with an
	 * action.
	 */
	public synchronized RemoteAction getNextAction() {
		// A loop rather than a single check, because wait() can return spuriously or after another
		// consumer has already taken the action.
		while (getActionQueue().isEmpty()) {
			try {
				Debug.d(getClass() + " waiting commands");
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Still inside the lock, so the queue cannot have been emptied between the check and the
		// poll.
		return getActionQueue().poll();
	}

	/**
	 * Producer side of getNextAction. The queue is unbounded, so put() does not block in practice.
	 */
	public synchronized void executeAction(RemoteAction action) {
		try {
			getActionQueue().put(action);
			Debug.d(getClass() + " current actions: " + getActionQueue());
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Wakes every waiter, not just one, because all of them wait on this object's monitor.
		notifyAll();
	}

	/**
	 * Subclasses that hold a connection must override this; the base version always throws.
	 */
	public void stopDeviceConnection() {
		throw new RuntimeException("connection stop not implemented for this wifi remote");
	}

	/**
	 * Callers from getNextAction and executeAction already hold the monitor, so the lazy creation
	 * cannot race between them.
	 */
	private LinkedBlockingQueue<RemoteAction> getActionQueue() {
		if (actionQueue == null) {
			actionQueue = new LinkedBlockingQueue<RemoteAction>();
		}
		return actionQueue;
	}

	/**
	 * Builds a key whose id is ordinal plus the name's hashCode, e.g. ordinal 2 with hash 100
	 * gives id 102. Ids are stable only while the enum order and names stay the same, and two
	 * features could collide. Enum names are never null, so the null branch always yields the
	 * hashCode.
	 */
	@JsonIgnore
	public WifiExtraKey getExtraKeyForFeature(WifiFeatureExtraKey wifiFeature) {
		WifiExtraKey key = new WifiExtraKey();
		key.setId(wifiFeature.ordinal() + (wifiFeature.name() == null ? 0 : wifiFeature.name().hashCode()));
		key.setName(wifiFeature.getDisplayName());
		return key;
	}

	public WifiRemote() {
	}

	/**
	 * Only stores the context. Unlike setCtx, it does not set up the bitmap cache directory.
	 */
	public WifiRemote(Context ctx) {
		this();
		this.ctx = ctx;
	}

	/**
	 * Play a track in the remote's player
	 *
	 * @param track The track to play with its source.
	 * @see TrackInfo
	 */
	public abstract void playTrack(TrackInfo track);

	/**
	 * get the entire configuration for this player
	 */
	public abstract WifiRemoteState getRemoteState();

	/**
	 * Seek the current track to a given position
	 *
	 * @param position The position the current track will go to.
	 */
	public abstract void seek(int position);

	/**
	 * Set the volume of the player
	 *
	 * @param volume Values from 0 to 100
	 */
	public abstract void setVolume(int volume);

	/**
	 * Set the repeat mode to repeat playlist mode
	 */
	public abstract void setModeRepeat();

	/**
	 * Set the repeat mode to shuffle playlist mode
	 */
	public abstract void setModeShuffle();

	/**
	 * Toggle crossfade
	 */
	public abstract void toggleCrossfade();

	/**
	 * Register a listener to receive status updates. see {@link com.cynolio.wifi.callbacks.OnWifiRemoteStateChangeListener}
	 */
	public abstract void registerWifiStateUpdates(OnWifiRemoteStateChangeListener callback);

	/**
	 * Unregister a listener to stop receiving status updates.
	 */
	public abstract void unregisterWifiStateUpdates(
			OnWifiRemoteStateChangeListener callback);

	/**
	 * Register a listener to receive track status updates. see {@link com.cynolio.wifi.callbacks.OnTrackInfoUpdateListener}
	 */
	public abstract void registerTrackInfoUpdates(
			OnTrackInfoUpdateListener callback);

	/**
	 * Unregister a listener to stop receiving tack status updates.
	 */
	public abstract void unregisterTrackInfoUpdates(
			OnTrackInfoUpdateListener callback);

	/**
	 * Connect to this device over wifi.
	 */
	public abstract void connect(OnWifiConnectCallback onWifiConnectCallback);

	/**
	 * Disconnect from the wifi remote
	 */
	public abstract void disconnect();

	/**
	 * Connection state as seen by the implementation. The base class keeps no connection flag of
	 * its own.
	 */
	public abstract boolean isConnected();

	/**
	 * Move the mouse to a new position
	 *
	 * @param x The position x of the mouse cursor
	 * @param y The position y of the mouse cursor
	 *          This method is only required when a system supports a mouse driver and mouse control
	 */
	public void mouseMoveCursor(int x, int y) {

	}

	/**
	 * Simulate a left-click in an active window
	 * This method is only required when a system supports a mouse driver and mouse control
	 */
	public void mouseLeftTap() {

	}


	/**
	 * Simulate a right-click in an active window
	 * This method is only required when a system supports a mouse driver and mouse control
	 */
	public void mouseRightTap() {

	}

	/**
	 * Load an album art for a list of tracks and cache this to disk via an instance of
	 * {@link com.cynolio.wifi.util.BitmapCache}
	 */
	public abstract void loadImage(ImageHoldingObject holder,
	                               OnWifiImageLoadListener callback);

	/**
	 * Get a list of objects with information about the volume of each unit attached to this WifiRemote (e.g. squeezebox players)
	 */
	public abstract List<WifiUnit> getAvailableUnits();

	/**
	 * Set the volume of an named unit to a new value
	 */
	public abstract void setUnitVolume(String unitName, int volume);

	/**
	 * Set the treble of the main player (1 - 100)
	 */
	public abstract void setTreble(int treble);

	/**
	 * Set the bass of the main player (1 - 100)
	 */
	public abstract void setBass(int bass);

	/**
	 * Set the balance of the main player (1 - 100)
	 */
	public abstract void setBalance(int balance);

	/**
	 * Get the track currently playing
	 */
	public abstract TrackInfo getCurrentTrack();

	/**
	 * Send a raw keyboard key.
	 *
	 * @param key a char representing the key
	 */
	public abstract void sendKeyboardKey(char key);

	/**
	 * Send a string of text representing a sentence and not a key (possible carriage return control char is known)
	 */
	public abstract void sendText(String sentence);

	/**
	 * Send a button key to this remote (such as play, stop, pause)
	 */
	public abstract void sendButtonKey(WifiFeature button);

	/**
	 * send a special string of text to the device
	 *
	 * @param key the extra key describing the data
	 */
	public abstract void sendExtraKey(WifiExtraKey key);

	/**
	 * @return a list of extra keys of this remote. These extra keys hold information about data that needs to be sent via a {@link #sendExtraKey(WifiExtraKey)} method
	 */
	@JsonIgnore
	public abstract List<WifiExtraKey> getExtraKeys();

	/**
	 * toggle full screen
	 */
	public abstract void toggleFullscreen();

	/**
	 * Scroll to the next aspect ratio
	 */
	public abstract void scrollAspectRatio();

	/**
	 * getSupportedFeatures and isFeatureSupported are separate abstract methods, so
	 * implementations must keep them consistent.
	 */
	public abstract ArrayList<WifiFeature> getSupportedFeatures();

	public abstract boolean isFeatureSupported(WifiFeature wifiFeature);

	/**
	 * Get to the given folder 'path' and call the callback with the folder contents.
	 *
	 * @param folder   can be null
	 * @param callback the callback to be called with the contents of the folder
	 *                 If folder is null, the root directory is selected
	 */
	public abstract void browse(WifiFolder folder, final OnPlaylistLoadListener callback);

	/**
	 * Results arrive through the callback, not as a return value.
	 */
	public abstract void getCurrentPlaylist(final OnPlaylistLoadListener callback);

	public abstract void getAllPlaylists(final OnPlaylistsLoadedListener callback);

	public String getExtraData() {
		return extraData;
	}

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Context getCtx() {
		return ctx;
	}

	/**
	 * Besides storing the context, this creates "<cacheDir>/.wifi" and initializes BitmapCache
	 * there. The ctx argument must not be null.
	 */
	public void setCtx(Context ctx) {
		this.ctx = ctx;
		Log.d("WiFiRemote", getClass().getSimpleName() + " CONTEXT SET");
		final File cacheDir = ctx.getCacheDir();
		final File bitmapDir = new File(cacheDir, ".wifi");
		// mkdir() returns false when the folder already exists, so isDirectory() covers that case.
		// If neither holds, the cache is left uninitialized and no error is reported.
		if (bitmapDir.mkdir() || bitmapDir.isDirectory()) {
			Log.d("BitmapCache","opened cache dir");
			BitmapCache.initialize(bitmapDir);
		}

	}

	/**
	 * Linear scan of getExtraKeys(); returns null if no key has this id, and the first match if
	 * ids repeat.
	 */
	public WifiExtraKey getExtraKeyById(int id) {
		for (WifiExtraKey key : getExtraKeys()) {
			if (key.getId() == id)
				return key;
		}
		return null;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPathName() {
		return pathName;
	}

	public void setPathName(String pathName) {
		this.pathName = pathName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getSortPosition() {
		return sortPosition;
	}

	public void setSortPosition(int sortPosition) {
		this.sortPosition = sortPosition;
	}

	public String getRemoteTypeNiceFormat() {
		return remoteTypeNiceFormat;
	}

	public void setRemoteTypeNiceFormat(String remoteTypeNiceFormat) {
		this.remoteTypeNiceFormat = remoteTypeNiceFormat;
	}

	/**
	 * Identity is the concrete class plus IP, port and MAC. Name, id and credentials are ignored,
	 * so two remotes with the same address are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		WifiRemote that = (WifiRemote) o;

		if (port != that.port)
			return false;
		if (ipAddress != null ? !ipAddress.equals(that.ipAddress) : that.ipAddress != null)
			return false;
		return macAddress != null ? macAddress.equals(that.macAddress) : that.macAddress == null;

	}

	/**
	 * Uses the same three fields as equals, so equal remotes hash alike; changing the address
	 * while the remote sits in a hashed collection loses track of it.
	 */
	@Override
	public int hashCode() {
		int result = ipAddress != null ? ipAddress.hashCode() : 0;
		result = 31 * result + port;
		result = 31 * result + (macAddress != null ? macAddress.hashCode() : 0);
		return result;
	}

}
