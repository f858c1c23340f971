/*
 * Holds a fixed list of action names, a lookup from each name's String hash code back to the name,
 * and a translator from WifiFeature values to dotted method-name strings such as Input.Down. The
 * name list and the hash map are shared static state filled by initExtras. getExtraKeyforHashCode
 * fills them on first use while the map is still empty, so callers can look up a hash without
 * initialising first. mapFeature does not touch that state; it answers each feature through a
 * chain of identity comparisons and falls back to an empty string.
 */
package com.cynolio.wifi.xbmc;

import android.util.Log;

import com.cynolio.wifi.WifiFeature;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * All members are static, so nothing here needs an instance.
 */
public class XBMCMapFeatures {

	/**
	 * Ordered list of action names, empty until initExtras runs. It is public and mutable, but
	 * names added to it later are not reflected in extraKeysHash, which is filled only by the loop
	 * at the end of initExtras.
	 */
	public final static ArrayList<String> extraKeys = new ArrayList<String>();
	
	/**
	 * Maps String.hashCode() of each name to the name itself, so a caller can pass a compact int
	 * and get the name back. Keys come from the hash, not the text: if two names had the same hash
	 * code, the later put would replace the earlier one.
	 */
	private final static HashMap<Integer, String> extraKeysHash = new HashMap<Integer, String>();

