// Stand-in for the Google Cast SDK (play-services-cast-framework), which cannot run here:
// only the members this app calls. See README.md, "Stand-ins".
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the current session and tells the listeners of its steps. startSession and
 * endCurrentSession stand for a user picking a device in the cast dialog and leaving it.
 */
public class SessionManager {
    private final List<SessionManagerListener> listeners = new ArrayList<>();
    private CastSession currentSession;
    private int sessions = 0;

    @SuppressWarnings("unchecked")
    public void addSessionManagerListener(SessionManagerListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener listener) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    /** Connects to the stand-in receiver device, as picking it in the cast dialog would. */
    @SuppressWarnings("unchecked")
    public CastSession startSession() {
        CastSession session = new CastSession();
        for (SessionManagerListener listener : new ArrayList<>(listeners)) listener.onSessionStarting(session);
        currentSession = session;
        String id = "session-" + (++sessions);
        for (SessionManagerListener listener : new ArrayList<>(listeners)) listener.onSessionStarted(session, id);
        return session;
    }

    @SuppressWarnings("unchecked")
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentSession;
        if (session == null) return;
        for (SessionManagerListener listener : new ArrayList<>(listeners)) listener.onSessionEnding(session);
        if (stopCasting) session.getRemoteMediaClient().stop();
        session.end();
        currentSession = null;
        for (SessionManagerListener listener : new ArrayList<>(listeners)) listener.onSessionEnded(session, 0);
    }
}
