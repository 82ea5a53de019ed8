// Stand-in for ExoPlayer 2.9's obfuscated ExoPlaybackException i_2: the error the stand-in player aj
// hands to its listeners when the media request fails.
package com.google.android.exoplayer2;

public class i_2 extends Exception {

    /**
     * Carries no error type field, unlike ExoPlaybackException.
     */
    i_2(Exception cause) {
        super(cause);
    }
}
