/*
 * Receives a track update from a remote it registered with.
 */
package com.cynolio.wifi.callbacks;

import com.cynolio.wifi.TrackInfo;

public interface OnTrackInfoUpdateListener {
	void onTrackInfoUpdated(TrackInfo trackInfo);
}
