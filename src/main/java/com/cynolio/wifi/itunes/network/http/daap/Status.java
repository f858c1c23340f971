/*
 * Mirrors the library's playback with two daemon threads: one long-polls playstatusupdate by
 * revision and then reads volume and mute, the other sends a tick each second while playing.
 * Fields are volatile for readers on other threads, and the handler gets only message codes.
 * Destroying it stops both loops at their next check.
 */
package com.cynolio.wifi.itunes.network.http.daap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * What the library is playing, kept by a poller: the play-status request waits at the library
 * until something changes. Each answer sends the handler 4 (a new track, after its cover is
 * fetched) or 3 (play state, volume, mute); while playing, 2 follows every second for the
 * position. Purging the session destroys it.
 */
public class Status {
	public static final int UPDATE_PROGRESS = 2;
	public static final int STATE = 3;
	public static final int TRACK = 4;
	public static final int COVER = 5;
	/**
	 * The caps value for playing, used by the ticks and by getProgress.
	 */
	private static final int PLAYING = 4;

	/**
	 * Set by readCover on the poller thread when the track changes.
	 */
	public boolean coverEmpty = true;
	public Bitmap coverCache;
	public String albumId = "";

	private final Session session;
	private volatile Handler handler;
	private volatile boolean destroyed;
	/**
	 * Starts at 1, then takes each answer's cmsr for the next request.
	 */
	private long revision = 1;
	private volatile int playStatus;
	private volatile int repeat;
	private volatile int shuffle;
	private volatile String trackName = "";
	private volatile String trackArtist = "";
	private volatile String trackAlbum = "";
	private volatile long totalMs;
	private volatile long remainingMs;
	private volatile long stampedAt;
	private volatile long volume;
	private volatile boolean muted;
	private volatile long containerId;

	/**
	 * Session.singletonStatus builds it, replacing a destroyed one.
	 */
	Status(Session session, Handler handler) {
		this.session = session;
		this.handler = handler;
		Thread poller = new Thread(new Runnable() {
			@Override
			public void run() {
				poll();
			}
		}, "iTunesStatusPoller");
		poller.setDaemon(true);
		poller.start();
		Thread progress = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!destroyed) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
					if (playStatus == PLAYING) {
						send(UPDATE_PROGRESS);
					}
				}
			}
		}, "iTunesProgress");
		progress.setDaemon(true);
		progress.start();
	}

	/**
	 * Copied once so a concurrent updateHandler or destroy cannot null it between check and send.
	 */
	private void send(int code) {
		Handler current = handler;
		if (current != null && !destroyed) {
			current.sendEmptyMessage(code);
		}
	}

	private void poll() {
		String shownTrack = null;
		while (!destroyed) {
			try {
				Response status = session.request("/ctrl-int/1/playstatusupdate?revision-number=" + revision).getNested("cmst");
				// An answer arriving after destroy is dropped.
				if (destroyed) {
					return;
				}
				revision = status.getNumberLong("cmsr");
				playStatus = (int) status.getNumberLong("caps");
				repeat = (int) status.getNumberLong("carp");
				shuffle = (int) status.getNumberLong("cash");
				trackName = status.getString("cann");
				trackArtist = status.getString("cana");
				trackAlbum = status.getString("canl");
				albumId = String.valueOf(status.getNumberLong("asai"));
				totalMs = status.getNumberLong("cast");
				remainingMs = status.getNumberLong("cant");
				stampedAt = System.currentTimeMillis();
				byte[] playing = status.getRaw("canp");
				// The playlist id is the unsigned 32-bit word at offset 4 of the 16-byte canp,
				// e.g. 00 00 01 2C gives 300; other lengths give 0.
				containerId = playing.length == 16 ? ByteBuffer.wrap(playing).getInt(4) & 0xffffffffL : 0;
				Response properties = session.request("/ctrl-int/1/getproperty?properties=dmcp.volume,dmcp.muted").getNested("cmgt");
				volume = properties.getNumberLong("cmvo");
				muted = properties.getNumberLong("cmmu") == 1;
				// A change in name, artist, album or album id counts as a new track: the cover is
				// fetched, then TRACK is sent.
				String track = trackName + "\n" + trackArtist + "\n" + trackAlbum + "\n" + albumId;
				if (!track.equals(shownTrack)) {
					shownTrack = track;
					readCover();
					send(TRACK);
				} else {
					send(STATE);
				}
			} catch (IOException e) {
				// Failed requests retry after a second instead of spinning.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException stop) {
					return;
				}
			}
		}
	}

	private void readCover() {
		try {
			byte[] image = session.fetch("/ctrl-int/1/nowplayingartwork?mw=320&mh=320");
			// An empty body or an undecodable image leaves no cover.
			coverCache = image.length > 0 ? BitmapFactory.decodeByteArray(image, 0, image.length) : null;
		} catch (IOException e) {
			coverCache = null;
		}
		coverEmpty = coverCache == null;
	}

	public void updateHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Clearing the handler stops sends at once; the loops end at their next check.
	 */
	void destroy() {
		destroyed = true;
		handler = null;
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	/** 2 stopped, 3 paused, 4 playing, 5 fast-forwarding, 6 rewinding. */
	public int getPlayStatus() {
		return playStatus;
	}

	/** 0 off, 1 the track, 2 all. */
	public int getRepeat() {
		return repeat;
	}

	/** 0 off, 1 on. */
	public int getShuffle() {
		return shuffle;
	}

	/** 0 to 100. */
	public long getVolume() {
		return volume;
	}

	public boolean isMuted() {
		return muted;
	}

	public String getTrackName() {
		return trackName;
	}

	public String getTrackArtist() {
		return trackArtist;
	}

	public String getTrackAlbum() {
		return trackAlbum;
	}

	/** The playlist that the playing track comes from. */
	public long getContainerId() {
		return containerId;
	}

	/** Seconds. */
	public int getProgressTotal() {
		return (int) (totalMs / 1000);
	}

	/** Seconds into the track, counted on while it plays. */
	public int getProgress() {
		// Total minus remaining at the last answer, plus time since while playing: 200000 total,
		// 150000 remaining, 3000 ms later gives 53000, so 53; capped at the total.
		long elapsed = totalMs - remainingMs + (playStatus == PLAYING ? System.currentTimeMillis() - stampedAt : 0);
		return (int) (Math.min(elapsed, totalMs) / 1000);
	}
}
