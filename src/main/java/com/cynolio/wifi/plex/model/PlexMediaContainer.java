/*
 * Gson container whose "Server" array becomes a list of PlexClient. The list stays null when that
 * key is absent.
 */
package com.cynolio.wifi.plex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PlexMediaContainer implements Serializable {

    @SerializedName("Server")
    private List<PlexClient> mClientList;

    private int size;

    public List<PlexClient> getClientList() {
        return mClientList;
    }

    public int getSize() {
        return size;
    }
}
