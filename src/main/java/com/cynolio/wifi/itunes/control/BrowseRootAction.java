/*
 * Reads the library's playlists, turns each into a folder through the remote, and hands the whole
 * list to the listener on the main thread; a failed read reports code 1 instead.
 */
package com.cynolio.wifi.itunes.control;

import com.cynolio.wifi.WifiFolder;
import com.cynolio.wifi.callbacks.OnPlaylistsLoadedListener;
import com.cynolio.wifi.itunes.network.http.daap.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The library's playlists, each a folder.
 */
public class BrowseRootAction extends ITunesAction {
	private final OnPlaylistsLoadedListener listener;

	public BrowseRootAction(OnPlaylistsLoadedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void execute() {
		try {
			final List<WifiFolder> folders = new ArrayList<WifiFolder>();
			for (Response playlist : library().readPlaylists()) {
				folders.add(remote().toWiFiFolder(playlist));
			}
			// The list is built completely before posting, so the listener gets it once, on the
			// main thread.
			getMainThreadHandler().post(new Runnable() {
				@Override
				public void run() {
					listener.onPlaylistsLoaded(folders);
				}
			});
		} catch (IOException e) {
			getMainThreadHandler().post(new Runnable() {
				@Override
				public void run() {
					listener.onPlaylistsLoadFailed(1);
				}
			});
		}
	}
}
