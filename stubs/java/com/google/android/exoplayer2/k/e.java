// Stand-in for ExoPlayer 2.9's obfuscated MappingTrackSelector k.e: only its mapped track info a_2 is
// used, the renderers and the track groups mapped to each.
package com.google.android.exoplayer2.k;

public class e {

    /**
     * Holds only renderer types and groups, while MappedTrackInfo also reports each track's format
     * support.
     */
    public static class a_2 {
        private final int[] rendererTypes;
        private final com.google.android.exoplayer2.i.aj[] rendererTrackGroups;

        a_2(int[] rendererTypes, com.google.android.exoplayer2.i.aj[] rendererTrackGroups) {
            this.rendererTypes = rendererTypes;
            this.rendererTrackGroups = rendererTrackGroups;
        }

        /** The number of renderers. */
        public int a() {
            return rendererTypes.length;
        }

        /** The type of a renderer: 2 video, 1 audio, 3 text. */
        public int a(int rendererIndex) {
            return rendererTypes[rendererIndex];
        }

        public com.google.android.exoplayer2.i.aj b(int rendererIndex) {
            return rendererTrackGroups[rendererIndex];
        }

        /** How many track groups the renderers of a type have; 0 means that type has no tracks. */
        public int d(int rendererType) {
            int groups = 0;
            for (int index = 0; index < rendererTypes.length; index++) {
                if (rendererTypes[index] == rendererType) {
                    groups += rendererTrackGroups[index].b;
                }
            }
            return groups;
        }
    }
}
