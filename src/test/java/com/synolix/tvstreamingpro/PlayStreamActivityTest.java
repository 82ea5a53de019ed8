/*
 * Runs PlayStreamActivity with intents built as the TV guide builds them, once for each player
 * type. It borrows PlayStreamEPGActivityTest's setup, URL helpers and shared assertions.
 * fromGuide() makes every intent from live data fetched from StubServer, and News's streams serve
 * as both the full and the filtered channel list. Each test sets the static Config.currentSection,
 * which decides between live and movie behaviour, before building the screen, because Config
 * fields outlive a test.
 */
package com.synolix.tvstreamingpro;

import static com.synolix.tvstreamingpro.PlayStreamEPGActivityTest.afternoon;
import static com.synolix.tvstreamingpro.PlayStreamEPGActivityTest.api;
import static com.synolix.tvstreamingpro.PlayStreamEPGActivityTest.assertLongRewindStopsAndHomePauses;
import static com.synolix.tvstreamingpro.PlayStreamEPGActivityTest.assertRadioTrackButtons;
import static com.synolix.tvstreamingpro.PlayStreamEPGActivityTest.assertSleepPromptAfterHours;
import static com.synolix.tvstreamingpro.PlayStreamEPGActivityTest.dialog;
import static com.synolix.tvstreamingpro.PlayStreamEPGActivityTest.key;
import static com.synolix.tvstreamingpro.PlayStreamEPGActivityTest.longPress;
import static com.synolix.tvstreamingpro.PlayStreamEPGActivityTest.media;
import static com.synolix.tvstreamingpro.PlayStreamEPGActivityTest.playing;
import static com.synolix.tvstreamingpro.PlayStreamEPGActivityTest.position;
import static com.synolix.tvstreamingpro.PlayStreamEPGActivityTest.row;
import static com.synolix.tvstreamingpro.PlayStreamEPGActivityTest.started;
import static com.synolix.tvstreamingpro.PlayStreamEPGActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.synolix.tvstreamingpro.EPG.EPGActivity;
import com.synolix.tvstreamingpro.Util.Config;
import com.synolix.tvstreamingpro.database.AccountStore;
import com.synolix.tvstreamingpro.database.LocalDbWriter;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;
import java.util.TimeZone;

