// Stand-in for ExoPlayer 2.9's obfuscated DefaultDataSourceFactory l.q: hands media requests to the
// HTTP data source factory it wraps.
package com.google.android.exoplayer2.l;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;

public class q implements h.a_2 {
    private final h.a_2 upstreamFactory;

    public q(Context context, h.a_2 upstreamFactory) {
        this.upstreamFactory = upstreamFactory;
    }

    public q(Context context, n bandwidthMeter, v.b upstreamFactory) {
        this.upstreamFactory = upstreamFactory;
    }

    @Override
    public HttpURLConnection open(Uri uri) throws IOException {
        // Sends every URI upstream, while DefaultDataSourceFactory opens file, asset and content
        // URIs itself.
        return upstreamFactory.open(uri);
    }
}
