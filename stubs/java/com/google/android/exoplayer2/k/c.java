// Stand-in for ExoPlayer 2.9's obfuscated DefaultTrackSelector k.c: keeps the selection parameters
// c_2, maps the player's track groups to its renderers and picks one group for each renderer.
package com.google.android.exoplayer2.k;

import java.util.HashMap;
import java.util.Map;

public class c {
    private c_2 parameters = new d().a();
    private e.a_2 mappedTrackInfo;
    private Runnable invalidationListener;

    /**
     * The factory is dropped here, while DefaultTrackSelector makes each renderer's selection with
     * it.
     */
    public c(g.a_2 trackSelectionFactory) {
    }

    public c_2 a() {
        return parameters;
    }

    /** New parameters make the player select its tracks again. */
    public void a(c_2 parameters) {
        this.parameters = parameters;
        // Invalidates even when the parameters are unchanged, while
        // DefaultTrackSelector.setParameters does so only on a change.
        if (invalidationListener != null) {
            invalidationListener.run();
        }
    }

    /** The mapping of the current tracks, null until the player has tracks. */
    public e.a_2 c() {
        return mappedTrackInfo;
    }

    /** Set by the stand-in player, told when the parameters change. */
    public void setInvalidationListener(Runnable invalidationListener) {
        this.invalidationListener = invalidationListener;
    }

    /** Called by the stand-in player with the track groups each of its renderers can play. */
    public i selectTracks(int[] rendererTypes, com.google.android.exoplayer2.i.aj[] rendererTrackGroups) {
        mappedTrackInfo = new e.a_2(rendererTypes, rendererTrackGroups);
        int[] selectedGroups = new int[rendererTypes.length];
        for (int index = 0; index < rendererTypes.length; index++) {
            selectedGroups[index] = getSelectedGroup(index);
        }
        return new i(selectedGroups);
    }

    /** The group a renderer plays: the one chosen in the parameters, else its first; -1 for none. */
    public int getSelectedGroup(int rendererIndex) {
        Integer chosen = parameters.selections.get(rendererIndex);
        if (chosen != null) {
            return chosen;
        }
        // Takes the first group without checking format support, as DefaultTrackSelector does.
        return mappedTrackInfo.b(rendererIndex).b > 0 ? 0 : -1;
    }

    public static class c_2 {
        private final Map<Integer, Integer> selections;

        c_2(Map<Integer, Integer> selections) {
            this.selections = selections;
        }

        /** These parameters with a renderer's group chosen; -1 disables the renderer. */
        public c_2 withSelection(int rendererIndex, int groupIndex) {
            Map<Integer, Integer> chosen = new HashMap<>(selections);
            chosen.put(rendererIndex, groupIndex);
            return new c_2(chosen);
        }
    }

    public static class d {

        public c_2 a() {
            return new c_2(new HashMap<Integer, Integer>());
        }
    }
}
