// Stand-in for ExoPlayer 2.9's obfuscated HttpDataSource interface l.v: only its factory type b is
// used.
package com.google.android.exoplayer2.l;

public interface v {

    interface b extends h.a_2 {
    }
}
