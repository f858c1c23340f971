/*
 * Receives either the list of all playlists or an integer failure code.
 */
package com.cynolio.wifi.callbacks;

import com.cynolio.wifi.WifiFolder;

import java.util.List;

public interface OnPlaylistsLoadedListener {
	void onPlaylistsLoaded(List<WifiFolder> folders);

	void onPlaylistsLoadFailed(int what);
}
