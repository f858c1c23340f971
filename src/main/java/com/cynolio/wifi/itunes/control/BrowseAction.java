/*
 * Loads the tracks of the folder it is given and hands them to the listener on the main thread,
 * titled with that folder's own title.
 */
package com.cynolio.wifi.itunes.control;

import com.cynolio.wifi.WifiFolder;
import com.cynolio.wifi.callbacks.OnPlaylistLoadListener;

/**
 * A playlist's tracks.
 */
public class BrowseAction extends ITunesAction {
	private final OnPlaylistLoadListener listener;
	private final WifiFolder parent;

	public BrowseAction(OnPlaylistLoadListener listener, WifiFolder parent) {
		this.listener = listener;
		this.parent = parent;
	}

	@Override
	protected void execute() {
		loadPlaylist(listener, parent.getId(), parent.getTitle());
	}
}
