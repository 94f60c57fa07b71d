// Stand-in for the Google Cast SDK (play-services-cast-framework), which cannot run here:
// only the members this app calls. See README.md, "Stand-ins".
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

/** The app's cast settings, named in its manifest and created by CastContext. */
public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
