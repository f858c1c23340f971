package com.cynolio.wifi.itunes.control;

import com.cynolio.wifi.WifiFolder;
import com.cynolio.wifi.callbacks.OnPlaylistLoadListener;
import com.cynolio.wifi.control.RemoteAction;
import com.cynolio.wifi.itunes.ITunesRemote;
import com.cynolio.wifi.itunes.network.http.daap.Library;
import com.cynolio.wifi.itunes.network.http.daap.Response;
import com.cynolio.wifi.itunes.network.http.daap.Session;
import com.cynolio.wifi.itunes.network.http.daap.Status;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * An action on the library that the remote is logged in to.
 */
public abstract class ITunesAction extends RemoteAction {

	protected ITunesRemote remote() {
		// Fails with ClassCastException unless the remote implements ITunesRemote.
		return (ITunesRemote) getRemote();
	}

	protected Library library() {
		return remote().getiTunesService().getLibrary();
	}

	protected Session session() {
		return library().getSession();
	}

	protected Status status() {
		return remote().getiTunesStatus();
	}

	/** A playback command or property: /ctrl-int/1/<command>. */
	protected void control(String command) throws IOException {
		session().fetch("/ctrl-int/1/" + command);
	}

	/** An Apple TV's prompt entry: a command (select, menu, topmenu, up...) and maybe a text. */
	protected void promptEntry(String command, String text) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Fields are written as cmcc, then cmbe, then cmte only when there is text.
		body.write(Response.field("cmcc", "0"));
		body.write(Response.field("cmbe", command));
		if (text != null) {
			body.write(Response.field("cmte", text));
		}
		// A POST of DMAP fields; url() appends the session id after the existing query with &.
		session().post("/ctrl-int/1/controlpromptentry?prompt-id=0", body.toByteArray());
	}

	/** The playlist's tracks as a folder, titled as given (or "Now playing"). */
	protected void loadPlaylist(final OnPlaylistLoadListener listener, String playlistId, String title) {
		try {
			final WifiFolder folder = remote().toWiFiFolder(playlistId, library().readTracks(playlistId));
			// A null title keeps the title that toWiFiFolder gave.
			if (title != null) {
				folder.setTitle(title);
			}
			getMainThreadHandler().post(new Runnable() {
				@Override
				public void run() {
					listener.onPlaylistLoaded(folder);
				}
			});
		} catch (IOException e) {
			getMainThreadHandler().post(new Runnable() {
				@Override
				public void run() {
					// Reason 1 for any failure; HttpCodeException is an IOException, so HTTP error
					// codes end here too.
					listener.onPlaylistLoadFailed(1);
				}
			});
		}
	}
}
