/*
 * Receives a remote's state each time that remote reports a change.
 */
package com.cynolio.wifi.callbacks;

import com.cynolio.wifi.WifiRemoteState;

public interface OnWifiRemoteStateChangeListener {
	void onStateChanged(WifiRemoteState state);
}
