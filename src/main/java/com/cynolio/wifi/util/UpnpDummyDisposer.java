package com.cynolio.wifi.util;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.device.Disposer;

/**
 * A disposer that disposes of nothing: devices found stay known to the control point until it
 * stops, even when their announcements expire.
 */
public class UpnpDummyDisposer extends Disposer {

	public UpnpDummyDisposer(ControlPoint ctrlp) {
		super(ctrlp);
	}

	/**
	 * Returns at once, so the disposer thread ends without a single pass.
	 */
	@Override
	public void run() {
	}
}
