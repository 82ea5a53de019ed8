/*
 * Runs the home screen: the section buttons pick which categories the left list holds, and a
 * chosen category fills the grid from the local database. onResume and every section button run
 * loadCategories and then chooseCategory, so categories is rebuilt before any position is looked
 * up in it. chooseCategory may stop at the parental PIN dialog. Otherwise showCategory fills the
 * grid and publishes the chosen rows as the static JSON arrays and Config fields that the
 * adapters, players and guide read. onCreate also schedules the periodic guide download job.
 */
package com.synolix.tvstreamingpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.synolix.tvstreamingpro.EPG.EPGActivity;
import com.synolix.tvstreamingpro.Util.Config;
import com.synolix.tvstreamingpro.Util.EPGJobService;
import com.synolix.tvstreamingpro.database.AccountStore;
import com.synolix.tvstreamingpro.database.LocalDbWriter;
import com.synolix.tvstreamingpro.model.Category;
import com.synolix.tvstreamingpro.model.LiveStream;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The home screen. The section buttons choose what the category list shows; a category fills the
 * grid with its channels, movies or series. The adapters and the players read the statics and the
 * keys below, which are the field names of the server's JSON (and the local database's columns).
 */
public class ChannelListActivity extends Activity {

    /**
     * KEY_NAME and KEY_SERIES_NAME hold the same field name, "name", so streams and series read
     * their titles through one key.
     */
    public static final String KEY_NAME = "name";
    public static final String KEY_STREAM_ID = "stream_id";
    public static final String KEY_STREAM_ICON = "stream_icon";
    public static final String KEY_DIRECT_SOURCE = "direct_source";
    public static final String KEY_TV_ARCHIVE_DURATION = "tv_archive_duration";
    public static final String KEY_SERIES_NAME = "name";
    public static final String KEY_SERIES_ID = "series_id";
    public static final String KEY_COVER = "cover";
    public static final String KEY_PLOT = "plot";
    public static final String KEY_CAST = "cast";
    public static final String KEY_GENRE = "genre";
    public static final String KEY_DIRECTOR = "director";
    public static final String KEY_RELEASE_DATE = "releaseDate";
    public static final String KEY_RATING = "rating";
    public static final String KEY_YOUTUBE_TRAILER = "youtube_trailer";
    /**
     * Holds the same field name, "container_extension", that SeriesActivity stores for each
     * episode.
     */
    public static final String extensionKey = "container_extension";

    /** The category id of the FAVORITES entry that heads the live TV categories. */
    static final String FAVORITES_ID = "99999";
    /**
     * JobScheduler replaces a pending job that has the same id, so scheduling again in every
     * onCreate still leaves a single guide job.
     */
    static final int EPG_JOB_ID = 1;

    /**
     * onCreate reassigns this static, so it always refers to the grid of the newest instance.
     */
    public static GridView channelListView;
    /**
     * As JSON for the players: every entry of the chosen live category, the entries the grid shows
     * (for CATCHUP and RADIO only those of that kind) and the categories of the section.
     */
    public static JSONArray channelsArray = new JSONArray();
    public static JSONArray filteredChannelsArray = new JSONArray();
    public static JSONArray categoriesArray = new JSONArray();

