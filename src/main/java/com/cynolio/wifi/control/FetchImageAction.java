package com.cynolio.wifi.control;

import com.cynolio.wifi.ImageHoldingObject;
import com.cynolio.wifi.callbacks.OnWifiImageLoadListener;

/**
 * Hands an image that has been fetched to its listener on the main thread (the LG and Sonos
 * remotes queue it after ImageSource.fetchImage).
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
		// Posted rather than called directly, so the listener runs on the main thread while the
		// worker goes on to the next action.
		getMainThreadHandler().post(new Runnable() {
			@Override
			public void run() {
				listener.onImageLoaded(image);
			}
		});
	}
}
