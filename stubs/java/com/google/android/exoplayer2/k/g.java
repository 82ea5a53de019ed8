// Stand-in for ExoPlayer 2.9's obfuscated TrackSelection interface k.g: only its factory type a_2 is
// used, which the track selector k.c is made with.
package com.google.android.exoplayer2.k;

public interface g {

    interface a_2 {
    }
}
