// Stand-in for the Google Cast SDK (play-services-cast-framework), which cannot run here:
// only the members this app calls. See README.md, "Stand-ins".
package com.google.android.gms.cast.framework;

/** Makes sessions of a kind other than Cast; the stand-in has none. */
public abstract class SessionProvider {
}
