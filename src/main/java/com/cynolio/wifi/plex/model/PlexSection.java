/*
 * Library section model filled by Gson from the annotated keys. The refreshing flag is kept as an
 * int and reads as true only when it is 1. getDisplayTitle adds a fixed " (refreshing)" suffix to
 * the title, while toString returns the raw title.
 */
package com.cynolio.wifi.plex.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

public class PlexSection {

    @SerializedName("key")
    private int mKey;

    @SerializedName("type")
    private String mType;

    @SerializedName("title")
    private String mTitle;

    /**
     * Any value other than 1, such as 2, reads as not refreshing.
     */
    @SerializedName("refreshing")
    private int mRefreshing;

    @SerializedName("thumb")
    private String mThumb;

    @SerializedName("createdAt")
    private long mCreatedAt;

    @SerializedName("updatedAt")
    private long mUpdatedAt;

    public String getThumb() {
        return mThumb;
    }

    public void setThumb(String thumb) {
        this.mThumb = thumb;
    }

    public int getKey() {
        return mKey;
    }

    public void setKey(int key) {
        this.mKey = key;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    /**
     * Example: title "Movies" with mRefreshing 1 gives "Movies (refreshing)". With 0 or any other
     * value it gives "Movies". A null title while refreshing gives "null (refreshing)".
     */
    public String getDisplayTitle(Context context) {
        if (isRefreshing()) {
            return getTitle() + " (refreshing)";
        } else {
            return getTitle();
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public boolean isRefreshing() {
        return mRefreshing == 1;
    }

    /**
     * Writes only 1 or 0, so an odd value read from JSON becomes 0 or 1 after this call.
     */
    public void setRefreshing(boolean refreshing) {
        this.mRefreshing = refreshing ? 1 : 0;
    }

    public long getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.mUpdatedAt = updatedAt;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(long createdAt) {
        this.mCreatedAt = createdAt;
    }

    @Override
    public String toString() {
        return mTitle;
    }
}
