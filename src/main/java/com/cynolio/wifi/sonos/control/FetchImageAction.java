package com.cynolio.wifi.sonos.control;

import com.cynolio.wifi.ImageHoldingObject;
import com.cynolio.wifi.callbacks.OnWifiImageLoadListener;
import com.cynolio.wifi.control.RemoteAction;

/**
 * Hands an image that has been fetched to its listener on the main thread.
 */
public class FetchImageAction extends RemoteAction {
	private final OnWifiImageLoadListener listener;
	private final ImageHoldingObject image;

	public FetchImageAction(OnWifiImageLoadListener listener, ImageHoldingObject image) {
		this.listener = listener;
		this.image = image;
	}

	@Override
	protected void execute() {
		getMainThreadHandler().post(new Runnable() {
			@Override
			public void run() {
				listener.onImageLoaded(image);
			}
		});
	}
}
