/*
 * Shows a TV guide grid built from epg.xml in the app's data folder: a row of category buttons, a
 * header of 25 hourly columns starting at the current full hour, and rows of programme buttons for
 * the chosen category's streams. Each button's width follows the programme's duration. If the file
 * is absent, the update screen opens, and onResume loads the guide once the file exists. Otherwise
 * CategoryLoadTask reads categories from the local database and loadCategories draws them and
 * starts ChannelLoadTask. That task's result leads to buildTimeline, then renderPrograms, which
 * calls addProgramButton once per stream. Clicking a programme looks up its stream by channel name
 * and starts PlayStreamEPGActivity.
 */
package com.synolix.tvstreamingpro.EPG;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synolix.tvstreamingpro.PlayStreamEPGActivity;
import com.synolix.tvstreamingpro.R;
import com.synolix.tvstreamingpro.UpdateContents.UpdateLiveTVEPG;
import com.synolix.tvstreamingpro.Util.Config;
import com.synolix.tvstreamingpro.database.AccountStore;
import com.synolix.tvstreamingpro.database.LocalDbWriter;
import com.synolix.tvstreamingpro.model.Category;
import com.synolix.tvstreamingpro.model.LiveStream;
import com.synolix.tvstreamingpro.model.ServerAccount;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EPGActivityXMLTV extends Activity {


    LocalDbWriter streamDao;
    SharedPreferences prefs;
    /**
     * Current time rounded down to the full hour, in yyyyMMddHHmmss form, set by buildTimeline; a
     * programme must end after it to be drawn.
     */
    public String nowTime;
    Button updateButton, programButton, categoryButton;
    FrameLayout epgHolder,categoryLayout, channelListLayout;
    Handler handler;
    /**
     * Pending dismissal of loadingDialog posted on handler by scheduleDialogHide; onDestroy
     * cancels the latest one.
     */
    Runnable hideDialogTask;
    ArrayList<HashMap<String, String>> channelMaps, categoryMaps;
    /**
     * Start of the last header column, 24 hours after nowTime, in yyyyMMddHHmmss form; a programme
     * must start before it to be drawn.
     */
    public String lastTime;
    /**
     * Shared by buildTimeline, addProgramButton and compareTimes; durationMinutes replaces it with
     * one of the same pattern.
     */
    SimpleDateFormat dateFormatter;
    /**
     * Replaced by a new instance on each category click, so later hide tasks and onDestroy act on
     * the newest dialog.
     */
    private ProgressDialog loadingDialog;
    AccountStore dbHelper;
    ServerAccount account;
    ArrayList<Category> catresults = new ArrayList<Category>();
    /**
     * One object per category, with category_id, category_name and parent_id, in database order;
     * index 0 is the default selection.
     */
    JSONArray categoriesJson;
    public String categoryName;
    ArrayList<LiveStream> channels = new ArrayList<LiveStream>();
    /**
     * Rows drawn in the current grid; addProgramButton also uses it as the vertical slot index of
     * the next row.
     */
    int rowCount = 0;
    /**
     * Static, so it is shared by every instance; holds the current category's channel maps, is
     * searched by findStreamIdByName and is sent to the player.
     */
    static JSONArray channelArray;
    /**
     * Integer division drops the fraction, so 480 dpi gives 3 and 240 dpi gives 1; it sets the 2 *
     * density gaps between buttons.
     */
    int density;
    /**
     * Set by findStreamIdByName; an empty value makes a click build the server URL, and any other
     * value is used as the stream URL itself.
     */
    public String directSource;
    private String focusedChannelName = "no";
    ArrayList<ChannelEntry> channelEntries = new ArrayList<>();
    ArrayList<LiveStream> liveStreams = new ArrayList<>();
    public String[] categoryNames;
    int screenHeight, screenWidth;
    int program_top_pos = 0;
    /**
     * Programme buttons placed since the last category click; only the one placed while this is 0
     * takes focus.
     */
    int program_count = 0;
    int focus_id = 0;
    List<Object> hashMapList = new ArrayList<Object>();
    /**
     * Index in channelArray of the last name match, set by findStreamIdByName and passed to the
     * player.
     */
    public String position;
    Context context = this;
    List<ProgrammeStore.Programme> programmes = new ArrayList<>();
    List<ProgrammeStore.Programme> liveProgrammes = new ArrayList<>();
    List<ProgrammeStore.Programme> updateLiveProgrammes = new ArrayList<>();
    List<ProgrammeStore.Programme> oldProgrammes = new ArrayList<>();
    List<ProgrammeStore.Programme> allProgrammes = new ArrayList<>();
    List<ProgrammeStore.Programme> placeholderProgrammes = new ArrayList<>();
    List<ProgrammeStore.Programme> selectedProgrammes = new ArrayList<>();
    public String programTitle, startTime, stopTime;
    /**
     * True after onCreate found no epg.xml and opened the update screen; onResume clears it once
     * the file exists.
     */
    boolean epgMissing;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView so that the layout is inflated with font scale 1.
        resetFontScale(getResources().getConfiguration());

        setContentView(R.layout.activity_epg_xmltv);

        loadingDialog = new ProgressDialog(context);
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();

        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;
        density = displaymetrics.densityDpi / 160;

        prefs = context.getSharedPreferences(Config.bundleId, Context.MODE_PRIVATE);
        dbHelper = new AccountStore(this);
        streamDao = new LocalDbWriter(context);
        // Supplies the server URL, user name and password for the live URL built when a programme
        // is clicked.
        account = dbHelper.getAccount();

        categoryList = (ListView) findViewById(R.id.listview_cat_cu);
        epgHolder = (FrameLayout) findViewById(R.id.layout_epg_holder_cu);
        channelListLayout = (FrameLayout) findViewById(R.id.layout_channel_list_cu);
        categoryLayout = (FrameLayout) findViewById(R.id.layout_cat_button);
        updateButton = (Button) findViewById(R.id.btn_update_epg);

        // Every time string compared in this class uses this pattern, including nowTime and
        // lastTime.
        dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
        SimpleDateFormat currentTimestamp = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
        currentTimestamp.format(new Date());

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On return from this screen the grid is rebuilt only if epgMissing was set.
                Intent epgIntent = new Intent(EPGActivityXMLTV.this, UpdateLiveTVEPG.class);
                startActivity(epgIntent);
            }
        });
        FileInputStream is = null;
        File file = null;
        try {

            // Opening and closing the stream only probes the file; a missing file throws
            // FileNotFoundException, which is caught as IOException, and the exists check below
            // picks the path.
            file = new File("/data/data/" + Config.bundleId + "/" + "epg.xml");
            is = new FileInputStream(file);
            is.close();

        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // Categories load first; channels and the grid follow from that task's result.
        if (file.exists()) {
            new CategoryLoadTask().execute();
        } else {
            // Lets onResume load the guide when the user comes back after the download.
            epgMissing = true;
            Intent epgIntent = new Intent(this, UpdateLiveTVEPG.class);
            startActivity(epgIntent);
        }




    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pending hide and a showing dialog would outlive the screen's window.
        if (handler != null) {
            handler.removeCallbacks(hideDialogTask);
        }
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("XCIPTV_TAG", "ChannelListActivity-onResume()...");
        // Back from UpdateLiveTVEPG started in onCreate: the guide is built once epg.xml is there.
        if (epgMissing && new File("/data/data/" + Config.bundleId + "/" + "epg.xml").exists()) {
            epgMissing = false;
            new CategoryLoadTask().execute();
        }
    }

  ListView categoryList;

    public String categoryId;

    // BACKGROUND TASK TO LOAD AND BIND ADAPTER CONTENT
    private class CategoryLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on the main thread; this task never dismisses the dialog, which is left to
         * scheduleDialogHide or renderPrograms.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set loader task
            loadingDialog.setMessage("Please wait...");
            loadingDialog.show();
        }

        /**
         * Background step reached through doInBackground: turns each database category into a map
         * of id, name and parent id, wraps the maps in categoriesJson and copies the names into
         * categoryNames in the same order.
         */
        protected Void loadCategoriesInBackground(Void... args) {


            // Get category content from database
            categoriesJson = null;
            categoriesJson = new JSONArray();
            // The clear touches only the old list, because the next line replaces catresults with
            // the database result.
            catresults.clear();
            catresults = streamDao.getCategories();
            categoryMaps = new ArrayList<HashMap<String, String>>();


            for (int i = 0; i < catresults.size(); i++) {
                HashMap<String, String> hashMapCategories = new HashMap<String, String>();
                hashMapCategories.put("category_id", catresults.get(i).getCategoryId());
                hashMapCategories.put("category_name", catresults.get(i).getCategoryName());
                hashMapCategories.put("parent_id", catresults.get(i).getParentId());

                categoryMaps.add(hashMapCategories);
            }
            categoriesJson = new JSONArray(categoryMaps);
            categoryNames = new String[categoriesJson.length()];
            for (int i = 0; i < categoriesJson.length(); i++) {

                try {
                    JSONObject categoryObj = categoriesJson.getJSONObject(i);

                    categoryNames[i] = categoryObj.getString("category_name");


                } catch (JSONException e) {

                    e.printStackTrace();
                }


            }

            return null;
        }

        /**
         * Main-thread step reached through onPostExecute: selects the first category, then draws
         * the buttons. With no categories, getJSONObject(0) throws, the exception is logged and
         * categoryId keeps its earlier value.
         */
        protected void onCategoriesLoaded(Void aVoid) {
            super.onPostExecute(aVoid);

            try {
                categoryName = categoriesJson.getJSONObject(0).getString("category_name");
                Config.categoryName = categoryName;

                categoryId = categoriesJson.getJSONObject(0).getString("category_id");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            loadCategories();

        }

        @Override
        protected Void doInBackground(Void... voids) {
            return loadCategoriesInBackground(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onCategoriesLoaded(aVoid);
        }
    }

    /**
     * Draws one button per category in categoryLayout, left to right, then starts ChannelLoadTask
     * for the first category. With screenWidth 1920 and density 2, buttons are 476 wide at x = 0,
     * 480, 960 and so on, leaving 4 pixels between them.
     */
    public void loadCategories() {


        // Removes earlier buttons so a repeated call does not stack duplicates.
        categoryLayout.removeAllViews();

        try {
            // Resets the selection to the first category even if another was chosen before.
            categoryId = categoriesJson.getJSONObject(0).getString("category_id");
            categoryName = categoriesJson.getJSONObject(0).getString("category_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Config.categoryName = categoryName;

        int index = 0;
        for (int j = 0; j < categoriesJson.length(); j++) {

            categoryButton = new Button(context);

            FrameLayout.LayoutParams params_channel = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.FILL_PARENT);
            params_channel.width = screenWidth / 4 - 2 * density;
            params_channel.setMargins(index, 0, 0, 0);
            categoryButton.setLayoutParams(params_channel);
            index = index + screenWidth / 4;
            categoryButton.setBackgroundColor(Color.parseColor("#032E4F"));

            categoryButton.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_epg_list));
            categoryButton.setTextSize(16);
            categoryButton.setPadding(10, 0, 0, 0);
            categoryButton.setGravity(Gravity.CENTER);
            try {
                categoryButton.setText(categoriesJson.getJSONObject(j).getString("category_name"));
                // The tag carries the category id that the click handler reads back.
                categoryButton.setTag(categoriesJson.getJSONObject(j).getString("category_id"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            categoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button b = (Button) v;
                    Log.d("XCIPTV_TAG", b.getText().toString());
                    Log.d("XCIPTV_TAG", b.getTag().toString());
                    // A click takes the category from the button's tag and text, replaces the
                    // dialog with a fresh one and reloads channels; resetting program_count lets
                    // the new grid's first button take focus.
                    categoryId = String.valueOf(b.getTag());
                    categoryName = b.getText().toString();
                    Config.categoryName = categoryName;
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    loadingDialog = new ProgressDialog(context);
                    loadingDialog.setMessage("Please Wait Loading TV Guide...");
                     loadingDialog.show();
                    program_count = 0;
                    new ChannelLoadTask().execute();

                }
            });

            categoryLayout.addView(categoryButton);


        }
        // Loads the first category's channels on every call, whether or not a button is ever
        // clicked.
        new ChannelLoadTask().execute();
    }


    // BACKGROUND TASK TO LOAD AND BIND ADAPTER CONTENT
    private class ChannelLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Background step: reads the selected category's live streams, stores each as a map of
         * twelve fields and publishes them as the static channelArray.
         */
        protected Void loadChannelsInBackground(Void... args) {

            channelMaps = null;
            channelMaps = new ArrayList<HashMap<String, String>>();

            channels.clear();
            // categoryId is whatever the category task or the last click left.
            channels = streamDao.getLiveStreams("all", categoryId);


            for (int i = 0; i < channels.size(); i++) {
                HashMap<String, String> hashMapChannel = new HashMap<String, String>();
                hashMapChannel.put("num", channels.get(i).getNum());
                hashMapChannel.put("name", channels.get(i).getName());
                hashMapChannel.put("stream_type", channels.get(i).getStreamType());
                hashMapChannel.put("stream_id", channels.get(i).getStreamId());
                hashMapChannel.put("stream_icon", channels.get(i).getStreamIcon());
                hashMapChannel.put("epg_channel_id", channels.get(i).getEpgChannelId());
                hashMapChannel.put("added", channels.get(i).getAdded());
                hashMapChannel.put("category_id", channels.get(i).getCategoryId());
                hashMapChannel.put("custom_sid", channels.get(i).getCustomSid());
                hashMapChannel.put("tv_archive", channels.get(i).getTvArchive());
                hashMapChannel.put("direct_source", channels.get(i).getDirectSource());
                hashMapChannel.put("tv_archive_duration", channels.get(i).getTvArchiveDuration());

                channelMaps.add(hashMapChannel);

            }
            channelArray = new JSONArray(channelMaps);

            return null;
        }

        /**
         * Main-thread step: rebuilds the header and, through it, every row.
         */
        protected void onChannelsLoaded(Void aVoid) {
            super.onPostExecute(aVoid);
            // PROGRAM PART
            buildTimeline();

        }

        @Override
        protected Void doInBackground(Void... voids) {
            return loadChannelsInBackground(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onChannelsLoaded(aVoid);
        }
    }

    /**
     * Sets font scale to 1 and scaledDensity to density, so sp text sizes match dp and the grid's
     * fixed sizes ignore the system font setting.
     */
    private void resetFontScale(Configuration configuration) {
        configuration.fontScale = 1;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }

    /**
     * Clears both layouts, draws the CHANNELS header and 25 hour columns, sets nowTime and
     * lastTime, then calls renderPrograms. Column k sits at x = k * screenWidth / 4, so on a
     * 1920-pixel screen one hour is 480 pixels, the same scale addProgramButton uses for widths.
     */
    private void buildTimeline() {
        channelListLayout.removeAllViews();
        epgHolder.removeAllViews();
        programButton = null;
        categoryButton = null;



        // Numbering restarts so the first channel row lands right under the header.
        rowCount = 0;

        try {
            nowTime = currentTimeString();
            Date nowTimeConvert = dateFormatter.parse(nowTime);

            int j = 0;

            SimpleDateFormat timeFormat = new SimpleDateFormat("E hh:mm a");
            Calendar now = Calendar.getInstance();
            now.setTime(nowTimeConvert);

            TextView textView = new TextView(context);
            FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Spans the logo width (screenHeight / 8) plus the name width (screenWidth / 4), the
            // same widths addProgramButton gives each row.
            params1.width = screenWidth / 4 + screenHeight / 8;
            params1.height = screenHeight / 14;
            params1.setMargins(0, 0, 0, 0);
            textView.setLayoutParams(params1);
            textView.setTextSize(15);
            textView.setGravity(Gravity.CENTER);
            textView.setText("CHANNELS");
            textView.setBackgroundColor(Color.parseColor("#944804"));

            channelListLayout.addView(textView);

            // One column per hour, starting at the current full hour
            for (int k = 0; k <= 24; k++) {
                TextView timeline_time = new TextView(context);
                if (k == 0) {
                    // The first column shows the current hour itself; each later pass moves one
                    // hour on.
                    now.add(Calendar.HOUR, 0);
                } else {
                    now.add(Calendar.HOUR, 1);
                }
                FrameLayout.LayoutParams timeline_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                timeline_params.width = (screenWidth / 4) - 2 * density;
                timeline_params.height = screenHeight / 14;
                timeline_params.setMargins(j, 0, 0, 0);
                timeline_time.setGravity(Gravity.LEFT);
                timeline_time.setLayoutParams(timeline_params);
                timeline_time.setPadding(0, 10, 0, 10);
                timeline_time.setText(" " + timeFormat.format(now.getTime()));
                timeline_time.setBackgroundColor(Color.parseColor("#944804"));
                timeline_time.setTextSize(15);
                epgHolder.addView(timeline_time);
                j = j + screenWidth / 4;

                // Overwritten on each pass, so after k = 24 it holds the last column's start; with
                // nowTime at 14:00 that is 14:00 the next day.
                lastTime = dateFormatter.format(now.getTime());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        renderPrograms();
    }


    /* Show selected programes */
    private void renderPrograms() {
        // Reloads the category's streams and parses epg.xml on the main thread, then draws rows in
        // database order for streams with a non-empty EPG channel id.
        channelEntries.clear();
        programmes.clear();

        channelEntries = streamDao.getChannelEntries();
        liveStreams.clear();
        liveStreams = streamDao.getLiveStreams("all", categoryId);
        FileInputStream is = null;
        try {

            File file = new File("/data/data/" + Config.bundleId + "/" + "epg.xml");
            is = new FileInputStream(file);


        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The whole file is parsed on every grid build, including each category click.
        programmes = ProgrammeStore.getInstance().parse(is).programmes;
        for (int k = 0; k < liveStreams.size(); k++) {

            // Streams without an EPG channel id get no row and never touch rowCount.
            if (liveStreams.get(k).getEpgChannelId() != null && !liveStreams.get(k).getEpgChannelId().equals("")) {


                String streamIcon;
                if (liveStreams.get(k).getStreamIcon() == null || liveStreams.get(k).getStreamIcon().equals("") || liveStreams.get(k).getStreamIcon().equals("null")) {
                    // Picasso receives "0" as the path, and its error drawable covers a failed
                    // load.
                    streamIcon = "0";
                } else {
                    streamIcon = liveStreams.get(k).getStreamIcon();
                }

                addProgramButton(liveStreams.get(k).getEpgChannelId(), liveStreams.get(k).getName(), streamIcon);
            }

        }

        // No row was drawn, for example the category has no channels or none with an EPG channel
        // id, so no row may have scheduled the dialog's hide: it is closed here.
        if (rowCount == 0) {

            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            Log.d("XCIPTV_TAG", "EPG Length  empty");

        }

    }

    // Current time rounded down to the full hour
    private String currentTimeString() {
        // Replaces the last four digits, minutes and seconds, with zeros, so 14:35:27 becomes
        // 14:00:00 in the same yyyyMMddHHmmss form.
        String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        return now.substring(0, now.length() - 4) + "0000";
    }

    /**
     * Splits the millisecond difference into days, hours and minutes but adds only hours and
     * minutes, so whole days are dropped: 90 minutes gives 90, while 25 hours gives 60. Returns 0
     * if a parse in the negative branch throws.
     */
    private int durationMinutes(Date startDate, Date endDate) {
        try {
            // Replaces the shared formatter with one of the same pattern, so the other methods
            // keep parsing the same way.
            dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
            long difference;

            difference = endDate.getTime() - startDate.getTime();
            //Calcalute time difference
            // if start time is '22:00' and stop time is '02:00'
            if (difference < 0) {
                Date dateMax = dateFormatter.parse("24:00");
                Date dateMin = dateFormatter.parse("00:00");
                difference = (dateMax.getTime() - startDate.getTime()) + (endDate.getTime() - dateMin.getTime());
            }
            // With a difference of 5400000 ms: days is 0, hours is 5400000 / 3600000 = 1, and min
            // is (5400000 - 3600000) / 60000 = 30.
            int days = (int) (difference / (1000 * 60 * 60 * 24));
            int hours = (int) ((difference - (1000 * 60 * 60 * 24 * days)) / (1000 * 60 * 60));
            int min = (int) (difference - (1000 * 60 * 60 * 24 * days) - (1000 * 60 * 60 * hours)) / (1000 * 60);
            //duration into minutes
            return (hours * 60) + min;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Draws one channel's row. For each programme of epgChannelId that ends after nowTime and
     * starts before lastTime, it adds a logo, a name and a button whose width is the programme's
     * minutes at screenWidth / 4 per hour. Programmes are examined in parse order.
     */
    private void addProgramButton(String epgChannelId, String name, String logo) {
        // On a 1080 x 1920 screen these are 135, 77 and 480 pixels.
        int img_w = screenHeight / 8;
        int img_h = screenHeight / 14;
        int list_w = screenWidth / 4;
        int xOffset = 0;
        // Taken before the loop so that every view of this row uses the new index.
        rowCount++;

        // After the loop, 0 means no programme matched, or the last one examined had already
        // ended. In that case the row number is given back, unless a programme was placed.
        int loadPro = 0;
        // becomes 1 once a programme of this channel has been placed
        int placedPro = 0;
        for (int i = 0; i < programmes.size(); i++) {

            try {

                if (!programmes.get(i).channelId.equals(epgChannelId)) {
                    continue;
                }
                // Programmes already over are skipped, and loadPro drops back to 0, so a row
                // holding only such programmes can be given back.
                if (!compareTimes(programmes.get(i).end, nowTime).equals("larger")) {
                    loadPro = 0;
                    continue;
                }
                // Programmes starting at or after lastTime are not drawn and set loadPro to 2.
                if (compareTimes(programmes.get(i).start, lastTime).equals("smaller")) {

                    programTitle = (programmes.get(i).title);
                    startTime = programmes.get(i).start;
                    stopTime = programmes.get(i).end;

                    Date startDate = dateFormatter.parse(startTime);
                    Date endDate = dateFormatter.parse(stopTime);


                    ImageView channelImage = new ImageView(context);

                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.width = img_w;
                    layoutParams.height = img_w - 2;
                    // The row's top is img_w * rowCount + img_h - img_w; with 135 and 77, row 1
                    // starts at 77, just under the header, and row 2 at 212.
                    layoutParams.setMargins(0, img_w * rowCount + img_h - img_w, 0, 0);
                    channelImage.setLayoutParams(layoutParams);
                    // Logo and name are added again for each placed programme, always at the same
                    // spot in this row.
                    channelListLayout.addView(channelImage);


                    Picasso.get().load(logo).placeholder(R.drawable.logo).error(R.drawable.logo).fit().centerInside().into(channelImage);
                    TextView channelName = new TextView(context);

                    FrameLayout.LayoutParams params_text = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    params_text.width = list_w;
                    params_text.height = img_w - 2;
                    params_text.setMargins(img_w, img_w * rowCount + img_h - img_w, 0, 0);
                    channelName.setLayoutParams(params_text);
                    channelName.setTextSize(12);
                    channelName.setPadding(10, 0, 0, 0);
                    channelName.setGravity(Gravity.CENTER);
                    channelName.setText(name);
                    channelName.setBackgroundColor(Color.parseColor("#011B32"));
                    channelListLayout.addView(channelName);
                    programButton = new Button(context);
                    // The row's first placed programme starts at x 0 and is measured from nowTime
                    // rather than from its own start, so a running show is cut at the grid's left
                    // edge.
                    if (placedPro == 0) {
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                        int dur_minutes;
                        dur_minutes = durationMinutes(dateFormatter.parse(nowTime), endDate);
                        // A programme ending 45 minutes after nowTime, with list_w 480 and density
                        // 2, is 480 * 45 / 60 - 4 = 356 pixels wide.
                        params.width = (list_w * dur_minutes) / 60 - 2 * density;
                        params.height = img_w - 2;
                        params.setMargins(0, img_w * rowCount + img_h - img_w, 0, 0);
                        programButton.setLayoutParams(params);
                        // xOffset is the running x offset: the sum of the earlier widths of this row.
                        // Later buttons line up with the hour columns only when this channel's
                        // programmes arrive in start order without gaps.
                        xOffset = xOffset + (list_w * dur_minutes) / 60;
                    } else {
                        int dur_minutes;
                        // Later programmes use their full length and start where the previous
                        // width ended.
                        dur_minutes = durationMinutes(startDate, endDate);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        params.width = (list_w * dur_minutes) / 60 - 2 * density;
                        params.height = img_w - 2;
                        params.setMargins(xOffset, img_w * rowCount + img_h - img_w, 0, 0);
                        programButton.setLayoutParams(params);
                        xOffset = xOffset + (list_w * dur_minutes) / 60;
                        programButton.setBackgroundColor(Color.parseColor("#032E4F"));
                    }

                    programButton.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_epg_list));
                    programButton.setTextSize(12);
                    programButton.setPadding(10, 0, 0, 0);
                    programButton.setGravity(Gravity.CENTER);
                    programButton.setText(programTitle);
                    // The click handler finds the stream through this channel name.
                    programButton.setTag(name);
                    epgHolder.addView(programButton);

                    // Only the first button placed since the last category click takes focus and
                    // sets focus_id and focusedChannelName.
                    if (program_count == 0) {
                        focus_id = epgHolder.getChildCount();
                        focusedChannelName = name;
                        programButton.requestFocus();
                    }
                    programButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Button b = (Button) v;

                            Log.d("XCIPTV_TAG", b.getText().toString());
                            Log.d("XCIPTV_TAG", b.getTag().toString());
                            // Also sets directSource and position, which the URL and extras below
                            // read.
                            String stream_id = findStreamIdByName(b.getTag().toString());
                            String LIVE_URL;

                            Intent live_intent_pipe = new Intent(context, PlayStreamEPGActivity.class);



                            // The built URL has the form
                            // server/live/username/password/streamId.format, with the format taken
                            // from the streamFormat preference.
                            if (directSource.equals("")) {
                                LIVE_URL = account.getServerUrl()
                                        + "/live/" + account.getUsername() + "/"
                                        + account.getPassword() + "/" + stream_id + "." + prefs
                                        .getString("streamFormat", null);
                            } else {
                                LIVE_URL = directSource;
                            }
                            live_intent_pipe.putExtra("streamurl", LIVE_URL);
                            live_intent_pipe.putExtra("name", b.getTag().toString());
                            live_intent_pipe.putExtra("stream_id", stream_id);
                            // Both channel extras carry the same full list for the category.
                            live_intent_pipe.putExtra("c_array", channelArray.toString());
                            live_intent_pipe.putExtra("c_array_filtered", channelArray.toString());
                            live_intent_pipe.putExtra("category_list", categoriesJson.toString());
                            live_intent_pipe.putExtra("position", position);

                            context.startActivity(live_intent_pipe);

                        }
                    });

                    program_count++;

                    loadPro = 1;
                    placedPro = 1;


                } else {
                    loadPro = 2;
                }

            } catch (ParseException e) {
                // On a parse error the row is kept and this channel's remaining programmes are not
                // examined.
                loadPro = 1;
                e.printStackTrace();
                break;
            }

        }


        if (loadPro == 0 && placedPro == 0) {
            rowCount--;
        }

        // Called once per row, so the dialog closes two seconds after the last row is drawn.
        scheduleDialogHide();


    }

    /**
     * Returns "larger", "smaller" or "d1d2" (equal). A programme ending exactly at nowTime
     * therefore counts as over, and one starting exactly at lastTime is excluded. A time that does
     * not parse gives "", so its programme is not placed.
     */
    private String compareTimes(String time1, String time2) {
        String timeResult = "";
        Date date1 = null, date2 = null;
        try {
            date1 = dateFormatter.parse(time1);
            date2 = dateFormatter.parse(time2);
        } catch (ParseException e) {
            e.printStackTrace();
            return timeResult;
        }
        if (date1.after(date2)) {
            timeResult = "larger";
        } else if (date1.before(date2)) {
            timeResult = "smaller";
        } else if (date1.equals(date2)) {
            timeResult = "d1d2";
        }
        return timeResult;
    }

    /**
     * Cancels the previous task on the old handler before both are replaced, so only the newest
     * hide survives; it dismisses the dialog after 2000 ms if it is still showing.
     */
    private void scheduleDialogHide() {
        if (hideDialogTask != null) {
            handler.removeCallbacks(hideDialogTask);
        }

        handler = new Handler();
        hideDialogTask = new Runnable() {
            @Override
            public void run() {
                Log.d("XCIPTV_TAG", "Disapear Dilog....");
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        };

        handler.postDelayed(hideDialogTask, 2000);

    }

    /**
     * Scans every entry without stopping, so with repeated names the last match wins. Returns its
     * stream_id, or "" when nothing matches, and then directSource and position keep their earlier
     * values.
     */
    private String findStreamIdByName(String channelName) {

        String id = "";
        for (int i = 0; i < channelArray.length(); i++) {
            try {
                JSONObject object = channelArray.getJSONObject(i);
                String name = object.getString("name");
                if (object.getString("name").equals(channelName)) {
                    id = object.getString("stream_id");
                    // Read here so the click handler can use a direct URL instead of the
                    // server-built one.
                    directSource = object.getString("direct_source");
                    position = String.valueOf(i);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return id;
    }
}
