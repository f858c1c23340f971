/*
 * Models a Plex media server. parseFromHeaders builds one from header values, and Gson fills the
 * version and friendly name. A pair of static methods saves and restores address, port, name and
 * version in default SharedPreferences. equals and hashCode rest only on the resource identifier,
 * which is never persisted. hasNewMediaScanner compares the version with a fixed threshold.
 */
package com.cynolio.wifi.plex.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

public class PlexServer implements Serializable {

    /**
     * These keys are shared by storePlexServer and getStoredPlexServer. Renaming one orphans the
     * values already written under the old name.
     */
    private static final String PREFS_SERVER_IP = "serverIP";
    private static final String PREFS_SERVER_PORT = "serverPort";
    private static final String PREFS_VERSION = "version";
    private static final String PREFS_NAME = "serverName";
    private static final String VERSION_NEW_MEDIA_SCANNER = "0.9.8.8";

    @SerializedName("version")
    private PlexVersion mPlexVersion;

    @SerializedName("friendlyName")
    private String mName;

    /**
     * Not set by parseFromHeaders, so getUrl shows "null" for the address until setIpAddress is
     * called.
     */
    private String mIpAddress;

    private int mPortNr;

    /**
     * The only field that equals and hashCode look at.
     */
    private String mResourceId;

    public PlexServer() {
        mPlexVersion = new PlexVersion(null);
    }

    public static PlexServer parseFromHeaders(Map<String, String> headerVars) {
        PlexServer server = new PlexServer();
        // Kept when the Port header is missing or not a number. Integer.parseInt(null) also throws
        // NumberFormatException, so a null value falls back too.
        int port = 32400;
        try {
            port = Integer.parseInt(headerVars.get("Port"));
        } catch (NumberFormatException e) {
            // keep the default port
        }
        server.setPortNr(port);
        server.setName(headerVars.get("Name"));
        server.setVersion(headerVars.get("Version"));
        // This header value alone decides equality between servers.
        server.setResourceId(headerVars.get("Resource-Identifier"));
        return server;
    }

    /**
     * Rebuilds the server from default shared preferences, using placeholder values when nothing
     * is stored. The resource id is not persisted, so the result has none.
     */
    public static PlexServer getStoredPlexServer(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        PlexServer server = new PlexServer();
        server.setIpAddress(sharedPreferences.getString(PREFS_SERVER_IP, "192.168.1.0"));
        // Same fallback port as parseFromHeaders.
        server.setPortNr(sharedPreferences.getInt(PREFS_SERVER_PORT, 32400));
        server.setName(sharedPreferences.getString(PREFS_NAME, ""));
        server.setVersion(sharedPreferences.getString(PREFS_VERSION, ""));
        return server;
    }

    /**
     * The server's version must not be null, since its string is read directly. apply writes to
     * disk in the background but updates the in-memory preferences at once, so a later
     * getStoredPlexServer in the same process sees the new values.
     */
    public static void storePlexServer(Context context, PlexServer plexServer) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(PREFS_SERVER_PORT, plexServer.getPortNr());
        editor.putString(PREFS_SERVER_IP, plexServer.getIpAddress());
        editor.putString(PREFS_VERSION, plexServer.getVersion().getVersionString());
        editor.putString(PREFS_NAME, plexServer.getName());
        editor.apply();
    }

    public boolean hasNewMediaScanner() {
        return mPlexVersion.isGreaterOrEqualTo(VERSION_NEW_MEDIA_SCANNER);
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.mIpAddress = ipAddress;
    }

    public int getPortNr() {
        return mPortNr;
    }

    public void setPortNr(int portNr) {
        this.mPortNr = portNr;
    }

    public String getUrl() {
        return "http://" + mIpAddress + ":" + mPortNr;
    }

    public PlexVersion getVersion() {
        return mPlexVersion;
    }

    public void setVersion(PlexVersion version) {
        this.mPlexVersion = version;
    }

    public void setVersion(String versionString) {
        setVersion(new PlexVersion(versionString));
    }

    public String getResourceId() {
        return mResourceId;
    }

    public void setResourceId(String resourceId) {
        this.mResourceId = resourceId;
    }

    @Override
    public String toString() {
        return mName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact class, so a subclass instance is never equal to a PlexServer.
        if (o == null || PlexServer.class != o.getClass()) return false;

        PlexServer that = (PlexServer) o;

        // A server with no resource id, for example one loaded from preferences, equals only
        // another without one.
        return mResourceId != null ? mResourceId.equals(that.mResourceId) : that.mResourceId == null;
    }

    @Override
    public int hashCode() {
        // Matches equals: every server without a resource id hashes to 0.
        return mResourceId != null ? mResourceId.hashCode() : 0;
    }
}
