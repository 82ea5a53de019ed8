/*
 * Runs the three content update screens against the stub server under Robolectric and checks the
 * tables, guide file and download times they leave. Each test starts the server, stores an account
 * pointing at it, deletes the guide and plants a stale live stream. The updates work on their own,
 * so waitFor idles the main looper between short sleeps until the screen enables Close or
 * finishes. UpdateContents fetches everything, UpdateLiveTVEPG only live content and the guide,
 * and UpdateTvVodSeries all content without the guide. On failure every screen is expected to stay
 * open with a step shown as Failed!.
 */
package com.synolix.tvstreamingpro.UpdateContents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.synolix.tvstreamingpro.R;
import com.synolix.tvstreamingpro.Util.Config;
import com.synolix.tvstreamingpro.database.AccountStore;
import com.synolix.tvstreamingpro.database.LocalDbWriter;
import com.synolix.tvstreamingpro.stub.StubServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UpdateContentsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The guide's path inside the app's data folder, which the updates write and the tests read or
     * block.
     */
    private final File epg = new File("/data/data/" + Config.bundleId + "/epg.xml");
    private LocalDbWriter db;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        new AccountStore(ctx).saveAccount(StubServer.url(), StubServer.USERNAME, StubServer.PASSWORD);
        db = new LocalDbWriter(ctx);
        prefs = ctx.getSharedPreferences(Config.bundleId, Context.MODE_PRIVATE);
        // Deleting the file first means any guide found later was written by this test's update;
        // this also removes the empty folder a blocked-guide test may leave behind.
        epg.delete();
        // left over from an earlier update: every screen that loads live streams must drop it
        db.addLiveStreams(new JSONArray("[{\"stream_id\":\"999\",\"category_id\":\"1\",\"name\":\"Gone\"}]"));
    }

    /**
     * Polls at most 600 times with 50 ms sleeps, about 30 seconds, idling the main looper each
     * round so results posted by the update's background work can run. The final assert fails the
     * test if the condition never held.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private long rows(String table) {
        // The counts go through AccountStore's database, so these tables share a database with the
        // account.
        return DatabaseUtils.queryNumEntries(new AccountStore(ctx).getReadableDatabase(), table);
    }

    private String guide() throws Exception {
        return new String(Files.readAllBytes(epg.toPath()));
    }

    /** Runs an update until its Close button is on; it stays open and shows the step as failed. */
    private void runFailing(Class<? extends Activity> update, int statusId) throws Exception {
        Activity activity = Robolectric.buildActivity(update).setup().get();
        Button close = activity.findViewById(R.id.btn_cancel);
        waitFor(close::isEnabled);
        assertFalse(activity.isFinishing());
        assertEquals("Failed!", ((TextView) activity.findViewById(statusId)).getText().toString());
    }

    @Test
    public void updateContentsFillsEveryTableWritesTheGuideAndStoresBothTimes() throws Exception {
        Activity activity = Robolectric.buildActivity(UpdateContents.class).setup().get();
        Button close = activity.findViewById(R.id.btn_cancel);
        // UpdateContents is waited for through its Close button, whereas the two partial updates
        // below are waited for until they finish.
        waitFor(close::isEnabled);

        assertEquals("Close", close.getText().toString());
        assertEquals(5, db.getCategories().size());
        // Live streams are read by type and category: all in category 1 gives two, radio_streams
        // in category 4 gives two, and live in category 4 gives none, so the type filter matters.
        assertEquals(2, db.getLiveStreams("all", "1").size());
        assertEquals(2, db.getLiveStreams("radio_streams", "4").size());
        assertEquals(0, db.getLiveStreams("live", "4").size());
        assertEquals(18, db.getChannelEntries().size());
        assertEquals(4, rows("vod_streams"));
        assertEquals(2, rows("vod_categories"));
        assertEquals(2, rows("series"));
        assertEquals(2, rows("series_categories"));
        assertTrue(guide().contains("<programme"));
        assertTrue(prefs.contains("tvvodseries_dl_time"));
        assertTrue(prefs.contains("epg_dl_time"));
    }

    @Test
    public void updateLiveTvEpgRefreshesOnlyLiveContentAndTheGuide() throws Exception {
        // A VOD row planted before the run is still the only one afterwards, and series stays
        // empty, so this update leaves those tables alone.
        db.addVodStreams(new JSONArray("[{\"stream_id\":\"301\",\"category_id\":\"10\",\"name\":\"Kept\"}]"));
        Activity activity = Robolectric.buildActivity(UpdateLiveTVEPG.class).setup().get();
        waitFor(activity::isFinishing);

        assertEquals(18, db.getChannelEntries().size());
        assertEquals(5, db.getCategories().size());
        assertEquals(1, rows("vod_streams"));
        assertEquals(0, rows("series"));
        assertTrue(guide().contains("<programme"));
        assertTrue(prefs.contains("epg_dl_time"));
        // Only the guide time is stored; the content time stays unset.
        assertFalse(prefs.contains("tvvodseries_dl_time"));
    }

    @Test
    public void updateTvVodSeriesReloadsContentWithoutTheGuide() throws Exception {
        // A category with id 1 named Old is planted. Afterwards there are still five categories
        // and the first is News, so categories are replaced, not added to.
        db.addLiveCategories(new JSONArray("[{\"category_id\":\"1\",\"category_name\":\"Old\",\"parent_id\":0}]"));
        Activity activity = Robolectric.buildActivity(UpdateTvVodSeries.class).setup().get();
        waitFor(activity::isFinishing);

        assertEquals(18, db.getChannelEntries().size());
        assertEquals(5, db.getCategories().size());
        assertEquals("News", db.getCategories().get(0).getCategoryName());
        assertEquals(4, rows("vod_streams"));
        assertEquals(2, rows("series_categories"));
        // Neither the guide file nor its time appears after this update.
        assertFalse(epg.exists());
        assertFalse(prefs.contains("epg_dl_time"));
    }

    @Test
    public void aFailedContentRequestEndsEachUpdateAsFailed() throws Exception {
        // The account now points at port 1 on the loopback address, where every content request is
        // expected to fail.
        new AccountStore(ctx).saveAccount("http://127.0.0.1:1", StubServer.USERNAME, StubServer.PASSWORD);
        // The three screens run one after another against the same account, and none may store a
        // download time.
        runFailing(UpdateContents.class, R.id.txt_tv_status);
        runFailing(UpdateLiveTVEPG.class, R.id.txt_tv_status);
        runFailing(UpdateTvVodSeries.class, R.id.txt_tv_status);
        assertFalse(prefs.contains("tvvodseries_dl_time"));
        assertFalse(prefs.contains("epg_dl_time"));
    }

    @Test
    public void aGuideThatCannotBeWrittenIsNotStoredAsDownloaded() throws Exception {
        assertTrue(epg.mkdirs()); // epg.xml is a folder, so writing the guide fails
        runFailing(UpdateContents.class, R.id.txt_epg_status);
        runFailing(UpdateLiveTVEPG.class, R.id.txt_epg_status);
        assertFalse(prefs.contains("epg_dl_time"));
        // File.delete removes the folder, which is still empty; if an assert fails first, setUp's
        // delete removes it before the next test.
        epg.delete();
    }
}
