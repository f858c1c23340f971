package com.cynolio.wifi.itunes.service;

import com.cynolio.wifi.itunes.network.http.daap.Library;
import com.cynolio.wifi.itunes.network.http.daap.Response;
import com.cynolio.wifi.itunes.network.http.daap.Session;

import java.io.IOException;

/**
 * A DACP library (iTunes, an Apple TV) that this remote is logged in to.
 */
public class ITunesService {
	private final Library library;

	private ITunesService(Library library) {
		this.library = library;
	}

	public Library getLibrary() {
		return library;
	}

	/**
	 * Logs in with the remote's pairing guid and opens the first database; null when the library
	 * refuses the guid (it has not paired with this remote). Throws when it cannot be reached.
	 */
	public static ITunesService login(String host, int port, String guid) throws IOException {
		Response login;
		try {
			// The guid is sent with a 0x prefix; an HTTP error code means refusal and gives null,
			// while other IO errors throw.
			login = Response.parse(Session.fetch("http://" + host + ":" + port + "/login?pairing-guid=0x" + guid, null));
		} catch (Session.HttpCodeException e) {
			return null;
		}
		// The mlog > mlid path; 0 when it is missing.
		long sessionId = login.getNested("mlog").getNumberLong("mlid");
		Response databases = Response.parse(Session.fetch("http://" + host + ":" + port + "/databases?session-id=" + sessionId, null));
		// The first database listed is the one used.
		long database = databases.getNested("avdb").getNested("mlcl").findArray("mlit").get(0).getNumberLong("miid");
		return new ITunesService(new Library(new Session(host, port, sessionId, database)));
	}
}
