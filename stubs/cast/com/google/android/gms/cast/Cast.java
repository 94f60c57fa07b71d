// Stand-in for the Google Cast SDK (play-services-cast-framework), which cannot run here:
// only the members this app calls. See README.md, "Stand-ins".
package com.google.android.gms.cast;

public final class Cast {
    private Cast() {
    }

    /** Receives changes of the receiver application's state. */
    public static class Listener {
        public void onApplicationStatusChanged() {
        }

        public void onActiveInputStateChanged(int activeInputState) {
        }
    }
}
