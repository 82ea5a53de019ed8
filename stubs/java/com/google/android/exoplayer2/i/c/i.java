// Stand-in for ExoPlayer 2.9's obfuscated DASH chunk source i.c.i: only its factory a_2 is used, which
// takes the data source factory for the media segments.
package com.google.android.exoplayer2.i.c;

import com.google.android.exoplayer2.l.h;

public class i {

    public static class a_2 {
        /**
         * The factory is dropped in this stub.
         */
        public a_2(h.a_2 dataSourceFactory) {
        }
    }
}
