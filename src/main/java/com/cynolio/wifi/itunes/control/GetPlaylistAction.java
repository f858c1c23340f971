/*
 * Loads the tracks of the playlist that the polled status says the playing track comes from,
 * without setting a title.
 */
package com.cynolio.wifi.itunes.control;

import com.cynolio.wifi.callbacks.OnPlaylistLoadListener;

/**
 * The tracks of the playlist that is playing.
 */
public class GetPlaylistAction extends ITunesAction {
	private final OnPlaylistLoadListener listener;

	public GetPlaylistAction(OnPlaylistLoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected void execute() {
		loadPlaylist(listener, String.valueOf(status().getContainerId()), null);
	}
}
