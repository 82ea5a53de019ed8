// Stand-in for ExoPlayer 2.9's obfuscated Player interface aa: only its event listener a_2 is used,
// which the stand-in player aj calls.
package com.google.android.exoplayer2;

public interface aa {

    interface a_2 {
        void a(ak timeline, Object manifest, int reason);

        void a(com.google.android.exoplayer2.i.aj trackGroups, com.google.android.exoplayer2.k.i trackSelections);

        void a(boolean isLoading);

        void a(boolean playWhenReady, int playbackState);

        void b_(int repeatMode);

        void b(boolean shuffleModeEnabled);

        /** Position discontinuity: reason 0 the media started over (looping), 1 a seek. */
        void b(int reason);

        void a(i_2 error);

        void a(y playbackParameters);

        /** A seek has been processed. */
        void a();
    }
}
