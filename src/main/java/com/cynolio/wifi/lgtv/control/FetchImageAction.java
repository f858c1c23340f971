package com.cynolio.wifi.lgtv.control;

import com.cynolio.wifi.ImageHoldingObject;
import com.cynolio.wifi.callbacks.OnWifiImageLoadListener;

/**
 * Hands an image that has been fetched to its listener on the main thread.
 */
public class FetchImageAction extends com.cynolio.wifi.control.FetchImageAction {
	/**
	 * All behaviour comes from the shared FetchImageAction this class extends.
	 */
	public FetchImageAction(OnWifiImageLoadListener listener, ImageHoldingObject image) {
		super(listener, image);
	}
}
