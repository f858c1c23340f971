/*
 * Builds the library's root folders. For each fixed id it browses that id, turns the result into a
 * folder through the remote using the coordinator, and then overwrites the folder's id and title
 * with the fixed pair. The finished list goes to the listener on the main thread.
 */
package com.cynolio.wifi.sonos.control;

import com.cynolio.wifi.WifiFolder;
import com.cynolio.wifi.callbacks.OnPlaylistsLoadedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The music library's root folders: albums, artists and the saved Sonos playlists.
 */
public class BrowseRootAction extends SonosAction {
	private static final String[][] ROOTS = { { "A:ALBUM", "Albums" }, { "A:ARTIST", "Artists" }, { "SQ:", "Sonos Playlists" } };
	private final OnPlaylistsLoadedListener listener;

	public BrowseRootAction(OnPlaylistsLoadedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void execute() {
		final List<WifiFolder> roots = new ArrayList<WifiFolder>();
		for (String[] root : ROOTS) {
			WifiFolder folder = remote().toWiFiFolder(browse(root[0]), coordinator());
			folder.setId(root[0]);
			folder.setTitle(root[1]);
			roots.add(folder);
		}
		getMainThreadHandler().post(new Runnable() {
			@Override
			public void run() {
				listener.onPlaylistsLoaded(roots);
			}
		});
	}
}
