/*
 * Declares a single no-op hook, so one implementation can react to any player change without
 * telling the events apart.
 */
package com.synolix.tvstreamingpro.IJKPlayer.listener;

/**
 * Told of every event of the player, before the matching PlayerEventListener callback.
 */
public interface PlayerSimpleListener {
    default void onEvent() {
    }
}
