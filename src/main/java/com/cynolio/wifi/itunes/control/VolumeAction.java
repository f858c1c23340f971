/*
 * Sends either the given level or the polled volume moved by five, clamped to 0..100 either way.
 */
package com.cynolio.wifi.itunes.control;

/**
 * Sets the volume (0 to 100), or steps it up or down from the library's.
 */
public class VolumeAction extends ITunesAction {
	private static final int STEP = 5;

	public enum VolumeDirection {
		UP, DOWN
	}

	private final int level;
	private final VolumeDirection direction;

	public VolumeAction(int level) {
		this.level = level;
		this.direction = null;
	}

	public VolumeAction(VolumeDirection direction) {
		this.level = 0;
		this.direction = direction;
	}

	@Override
	protected void execute() throws Exception {
		// A step works from the polled volume, e.g. 98 up gives 103, which the clamp below sends
		// as 100.
		long volume = direction == null ? level : status().getVolume() + (direction == VolumeDirection.UP ? STEP : -STEP);
		control("setproperty?dmcp.volume=" + Math.max(0, Math.min(100, volume)));
	}
}
