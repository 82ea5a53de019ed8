/*
 * Robolectric tests for catch-up playback, run against StubServer with a stored account and the
 * device's time zone saved as the server zone. open stores the player choice and builds the screen
 * from an intent; openAndClick then checks the listing count and clicks the second programme. The
 * playing tests compare the URL given to the EXO or IJK player with one rebuilt from the clicked
 * programme's start, and check that playback toggles with the play button, pause and resume. The
 * last test holds the listing task until after the screen is destroyed.
 */
package com.synolix.tvstreamingpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.aj;
import com.synolix.tvstreamingpro.IJKPlayer.xciptvPlayer;
import com.synolix.tvstreamingpro.Util.Config;
import com.synolix.tvstreamingpro.database.AccountStore;
import com.synolix.tvstreamingpro.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CatchupDetailsActivityTest {
    Context app = RuntimeEnvironment.getApplication();
    ActivityController<CatchupDetailsActivity> controller;

    @Before
    public void storeAccount() {
        Launcher.host();
        // The stored account is why the expected stream URLs start with StubServer.url() and carry
        // its credentials.
        new AccountStore(app).saveAccount(StubServer.url(), StubServer.USERNAME, StubServer.PASSWORD);
        // The server's zone, as LoginActivity stores it.
        app.getSharedPreferences(Config.bundleId, 0).edit().putString("timezone", TimeZone.getDefault().getID()).commit();
    }

    /** Opens catch-up of a channel with 3 archive days as ChannelListAdapter's CATCHUP branch does. */
    private CatchupDetailsActivity open(String player, String streamId) throws Exception {
        // The choice is committed before the activity is built, so it is in place when the screen
        // starts.
        app.getSharedPreferences(Config.bundleId, 0).edit().putString("whichplayer", player).commit();
        Config.currentSection = "CATCHUP";
        Intent i = new Intent(app, CatchupDetailsActivity.class);
        i.putExtra("name", "News 24");
        i.putExtra("stream_id", streamId);
        i.putExtra("tv_archive_duration", "3");
        // setup() takes the activity through create, start and resume before the test touches it.
        controller = Robolectric.buildActivity(CatchupDetailsActivity.class, i).setup();
        Launcher.settle();
        return controller.get();
    }

    /** Opens catch-up of News 24, then clicks the second programme. */
    private CatchupDetailsActivity openAndClick(String player) throws Exception {
        CatchupDetailsActivity screen = open(player, "101");
        ListView list = screen.findViewById(R.id.listview_cud);
        // The server lists hourly programmes from 72 hours back to 3 ahead; the screen keeps those
        // starting after 71 hours back and ending before 2 hours back.
        assertEquals(67, list.getAdapter().getCount());
        // Index 1 of the shown list and index 1 of the loaded programmes must be the same
        // programme.
        assertEquals(screen.epgItems.get(1).get("title"), screen.displayItems.get(1).get("title"));
        shadowOf(list).performItemClick(1);
        assertTrue(((TextView) screen.findViewById(R.id.txt_desc_title)).getText().toString().startsWith(screen.epgItems.get(1).get("title") + " ("));
        return screen;
    }

    /** The clicked programme's start (the offset of 2 s drops out of the minute) and the 59 minutes left of its hour. */
    private String timeshiftUrl(CatchupDetailsActivity screen, int index) {
        // The path carries the username, the password, the minutes to play, the formatted start
        // and the stream id with .ts; the stream id is fixed at 101.
        return StubServer.url() + "/timeshift/" + StubServer.USERNAME + "/" + StubServer.PASSWORD + "/59/"
                + Config.formatDateForPath(screen.epgItems.get(index).get("start")) + "/101.ts";
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Idling the main looper every 20 ms lets posted callbacks run while background work
        // finishes; after 10 s, the final assert fails the test.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void exoPlaysTheClickedProgrammeAndStopsAtTheSlotEnd() throws Exception {
        CatchupDetailsActivity screen = openAndClick("EXO");
        aj player = ReflectionHelpers.getField(screen, "player");
        await(() -> player.j() == 3);
        // The media source's uri must be the URL rebuilt from programme 1's start.
        assertEquals(timeshiftUrl(screen, 1), ReflectionHelpers.getField(screen.mediaSource, "uri").toString());

        // Each click on the play button toggles between paused and playing.
        screen.findViewById(R.id.btn_p_play).performClick();
        assertFalse(player.l());
        screen.findViewById(R.id.btn_p_play).performClick();
        assertTrue(player.l());
        // In the background it pauses, and plays again on return.
        controller.pause().stop();
        assertFalse(player.l());
        controller.start().resume();
        assertTrue(player.l());

        // Each played second moves the offset on by one; at the slot's 3600 s the player is released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3660));
        // Idling 3660 s runs past the slot's 3600 s, so the offset must have stopped at the
        // duration rather than going beyond it.
        assertEquals(screen.durationSeconds, screen.currentOffset);
        assertNull(ReflectionHelpers.getField(screen, "player"));
        // The remote's volume key and the play button do nothing then.
        screen.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        // No assertion follows: these calls pass as long as they throw nothing once the player is
        // released.
        screen.findViewById(R.id.btn_p_play).performClick();
    }

    @Test
    public void ijkPlaysTheClickedProgramme() throws Exception {
        CatchupDetailsActivity screen = openAndClick("IJK");
        xciptvPlayer player = screen.findViewById(R.id.player);
        await(player::isPlaying);
        assertEquals(timeshiftUrl(screen, 1), ReflectionHelpers.getField(ReflectionHelpers.getField(player, "mediaPlayer"), "dataSource"));

        screen.findViewById(R.id.btn_p_play).performClick();
        assertFalse(player.isPlaying());
        screen.findViewById(R.id.btn_p_play).performClick();
        assertTrue(player.isPlaying());
        controller.pause().stop();
        assertFalse(player.isPlaying());
        controller.start().resume();
        assertTrue(player.isPlaying());
    }

    @Test
    public void aProgrammeChosenAfterASeekStartsAtItsBeginning() throws Exception {
        CatchupDetailsActivity screen = openAndClick("IJK");
        // A forward seek comes before the next choice, to check that the seek does not carry over
        // to the programme chosen next.
        screen.findViewById(R.id.btn_p_forward).performClick();
        shadowOf((ListView) screen.findViewById(R.id.listview_cud)).performItemClick(2);
        // streamUrl is built from programme 2's own start, the same way timeshiftUrl rebuilds it.
        assertEquals(timeshiftUrl(screen, 2), screen.streamUrl);
    }

    /** World Report's listings are all current, none inside the archive window: the hourly slots are listed. */
    @Test
    public void withNoListingInTheArchiveTheHourlySlotsPlayAsShown() throws Exception {
        CatchupDetailsActivity screen = open("EXO", "102");
        assertEquals(69, screen.epgListView.getAdapter().getCount());
        // A shown start is the loaded start formatted by Config.formatMonthDay.
        assertEquals(screen.displayItems.get(0).get("start"), Config.formatMonthDay(screen.epgItems.get(0).get("start")));
        // The slots are back to back: each shown end equals the next shown start.
        assertEquals(screen.displayItems.get(0).get("end"), screen.displayItems.get(1).get("start"));
    }

    @Test
    public void leavingBeforeTheListingsLoadStartsNoPlayer() throws Exception {
        Deque<Runnable> tasks = new ArrayDeque<>();
        // AsyncTask work goes into the deque instead of running, so the test decides when the
        // listings load.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        open("EXO", "101");
        controller.pause().stop().destroy();
        // The queued listing task runs only after the activity is destroyed, and idling then
        // delivers its main-thread result.
        tasks.poll().run();
        shadowOf(Looper.getMainLooper()).idle();
        // No player may have been created for a destroyed screen.
        assertNull(ReflectionHelpers.getField(controller.get(), "player"));
    }
}
