// Stand-in for ExoPlayer 2.9's obfuscated PlaybackParameters y: only a listener parameter type; the
// players never change the playback parameters, so it is never sent.
package com.google.android.exoplayer2;

public final class y {
}
