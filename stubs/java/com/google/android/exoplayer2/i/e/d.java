// Stand-in for ExoPlayer 2.9's obfuscated SsMediaSource i.e.d and its factory a_2: the manifest URL is
// what the stand-in player requests.
package com.google.android.exoplayer2.i.e;

import android.net.Uri;

import com.google.android.exoplayer2.i.r;
import com.google.android.exoplayer2.l.h;

public class d extends r {

    d(Uri uri, h.a_2 manifestDataSourceFactory) {
        super(uri, manifestDataSourceFactory);
    }

    public static class a_2 {
        private final h.a_2 manifestDataSourceFactory;

        /**
         * The chunk source factory is dropped here, while SsMediaSource.Factory loads segments
         * through it.
         */
        public a_2(com.google.android.exoplayer2.i.e.a_2.a_3 chunkSourceFactory, h.a_2 manifestDataSourceFactory) {
            this.manifestDataSourceFactory = manifestDataSourceFactory;
        }

        public d a(Uri uri) {
            return new d(uri, manifestDataSourceFactory);
        }
    }
}