	/**
	 * Appends every name in a fixed order and then indexes them by hash. Each call appends the
	 * whole set again, so a second call would double the list while the map just rewrites the same
	 * entries. getExtraKeyforHashCode calls it only while the map is empty.
	 */
	public final static void initExtras() {

		// Navigation keys ====================
		extraKeys.add("left");
		extraKeys.add("right");

		extraKeys.add("up");
		extraKeys.add("down");
		extraKeys.add("pageup");
		extraKeys.add("pagedown");

		extraKeys.add("select");
		extraKeys.add("highlight");

		extraKeys.add("parentdir");
		extraKeys.add("parentfolder");
		extraKeys.add("back");
		extraKeys.add("previousmenu");
		extraKeys.add("info");
		extraKeys.add("pause");
		extraKeys.add("stop");
		extraKeys.add("skipnext");
		extraKeys.add("skipprevious");
		extraKeys.add("fullscreen");
		extraKeys.add("aspectratio");
		extraKeys.add("stepforward");
		extraKeys.add("stepback");
		extraKeys.add("bigstepforward");
		extraKeys.add("bigstepback");
		extraKeys.add("osd");
		extraKeys.add("showsubtitles");
		extraKeys.add("nextsubtitle");
		extraKeys.add("codecinfo");
		extraKeys.add("nextpicture");
		extraKeys.add("previouspicture");
		extraKeys.add("zoomout");
		extraKeys.add("zoomin");
		extraKeys.add("playlist");
		extraKeys.add("queue");
		extraKeys.add("zoomnormal");
		extraKeys.add("zoomlevel1");
		extraKeys.add("zoomlevel2");
		extraKeys.add("zoomlevel3");
		extraKeys.add("zoomlevel4");
		extraKeys.add("zoomlevel5");
		extraKeys.add("zoomlevel6");
		extraKeys.add("zoomlevel7");
		extraKeys.add("zoomlevel8");
		extraKeys.add("zoomlevel9");
		extraKeys.add("nextcalibration");
		extraKeys.add("resetcalibration");
		extraKeys.add("analogmove");
		extraKeys.add("rotate");
		extraKeys.add("rotateccw");
		extraKeys.add("close");

		// Audio/Video Settings ===========================
		extraKeys.add("subtitledelayminus");
		extraKeys.add("subtitledelay");
		extraKeys.add("subtitledelayplus");

		extraKeys.add("audiodelayminus");
		extraKeys.add("audiodelay");
		extraKeys.add("audiodelayplus");

		extraKeys.add("subtitleshiftup");
		extraKeys.add("subtitleshiftdown");
		extraKeys.add("subtitlealign");

		extraKeys.add("audionextlanguage");
		extraKeys.add("verticalshiftup");
		extraKeys.add("verticalshiftdown");
		extraKeys.add("nextresolution");
		extraKeys.add("audiotoggledigital");

		// Various keys on the remote =================
		extraKeys.add("number0");
		extraKeys.add("number1");
		extraKeys.add("number2");
		extraKeys.add("number3");
		extraKeys.add("number4");
		extraKeys.add("number5");
		extraKeys.add("number6");
		extraKeys.add("number7");
		extraKeys.add("number8");
		extraKeys.add("number9");

		// OSD =============================
		extraKeys.add("osdleft");
		extraKeys.add("osdright");
		extraKeys.add("osdup");
		extraKeys.add("osddown");
		extraKeys.add("osdselect");
		extraKeys.add("osdvalueplus");
		extraKeys.add("osdvalueminus");
		extraKeys.add("smallstepback");
		extraKeys.add("fastforward");
		extraKeys.add("rewind");
		extraKeys.add("play");
		extraKeys.add("playpause");
		extraKeys.add("delete");
		extraKeys.add("copy");
		extraKeys.add("move");
		extraKeys.add("mplayerosd");
		extraKeys.add("hidesubmenu");
		extraKeys.add("screenshot");
		extraKeys.add("rename");
		extraKeys.add("togglewatched");
		extraKeys.add("scanitem");

		extraKeys.add("reloadkeymaps");
		extraKeys.add("volumeup");
		extraKeys.add("volumedown");
		extraKeys.add("mute");
		extraKeys.add("backspace");

		extraKeys.add("scrollup");
		extraKeys.add("scrolldown");

		extraKeys.add("analogfastforward");
		extraKeys.add("analogrewind");
		extraKeys.add("moveitemup");
		extraKeys.add("moveitemdown");
		extraKeys.add("contextmenu");
		extraKeys.add("shift");
		extraKeys.add("symbols");
		extraKeys.add("cursorleft");
		extraKeys.add("cursorright");
		extraKeys.add("showtime");
		extraKeys.add("analogseekforward");
		extraKeys.add("analogseekback");
		extraKeys.add("showpreset");
		extraKeys.add("presetlist");
		extraKeys.add("nextpreset");
		extraKeys.add("previouspreset");
		extraKeys.add("lockpreset");
		extraKeys.add("randompreset");
		extraKeys.add("increasevisrating");
		extraKeys.add("decreasevisrating");
		extraKeys.add("showvideomenu");
		extraKeys.add("enter");
		extraKeys.add("increaserating");
		extraKeys.add("decreaserating");
		extraKeys.add("togglefullscreen");
		extraKeys.add("nextscene");
		extraKeys.add("previousscene");
		extraKeys.add("nextletter");
		extraKeys.add("prevletter");
		extraKeys.add("jumpsms2");
		extraKeys.add("jumpsms3");
		extraKeys.add("jumpsms4");
		extraKeys.add("jumpsms5");
		extraKeys.add("jumpsms6");
		extraKeys.add("jumpsms7");
		extraKeys.add("jumpsms8");
		extraKeys.add("jumpsms9");
		extraKeys.add("filter");
		extraKeys.add("filterclear");
		extraKeys.add("filtersms2");
		extraKeys.add("filtersms3");
		extraKeys.add("filtersms4");
		extraKeys.add("filtersms5");
		extraKeys.add("filtersms6");
		extraKeys.add("filtersms7");
		extraKeys.add("filtersms8");
		extraKeys.add("filtersms9");
		extraKeys.add("firstpage");
		extraKeys.add("lastpage");
		extraKeys.add("guiprofile");
		extraKeys.add("red");
		extraKeys.add("green");
		extraKeys.add("yellow");
		extraKeys.add("blue");
		extraKeys.add("increasepar");
		extraKeys.add("decreasepar");
		extraKeys.add("volampup");
		extraKeys.add("volampdown");
		extraKeys.add("channelup");
		extraKeys.add("channeldown");
		extraKeys.add("previouschannelgroup");
		extraKeys.add("nextchannelgroup");
		extraKeys.add("leftclick");
		extraKeys.add("rightclick");
		extraKeys.add("middleclick");
		extraKeys.add("doubleclick");
		extraKeys.add("wheelup");
		extraKeys.add("wheeldown");
		extraKeys.add("mousedrag");
		extraKeys.add("mousemove");
		extraKeys.add("noop");
		
		// Runs after the list is complete, so the map covers exactly the names added above; for
		// example, "left" is stored under "left".hashCode().
		for (String str : extraKeys)
			extraKeysHash.put(str.hashCode(), str);

	}

