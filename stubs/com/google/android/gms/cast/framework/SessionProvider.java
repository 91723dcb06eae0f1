package com.google.android.gms.cast.framework;

/** Stand-in for the Cast SDK's SessionProvider: the type of extra session kinds (none here). */
public abstract class SessionProvider {
}
