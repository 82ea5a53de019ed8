// Stand-in for ExoPlayer 2.9's obfuscated ExtractorMediaSource i.n and its factory a_2 (progressive
// media, e.g. .ts, .mp4).
package com.google.android.exoplayer2.i;

import android.net.Uri;

import com.google.android.exoplayer2.e.e_2;
import com.google.android.exoplayer2.l.h;

public class n extends r {

    n(Uri uri, h.a_2 dataSourceFactory) {
        super(uri, dataSourceFactory);
    }

    public static class a_2 {
        private final h.a_2 dataSourceFactory;

        public a_2(h.a_2 dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /**
         * Ignored here, while ExtractorMediaSource.Factory extracts with this factory.
         */
        public a_2 a(e_2 extractorsFactory) {
            return this;
        }

        public n a(Uri uri) {
            return new n(uri, dataSourceFactory);
        }
    }
}
