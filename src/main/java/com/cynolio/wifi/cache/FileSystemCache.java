package com.cynolio.wifi.cache;

import java.io.File;

/**
 * A cache kept as files in one folder.
 */
public class FileSystemCache {
	private final File dir;

	public FileSystemCache(File dir) {
		this.dir = dir;
	}

	/** Deletes every cached file. */
	public void clear() {
		File[] files = dir.listFiles();
		// listFiles returns null when the folder is missing or cannot be read; nothing is deleted
		// then.
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
