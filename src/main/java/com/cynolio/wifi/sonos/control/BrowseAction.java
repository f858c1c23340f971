/*
 * Loads one folder's entries: execute passes the listener with the folder's id and title to the
 * inherited loadFolder.
 */
package com.cynolio.wifi.sonos.control;

import com.cynolio.wifi.WifiFolder;
import com.cynolio.wifi.callbacks.OnPlaylistLoadListener;

/**
 * A folder's entries: its tracks and its own folders.
 */
public class BrowseAction extends SonosAction {
	private final OnPlaylistLoadListener listener;
	private final WifiFolder folder;

	public BrowseAction(OnPlaylistLoadListener listener, WifiFolder folder) {
		this.listener = listener;
		this.folder = folder;
	}

	@Override
	protected void execute() {
		loadFolder(listener, folder.getId(), folder.getTitle());
	}
}
