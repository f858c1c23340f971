/*
 * execute sends the coordinator one RenderingControl call for bass or for treble, or two
 * channel-volume calls for balance.
 */
package com.cynolio.wifi.sonos.control;

/**
 * Sets the coordinator's bass or treble (-10 to 10), or its balance (-100 left to 100 right) as
 * the left and right channels' volumes.
 */
public class EqualizerAction extends SonosAction {

	public enum EqualizerControl {
		BASS, TREBLE, BALANCE
	}

	private final EqualizerControl control;
	private final int value;

	public EqualizerAction(EqualizerControl control, int value) {
		this.control = control;
		this.value = value;
	}

	@Override
	protected void execute() {
		switch (control) {
			case BASS:
				call(coordinator().getRenderControlService(), "SetBass", "DesiredBass", String.valueOf(value));
				break;
			case TREBLE:
				call(coordinator().getRenderControlService(), "SetTreble", "DesiredTreble", String.valueOf(value));
				break;
			default:
				// Balance is clamped to -100..100, and the opposite channel is lowered by its
				// size, e.g. 30 gives left 70 and right 100, and -30 gives left 100 and right 70.
				int balance = Math.max(-100, Math.min(100, value));
				call(coordinator().getRenderControlService(), "SetVolume", "Channel", "LF", "DesiredVolume",
						String.valueOf(Math.min(100, 100 - balance)));
				call(coordinator().getRenderControlService(), "SetVolume", "Channel", "RF", "DesiredVolume",
						String.valueOf(Math.min(100, 100 + balance)));
		}
	}
}
