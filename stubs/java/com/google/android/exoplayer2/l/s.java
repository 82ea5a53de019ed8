// Stand-in for ExoPlayer 2.9's obfuscated DefaultHttpDataSourceFactory l.s: opens an HttpURLConnection
// GET with the players' user agent and timeouts (0, the connection's default, when not given).
package com.google.android.exoplayer2.l;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class s implements v.b {
    private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;

    public s(String userAgent, n bandwidthMeter) {
        // Zero means no time limit for HttpURLConnection, while DefaultHttpDataSourceFactory
        // defaults both timeouts to 8000 ms.
        this(userAgent, bandwidthMeter, 0, 0, false);
    }

    /** HttpURLConnection follows redirects within one protocol only, whatever the last flag says. */
    public s(String userAgent, n bandwidthMeter, int connectTimeoutMillis, int readTimeoutMillis,
            boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
    }

    @Override
    public HttpURLConnection open(Uri uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }
}
