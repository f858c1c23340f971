package com.cynolio.wifi.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cynolio.wifi.ImageHoldingObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads the image named by a holder's image source, through the BitmapCache.
 */
public class ImageSource {

	public interface ImageFetchListener {
		void onFetchFinished(ImageHoldingObject holder);
	}

	/**
	 * Blocking; sets the holder's bitmap, then tells the listener.
	 */
	public static void fetchImage(ImageHoldingObject holder, ImageFetchListener listener) throws IOException {
		String source = holder.getImageSource();
		// The source string is also the cache key.
		Bitmap bitmap = BitmapCache.get(source);
		if (bitmap == null) {
			try (InputStream in = new URL(source).openStream()) {
				// decodeStream returns null for data it cannot decode; put then stores nothing and
				// the holder gets null.
				bitmap = BitmapFactory.decodeStream(in);
			}
			BitmapCache.put(source, bitmap);
		}
		holder.setImageBitmap(bitmap);
		// The listener runs on the thread that fetched.
		listener.onFetchFinished(holder);
	}
}
