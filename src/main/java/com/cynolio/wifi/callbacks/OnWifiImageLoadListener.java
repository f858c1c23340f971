/*
 * Called with the holder whose image has been loaded.
 */
package com.cynolio.wifi.callbacks;

import com.cynolio.wifi.ImageHoldingObject;

public interface OnWifiImageLoadListener {
	void onImageLoaded(ImageHoldingObject holder);
}
