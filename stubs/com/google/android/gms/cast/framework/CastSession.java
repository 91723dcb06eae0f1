package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/** Stand-in for the Cast SDK's CastSession: the device, its player and its volume (0 to 1). */
public class CastSession extends Session {
    private final CastDevice device;
    private final RemoteMediaClient client = new RemoteMediaClient();
    private double volume = 1.0;

    CastSession(String sessionId, CastDevice device) {
        super(sessionId);
        this.device = device;
    }

    public CastDevice getCastDevice() { return device; }
    /**
     * Always gives a client here; the Cast SDK gives null while the session is not connected.
     */
    public RemoteMediaClient getRemoteMediaClient() { return client; }
    public double getVolume() { return volume; }
    public void setVolume(double v) { volume = Math.max(0.0, Math.min(1.0, v)); }
}