	/**
	 * Returns the name whose String.hashCode() equals nHashCode, or null when no listed name has
	 * that hash, because HashMap.get returns null for an absent key.
	 */
	public static String getExtraKeyforHashCode(int nHashCode) {
		// An empty map means initExtras has not run yet, so the first lookup pays for building the
		// list and the map.
		if (extraKeysHash.size() == 0)
			initExtras();

		// These three logs are written at error level on every lookup. They record the map size,
		// the hash of "number2" as a reference value, and the name found, which is null on a miss.
		Log.e("#extra keys hash", "size: " + extraKeysHash.size());
		Log.e("#hash for number2 is ", " " + "number2".hashCode());
		Log.e("#getting key for " + nHashCode, " " + extraKeysHash.get(nHashCode) );
		return extraKeysHash.get(nHashCode);
	}
	
	/**
	 * Translates a feature into a method-name string by testing it against each constant in turn
	 * with ==, so the first match wins. A null feature, or any feature not listed, matches nothing
	 * and falls through to the empty string.
	 */
	public static String mapFeature(WifiFeature feature) {

		if (feature == WifiFeature.KEY_ARROW_DOWN)
			return "Input.Down";
		if (feature == WifiFeature.KEY_ARROW_UP)
			return "Input.Up";
		if (feature == WifiFeature.KEY_ARROW_LEFT)
			return "Input.Left";
		if (feature == WifiFeature.KEY_ARROW_RIGHT)
			return "Input.Right";
		if (feature == WifiFeature.KEY_BACK)
			return "Input.Back";
		if (feature == WifiFeature.KEY_SELECT)
			return "Input.Select";
		if (feature == WifiFeature.KEY_HOME)
			return "Input.Home";
		if (feature == WifiFeature.KEY_INFO)
			return "Input.Info";
		if (feature == WifiFeature.KEY_MENU)
			return "Input.ContextMenu";
		// Fast forward and fast backward both yield Input.ExecuteAction, so the returned string
		// alone does not tell the two apart. The same holds for the volume trio, next and previous
		// track, and pause and play below.
		if (feature == WifiFeature.KEY_FAST_FORWARD)
			return "Input.ExecuteAction";
		if (feature == WifiFeature.KEY_FAST_BACKWARD)
			return "Input.ExecuteAction";
		if (feature == WifiFeature.SEND_STRING_TEXT)
			return "Input.SendText";
		if (feature == WifiFeature.KEY_MUTE)
			return "Application.SetMute";
		if (feature == WifiFeature.KEY_POWEROFF)
			return "Application.Quit";
		// Relative volume steps and an absolute volume setting share one method name.
		if (feature == WifiFeature.KEY_VOLUME_DOWN
				|| feature == WifiFeature.KEY_VOLUME_UP
				|| feature == WifiFeature.SET_SPECIFIC_VOLUME)
			return "Application.SetVolume";
		if (feature == WifiFeature.GET_CURRENT_TRACK)
			return "Player.GetItem";
		if (feature == WifiFeature.KEY_NEXT_TRACK
				|| feature == WifiFeature.KEY_PREV_TRACK)
			return "Player.GoTo";
		// Pause and play both give Player.PlayPause, so both features map to the same toggle.
		if (feature == WifiFeature.KEY_PAUSE)
			return "Player.PlayPause";
		if (feature == WifiFeature.KEY_PLAY)
			return "Player.PlayPause";
		if (feature == WifiFeature.KEY_STOP)
			return "Player.Stop";
		if (feature == WifiFeature.MODE_SHUFFLE)
			return "Player.SetShuffle";
		if (feature == WifiFeature.TOGGLE_FULLSCREEN)
			return "GUI.SetFullscreen";
		if (feature == WifiFeature.MODE_REPEAT)
			return "Player.SetRepeat";
		if (feature == WifiFeature.SEEK_TO_TRACK_POSITION)
			return "Player.Seek";
		if (feature == WifiFeature.GET_ALL_PLAYLISTS)
			return "Files.GetSources";
		if (feature == WifiFeature.BROWSE_PLAYLIST)
			return "Files.GetDirectory";
		if (feature == WifiFeature.PLAY_SPECIFIC_TRACK)
			return "Player.Open";

		// An empty string, not null, marks an unmapped feature, so a caller that tests only for
		// null would not see the miss.
		return "";
	}

}
