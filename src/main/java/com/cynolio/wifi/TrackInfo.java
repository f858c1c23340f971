/*
 * A mutable description of one playable track, channel or application, with artwork fields from
 * ImageHoldingObject. Setters store values as given, without checks. toString prints only the id,
 * title, artist, path, number and type, so album, duration, position and the favourite flag never
 * appear in logs.
 */
package com.cynolio.wifi;

/**
 * A track, channel or application. User channel lists are Java-serialized to disk, so the
 * serialVersionUID stays fixed.
 */
public class TrackInfo extends ImageHoldingObject {
	private static final long serialVersionUID = 1L;

	public enum Type {
		TRACK, CHANNEL, APPLICATION
	}

	private String id;
	private String track;
	private String album;
	private String artist;
	private String trackPath;
	private String metaInfo;
	private int duration;
	private int currentPosition;
	private int trackNumber;
	private boolean favourite;
	/**
	 * New items count as tracks until setType changes them. A null passed to setType is kept and
	 * prints as "null" in toString.
	 */
	private Type type = Type.TRACK;
	/**
	 * Java serialization follows this reference, so writing one track also writes every track
	 * reachable through the chain of next tracks.
	 */
	private TrackInfo nextTrack;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTrack() {
		return track;
	}

	public void setTrack(String track) {
		this.track = track;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getTrackPath() {
		return trackPath;
	}

	public void setTrackPath(String trackPath) {
		this.trackPath = trackPath;
	}

	public String getMetaInfo() {
		return metaInfo;
	}

	public void setMetaInfo(String metaInfo) {
		this.metaInfo = metaInfo;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	public void setCurrentPosition(int currentPosition) {
		this.currentPosition = currentPosition;
	}

	public int getTrackNumber() {
		return trackNumber;
	}

	public void setTrackNumber(int trackNumber) {
		this.trackNumber = trackNumber;
	}

	public boolean isFavourite() {
		return favourite;
	}

	public void setFavourite(boolean favourite) {
		this.favourite = favourite;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public TrackInfo getNextTrack() {
		return nextTrack;
	}

	public void setNextTrack(TrackInfo nextTrack) {
		this.nextTrack = nextTrack;
	}

	@Override
	public String toString() {
		return "TrackInfo{id=" + id + ", track=" + track + ", artist=" + artist + ", trackPath=" + trackPath
				+ ", trackNumber=" + trackNumber + ", type=" + type + "}";
	}
}
