// Stand-in for ExoPlayer 2.9's obfuscated HLS extractor factory i.d.c: takes the flags the players set.
package com.google.android.exoplayer2.i.d;

public class c {
    public c(int flags) {
    }
}
