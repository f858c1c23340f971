/*
 * Stores and loads bitmaps as PNG files in one directory, each named by the decimal hashCode of
 * its key; every method locks on the class. Before initialize, get returns null and put does
 * nothing.
 */
package com.cynolio.wifi.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Album art kept on disk, one PNG file per key, in the folder given to initialize.
 */
public class BitmapCache {
	private static File cacheDir;

	public static synchronized void initialize(File dir) {
		cacheDir = dir;
	}

	public static synchronized Bitmap get(String key) {
		if (cacheDir == null) {
			return null;
		}
		// Keys with equal hashCode share one file.
		File file = new File(cacheDir, String.valueOf(key.hashCode()));
		return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	public static synchronized void put(String key, Bitmap bitmap) {
		if (cacheDir == null || bitmap == null) {
			return;
		}
		try (FileOutputStream out = new FileOutputStream(new File(cacheDir, String.valueOf(key.hashCode())))) {
			// PNG is lossless, so the quality of 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Debug.e("BitmapCache", "could not cache " + key + ": " + e);
		}
	}
}
