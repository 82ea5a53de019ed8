/*
 * Wraps one player object at a time in a view: play builds and wires a new one, the control
 * methods act on it only while it exists, and release drops it. targetPlaying records whether the
 * caller wants playback. A stream prepared after play therefore starts by itself, while pause, an
 * error or completion clear that wish. onActivityPause and onActivityResume save and restore the
 * wish around the activity's lifecycle. Every event goes first to simpleListener and then to
 * eventListener.
 */
package com.synolix.tvstreamingpro.IJKPlayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.synolix.tvstreamingpro.IJKPlayer.listener.PlayerEventListener;
import com.synolix.tvstreamingpro.IJKPlayer.listener.PlayerSimpleListener;

import tv.danmaku.ijk.media.player.c;

/**
 * The IJK player view: plays one URL at a time through ijkplayer and reports its events to a
 * PlayerSimpleListener and a PlayerEventListener on the main looper.
 */
public class xciptvPlayer extends FrameLayout implements c.OnPreparedListener, c.OnCompletionListener,
        c.OnErrorListener, c.OnInfoListener, c.OnVideoSizeChangedListener {

    /** The player's control: the screens set its state (0, 1, 3, 4) from the player events. */
    public static class Control {
        private MediaController.MediaPlayerControl playerControl;
        private int state;

        public void setIMediaPlayerControl(MediaController.MediaPlayerControl playerControl) {
            this.playerControl = playerControl;
        }

        public void setState(int state) {
            this.state = state;
        }
    }

    private final Control control = new Control();
    /**
     * Both listeners start as no-op implementations, so the calls below need no null checks. The
     * setters return this so they can be chained.
     */
    private PlayerSimpleListener simpleListener = new PlayerSimpleListener() {};
    private PlayerEventListener eventListener = new PlayerEventListener() {};
    private c mediaPlayer;
    private boolean live;
    private int scaleType;
    // Whether playback should run once the player is prepared, and whether onActivityResume restarts it.
    private boolean targetPlaying;
    private boolean resumeOnActivityResume;

    public xciptvPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Control getControl() {
        return control;
    }

    public xciptvPlayer setSimpleListener(PlayerSimpleListener simpleListener) {
        this.simpleListener = simpleListener;
        return this;
    }

    public xciptvPlayer setEventListener(PlayerEventListener eventListener) {
        this.eventListener = eventListener;
        return this;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public void setScaleType(int scaleType) {
        this.scaleType = scaleType;
    }

    /** Replaces any current stream with url and starts it once prepared. */
    public void play(String url) {
        // Releasing first keeps a single stream. Release also clears targetPlaying, which is set
        // again once the new player is wired.
        release();
        mediaPlayer = new c();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setDataSource(url);
        mediaPlayer.prepareAsync();
        targetPlaying = true;
        simpleListener.onEvent();
        eventListener.onPreparing();
    }

    /**
     * Records the wish even when no player exists. onStarted is reported only if the player then
     * says it is playing, so a start that doesn't take effect reports nothing.
     */
    public void start() {
        targetPlaying = true;
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            if (mediaPlayer.isPlaying()) {
                simpleListener.onEvent();
                eventListener.onStarted(mediaPlayer);
            }
        }
    }

    public void pause() {
        // Clearing the wish keeps onPrepared from starting a stream that is still preparing.
        targetPlaying = false;
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void seekTo(int msec) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(msec);
        }
    }

    public int getCurrentPosition() {
        // Returns 0 when no player exists; the position is cast to int.
        return mediaPlayer == null ? 0 : (int) mediaPlayer.getCurrentPosition();
    }

    /** In milliseconds; 0 for a live stream or before the stream is prepared. */
    public int getDuration() {
        return mediaPlayer == null ? 0 : (int) mediaPlayer.getDuration();
    }

    /**
     * onStopped is reported only when a player existed, so repeated calls stay quiet; release
     * alone never notifies.
     */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            release();
            simpleListener.onEvent();
            eventListener.onStopped();
        }
    }

    /** Releases the current player; the view stays and play() can start another stream. */
    public void release() {
        // Cleared here too, so after a release a later onActivityResume restarts nothing until
        // play is called again.
        targetPlaying = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void onActivityPause() {
        // Saved before pause clears it. A playing stream saves true and restarts on resume; one
        // the user had paused saves false and stays paused.
        resumeOnActivityResume = targetPlaying;
        pause();
    }

    public void onActivityResume() {
        if (resumeOnActivityResume) {
            // start also restores targetPlaying. With no player it only sets the flag.
            start();
        }
    }

    @Override
    public void onPrepared(c mp) {
        simpleListener.onEvent();
        eventListener.onPrepared(mp);
        // Starts only if no pause, stop, error or completion has cleared the wish since play.
        if (targetPlaying) {
            start();
        }
    }

    @Override
    public void onCompletion(c mp) {
        // Cleared so that a later onActivityPause saves false and the finished stream isn't
        // restarted on resume.
        targetPlaying = false;
        simpleListener.onEvent();
        eventListener.onCompletion(mp);
    }

    @Override
    public boolean onError(c mp, int what, int extra) {
        // Same as completion: the wish is dropped, so the failed stream isn't restarted on resume.
        targetPlaying = false;
        simpleListener.onEvent();
        return eventListener.onError(mp, what, extra);
    }

    @Override
    public boolean onInfo(c mp, int what, int extra) {
        simpleListener.onEvent();
        // Buffering start and rendering start also get their own callbacks. Every code then goes
        // to onInfo, whose answer is returned.
        if (what == c.MEDIA_INFO_BUFFERING_START) {
            eventListener.onBuffering(mp);
        } else if (what == c.MEDIA_INFO_VIDEO_RENDERING_START) {
            eventListener.onRenderingStart(mp);
        }
        return eventListener.onInfo(mp, what, extra);
    }

    @Override
    public void onVideoSizeChanged(c mp, int width, int height, int sarNum, int sarDen) {
        simpleListener.onEvent();
        eventListener.onVideoSizeChanged(mp, width, height, sarNum, sarDen);
    }
}
