/*
 * Browses the queue container Q:0 on the coordinator and passes it, as a folder titled Queue, to
 * the listener on the main thread.
 */
package com.cynolio.wifi.sonos.control;

import com.cynolio.wifi.callbacks.OnPlaylistLoadListener;

/**
 * The group's queue.
 */
public class GetPlaylistAction extends SonosAction {
	private final OnPlaylistLoadListener listener;

	public GetPlaylistAction(OnPlaylistLoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected void execute() {
		loadFolder(listener, "Q:0", "Queue");
	}
}
