package com.cynolio.wifi.sonos.stream;

import com.cynolio.wifi.sonos.xml.XMLHelper;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One entry of DIDL-Lite metadata: a track (an item with a resource) or a container, with its
 * title, artist, album, resource and album art.
 */
public class StreamInfo {
	private String id;
	private String title;
	private String album;
	private String artist;
	private String encodedUri;
	private String albumArtUri;
	private String uriMetadata;
	private boolean track;

	/** The first entry of the DIDL-Lite text; null when there is none. */
	public static StreamInfo parse(String didl) {
		if (didl == null || didl.isEmpty()) {
			return null;
		}
		// A one-element array, so the anonymous handler can set the result.
		final StreamInfo[] first = { null };
		XMLHelper.parseXML(didl, new DefaultHandler() {
			private StringBuilder text;

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				// Only the first item or container makes the entry. Each field below takes the
				// first value of its name in the whole document.
				if (first[0] == null && ("item".equals(localName) || "container".equals(localName))) {
					first[0] = new StreamInfo();
					first[0].id = attributes.getValue("id");
					first[0].track = "item".equals(localName);
					// The whole input is kept as metadata; parseAll passes text that holds one
					// entry only.
					first[0].uriMetadata = didl;
				}
				// Each start begins fresh text and each end clears it, so only elements without
				// children give a value.
				text = new StringBuilder();
			}

			@Override
			public void characters(char[] chars, int start, int length) {
				if (text != null) {
					text.append(chars, start, length);
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				StreamInfo info = first[0];
				if (info == null || text == null) {
					return;
				}
				String value = text.toString().trim();
				// Matched on the local name, since XMLHelper parses namespace-aware, so a prefixed
				// dc:title matches "title".
				if ("title".equals(localName) && info.title == null) {
					info.title = value;
				} else if ("creator".equals(localName) && info.artist == null) {
					info.artist = value;
				} else if ("album".equals(localName) && info.album == null) {
					info.album = value;
				} else if ("res".equals(localName) && info.encodedUri == null) {
					info.encodedUri = value;
				} else if ("albumArtURI".equals(localName) && info.albumArtUri == null) {
					info.albumArtUri = value;
				}
				text = null;
			}
		});
		return first[0];
	}

	/**
	 * Every entry of a DIDL-Lite listing (a Browse result), each with its own DIDL-Lite text as
	 * its metadata.
	 */
	public static List<StreamInfo> parseAll(String didl) {
		List<StreamInfo> entries = new ArrayList<StreamInfo>();
		// The root start tag is reused for each entry, so its namespace declarations stay in
		// force.
		Matcher root = Pattern.compile("<DIDL-Lite[^>]*>").matcher(didl == null ? "" : didl);
		if (!root.find()) {
			return entries;
		}
		// [ >] keeps longer names such as <items> from matching. \1 closes on the same name, and
		// the lazy .*? stops at the first such close tag.
		Matcher entry = Pattern.compile("<(item|container)[ >].*?</\\1>", Pattern.DOTALL).matcher(didl);
		while (entry.find()) {
			// Builds "<DIDL-Lite ...><item ...>...</item></DIDL-Lite>", a document of one entry,
			// parsed alone.
			StreamInfo info = parse(root.group() + entry.group() + "</DIDL-Lite>");
			if (info != null) {
				entries.add(info);
			}
		}
		return entries;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getAlbum() {
		return album;
	}

	public String getArtist() {
		return artist;
	}

	public String getEncodedUri() {
		return encodedUri;
	}

	/**
	 * For entries from parseAll this is the DIDL-Lite of that entry alone; from parse it is the
	 * full input.
	 */
	public String getURIMetadata() {
		return uriMetadata;
	}

	public String getAlbumArtUri() {
		return albumArtUri;
	}

	public void setAlbumArtUri(String albumArtUri) {
		this.albumArtUri = albumArtUri;
	}

	/** An item to play, not a container or a stream without an item. */
	public boolean isTrack() {
		return track;
	}
}
