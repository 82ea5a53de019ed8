package com.synolix.tvstreamingpro.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.synolix.tvstreamingpro.model.LiveStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private static void add(AccountStore store, String id, String name) {
        store.addFavorite("1", name, "live", id, "", "news.st", "0", "1", "", "1", "", "3");
    }

    @Test
    public void favouritesKeepOneEntryPerStreamAndRemoveByStreamId() {
        AccountStore store = new AccountStore(ctx);
        add(store, "101", "News");
        add(store, "103", "Sport");
        add(store, "101", "News HD");

        ArrayList<LiveStream> favorites = store.getFavorites();
        assertEquals(2, favorites.size());
        assertEquals("Sport", favorites.get(0).getName());
        assertEquals("News HD", favorites.get(1).getName());
        assertEquals("3", favorites.get(1).getTvArchiveDuration());

        store.removeFavorite("101");
        assertEquals(1, store.getFavorites().size());
        assertEquals("103", store.getFavorites().get(0).getStreamId());
    }

    @Test
    public void positionsArePerStreamAndPlayerAndDeletedForEveryPlayer() {
        LocalDbWriter db = new LocalDbWriter(ctx);
        assertEquals(0, db.getPosition("301", "IJK"));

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
