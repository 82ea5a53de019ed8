/*
 * Builds a program guide screen: a category list on the left and, for the chosen category, a grid
 * of channel rows with one button per program, each of which opens its stream in
 * PlayStreamActivity. Loading runs as a chain of AsyncTasks. FilterListTask fetches a category
 * filter, CategoryListTask fetches and filters the live categories, StreamListTask fetches the
 * category's streams and keeps those with an EPG channel id, and EpgLoadTask fetches each
 * channel's listings in turn. Channels are shown in blocks from channelIndex to channelBlockSize
 * inclusive, and each finished EpgLoadTask calls loadEpg, which draws a row and starts the task
 * for the next channel until the block ends. The tasks and click handlers share the activity's
 * fields instead of passing results, so the order of these steps matters.
 */
package com.synolix.tvstreamingpro.EPG;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synolix.tvstreamingpro.PlayStreamActivity;
import com.synolix.tvstreamingpro.R;
import com.synolix.tvstreamingpro.Util.Config;
import com.synolix.tvstreamingpro.Util.HttpFetcher;
import com.synolix.tvstreamingpro.database.AccountStore;
import com.synolix.tvstreamingpro.model.ServerAccount;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EPGActivity extends Activity {

    Context context = this;

    SharedPreferences prefs;
    AccountStore credentialsHelper;
    /**
     * Holds the server URL, username and password from AccountStore, used to build every
     * player_api.php request and the live stream URL.
     */
    ServerAccount credentials;
    private String selectedCategory;
    ProgressBar progressBar;


    ListView categoryListView;
    private String categoryId;
    private String categoryName;
    JSONArray categories;
    /**
     * Holds the category labels shown in the list, empty until CategoryListTask fills it.
     */
    private String[] categoryNames = new String[0];

    ArrayList<HashMap<String, String>> streamList;
    /**
     * Holds the current category's streams as the server returned them, replaced by each
     * StreamListTask and searched by name when a program is clicked; being static, it is shared by
     * every instance of this activity.
     */
    static JSONArray liveStreams;

    TextView categoryNameView;

    private String programStart;
    private String programEnd;
    /**
     * Grid origin in compactFormat text: the start of the first listing of the first channel that
     * had listings after the last reset.
     */
    private String dayStart;
    private String programTitle;
    /**
     * Stays "no" until the first non-empty listing of a load or page has set dayStart and rebuilt
     * the header; category clicks and paging set it back to "no".
     */
    private String epgLoaded = "no";

    /**
     * Set from the filter service's answer; only the exact value "Yes" turns category filtering
     * on.
     */
    private String filterStatus;
    private String secondaryFlag = "no";
    JSONArray filters;
    private String[] filterNames;
    ArrayList<HashMap<String, String>> filteredCategories;

    /**
     * One-based row of the channel being drawn: loadEpg raises it before drawing and
     * buildTimeHeader resets it to 0.
     */
    int rowIndex = 0;
    /**
     * channelIndex is the channel being loaded and channelBlockSize is the last index of the
     * current block, inclusive, so the first block, 0 to 4, holds five channels.
     */
    int channelIndex = 0;
    int counter = 0;
    int channelBlockSize = 4;

    JSONObject channelEntry;
    JSONObject currentListing;
    JSONObject currentChannel;
    /**
     * Holds the entries of liveStreams that have an EPG channel id, each reduced to stream_id and
     * name; the paging indices point into this array.
     */
    JSONArray epgChannels;

    /**
     * Set in onCreate: compactFormat is the text form used for dayStart, slotTime and all time
     * comparisons, and listingFormat parses the server's start and end fields.
     */
    SimpleDateFormat compactFormat;
    SimpleDateFormat listingFormat;
    JSONObject epgResponse;
    JSONArray epgListings;
    Button backButton;
    Button nextButton;

    int screenWidth;
    int screenHeight;
    /**
     * End of the header range in compactFormat, 24 hours after dayStart; programs starting at or
     * after it are not drawn.
     */
    private String slotTime;
    FrameLayout epgHolder;
    FrameLayout channelHolder;
    /**
     * Set by findStreamId for the clicked program's stream and read right after by the click
     * handler.
     */
    private String directSource;
    private String position;
    FrameLayout categoryHolder;
    FrameLayout epgContainer;
    Thread clockThread;

    /**
     * Converts dp to pixels as dp * densityDpi / 160 with integer division, e.g. 5 dp at 320 dpi
     * is 10 px and at 240 dpi is 7 px (7.5 truncated).
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return dp * displayMetrics.densityDpi / 160;
    }

    /**
     * Returns the whole minutes from date1 to date2 that remain after whole days are removed: a
     * 90-minute gap (5,400,000 ms) gives 1 hour and 30 minutes, so 90, while a 25-hour gap gives
     * 60. Seconds are truncated. The call also replaces the shared compactFormat field with a new
     * formatter of the same pattern.
     */
    private int minutesBetween(Date date1, Date date2) {
        int mins = 0;
        try {
            compactFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            long diff = date2.getTime() - date1.getTime();
            // A negative span takes a wrap-around branch that parses two clock strings with the
            // full compactFormat pattern; if that parsing throws ParseException, the method
            // returns 0.
            if (diff < 0) {
                Date dateMax = compactFormat.parse("24:00");
                Date dateMin = compactFormat.parse("00:00");
                diff = dateMax.getTime() - date1.getTime() + date2.getTime() - dateMin.getTime();
            }
            int days = (int) (diff / (24 * 60 * 60 * 1000));
            diff -= days * (24 * 60 * 60 * 1000);
            int hours = (int) (diff / (60 * 60 * 1000));
            diff -= hours * (60 * 60 * 1000);
            int minutes = (int) (diff / (60 * 1000));
            mins += minutes;
            mins += (hours * 60);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return mins;
    }

    /**
     * Scans every entry of liveStreams and returns the stream_id of the last one whose name equals
     * streamName, or "" if none does. A match also sets directSource and position (the index in
     * liveStreams, as text). Without a match, those fields keep the values from an earlier lookup.
     * An entry lacking a key throws JSONException, which is logged, and the scan goes on.
     */
    private String findStreamId(String streamName){
        String streamID = "";
        for(int i=0; i<liveStreams.length(); i++) {
            try {
                JSONObject jsonObj = liveStreams.getJSONObject(i);
                jsonObj.getString("name");
                if (jsonObj.getString("name").equals(streamName)) {
                    streamID = jsonObj.getString("stream_id");
                    directSource = jsonObj.getString("direct_source");
                    position = String.valueOf(i); //position of stream
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return streamID;
    }

    /**
     * Draws one channel row from epgListings, the listings just fetched by EpgLoadTask, then
     * continues the block chain. A listing is drawn when it ends after dayStart and starts before
     * slotTime, so only programs overlapping the 24-hour window appear. Buttons are laid side by
     * side from startPoint, so each program's x position depends only on the widths of the buttons
     * before it.
     */
    private void loadEpg(String streamId, String streamName) {

        // The row is reserved before drawing; the check after the loop may give it back.
        rowIndex++;
        boolean endsAfterDayStart = false;

        try {
            boolean programAdded = false;
            // Left offset in pixels of the next button: it starts 10 px in from the row start and
            // grows by each button's full width.
            int startPoint = 10;
            currentListing = null;
            for (int i=0; i < epgListings.length() ; i++) {

                try {
                    currentListing = epgListings.getJSONObject(i);
                    Date programDate = listingFormat.parse(currentListing.getString("start"));
                    Date programEndDate = listingFormat.parse(currentListing.getString("end"));
                    String startText = compactFormat.format(programDate);
                    String endText = compactFormat.format(programEndDate);
                    // endsAfterDayStart keeps the result for the last listing looked at, and the
                    // row release after the loop reads it.
                    endsAfterDayStart = compareTimes(endText, dayStart).equals("larger");
                    if (endsAfterDayStart) {
                        if (compareTimes(startText, slotTime).equals("smaller")) {
                            programTitle = currentListing.getString("title");
                            programStart = startText;
                            programEnd = endText;
                            Date startDate = compactFormat.parse(programStart);
                            Date endDate = compactFormat.parse(programEnd);

                            TextView channel = new TextView(this.context);
                            FrameLayout.LayoutParams cparams = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.WRAP_CONTENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT
                            );

                            // Row height is the screen height less 115 dp, split into five rows,
                            // less 5 dp for a gap; the channel label is screenHeight/6 less 5 dp
                            // wide.
                            cparams.width = (screenHeight/6 - dpToPx(5));
                            cparams.height = ((screenHeight - dpToPx(115)) / 5 - dpToPx(5));

                            // The top margin is one row height for each row above this one, plus
                            // 35 dp for the time header; e.g. with a 1080 px height at 160 dpi a
                            // row is 193 px, so row 1 sits at 35 px and row 2 at 228 px.
                            cparams.setMargins(0, (screenHeight - dpToPx(115)) / 5 * rowIndex - ((screenHeight - dpToPx(115)) / 5) + dpToPx(35), 0, 0);
                            channel.setLayoutParams(cparams);
                            channel.setTextSize(12);
                            channel.setPadding(dpToPx(5), 0, 0, dpToPx(5));
                            channel.setGravity(Gravity.CENTER);
                            channel.setText(streamName);
                            channel.setBackgroundColor(Color.parseColor("#0B0C0C"));

                            channelHolder.addView(channel);

                            // Each program becomes a button whose tag carries the channel name;
                            // the click handler reads the tag back to find the stream.
                            Button b = new Button(this.context);
                            b.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Button b = (Button)view;
                                    Log.d("XCIPTV_TAG", b.getText().toString());
                                    Log.d("XCIPTV_TAG", b.getTag().toString());
                                    // The stream is looked up again by name in liveStreams at
                                    // click time, which also sets the directSource and position
                                    // used below.
                                    String streamName = b.getTag().toString();
                                    String streamId = findStreamId(streamName);
                                    Intent i = new Intent(EPGActivity.this.context, PlayStreamActivity.class);
                                    String streamURL = "";

                                    // Without a direct source, the URL is
                                    // server/live/username/password/streamId followed by the
                                    // extension stored under streamFormat; otherwise the direct
                                    // source is played as it is.
                                    if(directSource.equals("")) {
                                        streamURL = credentials.getServerUrl() + "/live/" + credentials.getUsername() + "/" + credentials.getPassword() + "/" + streamId + "." +
                                                prefs.getString("streamFormat", null);
                                    } else {
                                        streamURL = directSource;
                                    }

                                    i.putExtra("streamurl", streamURL);
                                    i.putExtra("name", b.getTag().toString());
                                    i.putExtra("stream_id", streamId);
                                    // The whole stream list and the categories are passed as JSON
                                    // text, and both the full and the filtered extras carry the
                                    // same liveStreams.
                                    i.putExtra("c_array", liveStreams.toString());
                                    i.putExtra("c_array_filtered", liveStreams.toString());
                                    i.putExtra("category_list", categories.toString());
                                    i.putExtra("position", position);

                                    context.startActivity(i);
                                }
                            });

                            int minutes = 0;
                            int pixelWidth = 0;

                            // The first program drawn in a row is clipped at the grid start: its
                            // width covers only the time from dayStart to its end.
                            if(programAdded == false) {
                                b.setBackgroundColor(Color.parseColor("#995C05"));

                                minutes = minutesBetween(compactFormat.parse(dayStart), endDate);

                                FrameLayout.LayoutParams bparams = new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.WRAP_CONTENT,
                                        FrameLayout.LayoutParams.WRAP_CONTENT
                                );

                                // One hour is screenWidth/4 pixels, matching the header columns;
                                // e.g. at 1920 px a 90-minute program is 480 * 90 / 60 = 720 px,
                                // drawn 5 dp narrower to leave a gap.
                                bparams.width = (screenWidth/4 * minutes / 60 - dpToPx(5));
                                bparams.height = ((screenHeight - dpToPx(115)) / 5 - dpToPx(5));

                                bparams.setMargins(startPoint, (screenHeight - dpToPx(115)) / 5 * rowIndex - ((screenHeight - dpToPx(115)) / 5) + dpToPx(35), 0, 0);
                                b.setLayoutParams(bparams);

                                // startPoint advances by the full width, without the gap, so the
                                // next button begins where this one's slot ends.
                                pixelWidth = (screenWidth/4 * minutes / 60);
                                startPoint+=pixelWidth;
                            } else {
                                // Later programs are measured from their own start, so a gap
                                // between listings does not show up as empty space.
                                minutes = minutesBetween(startDate, endDate);

                                FrameLayout.LayoutParams bparams = new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.WRAP_CONTENT,
                                        FrameLayout.LayoutParams.WRAP_CONTENT
                                );

                                bparams.width = (screenWidth/4 * minutes / 60 - dpToPx(5));
                                bparams.height = ((screenHeight - dpToPx(115)) / 5 - dpToPx(5));

                                bparams.setMargins(startPoint, (screenHeight - dpToPx(115)) / 5 * rowIndex - ((screenHeight - dpToPx(115)) / 5) + dpToPx(35), 0, 0);
                                b.setLayoutParams(bparams);

                                pixelWidth = (screenWidth/4 * minutes / 60);
                                startPoint+=pixelWidth;

                                b.setBackgroundColor(Color.parseColor("#032E4F"));
                            }
                            b.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_epg_list));

                            b.setTextSize(12);
                            b.setPadding(dpToPx(5), 0, 0, 0);
                            b.setGravity(Gravity.CENTER);

                            // Titles pass through Config.decodeBase64 before they are displayed.
                            b.setText(Config.decodeBase64(programTitle));
                            b.setTag(streamName);
                            epgHolder.addView(b);
                            programAdded = true;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } // programs
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // the last checked listing ended before the grid start, so the reserved row is released
        if (!endsAfterDayStart) {
            rowIndex--;
        }
        try {
            // While the block has channels left, the next channel's EpgLoadTask is started and
            // this call returns with the paging buttons still disabled. Once channelIndex passes
            // the last entry of epgChannels, getJSONObject throws and control falls through to
            // re-enable them.
            if (channelIndex < channelBlockSize) {
                channelIndex++;
                currentChannel = epgChannels.getJSONObject(channelIndex);
                new EpgLoadTask().execute(currentChannel.getString("stream_id"), currentChannel.getString("name"));
                return;
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
        // The paging buttons are disabled while a block reloads. The end of the chain (the block's
        // end or the last channel) re-enables them.
        nextButton.setEnabled(true);
        backButton.setEnabled(true);
    }  // LoadEPG

    /**
     * Compares two compactFormat strings and returns "larger" if the first is later, "smaller" if
     * it is earlier and "d1d2" if they are equal; callers test the result with equals. If either
     * string fails to parse, its date stays null and the comparison throws NullPointerException.
     */
    private String compareTimes(String date1, String date2) {
        Date d1 = null;
        Date d2 = null;
        try {
            d1 = compactFormat.parse(date1);
            d2 = compactFormat.parse(date2);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (d1.after(d2)) return "larger";
        else if (d1.before(d2)) return "smaller";
        else return "d1d2";
    }

    /**
     * Fetches up to 50 short-EPG listings for one stream (params[0] is the stream_id, params[1]
     * the channel name) and hands the name on to onPostExecute. The listings go into the shared
     * epgListings field rather than into the task result, and onPostExecute and loadEpg read them
     * from there.
     */
    private class EpgLoadTask extends AsyncTask<String, Void, String> {
        String response = "";

        @Override
        protected String doInBackground(String... params) {
            // Starts as an empty array, so a failed fetch or an answer that cannot be parsed reads
            // as a channel without listings.
            epgListings = null;
            epgListings = new JSONArray();
            String URL = "";
            URL = (credentials.getServerUrl() + "/player_api.php?username=" + credentials.getUsername() + "&password="
                    + credentials.getPassword() + "&action=get_short_epg&stream_id=" + params[0] + "&limit=50");
            Log.d("XCIPTV_TAG", "action=get_short_epg&stream_id=" + params[0] + "&limit=50");

            HttpFetcher httpFetcher = new HttpFetcher();
            response = httpFetcher.fetchText(URL);
            try {
                epgResponse = new JSONObject(response);
                // The epg_listings value is taken as text and parsed again, which works whether
                // the server sends an array or its JSON text.
                epgListings = new JSONArray(epgResponse.getString("epg_listings"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return params[1];
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        protected void onPostExecute(String channelName) {
            progressBar.setVisibility(View.INVISIBLE);
            // Read once: loadEpg starts the next channel's task, whose background thread replaces epgListings.
            boolean hasListings = epgListings.length() > 0;
            if (hasListings) {
                // Only the first channel with listings after a reset fixes the grid origin and
                // rebuilds the header, and the rebuild clears the previous rows.
                if (epgLoaded.equals("no")) {
                    epgLoaded = "yes";
                    try {
                        currentListing = epgListings.getJSONObject(0);
                        // dayStart is that channel's first listing start, converted from
                        // listingFormat into compactFormat.
                        Date startDay = listingFormat.parse(epgListings.getJSONObject(0).getString("start"));
                        dayStart = compactFormat.format(startDay);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    buildTimeHeader();
                }
                // Draws this channel's row and continues the chain.
                loadEpg("ab", channelName);
            }

            // A channel without listings takes no row and moves straight on to the next one,
            // ending the chain the same way loadEpg does.
            if (!hasListings) {
                Log.d("XCIPTV_TAG", "EPG Length  empty");
                if (channelIndex < channelBlockSize) {
                    channelIndex++;
                    try {
                        currentChannel = epgChannels.getJSONObject(channelIndex);
                        new EpgLoadTask().execute(currentChannel.getString("stream_id"), currentChannel.getString("name"));
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The chain has ended, as in loadEpg: the paging buttons are re-enabled.
                nextButton.setEnabled(true);
                backButton.setEnabled(true);
            } else {
                Log.d("XCIPTV_TAG", "EPG Length not empty");
            }
        }

    }
    /**
     * Fetches the live categories, keeps only those named in filterNames when filtering is on, and
     * fills categoryNames for the list. onPostExecute then selects the first category and shows
     * the list, which loads that category's streams.
     */
    private class CategoryListTask extends AsyncTask<Void, Void, Void> {
        String response = "";
        @Override
        protected Void doInBackground(Void... params) {
            categories = new JSONArray();
            String URL = credentials.getServerUrl() + "/player_api.php?username=" + credentials.getUsername() + "&password="
                    + credentials.getPassword() + "&action=get_live_categories";
            Log.d("XCIPTV_TAG", "action=get_live_categories");
            HttpFetcher httpFetcher = new HttpFetcher();
            response = httpFetcher.fetchText(URL);
            try {
                categories = new JSONArray(response);

                // filterStatus and filterNames come from FilterListTask, which starts this task
                // only after it finishes; without a filter answer every category is kept. Matching
                // is case-insensitive because both sides are uppercased.
                if("Yes".equals(filterStatus)){
                    // Kept entries are copied into maps of category_id, category_name and
                    // parent_id, then wrapped back into a JSONArray, so later code reads
                    // categories the same way whether or not it was filtered.
                    filteredCategories = new ArrayList<>();
                    for(int i=0; i<categories.length(); i++){
                        JSONObject jsonObject = categories.getJSONObject(i);
                        if(Arrays.asList(filterNames).contains(jsonObject.getString("category_name").toUpperCase())) {
                            HashMap<String, String> currentCategory = new HashMap<>();
                            currentCategory.put("category_id", jsonObject.getString("category_id"));
                            currentCategory.put("category_name", jsonObject.getString("category_name"));
                            currentCategory.put("parent_id", jsonObject.getString("parent_id"));
                            filteredCategories.add(currentCategory);
                        }
                    }
                    categories = new JSONArray(filteredCategories);
                }

                // Names are uppercased, and the labels keep the order of the categories array, so
                // a list position indexes both; the click handler relies on this.
                categoryNames = new String[categories.length()];
                for(int i=0; i<categories.length(); i++) {
                    try {
                        JSONObject jsonObject = categories.getJSONObject(i);
                        categoryNames[i] = jsonObject.getString("category_name").toUpperCase();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                    e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            progressBar.setVisibility(View.INVISIBLE);
            try {
                // With no categories, getJSONObject(0) throws and categoryName stays null, so
                // showCategoryList shows an empty list and loads no streams.
                categoryName = categories.getJSONObject(0).getString("category_name");
                Config.categoryName = categoryName;
                categoryId = categories.getJSONObject(0).getString("category_id");
                categoryNameView.setText(categoryName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            showCategoryList();
        }
    }

    /**
     * Fetches the live streams of categoryId into liveStreams, then builds epgChannels and starts
     * the EPG chain at its first channel.
     */
    private class StreamListTask extends AsyncTask<Void, Void, Void> {

        String response = "";

        @Override
        protected Void doInBackground(Void... params) {
            streamList = new ArrayList<>();
            liveStreams = new JSONArray();
            categoryName = categoryName.replaceAll(" ", "%20");
            String URL = credentials.getServerUrl() + "/player_api.php?username=" + credentials.getUsername() + "&password=" + credentials.getPassword() + "&action=get_live_streams&category_id=" + categoryId;
            Log.d("XCIPTV_TAG", "action=get_live_streams&category_id=" + categoryId);

            HttpFetcher httpFetcher = new HttpFetcher();
            response = httpFetcher.fetchText(URL);
            try {
                liveStreams = new JSONArray(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            progressBar.setVisibility(View.INVISIBLE);
            channelEntry = null;
            epgChannels = new JSONArray();
            for(int i=0; i < liveStreams.length(); i++){
                try {
                    JSONObject jsonObject = liveStreams.getJSONObject(i);

                    // org.json's getString returns the text "null" for a JSON null, so streams
                    // without an EPG channel id are dropped; a stream missing the key throws and
                    // is skipped as well.
                    if (!jsonObject.getString("epg_channel_id").equals("null") && jsonObject.getString("epg_channel_id")!=null) {
                        channelEntry = new JSONObject();
                        channelEntry.put("stream_id", jsonObject.getString("stream_id"));
                        channelEntry.put("name", jsonObject.getString("name"));
                        epgChannels.put(channelEntry);
                    }

                } catch (JSONException e) {
                        e.printStackTrace();
                }
            }


            currentChannel = null;
            currentChannel = new JSONObject();
            try {
                // The chain starts at index 0 with the block end as the caller left it, which is 4
                // on first load and after a category click.
                channelIndex = 0;
                // If no stream has an EPG id, this throws before the buttons are touched, and no
                // EPG task runs.
                currentChannel = epgChannels.getJSONObject(0);
                // As when paging, the paging buttons stay off until the chain ends.
                nextButton.setEnabled(false);
                backButton.setEnabled(false);
                new EpgLoadTask().execute(currentChannel.getString("stream_id"), currentChannel.getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the service at Config.apiKey for this customer's and app's live-category filter and
     * stores its status and uppercased category names. onPostExecute then starts CategoryListTask
     * every time, even when the request or the parsing failed.
     */
    private class FilterListTask extends AsyncTask<Void, Void, Void> {
        String response = "";
        @Override
        protected Void doInBackground(Void... params) {
            filters = new JSONArray();
            // The request carries the stored customerid and appid and the license key passed
            // through Config.md5Hex.
            String URL = Config.apiKey + "ApiIPTV.php?tag=gfilter&userid=" + prefs.getString("customerid", null) +
                "&aid=" + prefs.getString("appid", null) + "&l=" + Config.md5Hex(Config.licenseKey) + "&t=Live";
            Log.d("XCIPTV_TAG", URL);
            HttpFetcher httpFetcher = new HttpFetcher();;
            response = httpFetcher.fetchText(URL);
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(response);
                filterStatus = jsonObject.getString("status");
                filters = null;
                filters = new JSONArray(jsonObject.getString("filter"));
                filterNames = new String[filters.length()];
                for (int i = 0; i < filters.length(); i++) {
                    try {
                        JSONObject jsonObj = filters.getJSONObject(i);
                        // Filter names are uppercased so they match the uppercased category names.
                        filterNames[i] = jsonObj.getString("category").toUpperCase();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            progressBar.setVisibility(View.INVISIBLE);
            new CategoryListTask().execute();

        }
    }



    /**
     * Starts a background thread that wakes once a second and posts a runnable to the UI thread,
     * until it is interrupted. An interrupt during sleep lands in the empty catch and ends run.
     */
    private void startClock() {
        clockThread = new Thread() {
            @Override
            public void run() {
                try {
                    while (!isInterrupted()) {
                        Thread.sleep(1000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SimpleDateFormat sdf1 = new SimpleDateFormat("EEEE, d MMM yyyy");
                                SimpleDateFormat sdf2 = new SimpleDateFormat("hh:mm:ss aaa");
                            }
                        });
                    }
                } catch (InterruptedException e) {
                }
            }
        };
        clockThread.start();
    }

    /**
     * Rebuilds the time header from dayStart. It clears both holders, resets rowIndex, adds a CH
     * corner label, then adds 25 hourly labels, each screenWidth/4 wide and placed one after
     * another; e.g. for a dayStart of 18:00 the labels run from 18:00 to 18:00 the next day.
     */
    private void buildTimeHeader(){
        Date date = null;
        channelHolder.removeAllViews();
        rowIndex = 0;
        try {
            date = compactFormat.parse(dayStart);
            SimpleDateFormat fmt = new SimpleDateFormat("E HH:mm");
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int startPoint = 0;

            epgHolder.removeAllViews();

            TextView channel = new TextView(this.context);
            FrameLayout.LayoutParams cparams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            cparams.width = (screenHeight/6 - 5);
            cparams.setMargins(0, 0, 0, 0);
            channel.setLayoutParams(cparams);
            channel.setTextSize(15);
            channel.setPadding(0, dpToPx(5), 0, dpToPx(5));
            channel.setGravity(Gravity.CENTER);
            channel.setText("CH");
            channel.setBackgroundColor(Color.parseColor("#944804"));
            channelHolder.addView(channel);

            for (int i=0; i <= 24; i++) {
                TextView b = new TextView(this.context);
                if (i==0) {
                    // The first label shows dayStart itself, and each later one adds an hour.
                    cal.add(Calendar.HOUR, 0);
                } else {
                    cal.add(Calendar.HOUR, 1);
                }
                 FrameLayout.LayoutParams bparams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                );

                bparams.width = (screenWidth/4);

                bparams.setMargins(startPoint, 0, 0, 0);

                b.setGravity(Gravity.LEFT);
                b.setLayoutParams(bparams);

                b.setText(" | " + fmt.format(cal.getTime()));
                b.setBackgroundColor(Color.parseColor("#944804"));
                b.setTextSize(15);
                b.setPadding(0, dpToPx(5), 0, dpToPx(5));
                epgHolder.addView(b);
                startPoint+= (screenWidth/4);

                // After the loop, this holds the last label's time, dayStart plus 24 hours, which
                // loadEpg uses as its cut-off.
                slotTime = compactFormat.format(cal.getTime());

            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    /**
     * Binds categoryNames to the list. On a click, it reads the same position in categories,
     * resets the grid and block state and loads that category's streams.
     */
    public void showCategoryList() {
        ArrayAdapter<String> categoryArrayAdapter = new ArrayAdapter<>(context, R.layout.activity_epg_cat_time, R.id.txt_cat_name_epg, categoryNames);
        categoryListView.setAdapter(categoryArrayAdapter);

        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                selectedCategory = (String) categoryListView.getItemAtPosition(position);
                try {
                    categoryId = categories.getJSONObject(position).getString("category_id");
                    categoryName = categories.getJSONObject(position).getString("category_name");
                    Config.categoryName = categoryName;
                    categoryNameView.setText(categoryName);

                    // Resetting rowIndex, epgLoaded and the block to 0..4 makes the next chain
                    // build a fresh grid from its first channel.
                    channelHolder.removeAllViews();
                    epgHolder.removeAllViews();
                    rowIndex = 0;
                    epgLoaded = "no";
                    channelIndex = 0;
                    channelBlockSize = 4;
                    new StreamListTask().execute();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        categoryListView.requestFocus();
        // Loads streams for the default category chosen in CategoryListTask.onPostExecute, if
        // there is one.
        if (categoryName != null) {
            new StreamListTask().execute();
        }
    }


    /**
     * Forces a font scale of 1.0 and sets scaledDensity equal to density, so sp text sizes match
     * dp sizes whatever the system font setting is; e.g. at density 2.0, 12 sp becomes 24 px. The
     * passed Configuration is changed in place.
     */
    public void fixFontScale(Configuration config) {
        config.fontScale = (float) 1.0;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = config.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(config, metrics);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fixFontScale(getResources().getConfiguration());
        setContentView(R.layout.activity_epg);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The screen size in pixels, read once here, drives all the grid geometry.
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;

        prefs = context.getSharedPreferences(Config.bundleId, Context.MODE_PRIVATE);

        credentialsHelper = new AccountStore(this);
        credentials = credentialsHelper.getAccount();

        progressBar = (ProgressBar) findViewById(R.id.progress_bar_cu);
        categoryListView = (ListView) findViewById(R.id.listview_cat_cu);
        categoryNameView = (TextView) findViewById(R.id.txt_cat_name_cu);
        epgHolder = (FrameLayout) findViewById(R.id.layout_epg_holder_cu);
        channelHolder = (FrameLayout) findViewById(R.id.layout_channel_list_cu);
        categoryHolder = (FrameLayout) findViewById(R.id.layout_cat_view_main);
        epgContainer = (FrameLayout) findViewById(R.id.layout_epg_cu);

        // The category panel takes a quarter of the width, and the EPG area starts 10 dp to its
        // right and 80 dp down.
        FrameLayout.LayoutParams cparams = (FrameLayout.LayoutParams) categoryHolder.getLayoutParams();
        cparams.width = (screenWidth / 4);
        categoryHolder.setLayoutParams(cparams);

        FrameLayout.LayoutParams eparams = (FrameLayout.LayoutParams) epgContainer.getLayoutParams();
        eparams.setMargins( ((screenWidth/4) + dpToPx(10)), dpToPx(80), 0, 0);
        epgContainer.setLayoutParams(eparams);

        backButton = (Button) findViewById(R.id.btn_epg_back);
        nextButton = (Button) findViewById(R.id.btn_epg_next);

        compactFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        listingFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        progressBar.setVisibility(View.INVISIBLE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons stay disabled until the chain re-enables them, so clicks are
                // ignored while a block loads.
                backButton.setEnabled(false);
                nextButton.setEnabled(false);

                Log.d("XCIPTV_TAG", "------------channelList_len-------------" + String.valueOf(channelIndex));
                Log.d("XCIPTV_TAG", "------------channellist_block-------------" + String.valueOf(channelBlockSize));

                if(epgChannels.length() > 0) {
                    // Blocks start at multiples of five, so the previous block ends just before
                    // the current one starts, and begins four channels before its end.
                    channelBlockSize = channelBlockSize - channelBlockSize % 5 - 1;
                    // E.g. a block end of 9 gives 9 - 4 - 1 = 4, starting at 0, and a capped end
                    // of 12 gives 12 - 2 - 1 = 9, starting at 5.
                    channelIndex = channelBlockSize - 4;

                    // Going below the first block clamps to it, and the first block is reloaded.
                    if(channelBlockSize < 4) {
                        // From the first block, 4 - 4 - 1 = -1, so this clamp is what reloads it.
                        channelBlockSize = 4;
                        channelIndex = 0;
                    }

                    // Old rows are cleared only in buildTimeHeader, when a channel with listings
                    // arrives; if no channel in the block has listings, the old rows stay on
                    // screen.
                    rowIndex = 0;
                    epgLoaded = "no";
                    try {
                        currentChannel = epgChannels.getJSONObject(channelIndex);
                        new EpgLoadTask().execute(currentChannel.getString("stream_id"), currentChannel.getString("name"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // With no channels there is nothing to page, so the buttons are restored at
                    // once.
                    backButton.setEnabled(true);
                    nextButton.setEnabled(true);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backButton.setEnabled(false);
                nextButton.setEnabled(false);

                Log.d("XCIPTV_TAG", "------------channelList_len-------------" + String.valueOf(channelIndex));
                Log.d("XCIPTV_TAG", "------------channellist_block-------------" + String.valueOf(channelBlockSize));

                // Paging forward is allowed only while the block has not reached the end of
                // epgChannels. The block end grows by 5 and is capped at the last channel.
                if(epgChannels.length() > 0 && channelBlockSize < epgChannels.length() - 1) {

                    // E.g. with 13 channels the block end moves from 4 to 9, and the end after 9
                    // is capped at 12.
                    channelBlockSize = (channelBlockSize + 5 > epgChannels.length() - 1 ? epgChannels.length() - 1 : channelBlockSize + 5);

                    rowIndex = 0;
                    epgLoaded = "no";
                    // A completed chain leaves channelIndex equal to the old block end, so one
                    // step on is the new block's first channel, e.g. 9 becomes 10.
                    channelIndex++;
                    try {
                            currentChannel = epgChannels.getJSONObject(channelIndex);
                            new EpgLoadTask().execute(currentChannel.getString("stream_id"), currentChannel.getString("name"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    nextButton.setEnabled(true);
                    backButton.setEnabled(true);
                }
            }
        });

        // Loading starts with the filter, and each task starts the next one from its
        // onPostExecute.
        new FilterListTask().execute();
        startClock();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The clock started in onCreate runs until the screen is closed.
        clockThread.interrupt();
    }
}
