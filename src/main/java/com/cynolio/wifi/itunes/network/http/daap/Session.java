package com.cynolio.wifi.itunes.network.http.daap;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A logged-in DACP session with a library (HTTP, port 3689): its requests carry the session id.
 * It keeps one Status, the poller of what is playing.
 */
public class Session {
	private final String base;
	private final long sessionId;
	private final long databaseId;
	private Status status;

	public Session(String host, int port, long sessionId, long databaseId) {
		// Paths passed in begin with /.
		this.base = "http://" + host + ":" + port;
		this.sessionId = sessionId;
		this.databaseId = databaseId;
	}

	public long getDatabaseId() {
		return databaseId;
	}

	/** The body of a GET (empty for 204), or of a POST when a body is given; other codes throw. */
	public static byte[] fetch(String url, byte[] body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// 3 s to connect and 60 s to read: the play-status request waits at the library until
		// something changes.
		connection.setConnectTimeout(3000);
		connection.setReadTimeout(60000);
		connection.setRequestProperty("Viewer-Only-Client", "1");
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-dmap-tagged");
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
		}
		int code = connection.getResponseCode();
		// 204 gives an empty body, which parse reads as an empty Response.
		if (code == 204) {
			return new byte[0];
		}
		// Any other code, redirects included, throws; login uses this to tell a refused guid from
		// an unreachable host.
		if (code != 200) {
			throw new HttpCodeException(code);
		}
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			byte[] chunk = new byte[8192];
			for (int n; (n = in.read(chunk)) != -1; ) {
				answer.write(chunk, 0, n);
			}
		}
		return answer.toByteArray();
	}

	/** An answer other than 200 or 204. */
	public static class HttpCodeException extends IOException {
		public final int code;

		public HttpCodeException(int code) {
			super("HTTP " + code);
			this.code = code;
		}
	}

	private String url(String path) {
		// Joins with & or ?, e.g. /x?a=1 becomes /x?a=1&session-id=7.
		return base + path + (path.contains("?") ? "&" : "?") + "session-id=" + sessionId;
	}

	public byte[] fetch(String path) throws IOException {
		return fetch(url(path), null);
	}

	public Response request(String path) throws IOException {
		return Response.parse(fetch(path));
	}

	public void post(String path, byte[] body) throws IOException {
		fetch(url(path), body);
	}

	/** The session's status, a new one when it has none or it was purged. */
	public synchronized Status singletonStatus(Handler handler) {
		// One Status per session; a destroyed one is replaced, never revived.
		if (status == null || status.isDestroyed()) {
			status = new Status(this, handler);
		}
		return status;
	}

	public synchronized void purgeAllStatus() {
		if (status != null) {
			// Its threads stop at their next check of destroyed; they are not interrupted.
			status.destroy();
			status = null;
		}
	}
}
