package com.google.android.gms.cast;

/** Stand-in for the Cast SDK's CastDevice: the device behind a session. */
public class CastDevice {
    private final String friendlyName;

    public CastDevice(String friendlyName) { this.friendlyName = friendlyName; }

    public String getFriendlyName() { return friendlyName; }
}
