package com.cynolio.wifi.itunes.network.http.daap;

import java.io.IOException;
import java.util.List;

/**
 * The library's database of a session: its playlists and their tracks, and cueing a track.
 */
public class Library {
	private final Session session;

	public Library(Session session) {
		this.session = session;
	}

	public Session getSession() {
		return session;
	}

	/** The playlists (miid, minm, mimc). */
	public List<Response> readPlaylists() throws IOException {
		// Path aply > mlcl > mlit; a missing level gives an empty list, not an exception.
		return session.request("/databases/" + session.getDatabaseId() + "/containers?meta=dmap.itemname,dmap.itemcount,dmap.itemid")
				.getNested("aply").getNested("mlcl").findArray("mlit");
	}

	/** A playlist's tracks (miid, minm, asar, astm). */
	public List<Response> readTracks(String playlistId) throws IOException {
		return session.request("/databases/" + session.getDatabaseId() + "/containers/" + playlistId
				+ "/items?meta=dmap.itemname,dmap.itemid,daap.songartist,daap.songtime").getNested("apso").getNested("mlcl")
				.findArray("mlit");
	}

	/** Plays the track with this item id. */
	public void playTrack(String itemId) throws IOException {
		// Clears the queue first, so the play cue starts from this track; keep these two calls in
		// this order.
		session.fetch("/ctrl-int/1/cue?command=clear");
		session.fetch("/ctrl-int/1/cue?command=play&query='dmap.itemid:" + itemId + "'");
	}
}
