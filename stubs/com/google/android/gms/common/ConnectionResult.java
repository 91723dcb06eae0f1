package com.google.android.gms.common;

/** Stand-in for Google Play services' ConnectionResult: the one constant that the plug-ins read. */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
