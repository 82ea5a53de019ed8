// Stand-in for ExoPlayer 2.9's obfuscated DefaultExtractorsFactory e.e_2: keeps the extractor flags the
// players set; nothing is extracted.
package com.google.android.exoplayer2.e;

public class e_2 {
    private int aFlags;
    private int bFlags;

    public void a(int flags) {
        aFlags = flags;
    }

    public void b(int flags) {
        bFlags = flags;
    }
}
