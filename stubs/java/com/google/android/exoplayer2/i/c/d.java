// Stand-in for ExoPlayer 2.9's obfuscated DashMediaSource i.c.d and its factory c: the manifest URL is
// what the stand-in player requests.
package com.google.android.exoplayer2.i.c;

import android.net.Uri;

import com.google.android.exoplayer2.i.r;
import com.google.android.exoplayer2.l.h;

public class d extends r {

    d(Uri uri, h.a_2 manifestDataSourceFactory) {
        super(uri, manifestDataSourceFactory);
    }

    public static class c {
        private final h.a_2 manifestDataSourceFactory;

        /**
         * The chunk source factory is dropped here, while DashMediaSource.Factory loads segments
         * through it.
         */
        public c(i.a_2 chunkSourceFactory, h.a_2 manifestDataSourceFactory) {
            this.manifestDataSourceFactory = manifestDataSourceFactory;
        }

        public d a(Uri uri) {
            return new d(uri, manifestDataSourceFactory);
        }
    }
}
