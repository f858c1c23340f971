/*
 * Toggles the coordinator's crossfade by sending the opposite of its cached state.
 */
package com.cynolio.wifi.sonos.control;

public class CrossFadeAction extends SonosAction {
	@Override
	protected void execute() {
		transport("SetCrossfadeMode", "CrossfadeMode", coordinator().isCrossfade() ? "0" : "1");
	}
}
