// Stand-in for ExoPlayer 2.9's obfuscated DataSource interface l.h: only its factory a_2 is used, which
// opens the request for a media URI.
package com.google.android.exoplayer2.l;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;

public interface h {

    interface a_2 {
        /**
         * Returns a connection, not a DataSource.
         */
        HttpURLConnection open(Uri uri) throws IOException;
    }
}
