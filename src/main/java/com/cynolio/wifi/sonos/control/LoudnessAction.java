/*
 * Toggles loudness on the coordinator's Master channel: it sends 0 when loudness is reported on,
 * and 1 otherwise.
 */
package com.cynolio.wifi.sonos.control;

public class LoudnessAction extends SonosAction {
	@Override
	protected void execute() {
		call(coordinator().getRenderControlService(), "SetLoudness", "Channel", "Master", "DesiredLoudness",
				coordinator().isLoudness() ? "0" : "1");
	}
}
