// Stand-in for ExoPlayer 2.9's obfuscated SimpleExoPlayer aj: plays nothing. It asks the media URL once
// per prepare and keeps the playback state, a clock-driven position, duration, volume and tracks.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.i.r;
import com.google.android.exoplayer2.k.c;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Playback states: 1 idle, 2 buffering, 3 ready, 4 ended. Calls the app makes notify the listeners
 * at once, as a player does for its own state changes; what the media request and the clock bring is
 * posted on the Looper the player was created on. Without an X-Content-Duration header the media is
 * live and s() returns TIME_UNSET.
 */
public class aj {
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Handler handler = new Handler(Looper.myLooper());
    private final List<aa.a_2> listeners = new CopyOnWriteArrayList<>();
    private final int[] rendererTypes;
    private final c trackSelector;
    private final Runnable endOfMedia = this::onEndOfMedia;

    private r mediaSource;
    /** Counts prepares, stops and releases; a request answer for an earlier count is dropped. */
    private int loads;
    private int state = 1;
    private boolean playWhenReady;
    private boolean loading;
    /** The position at clockBaseMs; it advances with the clock only while ready and playing. */
    private long positionMs;
    private long clockBaseMs;
    private long durationMs = TIME_UNSET;
    private float volume = 1f;
    private com.google.android.exoplayer2.i.aj trackGroups;
    private com.google.android.exoplayer2.i.aj[] rendererTrackGroups;

    aj(h_2 renderersFactory, c trackSelector) {
        rendererTypes = renderersFactory.rendererTypes();
        this.trackSelector = trackSelector;
        trackSelector.setInvalidationListener(() -> {
            if (trackGroups != null) {
                notifyTracks();
            }
        });
    }

    public void a(aa.a_2 listener) {
        listeners.add(listener);
    }

    /** Prepares the media source: buffering until its URL has answered. */
    public void a(r mediaSource) {
        this.mediaSource = mediaSource;
        final int load = ++loads;
        handler.removeCallbacks(endOfMedia);
        positionMs = 0;
        clockBaseMs = SystemClock.elapsedRealtime();
        durationMs = TIME_UNSET;
        setLoading(true);
        setState(2);
        Thread request = new Thread(() -> ask(mediaSource, load), "exoplayer-stand-in-request");
        request.setDaemon(true);
        request.start();
    }

    public void a(boolean playWhenReady) {
        if (playWhenReady == this.playWhenReady) {
            return;
        }
        positionMs = t();
        clockBaseMs = SystemClock.elapsedRealtime();
        this.playWhenReady = playWhenReady;
        notifyListeners(l -> l.a(playWhenReady, state));
        scheduleEndOfMedia();
    }

    public void a(float volume) {
        this.volume = volume;
    }

    public float p() {
        return volume;
    }

    /** Seeks; the position stays within 0 and a known duration. */
    public void a(long positionMs) {
        long target = Math.max(0, positionMs);
        if (durationMs != TIME_UNSET) {
            target = Math.min(target, durationMs);
        }
        this.positionMs = target;
        clockBaseMs = SystemClock.elapsedRealtime();
        notifyListeners(l -> l.b(1));
        if (state == 4) {
            setState(3);
        }
        scheduleEndOfMedia();
        handler.post(() -> notifyListeners(l -> l.a()));
    }

    public long t() {
        if (state != 3 || !playWhenReady) {
            return positionMs;
        }
        long position = positionMs + SystemClock.elapsedRealtime() - clockBaseMs;
        return durationMs == TIME_UNSET ? position : Math.min(position, durationMs);
    }

    public long s() {
        return durationMs;
    }

    public int j() {
        return state;
    }

    public boolean l() {
        return playWhenReady;
    }

    /** The type of the renderer at an index: 2 video, 1 audio, 3 text. */
    public int b(int rendererIndex) {
        return rendererTypes[rendererIndex];
    }

    /** Stops: the pending request is dropped and the player goes idle, keeping its position. */
    public void c() {
        positionMs = t();
        loads++;
        handler.removeCallbacks(endOfMedia);
        setLoading(false);
        setState(1);
    }

