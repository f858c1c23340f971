/*
 * Fetches a URL's body as UTF-8 text, with connect and read limits of 3 seconds each.
 */
package com.cynolio.wifi.xbmc;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP GETs.
 */
public class HttpConnectionUtils {
	private static final int TIMEOUT_MS = 3000;

	/**
	 * @return the body; throws on a network failure
	 */
	public static String readFromUrl(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		// An HTTP error status makes getInputStream throw an IOException; the connection is
		// disconnected whether reading succeeds or fails.
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			connection.disconnect();
		}
	}
}
