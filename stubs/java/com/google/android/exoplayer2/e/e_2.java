// Stand-in for ExoPlayer 2.9's obfuscated DefaultExtractorsFactory e.e_2: takes the extractor flags the
// players set; nothing is extracted.
package com.google.android.exoplayer2.e;

public class e_2 {

    /**
     * Both setters here ignore their flags, while DefaultExtractorsFactory keeps them for the
     * extractors it makes.
     */
    public void a(int flags) {
    }

    public void b(int flags) {
    }
}
