package com.cynolio.wifi;

/**
 * Features that a remote offers as extra keys. WifiRemote.getExtraKeyForFeature gives such a key
 * the id ordinal() + name().hashCode(); getExtraKeyForId is its inverse.
 */
public enum WifiFeatureExtraKey {
	/**
	 * Ids come from ordinal and name, so add new constants only at the end and never rename one,
	 * or stored ids stop matching.
	 */
	KEY_PLAY("Play"), KEY_PAUSE("Pause"), KEY_MUTE("Mute"), KEY_NEXT_TRACK("Next"), KEY_PREV_TRACK("Previous"),
	KEY_VOLUME_DOWN("Volume down"), KEY_VOLUME_UP("Volume up"), SEEK_TO_TRACK_POSITION("Seek"),
	MODE_SHUFFLE("Shuffle"), MODE_REPEAT("Repeat"), SET_SPECIFIC_VOLUME("Volume"),
	KEY_ARROW_DOWN("Down"), KEY_ARROW_LEFT("Left"), KEY_ARROW_RIGHT("Right"), KEY_ARROW_UP("Up"),
	KEY_SELECT("Select"), KEY_MENU("Menu"), KEY_HOME("Home"), KEY_FAST_FORWARD("Fast forward"),
	KEY_FAST_BACKWARD("Rewind");

	private final String displayName;

	WifiFeatureExtraKey(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @return the feature whose extra key has this id, or null
	 */
	public static WifiFeatureExtraKey getExtraKeyForId(int id) {
		for (WifiFeatureExtraKey key : values()) {
			// Must stay the same formula as WifiRemote.getExtraKeyForFeature. If two keys ever
			// shared an id, the first declared would win.
			if (key.ordinal() + key.name().hashCode() == id) {
				return key;
			}
		}
		return null;
	}
}
