package com.cynolio.wifi.itunes.control;

import com.cynolio.wifi.TrackInfo;

/**
 * Toggles play and pause, or (given a track) plays that track.
 */
public class PlayPauseAction extends ITunesAction {
	private final TrackInfo track;

	public PlayPauseAction(TrackInfo track) {
		this.track = track;
	}

	@Override
	protected void execute() throws Exception {
		if (track == null) {
			control("playpause");
		} else {
			library().playTrack(track.getId());
		}
	}
}
