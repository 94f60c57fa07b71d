// Stand-in for the Google Cast SDK (play-services-cast-framework), which cannot run here:
// only the members this app calls. See README.md, "Stand-ins".
package com.google.android.gms.cast.framework;

import android.content.Context;

/** The cast entry point: one per application. */
public class CastContext {
    private static CastContext instance;

    private final Context applicationContext;
    private final SessionManager sessionManager = new SessionManager();

    private CastContext(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.applicationContext != app) {
            instance = new CastContext(app);
        }
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
