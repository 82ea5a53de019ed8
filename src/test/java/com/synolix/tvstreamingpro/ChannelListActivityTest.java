/*
 * Robolectric tests for the home channel screen. setUp starts the stub server, stores an account,
 * fills the local database with the six category and stream lists fetched from the stub, locks
 * adult content and builds the activity. Each test picks a section and category through choose,
 * clicks a row through click, and follows the started intent into the next screen. The helpers
 * read the grid and category array that the activity keeps in static fields. waitFor polls the
 * main looper while background work finishes, and tearDown resets the Config statics that the
 * choices change, because they persist between tests.
 */
package com.synolix.tvstreamingpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.synolix.tvstreamingpro.SpeedTest.SpeedTestActivity;
import com.synolix.tvstreamingpro.Util.Config;
import com.synolix.tvstreamingpro.Util.EPGJobService;
import com.synolix.tvstreamingpro.Util.HttpFetcher;
import com.synolix.tvstreamingpro.database.AccountStore;
import com.synolix.tvstreamingpro.database.LocalDbWriter;
import com.synolix.tvstreamingpro.stub.StubServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ChannelListActivityTest {

    /**
     * Template for stream URLs: the first %s is the kind and the second is the id with its
     * extension. For example, String.format(MEDIA, "live", "104.ts") gives the stub URL followed
     * by /live/, the username, the password and /104.ts.
     */
    static final String MEDIA = StubServer.url() + "/%s/" + StubServer.USERNAME + "/" + StubServer.PASSWORD + "/%s";
    Context ctx;
    ChannelListActivity home;

    /** The account as the login stores it, the content as the update stores it, then the home screen. */
    @Before
    public void setUp() throws Exception {
        // The stub must be running before api() or the activity fetch anything from
        // StubServer.url().
        StubServer.start();
        // Creates and attaches Picasso's content provider before any activity is built.
        Robolectric.setupContentProvider(PicassoProvider.class);
        ctx = RuntimeEnvironment.getApplication();
        new AccountStore(ctx).saveAccount(StubServer.url(), StubServer.USERNAME, StubServer.PASSWORD);
        // The "ts" stream format is why the live URLs asserted with MEDIA end in .ts.
        ctx.getSharedPreferences(Config.bundleId, 0).edit().putString("streamFormat", "ts").commit();
        LocalDbWriter db = new LocalDbWriter(ctx);
        // Content goes straight into the database, so the home screen reads it without running an
        // update.
        db.addLiveCategories(api("get_live_categories"));
        db.addLiveStreams(api("get_live_streams"));
        db.addVodCategories(api("get_vod_categories"));
        db.addVodStreams(api("get_vod_streams"));
        db.addSeriesCategories(api("get_series_categories"));
        db.addSeries(api("get_series"));
        // Starting locked makes the ADULT category ask for the PIN; the PIN test changes this
        // static, so tearDown restores it.
        Config.lockState = "locked";
        // setup() runs create, start and resume, so the activity's static views exist before any
        // test code runs.
        home = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
    }

    /** Config's statics outlive the test: put back what the choices changed. */
    @After
    public void tearDown() {
        Config.lockState = "locked";
        Config.currentSection = "TV";
        Config.categoryName = "";
    }

    /**
     * Fetches one player_api action from the stub and parses the reply as a JSON array; the
     * constructor throws if the reply is not an array.
     */
    static JSONArray api(String action) throws Exception {
        return new JSONArray(new HttpFetcher().fetchText(StubServer.url() + "/player_api.php?username="
                + StubServer.USERNAME + "&password=" + StubServer.PASSWORD + "&action=" + action));
    }

    /** Chooses a section and the category of that name; returns the grid, laid out. */
    GridView choose(int section, String category) throws Exception {
        // The section click reloads ChannelListActivity.categoriesArray, which the loop below
        // searches by name.
        home.findViewById(section).performClick();
        ListView categories = home.findViewById(R.id.listview_category_list);
        // Each category whose name matches is clicked at its array index, which assumes list
        // positions follow the array; with no match, no item is clicked.
        for (int i = 0; i < ChannelListActivity.categoriesArray.length(); i++) {
            if (ChannelListActivity.categoriesArray.getJSONObject(i).getString("category_name").equals(category)) {
                categories.performItemClick(null, i, 0);
            }
        }
        // Advances the main looper by 100 ms so posted work fills the grid and lays it out before
        // children are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ChannelListActivity.channelListView;
    }

    /**
     * Reads the drawn child rather than the adapter, so i counts laid-out rows; a row that is not
     * drawn gives null and the call throws.
     */
    static String label(GridView grid, int i) {
        return ((TextView) grid.getChildAt(i).findViewById(R.id.txt_channel_name_list)).getText().toString();
    }

    Intent click(android.app.Activity from, android.widget.AdapterView<?> list, int i) {
        // The adapters set the list's click listener when they draw a row: draw it as the grid does.
        View row = list.getAdapter().getView(i, null, list);
        // Passing the drawn row fires the listener that was set while drawing it, with the same
        // position the grid would pass.
        list.performItemClick(row, i, 0);
        // Returns null when the click started nothing; callers then fail on the first read of the
        // intent.
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Polls up to 200 times. Each round advances the main looper 100 ms and sleeps 25 ms of real
     * time so other threads can progress, about 5 s of real time at most. It then asserts the
     * condition, which fails the test if it never held.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        assertTrue(done.call());
    }

    @Test
    public void sectionsListTheChosenCategoryAndLiveClickPlays() throws Exception {
        JobScheduler jobs = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Building the home screen schedules EPGJobService as the first pending job and opens on
        // the favourites section.
        assertEquals(EPGJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
        assertEquals("FAV", Config.currentSection);

        // In catch-up, News holds one channel, and a click opens catch-up details rather than the
        // player.
        GridView grid = choose(R.id.btn_catch_up, "News");
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("NEWS 24", label(grid, 0));
        assertEquals(CatchupDetailsActivity.class.getName(), click(home, grid, 0).getComponent().getClassName());
        grid = choose(R.id.btn_movies, "Comedy");
        assertEquals("LAUGH HOUR", label(grid, 0));
        grid = choose(R.id.btn_series, "Kids");
        assertEquals("LITTLE EXPLORERS", label(grid, 0));

        grid = choose(R.id.btn_live_tv, "Sports");
        // Choosing a category records its name in Config.categoryName.
        assertEquals("Sports", Config.categoryName);
        assertEquals(2, grid.getAdapter().getCount());
        // Row 1 of Sports is stream 104. The intent carries its URL, the category's filtered list
        // (where the stream is at index 1), and the category list headed by FAVORITES.
        Intent play = click(home, grid, 1);
        assertEquals(PlayStreamEPGActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(String.format(MEDIA, "live", "104.ts"), play.getStringExtra("streamurl"));
        assertEquals("104", new JSONArray(play.getStringExtra("c_array_filtered")).getJSONObject(1).getString("stream_id"));
        assertEquals("FAVORITES", new JSONArray(play.getStringExtra("category_list")).getJSONObject(0).getString("category_name"));
    }

    @Test
    public void longPressRemovesAFavourite() throws Exception {
        // Adds one live favourite for stream 101 directly to the store, so FAVORITES shows a
        // single row.
        new AccountStore(ctx).addFavorite("1", "News 24", "live", "101", "", "news24.st", "1700000000", "1", "", "1", "", "3");
        GridView grid = choose(R.id.btn_live_tv, "FAVORITES");
        assertEquals("NEWS 24", label(grid, 0));
        // Calls the long-click listener directly. It opens a confirmation dialog whose yes button
        // removes the favourite from both the adapter and the store.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_yes).performClick();
        assertEquals(0, grid.getAdapter().getCount());
        assertTrue(new AccountStore(ctx).getFavorites().isEmpty());
    }

    void enterPin(String pin) {
        // The PIN dialog's custom view is taken to be the EditText; the positive button checks the
        // entry, and the idle lets its effect reach the grid.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void adultCategoryNeedsThePin() throws Exception {
        GridView grid = choose(R.id.btn_live_tv, "ADULT");
        enterPin("1234");
        // A wrong PIN leaves the grid with no adapter and the state locked.
        assertNull(grid.getAdapter());
        assertEquals("locked", Config.lockState);

        // Choosing ADULT again asks again; Config.defaultPin unlocks it and fills the same grid
        // object returned earlier.
        choose(R.id.btn_live_tv, "ADULT");
        enterPin(Config.defaultPin);
        assertEquals("unlocked", Config.lockState);
        assertEquals("LATE NIGHT", label(grid, 0));
    }

    @Test
    public void movieInfoAndPlay() throws Exception {
        GridView grid = choose(R.id.btn_movies, "Action");
        // Row 1 of Action opens MovieInfoActivity, whose details arrive from the stub in the
        // background, so the test waits for the director.
        Intent info = click(home, grid, 1);
        MovieInfoActivity movie = Robolectric.buildActivity(MovieInfoActivity.class, info).setup().get();
        TextView director = movie.findViewById(R.id.txt_director);
        waitFor(() -> director.getText().toString().equals("B. Director"));
        movie.findViewById(R.id.btn_play).performClick();
        Intent play = shadowOf(movie).getNextStartedActivity();
        assertEquals(PlayStreamEPGActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(String.format(MEDIA, "movie", "302.mkv"), play.getStringExtra("streamurl"));
        // Playing a movie sets the current section to MOVIE.
        assertEquals("MOVIE", Config.currentSection);

        // A movie whose info has no details ("info": []): its name, no details, Play focused and playing.
        grid = choose(R.id.btn_movies, "Comedy");
        MovieInfoActivity bare = Robolectric.buildActivity(MovieInfoActivity.class, click(home, grid, 1)).setup().get();
        TextView name = bare.findViewById(R.id.txt_name);
        waitFor(() -> name.getText().toString().equals("Quiet Night"));
        assertEquals("", ((TextView) bare.findViewById(R.id.txt_genre)).getText().toString());
        assertTrue(bare.findViewById(R.id.btn_play).isFocused());
        bare.findViewById(R.id.btn_play).performClick();
        play = shadowOf(bare).getNextStartedActivity();
        assertEquals(String.format(MEDIA, "movie", "304.mp4"), play.getStringExtra("streamurl"));
        PlayStreamEPGActivity player = Robolectric.buildActivity(PlayStreamEPGActivity.class, play).setup().get();
        // Reuses the player test's helper to wait until playback has begun on the stub's stream.
        waitFor(() -> PlayStreamEPGActivityTest.started(player));
    }

    @Test
    public void seriesEpisodesPlay() throws Exception {
        GridView grid = choose(R.id.btn_series, "Drama");
        // Row 0 of Drama opens SeriesActivity; its episode list is a static view filled after a
        // background load.
        SeriesActivity series = Robolectric.buildActivity(SeriesActivity.class, click(home, grid, 0)).setup().get();
        assertEquals("Harbor Lights", ((TextView) series.findViewById(R.id.txt_series_name)).getText().toString());
        waitFor(() -> SeriesActivity.episodesList.getAdapter() != null);
        // The extra idle lets the list settle after the adapter is set, before rows are counted
        // and drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(3, SeriesActivity.episodesList.getAdapter().getCount());
        // Episode index 2 is S02E01, stream 5021; the intent carries every episode of the series
        // in c_array.
        Intent play = click(series, SeriesActivity.episodesList, 2);
        assertEquals(String.format(MEDIA, "series", "5021.mkv"), play.getStringExtra("streamurl"));
        assertEquals("Harbor Lights - S02E01", new JSONArray(play.getStringExtra("c_array")).getJSONObject(2).getString("title"));
    }

    @Test
    public void radioPlays() throws Exception {
        GridView grid = choose(R.id.btn_radio, "Radio");
        Intent radio = click(home, grid, 1);
        // Radio rows pass their URL under the extra "stream", not "streamurl" as the video players
        // do.
        assertEquals(String.format(MEDIA, "live", "202.ts"), radio.getStringExtra("stream"));
        RadioPlayerActivity player = Robolectric.buildActivity(RadioPlayerActivity.class, radio).setup().get();
        assertEquals("Radio Pop", ((TextView) player.findViewById(R.id.txt_radio_name)).getText().toString());
        assertTrue(player.exoPlayer.l());
        waitFor(() -> player.exoPlayer.j() == 3);
    }

    @Test
    public void speedTestFromSettingsShowsTheFinalSpeed() throws Exception {
        // The settings button starts SettingsMenuActivity; row 7 of its giveView list starts the
        // speed test.
        home.findViewById(R.id.btn_settings).performClick();
        SettingsMenuActivity settings = Robolectric.buildActivity(SettingsMenuActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        Intent speed = click(settings, settings.findViewById(R.id.giveView), 7);
        SpeedTestActivity test = Robolectric.buildActivity(SpeedTestActivity.class, speed).setup().get();
        TextView status = test.findViewById(R.id.txt_speed_status);
        // "Final speed" appears only once the measurement ends; the shown speed must then be a
        // non-zero Kbps figure.
        waitFor(() -> status.getText().toString().equals("Final speed"));
        String speedText = ((TextView) test.findViewById(R.id.txt_speed)).getText().toString();
        assertTrue(speedText, speedText.matches("[0-9.]+ Kbps") && !speedText.equals("0.0 Kbps"));
    }
}
