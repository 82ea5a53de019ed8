// Stand-in for ExoPlayer 2.9's obfuscated TrackGroupArray i.aj: the track groups found in the media,
// each described by its format (the media's MIME type).
package com.google.android.exoplayer2.i;

public final class aj {
    /** The number of groups. */
    public final int b;
    private final String[] formats;

    public aj(String... formats) {
        this.formats = formats;
        b = formats.length;
    }

    /**
     * Gives a MIME type string, where TrackGroupArray.get gives the TrackGroup.
     */
    public String getFormat(int index) {
        return formats[index];
    }
}
