/*
 * Wraps a dotted version string and orders versions numerically, part by part. Each part is parsed
 * as an integer after dropping anything from its first hyphen, and extra trailing zero parts do
 * not change the order. The nested deserializer builds a PlexVersion from a JSON value, but takes
 * effect only once registered with a Gson instance.
 */
package com.cynolio.wifi.plex.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PlexVersion implements Comparable<PlexVersion>, Serializable {

    private String mVersion;

    public PlexVersion(String version) {
        mVersion = version;
    }

    public String getVersionString() {
        return mVersion;
    }

    public void setVersionString(String version) {
        this.mVersion = version;
    }

    public boolean isGreaterOrEqualTo(String version) {
        // The string is wrapped first, so a null string compares as a version with no numbers.
        return compareTo(new PlexVersion(version)) >= 0;
    }

    public boolean isGreaterOrEqualTo(PlexVersion version) {
        return compareTo(version) >= 0;
    }

    @Override
    public int compareTo(PlexVersion version) {
        // A null argument ranks below any version, so isGreaterOrEqualTo with a null PlexVersion
        // is true.
        if (version == null) return 1;

        final int[] str1NumArray = getVersionNumbers(getVersionString());
        final int[] str2NumArray = getVersionNumbers(version.getVersionString());

        final int lenCompare = Math.min(str1NumArray.length, str2NumArray.length);
        for (int i = 0; i < lenCompare; i++) {
            if (str1NumArray[i] != str2NumArray[i]) {
                // Only the sign matters: "1.2.5" against "1.2.3" returns 2, a positive result.
                return str1NumArray[i] - str2NumArray[i];
            }
        }

        if (str1NumArray.length == str2NumArray.length) {
            return 0;
        } else {
            if (str1NumArray.length > str2NumArray.length) {
                for (int i = str2NumArray.length; i < str1NumArray.length; i++) {
                    if (str1NumArray[i] != 0) {
                        return 1;
                    }
                }
                return 0;
            } else {
                for (int i = str1NumArray.length; i < str2NumArray.length; i++) {
                    if (str2NumArray[i] != 0) {
                        return -1;
                    }
                }
                return 0;
            }
        }
    }

    /**
     * "1.2.3-abc" gives [1, 2, 3]. A part that fails to parse ends the loop and keeps the parts
     * before it, so "1.x.3" gives [1]. A null string gives an empty array, which compares equal to
     * "0.0".
     */
    private static int[] getVersionNumbers(String version) {
        if (version == null) return new int[0];
        final String[] strings = version.split("\\.");
        final List<Integer> numbers = new ArrayList<Integer>();
        try {
            for (String s : strings) {
                if (s.contains("-")) {
                    numbers.add(Integer.parseInt(s.substring(0, s.indexOf("-"))));
                } else {
                    numbers.add(Integer.parseInt(s));
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        final int[] nrArr = new int[numbers.size()];
        for (int i = 0; i < nrArr.length; i++) {
            nrArr[i] = numbers.get(i);
        }
        return nrArr;
    }

    public static class PlexVersionDeserializer
            implements JsonDeserializer<PlexVersion> {
        @Override
        public PlexVersion deserialize(JsonElement json, Type typeOfT,
                                       JsonDeserializationContext context) throws JsonParseException {
            // A numeric JSON value is also accepted, since getAsString returns the number's text.
            String versionString = json.getAsString();
            return new PlexVersion(versionString);
        }
    }

}
