// Stand-in for ExoPlayer 2.9's obfuscated SmoothStreaming chunk source i.e.a_2: only its factory a_3 is
// used, which keeps the data source factory for the media segments.
package com.google.android.exoplayer2.i.e;

import com.google.android.exoplayer2.l.h;

public class a_2 {

    public static class a_3 {
        /**
         * The factory is dropped here.
         */
        public a_3(h.a_2 dataSourceFactory) {
        }
    }
}