    Context context;
    ListView categoryListView;
    TextView categoryNameText;
    AccountStore accountStore;
    LocalDbWriter localDb;
    /**
     * One map per category row, in list order, with the keys category_id, category_name and
     * parent_id. List positions, categoryPosition and categoriesArray all index this same order.
     */
    ArrayList<HashMap<String, String>> categories = new ArrayList<HashMap<String, String>>();
    /** The section of the last button: TV, MOVIE, SERIES, CATCHUP or RADIO. */
    String section = "TV";
    /**
     * Set by every chooseCategory call and shown again by onResume; a section button resets it to
     * 0.
     */
    int categoryPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_list);
        context = this;
        accountStore = new AccountStore(context);
        localDb = new LocalDbWriter(context);

        channelListView = (GridView) findViewById(R.id.gridview_channel_list);
        categoryListView = (ListView) findViewById(R.id.listview_category_list);
        categoryNameText = (TextView) findViewById(R.id.txt_category_title);

        // A button only records its section; its click handler then reloads the categories and the
        // grid.
        setSectionButton(R.id.btn_live_tv, "TV");
        setSectionButton(R.id.btn_movies, "MOVIE");
        setSectionButton(R.id.btn_series, "SERIES");
        setSectionButton(R.id.btn_catch_up, "CATCHUP");
        setSectionButton(R.id.btn_radio, "RADIO");
        findViewById(R.id.btn_tv_guide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guide plays live channels, as the players' own EPG buttons set it.
                Config.currentSection = "TV";
                startActivity(new Intent(context, EPGActivity.class));
            }
        });
        findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, SettingsMenuActivity.class));
            }
        });
        // The adapter is built from categories, so the clicked row position indexes that list
        // directly.
        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                chooseCategory(position);
            }
        });

        // The job downloads the guide in the background; it skips the download while the stored
        // one is recent.
        JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job repeats every 60 × 60 × 1000 = 3,600,000 ms (one hour) and waits for any network
        // connection before it runs.
        scheduler.schedule(new JobInfo.Builder(EPG_JOB_ID, new ComponentName(context, EPGJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(60 * 60 * 1000L)
                .build());
    }

    /** Read again on every return, so content stored by an update meanwhile shows. */
    @Override
    protected void onResume() {
        super.onResume();
        loadCategories();
        // Reusing categoryPosition keeps the same category across returns. If the rebuilt list is
        // shorter, chooseCategory shows an empty grid instead of failing.
        chooseCategory(categoryPosition);
    }

    /**
     * newSection is final so the listener can capture it. A click drops the current category and
     * shows the first category of the new section.
     */
    private void setSectionButton(int id, final String newSection) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                section = newSection;
                loadCategories();
                chooseCategory(0);
            }
        });
    }

    /** The section's categories from the local database; live TV starts with FAVORITES. */
    private void loadCategories() {
        // MOVIE and SERIES have their own category tables. TV, CATCHUP and RADIO share the live
        // categories and differ only in the filter in showCategory.
        ArrayList<Category> list;
        if (section.equals("MOVIE")) {
            list = localDb.getVodCategories();
        } else if (section.equals("SERIES")) {
            list = localDb.getSeriesCategories();
        } else {
            list = localDb.getCategories();
        }
        categories = new ArrayList<HashMap<String, String>>();
        if (section.equals("TV")) {
            // FAVORITES is inserted at index 0, so in TV position 0 is always FAVORITES and the
            // stored categories move down by one. It also means the TV list is never empty.
            list.add(0, new Category(FAVORITES_ID, "FAVORITES", "0"));
        }
        for (Category category : list) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("category_id", category.getCategoryId());
            map.put("category_name", category.getCategoryName());
            map.put("parent_id", category.getParentId());
            categories.add(map);
        }
        // Built from the same maps as the list, so entry i of categoriesArray matches row i.
        categoriesArray = new JSONArray(categories);
        categoryListView.setAdapter(new CategoryAdapter(context, categories));
    }

    /**
     * Sets the section and category name the players read, then shows the category. An ADULT
     * category while locked first asks for the PIN and shows nothing of it until the PIN is right.
     */
    private void chooseCategory(final int position) {
        // Stored before the bounds check and before the PIN dialog, so onResume retries the same
        // position.
        categoryPosition = position;
        // No categories are stored before the first update.
        if (position >= categories.size()) {
            // For example, MOVIE before any update has no rows, so position 0 empties the grid. In
            // TV this only happens for a remembered position past the end, because FAVORITES is
            // always present.
            channelListView.setAdapter(null);
            return;
        }
        String categoryName = categories.get(position).get("category_name");
        Config.categoryName = categoryName;
        // The favourites row is tagged "FAV" instead of the section. So TV position 0 sets "FAV"
        // and every other TV row sets "TV"; CATCHUP and RADIO never see FAVORITES.
        Config.currentSection = categories.get(position).get("category_id").equals(FAVORITES_ID) ? "FAV" : section;
        // The match is a substring of the upper-cased name, so "Adult Movies" and "XXX ADULT" both
        // match. Once a correct PIN sets Config.lockState to unlocked, later adult categories open
        // without asking.
        if (categoryName.toUpperCase().contains("ADULT") && Config.lockState.equals("locked")) {
            // The title and grid are cleared first, so the previous category's entries don't stay
            // visible under the locked one while the dialog waits.
            categoryNameText.setText("Parental (Lock)");
            channelListView.setAdapter(null);
            final EditText pinText = new EditText(context);
            // Uses a numeric keyboard and masks the digits.
            pinText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            new AlertDialog.Builder(context)
                    .setTitle("Parental Control")
                    .setMessage("Enter the PIN")
                    .setView(pinText)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The typed text must equal Config.defaultPin exactly. A wrong PIN or
                            // Cancel leaves the grid empty and the lock set, and choosing the
                            // category again asks again.
                            if (pinText.getText().toString().equals(Config.defaultPin)) {
                                Config.lockState = "unlocked";
                                showCategory(position);
                            } else {
                                Toast.makeText(context, "Wrong PIN", Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        } else {
            showCategory(position);
        }
    }

    /** Fills the grid with the category's entries from the local database (or the favourites). */
    private void showCategory(int position) {
        // Indexes categories without a bounds check; it relies on chooseCategory having checked
        // the position.
        String categoryId = categories.get(position).get("category_id");
        ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
        BaseAdapter adapter;
        // Each section has its own adapter: VodAdapter for movies, VodAdapter2 for series, and
        // ChannelListAdapter for every live kind.
        if (section.equals("MOVIE")) {
            items = localDb.getVodStreams(categoryId);
            adapter = new VodAdapter(context, items);
        } else if (section.equals("SERIES")) {
            items = localDb.getSeries(categoryId);
            adapter = new VodAdapter2(context, items);
        } else {
            // Favourites come from the account store, not the database. Other categories ask the
            // database for streams of every type ("all") in that category.
            ArrayList<LiveStream> streams = categoryId.equals(FAVORITES_ID)
                    ? accountStore.getFavorites() : localDb.getLiveStreams("all", categoryId);
            // all keeps every stream for channelsArray, while items keeps only the streams that
            // pass the section filter, for the grid.
            ArrayList<HashMap<String, String>> all = new ArrayList<HashMap<String, String>>();
            for (LiveStream stream : streams) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("num", stream.getNum());
                map.put("name", stream.getName());
                map.put("stream_type", stream.getStreamType());
                map.put("stream_id", stream.getStreamId());
                map.put("stream_icon", stream.getStreamIcon());
                map.put("epg_channel_id", stream.getEpgChannelId());
                map.put("added", stream.getAdded());
                map.put("category_id", stream.getCategoryId());
                map.put("custom_sid", stream.getCustomSid());
                map.put("tv_archive", stream.getTvArchive());
                map.put("direct_source", stream.getDirectSource());
                map.put("tv_archive_duration", stream.getTvArchiveDuration());
                all.add(map);
                // Catch-up lists the channels with an archive, radio the radio streams.
                if ((!section.equals("CATCHUP") || stream.getTvArchive().equals("1"))
                        && (!section.equals("RADIO") || stream.getStreamType().equals("radio_streams"))) {
                    items.add(map);
                }
            }
            // Only live sections reassign it, so in MOVIE and SERIES channelsArray still holds the
            // last live category shown.
            channelsArray = new JSONArray(all);
            adapter = new ChannelListAdapter(context, items);
        }
        // Built from the same list the adapter gets, in the same order, for every section.
        filteredChannelsArray = new JSONArray(items);
        categoryNameText.setText(categories.get(position).get("category_name").toUpperCase());
        channelListView.setAdapter(adapter);
    }
}
