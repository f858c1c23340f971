package com.cynolio.wifi.sonos.control;

import com.cynolio.wifi.TrackInfo;
import com.cynolio.wifi.sonos.ZonePlayer;

/**
 * Pauses a playing group and plays any other, or plays the given track: a queue entry by its
 * number, anything else by its address and metadata.
 */
public class PlayPauseAction extends SonosAction {
	private final TrackInfo track;

	public PlayPauseAction(TrackInfo track) {
		this.track = track;
	}

	@Override
	protected void execute() {
		if (track == null) {
			// Without a track, this toggles on the state the coordinator last reported.
			transport(coordinator().getState() == ZonePlayer.PlayerState.PLAYING ? "Pause" : "Play", "Speed", "1");
			return;
		}
		if (track.getId() != null && track.getId().startsWith("Q:0/")) {
			// "Q:0/7" seeks to track number "7" of the queue; the four-character prefix is cut
			// off.
			transport("Seek", "Unit", "TRACK_NR", "Target", track.getId().substring(4));
		} else {
			transport("SetAVTransportURI", "CurrentURI", track.getTrackPath(), "CurrentURIMetaData", track.getMetaInfo());
		}
		// Both branches above only select the track; playback starts here.
		transport("Play", "Speed", "1");
	}
}
