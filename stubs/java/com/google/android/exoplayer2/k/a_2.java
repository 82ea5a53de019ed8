// Stand-in for ExoPlayer 2.9's obfuscated AdaptiveTrackSelection k.a_2: only its factory a_3 is used.
// Every track group holds one track, so there is nothing to adapt between.
package com.google.android.exoplayer2.k;

import com.google.android.exoplayer2.l.n;

public class a_2 {

    public static class a_3 implements g.a_2 {

        public a_3() {
        }

        /**
         * The bandwidth meter is dropped in this stub.
         */
        public a_3(n bandwidthMeter) {
        }
    }
}
