// Stand-in for ExoPlayer 2.9's obfuscated ExoPlayerFactory k_2: makes the stand-in player aj.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.k.c;

public final class k_2 {

    public static aj a(Context context, h_2 renderersFactory, c trackSelector) {
        return new aj(renderersFactory, trackSelector);
    }

    /**
     * The load control is dropped, while ExoPlayerFactory passes it on.
     */
    public static aj a(Context context, h_2 renderersFactory, c trackSelector, f_2 loadControl) {
        return new aj(renderersFactory, trackSelector);
    }
}
