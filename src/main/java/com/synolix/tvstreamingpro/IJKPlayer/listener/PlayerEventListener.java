/*
 * Lists the player events xciptvPlayer forwards to one screen, each after
 * PlayerSimpleListener.onEvent. The boolean callbacks return false by default, and xciptvPlayer
 * returns their answers as its own.
 */
package com.synolix.tvstreamingpro.IJKPlayer.listener;

import tv.danmaku.ijk.media.player.c;

/**
 * Events of xciptvPlayer, all on the main looper. Override the ones needed.
 */
public interface PlayerEventListener {
    /** play() has handed a new URL to the player. */
    default void onPreparing() {
    }

    /**
     * Called before xciptvPlayer starts playback, and only followed by a start if playback is
     * still wanted.
     */
    default void onPrepared(c mp) {
    }

    /** Playback has started or restarted. */
    default void onStarted(c mp) {
    }

    /**
     * Sent only for the buffering-start info code, before onInfo.
     */
    default void onBuffering(c mp) {
    }

    /** stopPlayback() has stopped a player. */
    default void onStopped() {
    }

    /** Playback has reached the end of a stream of known duration. */
    default void onCompletion(c mp) {
    }

    /**
     * The answer becomes xciptvPlayer.onError's return value.
     */
    default boolean onError(c mp, int what, int extra) {
        return false;
    }

    /**
     * Called for every info code, after onBuffering or onRenderingStart when the code matches one
     * of them.
     */
    default boolean onInfo(c mp, int what, int extra) {
        return false;
    }

    default void onVideoSizeChanged(c mp, int width, int height, int sarNum, int sarDen) {
    }

    /** The first picture of the stream is shown. */
    default void onRenderingStart(c mp) {
    }
}
