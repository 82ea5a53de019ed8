// Stand-in for ExoPlayer 2.9's obfuscated HlsMediaSource i.d.j and its factory a_2: the playlist URL is
// what the stand-in player requests.
package com.google.android.exoplayer2.i.d;

import android.net.Uri;

import com.google.android.exoplayer2.i.r;
import com.google.android.exoplayer2.l.h;

public class j extends r {

    j(Uri uri, h.a_2 dataSourceFactory) {
        super(uri, dataSourceFactory);
    }

    public static class a_2 {
        private final h.a_2 dataSourceFactory;

        public a_2(h.a_2 dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /**
         * Ignored here, while HlsMediaSource.Factory uses the extractor factory.
         */
        public a_2 a(c extractorFactory) {
            return this;
        }

        public j a(Uri uri) {
            return new j(uri, dataSourceFactory);
        }
    }
}
