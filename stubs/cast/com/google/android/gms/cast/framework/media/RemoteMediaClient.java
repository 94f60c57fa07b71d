// Stand-in for the Google Cast SDK (play-services-cast-framework), which cannot run here:
// only the members this app calls. See README.md, "Stand-ins".
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastSession;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Controls the stand-in receiver device: it keeps what was loaded and plays it on a position
 * clock, from the given start and at the given rate, up to the stream's duration. Progress
 * listeners are told the position at their own interval.
 */
public class RemoteMediaClient {

    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    private final CastSession session;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<ProgressListener, Runnable> progressListeners = new LinkedHashMap<>();

    private MediaInfo mediaInfo;
    private boolean playing = false;
    private long basePosition = 0;
    private long baseTime = 0;
    private double rate = 1.0;

    public RemoteMediaClient(CastSession session) {
        this.session = session;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public void load(MediaInfo info, boolean autoplay, long playPosition) {
        mediaInfo = info;
        basePosition = Math.max(0, playPosition);
        baseTime = SystemClock.uptimeMillis();
        playing = autoplay;
        MediaMetadata metadata = info.getMetadata();
        session.setApplicationStatus(metadata == null ? "" : metadata.getString(MediaMetadata.KEY_TITLE));
    }

    public void addProgressListener(final ProgressListener listener, final long periodMs) {
        removeProgressListener(listener);
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (mediaInfo != null) listener.onProgressUpdated(getApproximateStreamPosition(), getStreamDuration());
                if (progressListeners.get(listener) == this) handler.postDelayed(this, periodMs);
            }
        };
        progressListeners.put(listener, tick);
        handler.postDelayed(tick, periodMs);
    }

    public void removeProgressListener(ProgressListener listener) {
        Runnable tick = progressListeners.remove(listener);
        if (tick != null) handler.removeCallbacks(tick);
    }

    public void setPlaybackRate(double playbackRate) {
        basePosition = getApproximateStreamPosition();
        baseTime = SystemClock.uptimeMillis();
        rate = playbackRate;
    }

    public boolean isPlaying() {
        return playing && getApproximateStreamPosition() < getStreamDuration();
    }

    /** The stand-in device has the whole stream at once, so it never buffers. */
    public boolean isBuffering() {
        return false;
    }

    public void pause() {
        basePosition = getApproximateStreamPosition();
        playing = false;
    }

    public void stop() {
        pause();
        mediaInfo = null;
        basePosition = 0;
    }

    public void seek(long position) {
        basePosition = Math.max(0, Math.min(position, getStreamDuration()));
        baseTime = SystemClock.uptimeMillis();
    }

    public long getStreamDuration() {
        return mediaInfo == null ? 0 : mediaInfo.getStreamDuration();
    }

    public long getApproximateStreamPosition() {
        if (mediaInfo == null) return 0;
        long position = basePosition;
        if (playing) position += (long) ((SystemClock.uptimeMillis() - baseTime) * rate);
        return Math.min(position, getStreamDuration());
    }

    /** The session is over: no more progress reports. */
    public void release() {
        for (Runnable tick : progressListeners.values()) handler.removeCallbacks(tick);
        progressListeners.clear();
    }
}
