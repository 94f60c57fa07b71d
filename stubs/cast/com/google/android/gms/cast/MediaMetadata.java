// Stand-in for the Google Cast SDK (play-services-cast-framework), which cannot run here:
// only the members this app calls. See README.md, "Stand-ins".
package com.google.android.gms.cast;

import android.os.Bundle;

/** Descriptive data of a media item: its type and named strings. */
public class MediaMetadata {
    public static final int MEDIA_TYPE_MUSIC_TRACK = 3;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    public static final String KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE";

    private final Bundle values = new Bundle();

    /** The stand-in receiver plays every type alike. */
    public MediaMetadata(int mediaType) {
    }

    public void putString(String key, String value) {
        values.putString(key, value);
    }

    public String getString(String key) {
        return values.getString(key);
    }
}
