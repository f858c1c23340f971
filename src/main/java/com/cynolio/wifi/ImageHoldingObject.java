package com.cynolio.wifi;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * Base of everything that can carry artwork: the image's source (a URL) and, once loaded, the
 * bitmap. The bitmap is transient because Bitmap is not Serializable.
 */
public abstract class ImageHoldingObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private String imageSource;
	/**
	 * Transient, so a deserialized holder has no bitmap until the image is loaded again from its
	 * source.
	 */
	private transient Bitmap imageBitmap;

	public String getImageSource() {
		return imageSource;
	}

	public void setImageSource(String imageSource) {
		this.imageSource = imageSource;
	}

	public Bitmap getImageBitmap() {
		return imageBitmap;
	}

	public void setImageBitmap(Bitmap imageBitmap) {
		this.imageBitmap = imageBitmap;
	}
}
