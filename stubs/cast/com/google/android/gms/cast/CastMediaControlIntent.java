// Stand-in for the Google Cast SDK (play-services-cast-framework), which cannot run here:
// only the members this app calls. See README.md, "Stand-ins".
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    /** The receiver application that plays plain media URLs. */
    public static final String DEFAULT_MEDIA_RECEIVER_APPLICATION_ID = "CC1AD845";

    private CastMediaControlIntent() {
    }
}
