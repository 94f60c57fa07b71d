// Stand-in for the Google Cast SDK (play-services-cast-framework), which cannot run here:
// only the members this app calls. See README.md, "Stand-ins".
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The cast entry point: one per application. It takes its options from the OptionsProvider that
 * the application's manifest names under OPTIONS_PROVIDER_CLASS_NAME.
 */
public class CastContext {
    private static final String OPTIONS_PROVIDER_CLASS_NAME = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext instance;

    private final Context applicationContext;
    private final CastOptions castOptions;
    private final SessionManager sessionManager = new SessionManager();

    private CastContext(Context applicationContext, CastOptions castOptions) {
        this.applicationContext = applicationContext;
        this.castOptions = castOptions;
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        Context app = context.getApplicationContext();
        // Unlike the Cast SDK, which keeps one instance per process and must be called on the main
        // thread, this stub does no thread check and builds a new instance when given another
        // application context.
        if (instance == null || instance.applicationContext != app) {
            instance = new CastContext(app, optionsProvider(app).getCastOptions(app));
        }
        return instance;
    }

    private static OptionsProvider optionsProvider(Context app) {
        String name;
        try {
            Bundle metaData = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
            name = metaData == null ? null : metaData.getString(OPTIONS_PROVIDER_CLASS_NAME);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (name == null) {
            throw new IllegalStateException("The application's manifest names no OptionsProvider: meta-data " + OPTIONS_PROVIDER_CLASS_NAME + " is missing");
        }
        try {
            return (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Failed to create the OptionsProvider " + name, e);
        }
    }

    public CastOptions getCastOptions() {
        return castOptions;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
