/*
 * Holds a serializable snapshot of a player's playback and audio settings, the type that
 * WifiRemote.getRemoteState returns. Setters store values as given, with no range checks. Track
 * status and repeat mode are int codes taken from the constants below. A static helper turns
 * integer connection-failure codes into readable messages.
 */
package com.cynolio.wifi;

import java.io.Serializable;
import java.util.Map;

public class WifiRemoteState implements Serializable {

    /**
     * Status codes (1–3) and mode codes (4–5) do not overlap, so a value from one group never
     * matches a constant of the other.
     */
    public static final int STATUS_PLAYING = 1;
    public static final int STATUS_PAUSED = 2;
    public static final int STATUS_STOPPED = 3;

    public static final int MODE_REPEAT = 4;
    public static final int MODE_SHUFFLE = 5;


    /**
     * A new state starts stopped and in repeat mode. Volume, treble, bass and balance default to
     * 0, and the units map and aspect ratio stay null until set.
     */
    private int trackStatus = STATUS_STOPPED;
    private int repeatMode = MODE_REPEAT;
    private boolean muted = false;
    private boolean crossfade = false;

    private int volume;
    private int treble;
    private int bass;
    private int balance;

    private boolean loudness = false;


    /**
     * Keyed by unit name with that unit's volume as the value. It has no initializer, so it is
     * null until setUnitsVolume is called and readers must check for that.
     */
    private Map<String, Integer> unitsVolume;
    private String aspectRatio;

    public int getTrackStatus() {
        return trackStatus;
    }

    public void setTrackStatus(int trackStatus) {
        this.trackStatus = trackStatus;
    }


    public int getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isCrossfade() {
        return crossfade;
    }

    public void setCrossfade(boolean crossfade) {
        this.crossfade = crossfade;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getTreble() {
        return treble;
    }

    public void setTreble(int treble) {
        this.treble = treble;
    }

    public int getBass() {
        return bass;
    }

    public void setBass(int bass) {
        this.bass = bass;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public boolean isLoudness() {
        return loudness;
    }

    public void setLoudness(boolean loudness) {
        this.loudness = loudness;
    }

    public Map<String, Integer> getUnitsVolume() {
        return unitsVolume;
    }

    public void setUnitsVolume(Map<String, Integer> unitsVolume) {
        this.unitsVolume = unitsVolume;
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /**
     * Codes 0 through 4 each pick a fixed message. Any other value, such as 7 or -1, matches no
     * case and returns the default string set before the switch.
     */
    public static String getConnectionFailReasonString(int reason) {
        String message = "unkown";
        switch (reason) {
            case 0:
                message = "Internal error occured";
                break;
            case 1:
                message = "Couldn't find device on the network";
                break;
            case 2:
                message = "Not connected to network";
                break;
            case 3:
                message = "This device's IP was changed and I couldn't discover the new ip";
                break;
            case 4:
                message = "Incorrect username or password";
                break;
        }

        return message;
    }

}
