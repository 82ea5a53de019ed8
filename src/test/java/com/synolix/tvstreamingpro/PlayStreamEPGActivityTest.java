/*
 * Tests PlayStreamEPGActivity for each player type and holds the helpers that
 * PlayStreamActivityTest reuses. prepare() seeds the account, preferences and local database from
 * StubServer, and api() and media() build StubServer's request and stream URLs. waitFor() advances
 * the main looper's clock in steps until a condition holds. playing(), started() and position()
 * read the screen's private player fields by reflection, picking the IJK or EXO branch from
 * Config.playerType. Each test builds its intent as the calling screen would, sets the static
 * Config section and category first, then drives keys, clicks and the clock and checks what was
 * played, saved or started.
 */
package com.synolix.tvstreamingpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.aj;
import com.squareup.picasso.PicassoProvider;
import com.synolix.tvstreamingpro.EPG.EPGActivityXMLTV;
import com.synolix.tvstreamingpro.IJKPlayer.xciptvPlayer;
import com.synolix.tvstreamingpro.Util.Config;
import com.synolix.tvstreamingpro.Util.HttpFetcher;
import com.synolix.tvstreamingpro.database.AccountStore;
import com.synolix.tvstreamingpro.database.LocalDbWriter;
import com.synolix.tvstreamingpro.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/** The player screen of live TV, movies and series, run with each player ("EXO", "IJK"). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayStreamEPGActivityTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> players() {
        // Each array is one run's constructor argument. The strings match the values that
        // playing(), started() and position() compare Config.playerType with.
        return Arrays.asList(new Object[][]{{"EXO"}, {"IJK"}});
    }

    final String player;
    Context ctx;

    public PlayStreamEPGActivityTest(String player) {
        this.player = player;
    }

    /** Account, prefs and content as login and update store them; the player as the settings choose it. */
    @Before
    public void setUp() throws Exception {
        ctx = prepare(player);
    }

    static Context prepare(String player) throws Exception {
        StubServer.start();
        Robolectric.setupContentProvider(PicassoProvider.class);
        Context ctx = RuntimeEnvironment.getApplication();
        new AccountStore(ctx).saveAccount(StubServer.url(), StubServer.USERNAME, StubServer.PASSWORD);
        ctx.getSharedPreferences(Config.bundleId, 0).edit().putString("streamFormat", "ts").putString("appid", "1")
                .putString("customerid", "1").putString("whichplayer", player).commit();
        LocalDbWriter db = new LocalDbWriter(ctx);
        db.addLiveCategories(api("get_live_categories"));
        db.addLiveStreams(api("get_live_streams"));
        // Config is static, so lockState is set again for every test rather than left over from
        // the last one.
        Config.lockState = "locked";
        return ctx;
    }

    /**
     * Fetches synchronously on the test thread and parses the answer as an array, so only actions
     * answered with a JSON array fit here. get_series_info answers with an object, which is why
     * the episode test fetches it directly.
     */
    static JSONArray api(String action) throws Exception {
        return new JSONArray(new HttpFetcher().fetchText(StubServer.url() + "/player_api.php?username="
                + StubServer.USERNAME + "&password=" + StubServer.PASSWORD + "&action=" + action));
    }

    static String media(String kind, String file) {
        return StubServer.url() + "/" + kind + "/" + StubServer.USERNAME + "/" + StubServer.PASSWORD + "/" + file;
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Runs at most 200 rounds, each of 50 ms of looper time plus 20 ms of real sleep: up to 10
        // s on the looper clock and about 4 s of wall time. The real sleep lets background threads
        // post their results.
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // One last evaluation after the loop turns a condition that never held into a test
        // failure.
        assertTrue(done.call());
    }

    /** The URL the screen's player was given (the stand-ins keep it). */
    static String playing(Activity screen) {
        // Branches on Config.playerType, which the screen sets, rather than on the test's player
        // field.
        if (Config.playerType.equals("IJK")) {
            Object mp = ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "ijkPlayer"), "mediaPlayer");
            return mp == null ? null : ReflectionHelpers.getField(mp, "dataSource");
        }
        Object exo = ReflectionHelpers.getField(screen, "exoPlayer");
        Object source = exo == null ? null : ReflectionHelpers.getField(exo, "mediaSource");
        // Returns null before the player or its media source exists, so waitFor conditions can
        // poll it early.
        return source == null ? null : ReflectionHelpers.getField(source, "uri").toString();
    }

    /**
     * Unlike playing(), neither branch checks for null. Called before the screen has set its
     * player field, it throws, and waitFor passes the exception on instead of retrying.
     */
    static boolean started(Activity screen) {
        if (Config.playerType.equals("IJK")) {
            return ((xciptvPlayer) ReflectionHelpers.getField(screen, "ijkPlayer")).isPlaying();
        }
        aj exo = ReflectionHelpers.getField(screen, "exoPlayer");
        return exo.j() == 3 && exo.l();
    }

    /**
     * Uses the same unit as the positions savePosition stores, since the tests compare the two
     * directly.
     */
    static long position(Activity screen) {
        if (Config.playerType.equals("IJK")) {
            return ((xciptvPlayer) ReflectionHelpers.getField(screen, "ijkPlayer")).getCurrentPosition();
        }
        return ((aj) ReflectionHelpers.getField(screen, "exoPlayer")).t();
    }

    /** The shown dialog whose title starts with text, or null. */
    static Dialog dialog(String text) {
        // getShownDialogs() also returns dialogs that were already dismissed, hence the
        // isShowing() check. Only dialogs whose layout holds txt_title_xd can match, and the first
        // match in the list wins.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView title = d.findViewById(R.id.txt_title_xd);
            if (d.isShowing() && title != null && title.getText().toString().startsWith(text)) {
                return d;
            }
        }
        return null;
    }

    static void key(Activity screen, int code) {
        // Calls onKeyUp directly, skipping dispatch and onKeyDown. It then moves the looper 700 ms
        // ahead, so work the key posts with a delay up to that has run.
        screen.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    static void longPress(Activity screen) {
        // Sends one DOWN event with repeat count 1 and FLAG_LONG_PRESS through dispatchKeyEvent;
        // no UP follows.
        screen.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1, 0, 0, 0,
                KeyEvent.FLAG_LONG_PRESS));
    }

    static String row(ListView list, int i) {
        // Builds a fresh row view from the adapter instead of reading a laid-out child, so any row
        // index can be read whether or not it is on screen.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txt_cat_name_ch)).getText().toString();
    }

    /** Makes it early afternoon here now (the zone the players' clocks read); returns the zone it replaced. */
    static TimeZone afternoon() {
        TimeZone before = TimeZone.getDefault();
        // Offsets the default zone so the local hour reads 14. At 09:xx UTC the offset is 14 - 9 =
        // +5, and at 20:xx UTC it is 14 - 20 = -6. The range, +14 down to -9, stays within what
        // ZoneOffset.ofHours accepts.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(14 - OffsetDateTime.now(ZoneOffset.UTC).getHour())));
        return before;
    }

    /** Four hours (in the morning) after the last channel change that lastChangeAt writes, the sleep check prompts; the channel plays on. */
    static void assertSleepPromptAfterHours(Activity screen, Consumer<Date> lastChangeAt) throws Exception {
        // With afternoon() in effect, now reads about 14:00 local time, so four hours back is
        // about 10:00.
        lastChangeAt.accept(new Date(System.currentTimeMillis() - 4 * 3600000L));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The prompt is looked up through ShadowAlertDialog rather than dialog(), which only
        // matches dialogs that have txt_title_xd.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Sleep", shadowOf(prompt).getTitle().toString());
        assertTrue(started(screen));
    }

    /** A long press on rewind at the start seeks there once and stops; HOME pauses the player, coming back plays it. */
    static void assertLongRewindStopsAndHomePauses(ActivityController<? extends Activity> controller) throws Exception {
        Activity screen = controller.get();
        waitFor(() -> started(screen));
        screen.findViewById(R.id.btn_p_rewind).performLongClick();
        // Gives the rewind 1500 ms of looper time to reach the start and stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        long atStart = position(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Over the next 2 s the position must rise by at least 1500 ms; a rewind that kept seeking
        // back would hold it down.
        assertTrue(position(screen) - atStart >= 1500);

        controller.pause();
        // Checked right after pause() with no wait, so the player must already be stopped when
        // onPause returns.
        assertFalse(started(screen));
        controller.resume();
        waitFor(() -> started(screen));
    }

    /** A channel of one live category as the home grid starts it, first in its list. */
    static Intent channel(Class<? extends Activity> screen, String categoryId, String streamId, String name) throws Exception {
        // Both arrays are the category's streams and position is 0, so streamId must be the
        // category's first channel.
        JSONArray streams = api("get_live_streams&category_id=" + categoryId);
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("streamurl", media("live", streamId + ".ts"))
                .putExtra("name", name).putExtra("stream_id", streamId).putExtra("c_array", streams.toString())
                .putExtra("c_array_filtered", streams.toString()).putExtra("category_list", api("get_live_categories").toString())
                .putExtra("position", "0");
    }

    /** A radio channel has no video track: the video button does nothing, subtitles give their notice (EXO's track buttons). */
    static void assertRadioTrackButtons(Class<? extends Activity> type, String player) throws Exception {
        Config.currentSection = "TV";
        Config.categoryName = "Radio";
        Activity screen = Robolectric.buildActivity(type, channel(type, "4", "201", "Radio Jazz")).setup().get();
        waitFor(() -> started(screen));
        screen.findViewById(R.id.btn_p_video).performClick();
        screen.findViewById(R.id.btn_p_sub).performClick();
        // With EXO the subtitle button must show the notice; with IJK no such dialog may be
        // showing.
        assertEquals(player.equals("EXO"), dialog("No Subtitles Available.") != null);
    }

    /** A live channel as ChannelListAdapter's TV branch starts it: Sports, its first channel. */
    @Test
    public void liveZapsAddsFavouriteSwitchesCategoryAndOpensGuideOnce() throws Exception {
        Config.currentSection = "TV";
        Config.categoryName = "Sports";
        // A FAVORITES entry with id 99999 goes ahead of all server categories, so Sports ends up
        // at index 2, after FAVORITES and News.
        JSONArray categories = new JSONArray().put(new JSONObject().put("category_id", "99999")
                .put("category_name", "FAVORITES").put("parent_id", "0"));
        JSONArray live = api("get_live_categories");
        for (int i = 0; i < live.length(); i++) {
            categories.put(live.getJSONObject(i));
        }
        JSONArray all = api("get_live_streams");
        JSONArray sports = api("get_live_streams&category_id=2");
        // c_array gets all live streams and c_array_filtered only Sports's streams; the side
        // list's count of 2 below matches Sports.
        Intent intent = new Intent(ctx, PlayStreamEPGActivity.class)
                .putExtra("streamurl", media("live", "103.ts")).putExtra("name", "Sport One").putExtra("stream_id", "103")
                .putExtra("c_array", all.toString()).putExtra("c_array_filtered", sports.toString())
                .putExtra("category_list", categories.toString()).putExtra("position", "0");
        PlayStreamEPGActivity screen = Robolectric.buildActivity(PlayStreamEPGActivity.class, intent).setup().get();
        // The screen takes the player type from the whichplayer preference that prepare() wrote.
        assertEquals(player, Config.playerType);
        waitFor(() -> started(screen));
        assertEquals(media("live", "103.ts"), playing(screen));
        TextView epgTitle = screen.findViewById(R.id.txt_epg_programe_title);
        waitFor(() -> epgTitle.getText().length() > 0 && dialog("Impoartant Message!") != null);
        dialog("Impoartant Message!").findViewById(R.id.button_yes).performClick();

        ListView side = screen.findViewById(R.id.listview_ch);
        waitFor(() -> side.getAdapter() != null && side.getAdapter().getCount() == 2);
        assertEquals("Sport Two", row(side, 1));
        key(screen, KeyEvent.KEYCODE_DPAD_CENTER); // closes the side list
        key(screen, KeyEvent.KEYCODE_DPAD_DOWN);
        // Down from Sport One (103) plays the next Sports channel, 104.
        assertEquals(media("live", "104.ts"), playing(screen));
        waitFor(() -> started(screen));

        longPress(screen);
        screen.findViewById(R.id.btn_add_fav_player).performClick();
        // The favourite is the channel that was playing when the long press opened the menu.
        assertEquals("104", new AccountStore(ctx).getFavorites().get(0).getStreamId());

        key(screen, KeyEvent.KEYCODE_BACK); // opens the side list
        screen.findViewById(R.id.btn_left_cat).performClick();
        // Two presses left from Sports at index 2 pass News at 1 and reach FAVORITES at 0.
        screen.findViewById(R.id.btn_left_cat).performClick();
        TextView categoryName = screen.findViewById(R.id.txt_cat_name_player);
        waitFor(() -> categoryName.getText().toString().equals("FAVORITES") && side.getAdapter().getCount() == 1);
        // Sport Two (104) is the one favourite, so it is the only row.
        assertEquals("Sport Two", row(side, 0));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        TextView announcement = screen.findViewById(R.id.txt_announce_player);
        waitFor(() -> announcement.getText().toString().equals("Welcome to TV Streaming Pro!"));

        screen.findViewById(R.id.btn_epg_player).performClick();
        assertEquals(EPGActivityXMLTV.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Opening the guide also finishes this screen. The guide started here is EPGActivityXMLTV,
        // not EPGActivity.
        assertTrue(screen.isFinishing());

        // OK confirmed the message: a new start shows none (its channel list loads after the message).
        PlayStreamEPGActivity again = Robolectric.buildActivity(PlayStreamEPGActivity.class, intent).setup().get();
        ListView againSide = again.findViewById(R.id.listview_ch);
        // Only once the adapter is set does a missing message prove that none will come.
        waitFor(() -> againSide.getAdapter() != null);
        assertNull(dialog("Impoartant Message!"));
    }

    /** A movie as MovieInfoActivity starts it: a saved position offers the resume dialog; BACK saves. */
    @Test
    public void movieResumesSavedPositionAndBackSavesIt() throws Exception {
        Config.currentSection = "MOVIE";
        // 60000 is saved for this player and movie 301 before the screen opens, so the screen
        // offers to resume.
        new LocalDbWriter(ctx).savePosition(player, "301", "60000");
        // No c_array here: a movie is started without a channel list.
        Intent intent = new Intent(ctx, PlayStreamEPGActivity.class).putExtra("name", "The Long Road")
                .putExtra("streamurl", media("movie", "301.mp4")).putExtra("stream_id", "301")
                .putExtra("category_list", api("get_vod_categories").toString())
                .putExtra("program_desc", "A driver crosses the desert.").putExtra("position", "0");
        PlayStreamEPGActivity screen = Robolectric.buildActivity(PlayStreamEPGActivity.class, intent).setup().get();
        waitFor(() -> dialog("Do you want to Resume Playback?") != null);
        dialog("Do you want to Resume Playback?").findViewById(R.id.button_yes).performClick();
        waitFor(() -> started(screen));
        assertEquals(media("movie", "301.mp4"), playing(screen));
        assertTrue(position(screen) >= 60000);

        screen.findViewById(R.id.btn_p_forward).performClick();
        // From at least 60000, one forward press must reach at least 90000, a jump of 30000 or
        // more.
        assertTrue(position(screen) >= 90000);
        // While the movie is playing, the play button pauses it.
        screen.findViewById(R.id.btn_p_play).performClick();
        assertFalse(started(screen));
        key(screen, KeyEvent.KEYCODE_BACK);
        assertTrue(screen.isFinishing());
        // getPosition takes the stream id first and the player second, the reverse of
        // savePosition's order.
        assertTrue(new LocalDbWriter(ctx).getPosition("301", player) >= 90000);
    }

    /** An episode as EpisodeAdapter starts it: BACK saves its position under the episode id, the next start resumes there. */
    @Test
    public void episodeSavesPositionOnBackAndResumesThere() throws Exception {
        Config.currentSection = "SERIES";
        JSONArray episodes = new JSONObject(new HttpFetcher().fetchText(StubServer.url() + "/player_api.php?username="
                + StubServer.USERNAME + "&password=" + StubServer.PASSWORD + "&action=get_series_info&series_id=401"))
                .getJSONObject("episodes").getJSONArray("1");
        Intent intent = new Intent(ctx, PlayStreamEPGActivity.class).putExtra("name", "Harbor Lights - S01E01")
                .putExtra("stream_id", "5011").putExtra("streamurl", media("series", "5011.mp4"))
                .putExtra("c_array", episodes.toString()).putExtra("position", "0")
                .putExtra("program_desc", "SEASON: 1 EPISODE NUM: 1").putExtra("id", "5011");
        PlayStreamEPGActivity screen = Robolectric.buildActivity(PlayStreamEPGActivity.class, intent).setup().get();
        waitFor(() -> started(screen));
        // Nothing is saved for 5011 yet, so no resume dialog may appear.
        assertNull(dialog("Do you want to Resume Playback?"));
        SeekBar seekBar = screen.findViewById(R.id.seekbar_video);
        seekBar.setProgress(100);
        // setProgress() alone does not call onStopTrackingTouch, so the listener is called
        // directly. The test expects progress 100 to seek to at least 100000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        key(screen, KeyEvent.KEYCODE_BACK);
        assertTrue(screen.isFinishing());
        assertTrue(new LocalDbWriter(ctx).getPosition("5011", player) >= 100000);

        // A second screen built from the same intent now finds the saved position.
        PlayStreamEPGActivity again = Robolectric.buildActivity(PlayStreamEPGActivity.class, intent).setup().get();
        waitFor(() -> dialog("Do you want to Resume Playback?") != null);
        dialog("Do you want to Resume Playback?").findViewById(R.id.button_yes).performClick();
        waitFor(() -> started(again));
        assertTrue(position(again) >= 100000);
    }

    /** The vendor API answers an app id it can't read with an error page: live TV plays on, and after hours on one channel the sleep check prompts. */
    @Test
    public void liveWithVendorApiErrorPlaysOnAndPromptsSleepAfterThreeHours() throws Exception {
        TimeZone zone = afternoon();
        try {
            // Written before the screen is built, so its first vendor request uses this app id.
            ctx.getSharedPreferences(Config.bundleId, 0).edit().putString("appid", "1%").commit();
            Config.currentSection = "TV";
            Config.categoryName = "News";
            PlayStreamEPGActivity screen = Robolectric.buildActivity(PlayStreamEPGActivity.class,
                    channel(PlayStreamEPGActivity.class, "1", "101", "News 24")).setup().get();
            waitFor(() -> started(screen));
            assertSleepPromptAfterHours(screen, at -> screen.lastCheckTime = screen.dateFormat.format(at));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** A movie's long rewind at its start stops there; HOME pauses the movie, coming back plays it. */
    @Test
    public void movieLongRewindStopsAtStartAndHomePauses() throws Exception {
        Config.currentSection = "MOVIE";
        Intent intent = new Intent(ctx, PlayStreamEPGActivity.class).putExtra("name", "The Long Road")
                .putExtra("streamurl", media("movie", "301.mp4")).putExtra("stream_id", "301")
                .putExtra("category_list", api("get_vod_categories").toString()).putExtra("position", "0");
        // The controller goes in whole so the helper can pause and resume the screen.
        assertLongRewindStopsAndHomePauses(Robolectric.buildActivity(PlayStreamEPGActivity.class, intent).setup());
    }

    @Test
    public void radioChannelTrackButtonsWithoutTracks() throws Exception {
        assertRadioTrackButtons(PlayStreamEPGActivity.class, player);
    }
}
