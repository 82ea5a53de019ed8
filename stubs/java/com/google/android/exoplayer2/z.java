// Stand-in for ExoPlayer 2.9's obfuscated listener interface z, implemented by CatchupDetailsActivity.
package com.google.android.exoplayer2;

public interface z {
    void a();
}
