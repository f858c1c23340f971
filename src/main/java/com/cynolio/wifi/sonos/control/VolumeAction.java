package com.cynolio.wifi.sonos.control;

import com.cynolio.wifi.sonos.ZonePlayer;

/**
 * Changes the group's volume by a step, or sets the volume of the group (no unit) or of the member
 * whose UDN is the unit.
 */
public class VolumeAction extends SonosAction {
	private final String unitId;
	private final int volume;
	private final boolean relative;

	public VolumeAction(int delta) {
		this.unitId = null;
		this.volume = delta;
		this.relative = true;
	}

	public VolumeAction(String unitId, int volume) {
		this.unitId = unitId;
		this.volume = volume;
		this.relative = false;
	}

	@Override
	protected void execute() {
		for (ZonePlayer player : group().getMembers()) {
			if (relative) {
				call(player.getRenderControlService(), "SetRelativeVolume", "Channel", "Master", "Adjustment", String.valueOf(volume));
			} else if (unitId == null || unitId.equals(player.getUDN())) {
				call(player.getRenderControlService(), "SetVolume", "Channel", "Master", "DesiredVolume",
						String.valueOf(Math.max(0, Math.min(100, volume))));
			}
		}
	}
}
