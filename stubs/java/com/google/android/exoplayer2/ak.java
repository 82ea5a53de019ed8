// Stand-in for ExoPlayer 2.9's obfuscated Timeline ak, handed to the listeners when a media source is
// prepared; its window b is only created by the players.
package com.google.android.exoplayer2;

public class ak {

    public static class b {
    }
}
