// Stand-in for ExoPlayer 2.9's obfuscated DefaultRenderersFactory h_2: decides the player's renderers
// (by type: 2 video, 1 audio, 3 text, in renderer index order); they render nothing.
package com.google.android.exoplayer2;

import android.content.Context;

public class h_2 {
    public h_2(Context context, int extensionRendererMode) {
    }

    int[] rendererTypes() {
        // These three are fixed whatever the extension mode, while DefaultRenderersFactory also
        // makes a metadata renderer and adds extensions by mode.
        return new int[] {2, 1, 3};
    }
}
