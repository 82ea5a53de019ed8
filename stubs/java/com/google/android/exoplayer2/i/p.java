// Stand-in for ExoPlayer 2.9's obfuscated LoopingMediaSource i.p: the wrapped media, played over and
// over.
package com.google.android.exoplayer2.i;

public class p extends r {

    /**
     * Copies only the URI and factory, not the child source.
     */
    public p(r mediaSource) {
        super(mediaSource.uri, mediaSource.dataSourceFactory);
    }

    @Override
    public boolean isLooping() {
        return true;
    }
}
