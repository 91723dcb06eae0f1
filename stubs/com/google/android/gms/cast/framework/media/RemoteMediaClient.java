package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Cast SDK's RemoteMediaClient, the receiver's player: load, play, pause and seek
 * change its state and position, which status callbacks hear at once and progress listeners hear
 * on each change and every period while it plays (on the main looper).
 */
public class RemoteMediaClient {

    public abstract static class Callback {
        public void onStatusUpdated() { }
    }

    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private final Map<ProgressListener, Long> progress = new ConcurrentHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaInfo media;
    private int state = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    /** Position at `since` (elapsed-realtime ms); it advances with the clock while playing. */
    private long position, since;

    public void registerCallback(Callback c) { callbacks.add(c); }

    public void unregisterCallback(Callback c) { callbacks.remove(c); }

    public void addProgressListener(ProgressListener l, long periodMs) {
        progress.put(l, periodMs);
        tick(l);
    }

    public void removeProgressListener(ProgressListener l) { progress.remove(l); }

    private void tick(ProgressListener l) {
        Long period = progress.get(l);
        if (period == null) return;
        if (state == MediaStatus.PLAYER_STATE_PLAYING) l.onProgressUpdated(getApproximateStreamPosition(), getStreamDuration());
        handler.postDelayed(() -> tick(l), period);
    }

    /**
     * State, position and every callback change at once on the calling thread; the Cast SDK
     * applies them when the receiver replies.
     */
    private void set(int newState, long newPosition) {
        state = newState;
        position = newPosition;
        since = SystemClock.elapsedRealtime();
        for (Callback c : callbacks) c.onStatusUpdated();
        for (ProgressListener l : progress.keySet()) l.onProgressUpdated(position, getStreamDuration());
    }

    /**
     * Load goes straight to playing or paused, with no loading or buffering state, unlike a Cast
     * receiver.
     */
    public void load(MediaLoadRequestData request) {
        media = request.getMediaInfo();
        idleReason = MediaStatus.IDLE_REASON_NONE;
        set(request.getAutoplay() ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED,
            request.getCurrentTime());
    }

    public void play() {
        if (media != null) set(MediaStatus.PLAYER_STATE_PLAYING, getApproximateStreamPosition());
    }

    public void pause() {
        if (media != null) set(MediaStatus.PLAYER_STATE_PAUSED, getApproximateStreamPosition());
    }

    public void seek(MediaSeekOptions options) {
        if (media != null) set(state, options.getPosition());
    }

    public int getPlayerState() { return state; }

    public int getIdleReason() { return idleReason; }

    public MediaInfo getMediaInfo() { return media; }

    /**
     * Playing never stops at the end, so the idle reason never becomes FINISHED as it does on a
     * Cast receiver.
     */
    public long getApproximateStreamPosition() {
        return state == MediaStatus.PLAYER_STATE_PLAYING
            ? position + SystemClock.elapsedRealtime() - since : position;
    }

    public long getStreamDuration() {
        return media == null ? 0 : media.getStreamDuration();
    }
}
