package com.cynolio.wifi.sonos.control;

import com.cynolio.wifi.WifiFolder;
import com.cynolio.wifi.callbacks.OnPlaylistLoadListener;
import com.cynolio.wifi.control.RemoteAction;
import com.cynolio.wifi.sonos.SonosWifiRemote;
import com.cynolio.wifi.sonos.ZoneGroup;
import com.cynolio.wifi.sonos.ZonePlayer;
import com.cynolio.wifi.sonos.stream.StreamInfo;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Service;

import java.util.ArrayList;
import java.util.List;

/**
 * An action on the group that the remote controls, through its players' UPnP services.
 */
public abstract class SonosAction extends RemoteAction {

	protected SonosWifiRemote remote() {
		// This holds only while the action runs for a SonosWifiRemote; any other remote throws
		// ClassCastException.
		return (SonosWifiRemote) getRemote();
	}

	protected ZoneGroup group() {
		ZoneGroup group = remote().getCurrentControlledGroup();
		// Throws rather than returning null, so no action needs a null check of its own.
		if (group == null) {
			throw new IllegalStateException("no group to control");
		}
		return group;
	}

	protected ZonePlayer coordinator() {
		ZonePlayer coordinator = group().getCoordinator();
		if (coordinator == null) {
			throw new IllegalStateException("the group's coordinator is not known");
		}
		return coordinator;
	}

	/** An action of instance 0 of the service, with the arguments (name, value...). */
	protected static Action call(Service service, String name, String... arguments) {
		// InstanceID goes first: ("Speed", "1") becomes ("InstanceID", "0", "Speed", "1").
		String[] all = new String[arguments.length + 2];
		all[0] = "InstanceID";
		all[1] = "0";
		System.arraycopy(arguments, 0, all, 2, arguments.length);
		return ZonePlayer.invoke(service, name, all);
	}

	protected Action transport(String name, String... arguments) {
		return call(coordinator().getAvtransportService(), name, arguments);
	}

	/**
	 * Sets the play mode from repeat and shuffle, each as the coordinator has it now (asked, as
	 * its last event may not have arrived yet) unless given.
	 */
	protected void setPlayMode(Boolean repeat, Boolean shuffle) {
		Action settings = transport("GetTransportSettings");
		// Falls back on the coordinator's last known mode when the query gives no answer.
		String mode = settings != null ? settings.getArgumentValue("PlayMode") : coordinator().getPlayMode();
		// Mode to flags: SHUFFLE is both, SHUFFLE_NOREPEAT is shuffle only, REPEAT_ALL is repeat
		// only, and any other mode is neither.
		boolean repeatNow = "REPEAT_ALL".equals(mode) || "SHUFFLE".equals(mode);
		boolean shuffleNow = mode.startsWith("SHUFFLE");
		boolean newRepeat = repeat != null ? repeat : repeatNow;
		boolean newShuffle = shuffle != null ? shuffle : shuffleNow;
		transport("SetPlayMode", "NewPlayMode", newShuffle ? (newRepeat ? "SHUFFLE" : "SHUFFLE_NOREPEAT") : (newRepeat ? "REPEAT_ALL" : "NORMAL"));
	}

	/** The entries of a content directory container. */
	protected List<StreamInfo> browse(String objectId) {
		// Asks for at most 1000 entries, starting at index 0, in one request; the empty
		// SortCriteria asks for no sorting.
		Action browse = ZonePlayer.invoke(coordinator().getContentDirectoryService(), "Browse", "ObjectID", objectId, "BrowseFlag",
				"BrowseDirectChildren", "Filter", "*", "StartingIndex", "0", "RequestedCount", "1000", "SortCriteria", "");
		// A failed browse gives an empty list, never null.
		return browse != null ? StreamInfo.parseAll(browse.getArgumentValue("Result")) : new ArrayList<StreamInfo>();
	}

	/** A container's entries as a folder with the id and title given. */
	protected void loadFolder(final OnPlaylistLoadListener listener, String id, String title) {
		// Browsing runs on the calling thread; only the listener call moves to the main thread.
		final WifiFolder loaded = remote().toWiFiFolder(browse(id), coordinator());
		loaded.setId(id);
		loaded.setTitle(title);
		getMainThreadHandler().post(new Runnable() {
			@Override
			public void run() {
				listener.onPlaylistLoaded(loaded);
			}
		});
	}

	/** "H:MM:SS". */
	protected static String time(int seconds) {
		// 3725 seconds gives "1:02:05"; hours are neither padded nor capped.
		return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}
}
