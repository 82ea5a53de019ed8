// Stand-in for ExoPlayer 2.9's obfuscated MediaSource i.r: a media URI and the data source factory that
// requests it; the stand-in player opens it once per prepare.
package com.google.android.exoplayer2.i;

import android.net.Uri;

import com.google.android.exoplayer2.l.h;

import java.io.IOException;
import java.net.HttpURLConnection;

public class r {
    final Uri uri;
    final h.a_2 dataSourceFactory;

    protected r(Uri uri, h.a_2 dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    public HttpURLConnection open() throws IOException {
        return dataSourceFactory.open(uri);
    }

    /** Whether playback starts over at the end of the media. */
    public boolean isLooping() {
        return false;
    }
}
