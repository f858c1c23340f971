package com.cynolio.wifi.sonos.control;

import com.cynolio.wifi.sonos.ZonePlayer;

/**
 * Mutes the group, or unmutes a muted group.
 */
public class MuteAction extends SonosAction {
	@Override
	protected void execute() {
		// Worked out once from the group, so every member gets the same value.
		String mute = group().isMute() ? "0" : "1";
		for (ZonePlayer player : group().getMembers()) {
			call(player.getRenderControlService(), "SetMute", "Channel", "Master", "DesiredMute", mute);
		}
	}
}
