/*
 * A mutable folder node holding its own tracks and child folders, with artwork fields from
 * ImageHoldingObject. Both lists start empty and the getters return the live lists, so callers can
 * add to them directly. The setters replace a whole list, and a null passed in is stored as is.
 */
package com.cynolio.wifi;

import java.util.ArrayList;
import java.util.List;

/**
 * A playlist or folder: its tracks and its sub folders.
 */
public class WifiFolder extends ImageHoldingObject {
	private static final long serialVersionUID = 1L;

	private String id;
	private String title;
	private String subtitle;
	private ArrayList<WifiFolder> childFolders = new ArrayList<WifiFolder>();
	private ArrayList<TrackInfo> tracks = new ArrayList<TrackInfo>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public List<WifiFolder> getChildFolders() {
		return childFolders;
	}

	public void setChildFolders(ArrayList<WifiFolder> childFolders) {
		this.childFolders = childFolders;
	}

	public List<TrackInfo> getTracks() {
		return tracks;
	}

	public void setTracks(ArrayList<TrackInfo> tracks) {
		this.tracks = tracks;
	}
}
