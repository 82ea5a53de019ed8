/*
 * Builds the settings screen under Robolectric and checks its grid adapter. The first test walks
 * every position and compares the count and the order of the labels with the ten expected tiles.
 * The second hands the adapter an already built tile as the view to reuse, so each label must be
 * set from its position every time.
 */
package com.synolix.tvstreamingpro;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsMenuActivityTest {

    @Test
    public void gridShowsTheTenTiles() {
        SettingsMenuActivity activity = Robolectric.buildActivity(SettingsMenuActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.giveView);
        String[] expected = {"APP", "ACCOUNT", "VIDEO SIZE", "PLAYER", "STREAM TYPE", "UPDATE CONTENT", "PARENTAL", "SPEED TEST", "SUPPORT", "SIGN OUT"};
        // The count is checked before the loop, so a menu with a different number of tiles fails
        // here rather than partway through the labels.
        assertEquals(expected.length, grid.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            TextView label = grid.getAdapter().getView(i, null, grid).findViewById(R.id.txt_settings_text);
            assertEquals(expected[i], label.getText().toString());
        }
    }

    @Test
    public void recycledTileShowsItsOwnLabel() {
        SettingsMenuActivity activity = Robolectric.buildActivity(SettingsMenuActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.giveView);
        // Tile 0's view, labelled APP, is passed back as the view to reuse for position 1, so the
        // adapter must relabel it ACCOUNT.
        TextView label = grid.getAdapter().getView(1, grid.getAdapter().getView(0, null, grid), grid).findViewById(R.id.txt_settings_text);
        assertEquals("ACCOUNT", label.getText().toString());
    }
}
