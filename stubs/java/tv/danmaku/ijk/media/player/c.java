/*
 * Stand-in for ijkplayer's media player (IjkMediaPlayer behind the IMediaPlayer interface), which
 * the app carries under the obfuscated name tv.danmaku.ijk.media.player.c: the players' listener
 * callbacks take it as their parameter. ijkplayer is not served by any registry.
 * It plays nothing. It keeps a player's state (data source, prepared, playing, position from a
 * clock while playing, duration) and, when prepared, asks the media URL once on a background
 * thread (HTTP GET): a status >= 400 or an IOException reaches the error listener; the header
 * X-Content-Duration (seconds) gives the duration, without it the stream is live (duration 0).
 * Listeners are called on the main looper, as ijkplayer's event handler does. Only the members
 * xciptvPlayer uses.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class c {
    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_ERROR_IO = -1004;

    public interface OnPreparedListener { void onPrepared(c mp); }
    public interface OnCompletionListener { void onCompletion(c mp); }
    public interface OnErrorListener { boolean onError(c mp, int what, int extra); }
    public interface OnInfoListener { boolean onInfo(c mp, int what, int extra); }
    public interface OnVideoSizeChangedListener { void onVideoSizeChanged(c mp, int width, int height, int sarNum, int sarDen); }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private String dataSource;
    private boolean prepared, playing, rendered, released;
    private long duration, position, startedAt;

    private final Runnable completion = () -> {
        position = duration;
        playing = false;
        if (onCompletionListener != null) onCompletionListener.onCompletion(this);
    };

    public void setOnPreparedListener(OnPreparedListener l) { onPreparedListener = l; }
    public void setOnCompletionListener(OnCompletionListener l) { onCompletionListener = l; }
    public void setOnErrorListener(OnErrorListener l) { onErrorListener = l; }
    public void setOnInfoListener(OnInfoListener l) { onInfoListener = l; }
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) { onVideoSizeChangedListener = l; }

    public void setDataSource(String path) {
        dataSource = path;
    }

    public void prepareAsync() {
        final String url = dataSource;
        post(() -> info(MEDIA_INFO_BUFFERING_START));
        new Thread(() -> {
            int status;
            String seconds = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                status = conn.getResponseCode();
                seconds = conn.getHeaderField("X-Content-Duration");
                conn.disconnect();
            } catch (IOException e) {
                status = MEDIA_ERROR_IO;
            }
            final int code = status;
            final long ms = seconds == null ? 0 : Math.round(Double.parseDouble(seconds.trim()) * 1000);
            post(() -> {
                if (code >= 400 || code < 0) {
                    if (onErrorListener != null) onErrorListener.onError(this, MEDIA_ERROR_UNKNOWN, code);
                    return;
                }
                duration = ms;
                prepared = true;
                info(MEDIA_INFO_BUFFERING_END);
                if (onPreparedListener != null) onPreparedListener.onPrepared(this);
                // Nothing is decoded, so the picture has no size.
                if (onVideoSizeChangedListener != null) onVideoSizeChangedListener.onVideoSizeChanged(this, 0, 0, 1, 1);
            });
        }).start();
    }

    public void start() {
        if (!prepared || playing || released) return;
        if (duration > 0 && position >= duration) position = 0; // replays after completion
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        if (!rendered) {
            rendered = true;
            info(MEDIA_INFO_VIDEO_RENDERING_START);
        }
        scheduleCompletion();
    }

    public void pause() {
        position = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(completion);
    }

    /**
     * Takes effect at once and sends no seek-complete callback, while ijkplayer seeks
     * asynchronously.
     */
    public void seekTo(long msec) {
        position = Math.max(0, duration > 0 ? Math.min(msec, duration) : msec);
        startedAt = SystemClock.uptimeMillis();
        scheduleCompletion();
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Counts elapsed clock time from start, so it advances whatever the stream does, while
     * ijkplayer reports the decoded position.
     */
    public long getCurrentPosition() {
        long p = playing ? position + SystemClock.uptimeMillis() - startedAt : position;
        return duration > 0 ? Math.min(p, duration) : p;
    }

    public long getDuration() {
        return duration;
    }

    public void release() {
        pause();
        prepared = false;
        released = true;
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completion);
        if (playing && duration > 0) handler.postDelayed(completion, duration - getCurrentPosition());
    }

    private void info(int what) {
        if (onInfoListener != null) onInfoListener.onInfo(this, what, 0);
    }

    /** Runs r on the main looper unless the player has been released by then. */
    private void post(final Runnable r) {
        handler.post(() -> {
            if (!released) r.run();
        });
    }
}
