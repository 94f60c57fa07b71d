// Stand-in for the Google Cast SDK (play-services-cast-framework), which cannot run here:
// only the members this app calls. See README.md, "Stand-ins".
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;
import java.util.List;

/** A session with the stand-in receiver device. */
public class CastSession extends Session {
    private final List<Cast.Listener> castListeners = new ArrayList<>();
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient(this);
    private String applicationStatus = "";

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    public void addCastListener(Cast.Listener listener) {
        castListeners.add(listener);
    }

    public String getApplicationStatus() {
        return applicationStatus;
    }

    /** The receiver application reports a new state text. */
    public void setApplicationStatus(String status) {
        applicationStatus = status;
        for (Cast.Listener listener : new ArrayList<>(castListeners)) listener.onApplicationStatusChanged();
    }

    void end() {
        remoteMediaClient.release();
    }
}
