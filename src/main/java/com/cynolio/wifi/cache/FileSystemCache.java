package com.cynolio.wifi.cache;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A text cache on disk: one file per key in the given folder.
 */
public class FileSystemCache {
	private final File dir;

	public FileSystemCache(File dir) {
		this.dir = dir;
		dir.mkdirs();
	}

	public String get(String key) {
		try {
			return new String(Files.readAllBytes(new File(dir, String.valueOf(key.hashCode())).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	public void put(String key, String value) throws IOException {
		Files.write(new File(dir, String.valueOf(key.hashCode())).toPath(), value.getBytes(StandardCharsets.UTF_8));
	}

	public void clear() {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
