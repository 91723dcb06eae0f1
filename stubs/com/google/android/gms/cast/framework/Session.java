package com.google.android.gms.cast.framework;

/** Stand-in for the Cast SDK's Session: one connection to a receiver device. */
public abstract class Session {
    private final String sessionId;

    protected Session(String sessionId) { this.sessionId = sessionId; }

    public String getSessionId() { return sessionId; }
}