    /** Releases: nothing pending runs and no listener is called any more. */
    public void q() {
        positionMs = t();
        loads++;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        trackSelector.setInvalidationListener(null);
        mediaSource = null;
        loading = false;
        state = 1;
    }

    /** On the request thread: status and headers only, the body is never read. */
    private void ask(r mediaSource, int load) {
        try {
            HttpURLConnection connection = mediaSource.open();
            try {
                int status = connection.getResponseCode();
                if (status >= 400) {
                    throw new IOException("HTTP " + status + " for " + connection.getURL());
                }
                String seconds = connection.getHeaderField("X-Content-Duration");
                // Here the duration comes only from this response header, whereas ExoPlayer reads
                // it from the media itself.
                long duration = seconds == null ? TIME_UNSET : (long) (Double.parseDouble(seconds) * 1000);
                String contentType = connection.getContentType();
                handler.post(() -> {
                    if (load == loads) {
                        onPrepared(duration, contentType);
                    }
                });
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            handler.post(() -> {
                if (load == loads) {
                    onError(e);
                }
            });
        }
    }

    /**
     * The media's type gives its tracks: audio/* one audio track, text/* one text track, anything
     * else (a video container or a manifest) a video and an audio track.
     */
    private void onPrepared(long duration, String contentType) {
        durationMs = duration;
        if (duration != TIME_UNSET) {
            positionMs = Math.min(positionMs, duration);
        }
        String format = contentType == null ? "application/octet-stream" : contentType;
        String kind = format.split("/")[0];
        List<String> formats = new ArrayList<>();
        rendererTrackGroups = new com.google.android.exoplayer2.i.aj[rendererTypes.length];
        for (int index = 0; index < rendererTypes.length; index++) {
            if (carries(kind, rendererTypes[index])) {
                rendererTrackGroups[index] = new com.google.android.exoplayer2.i.aj(format);
                formats.add(format);
            } else {
                rendererTrackGroups[index] = new com.google.android.exoplayer2.i.aj();
            }
        }
        trackGroups = new com.google.android.exoplayer2.i.aj(formats.toArray(new String[0]));
        final ak timeline = new ak();
        notifyListeners(l -> l.a(timeline, null, 0));
        notifyTracks();
        setLoading(false);
        clockBaseMs = SystemClock.elapsedRealtime();
        setState(3);
        scheduleEndOfMedia();
    }

    private static boolean carries(String kind, int rendererType) {
        switch (kind) {
            case "audio":
                return rendererType == 1;
            case "text":
                return rendererType == 3;
            default:
                return rendererType == 2 || rendererType == 1;
        }
    }

    private void onError(Exception cause) {
        setLoading(false);
        setState(1);
        final i_2 error = new i_2(cause);
        notifyListeners(l -> l.a(error));
    }

    /** At the end a looping source starts over, any other ends. */
    private void onEndOfMedia() {
        clockBaseMs = SystemClock.elapsedRealtime();
        if (mediaSource.isLooping()) {
            positionMs = 0;
            notifyListeners(l -> l.b(0));
            scheduleEndOfMedia();
        } else {
            positionMs = durationMs;
            setState(4);
        }
    }

    private void scheduleEndOfMedia() {
        handler.removeCallbacks(endOfMedia);
        if (state == 3 && playWhenReady && durationMs > 0) {
            // The end here is only a timer over the remaining duration, whereas ExoPlayer ends
            // when its renderers have consumed the media.
            handler.postDelayed(endOfMedia, durationMs - t());
        }
    }

    private void notifyTracks() {
        final com.google.android.exoplayer2.k.i selections = trackSelector.selectTracks(rendererTypes, rendererTrackGroups);
        notifyListeners(l -> l.a(trackGroups, selections));
    }

    private void setState(int state) {
        if (state != this.state) {
            this.state = state;
            notifyListeners(l -> l.a(playWhenReady, state));
        }
    }

    private void setLoading(boolean loading) {
        if (loading != this.loading) {
            this.loading = loading;
            notifyListeners(l -> l.a(loading));
        }
    }

    private void notifyListeners(Consumer<aa.a_2> event) {
        for (aa.a_2 listener : listeners) {
            event.accept(listener);
        }
    }
}
