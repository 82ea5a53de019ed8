// Stand-in for ExoPlayer 2.9's obfuscated player view listener ui.c.b, implemented by
// CatchupDetailsActivity.
package com.google.android.exoplayer2.ui.c;

public interface b {
    void a(int value);
}