/** The player the TV guide (EPGActivity) opens, run with each player ("EXO", "IJK"). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayStreamActivityTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> players() {
        // Delegates so that both player test classes always run the same player list.
        return PlayStreamEPGActivityTest.players();
    }

    final String player;
    Context ctx;

    public PlayStreamActivityTest(String player) {
        this.player = player;
    }

    @Before
    public void setUp() throws Exception {
        // Seeds the account, the preferences (whichplayer among them) and the local database from
        // StubServer, the same way as for the other player tests.
        ctx = PlayStreamEPGActivityTest.prepare(player);
    }

    /** As EPGActivity starts it: the guide's (filtered) categories, News first, and News's streams. */
    Intent fromGuide(String streamId, String position) throws Exception {
        // Config.categoryName is static and outlives a test, so it is set every time an intent is
        // built.
        Config.categoryName = "News";
        JSONArray live = api("get_live_categories");
        // Entries 0, 1 and 3 of the server's live categories form the guide's list, with entry 2
        // left out. News comes first, and the zapping test expects the right-category button to
        // move from it to Sports.
        JSONArray categories = new JSONArray().put(live.getJSONObject(0)).put(live.getJSONObject(1)).put(live.getJSONObject(3));
        JSONArray news = api("get_live_streams&category_id=1");
        // position picks the channel name out of News's streams, so it has to agree with streamId:
        // the tests pair 101 with 0 and 102 with 1.
        return new Intent(ctx, PlayStreamActivity.class).putExtra("streamurl", media("live", streamId + ".ts"))
                .putExtra("name", news.getJSONObject(Integer.parseInt(position)).getString("name"))
                .putExtra("stream_id", streamId).putExtra("c_array", news.toString())
                .putExtra("c_array_filtered", news.toString()).putExtra("category_list", categories.toString())
                .putExtra("position", position);
    }

    @Test
    public void guideChannelZapsAddsFavouriteSwitchesCategoryAndOpensGuideOnce() throws Exception {
        Config.currentSection = "TV";
        PlayStreamActivity screen = Robolectric.buildActivity(PlayStreamActivity.class, fromGuide("101", "0")).setup().get();
        waitFor(() -> started(screen));
        assertEquals(media("live", "101.ts"), playing(screen));
        TextView desc = screen.findViewById(R.id.txt_program_desc);
        // Both the NOW line and the message arrive from background work, so one wait covers both
        // before the message is confirmed.
        waitFor(() -> desc.getText().toString().startsWith("NOW: ") && dialog("Impoartant Message!") != null);
        dialog("Impoartant Message!").findViewById(R.id.button_yes).performClick();
        ListView side = screen.findViewById(R.id.listview_ch); // its channel list loads after the message
        // News has two channels, so the side list is complete at a count of 2.
        waitFor(() -> side.getAdapter() != null && side.getAdapter().getCount() == 2);

        key(screen, KeyEvent.KEYCODE_DPAD_DOWN);
        // Down moves from 101 to the next News channel, 102. key() has already idled 700 ms, so
        // the new URL is in place without a wait.
        assertEquals(media("live", "102.ts"), playing(screen));
        waitFor(() -> started(screen));
        longPress(screen);
        screen.findViewById(R.id.btn_add_fav_player).performClick();
        // The first favourite must be the channel that was playing when the long press opened the
        // menu.
        assertEquals("102", new AccountStore(ctx).getFavorites().get(0).getStreamId());

        key(screen, KeyEvent.KEYCODE_DPAD_CENTER); // opens the side list
        screen.findViewById(R.id.btn_right_cat).performClick();
        TextView categoryName = screen.findViewById(R.id.txt_cat_name_player);
        waitFor(() -> categoryName.getText().toString().equals("Sports"));
        assertEquals("Sport Two", row(side, 1));
        // Row 1 of Sports is Sport Two, so clicking it plays 104.
        side.performItemClick(null, 1, 0);
        assertEquals(media("live", "104.ts"), playing(screen));

        // Moves the looper's clock 61 s ahead; the announcement is only expected after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        TextView announcement = screen.findViewById(R.id.txt_announce_player);
        waitFor(() -> announcement.getText().toString().equals("Welcome to TV Streaming Pro!"));
        screen.findViewById(R.id.btn_epg_player).performClick();
        assertEquals(EPGActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // A null second start shows that the guide button started exactly one screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** The guide opened from the MOVIES section plays as a movie: a saved position offers to resume. */
    @Test
    public void guideChannelAsMovieResumesSavedPosition() throws Exception {
        Config.currentSection = "MOVIE";
        // The position is saved under this player type and channel 102 before the screen is built,
        // so opening the channel as a movie finds it.
        new LocalDbWriter(ctx).savePosition(player, "102", "40000");
        PlayStreamActivity screen = Robolectric.buildActivity(PlayStreamActivity.class, fromGuide("102", "1")).setup().get();
        waitFor(() -> dialog("Do you want to Resume Playback?") != null);
        dialog("Do you want to Resume Playback?").findViewById(R.id.button_yes).performClick();
        waitFor(() -> started(screen));
        assertEquals(media("live", "102.ts"), playing(screen));
        // The check uses >= because playback moves on after resuming at the saved 40000.
        assertTrue(position(screen) >= 40000);
    }

    /** The vendor API answers an app id it can't read with an error page: the guide's channel plays on, and after hours on it the sleep check prompts. */
    @Test
    public void guideChannelWithVendorApiErrorPlaysOnAndPromptsSleepAfterThreeHours() throws Exception {
        // The replaced zone is restored in the finally, so the changed default cannot leak into
        // later tests.
        TimeZone zone = afternoon();
        try {
            // Written before the screen is built, so the screen's first vendor request uses this
            // app id.
            ctx.getSharedPreferences(Config.bundleId, 0).edit().putString("appid", "1%").commit();
            Config.currentSection = "TV";
            PlayStreamActivity screen = Robolectric.buildActivity(PlayStreamActivity.class, fromGuide("101", "0")).setup().get();
            waitFor(() -> started(screen));
            // The time is formatted with the screen's own dateFormat, so the value reads back the
            // way the screen writes it.
            assertSleepPromptAfterHours(screen, at -> screen.lastCheckTime = screen.dateFormat.format(at));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Opened as a movie, a long rewind at the start stops there; HOME pauses, coming back plays. */
    @Test
    public void guideChannelAsMovieLongRewindStopsAtStartAndHomePauses() throws Exception {
        Config.currentSection = "MOVIE";
        // The controller goes in whole, not just the activity, so the helper can pause and resume
        // the screen.
        assertLongRewindStopsAndHomePauses(Robolectric.buildActivity(PlayStreamActivity.class, fromGuide("102", "1")).setup());
    }

    @Test
    public void radioChannelTrackButtonsWithoutTracks() throws Exception {
        assertRadioTrackButtons(PlayStreamActivity.class, player);
    }
}
