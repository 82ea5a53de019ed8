/*
 * Checks the playback positions LocalDbWriter keeps: one per stream and player. A later save for
 * the same pair replaces the earlier one, an unknown pair reads as 0, and deleting by stream
 * clears that stream for every player.
 */
package com.synolix.tvstreamingpro.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void positionsArePerStreamAndPlayerAndDeletedForEveryPlayer() {
        LocalDbWriter db = new LocalDbWriter(ctx);
        assertEquals(0, db.getPosition("301", "IJK"));

        // savePosition takes the player first and the position as a string, while getPosition
        // takes the stream first and returns a number.
        db.savePosition("IJK", "301", "60000");
        db.savePosition("IJK", "301", "90000");
        db.savePosition("EXO", "301", "20000");
        assertEquals(90000, db.getPosition("301", "IJK"));
        assertEquals(20000, db.getPosition("301", "EXO"));
        assertEquals(0, db.getPosition("302", "IJK"));

        db.deletePosition("301");
        assertEquals(0, db.getPosition("301", "IJK"));
        assertEquals(0, db.getPosition("301", "EXO"));
    }
}
