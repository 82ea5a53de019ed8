package com.synolix.tvstreamingpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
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
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CatchupDetailsActivityTest {
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void storeAccount() {
        Launcher.host();
        new AccountStore(app).saveAccount(StubServer.url(), StubServer.USERNAME, StubServer.PASSWORD);
        // The server's zone, as LoginActivity stores it.
        app.getSharedPreferences(Config.bundleId, 0).edit().putString("timezone", TimeZone.getDefault().getID()).commit();
    }

    /** Opens catch-up of News 24 (3 archive days) as ChannelListAdapter's CATCHUP branch does, then clicks the second programme. */
    private CatchupDetailsActivity openAndClick(String player) throws Exception {
        app.getSharedPreferences(Config.bundleId, 0).edit().putString("whichplayer", player).commit();
        Config.brandPrefix = "CATCHUP";
        Intent i = new Intent(app, CatchupDetailsActivity.class);
        i.putExtra("name", "News 24");
        i.putExtra("stream_id", "101");
        i.putExtra("tv_archive_duration", "3");
        CatchupDetailsActivity screen = Robolectric.buildActivity(CatchupDetailsActivity.class, i).setup().get();
        Launcher.settle();
        ListView list = screen.findViewById(R.id.listview_cud);
        // The server lists hourly programmes from 72 hours back to 3 ahead; the screen keeps those
        // starting after 71 hours back and ending before 2 hours back.
        assertEquals(67, list.getAdapter().getCount());
        assertEquals(screen.epgItems.get(1).get("title"), screen.displayItems.get(1).get("title"));
        shadowOf(list).performItemClick(1);
        assertTrue(((TextView) screen.findViewById(R.id.txt_desc_title)).getText().toString().startsWith(screen.epgItems.get(1).get("title") + " ("));
        return screen;
    }

    /** The clicked programme's start (the offset of 2 s drops out of the minute) and the 59 minutes left of its hour. */
    private String timeshiftUrl(CatchupDetailsActivity screen) {
        return StubServer.url() + "/timeshift/" + StubServer.USERNAME + "/" + StubServer.PASSWORD + "/59/"
                + Config.formatDateForPath(screen.epgItems.get(1).get("start")) + "/101.ts";
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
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
        assertEquals(timeshiftUrl(screen), ReflectionHelpers.getField(screen.mediaSource, "uri").toString());

        screen.findViewById(R.id.btn_p_play).performClick();
        assertFalse(player.l());
        screen.findViewById(R.id.btn_p_play).performClick();
        assertTrue(player.l());

        // Each played second moves the offset on by one; at the slot's 3600 s the player is released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3660));
        assertEquals(screen.durationSeconds, screen.currentOffset);
        assertNull(ReflectionHelpers.getField(screen, "player"));
    }

    @Test
    public void ijkPlaysTheClickedProgramme() throws Exception {
        CatchupDetailsActivity screen = openAndClick("IJK");
        xciptvPlayer player = screen.findViewById(R.id.player);
        await(player::isPlaying);
        assertEquals(timeshiftUrl(screen), ReflectionHelpers.getField(ReflectionHelpers.getField(player, "mediaPlayer"), "dataSource"));

        screen.findViewById(R.id.btn_p_play).performClick();
        assertFalse(player.isPlaying());
        screen.findViewById(R.id.btn_p_play).performClick();
        assertTrue(player.isPlaying());
    }
}
