// Stand-in for ExoPlayer 2.9's obfuscated RandomTrackSelection k.f: only its factory a_2 is used.
// Every track group holds one track, so there is nothing to pick at random.
package com.google.android.exoplayer2.k;

public class f {

    public static class a_2 implements g.a_2 {
    }
}
