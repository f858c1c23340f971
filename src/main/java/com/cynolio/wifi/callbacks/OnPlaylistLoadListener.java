/*
 * Receives either one loaded folder or an integer failure code.
 */
package com.cynolio.wifi.callbacks;

import com.cynolio.wifi.WifiFolder;

public interface OnPlaylistLoadListener {
	void onPlaylistLoaded(WifiFolder folder);

	void onPlaylistLoadFailed(int what);
}
