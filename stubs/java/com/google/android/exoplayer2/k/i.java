// Stand-in for ExoPlayer 2.9's obfuscated TrackSelectionArray k.i: the track group each renderer plays
// (-1 for none), as the track selector k.c chose it.
package com.google.android.exoplayer2.k;

public final class i {
    /**
     * Group indices, not TrackSelection objects.
     */
    final int[] selectedGroups;

    i(int[] selectedGroups) {
        this.selectedGroups = selectedGroups;
    }
}
