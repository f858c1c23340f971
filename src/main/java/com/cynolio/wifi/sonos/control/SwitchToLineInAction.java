/*
 * Points the coordinator's transport at the coordinator's own line-in stream, then starts
 * playback.
 */
package com.cynolio.wifi.sonos.control;

/**
 * Plays the coordinator's own line-in.
 */
public class SwitchToLineInAction extends SonosAction {
	@Override
	protected void execute() {
		// The stream URI is the UDN without its uuid: prefix, so uuid:X becomes x-rincon-stream:X.
		transport("SetAVTransportURI", "CurrentURI", "x-rincon-stream:" + coordinator().getUDN().replace("uuid:", ""),
				"CurrentURIMetaData", "");
		transport("Play", "Speed", "1");
	}
}
