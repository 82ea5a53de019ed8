/*
 * Runs the content refresh screen: onCreate loads the saved account and views, then starts the
 * first of seven AsyncTasks. Each task fetches one list from the server's player_api.php, or the
 * xmltv.php guide file, on a background thread and stores it through LocalDbWriter or a file; its
 * completion, on the main thread, starts the next. The tasks share the failed flag, the scratch
 * JSON fields and the status views, and one step runs at a time because each starts only from the
 * previous one's completion. Download times go to SharedPreferences.
 */
package com.synolix.tvstreamingpro.UpdateContents;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.synolix.tvstreamingpro.R;
import com.synolix.tvstreamingpro.Util.Config;
import com.synolix.tvstreamingpro.Util.HttpFetcher;
import com.synolix.tvstreamingpro.database.AccountStore;
import com.synolix.tvstreamingpro.database.LocalDbWriter;
import com.synolix.tvstreamingpro.model.ServerAccount;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Refreshes all cached content in a fixed chain in which each task's onPostExecute starts the
 * next: live streams, live categories, VOD streams, VOD categories, series, series categories,
 * then the EPG file. A step that fails ends the chain.
 */
public class UpdateContents extends Activity {
    Context ctx = this;
    /**
     * Loaded once in onCreate; every request URL is built from its server URL, username and
     * password.
     */
    ServerAccount account;
    AccountStore accountStore;
    LocalDbWriter dbWriter;
    TextView tvStatusText, vodStatusText, seriesStatusText, epgStatusText, infoText;
    SharedPreferences prefs;
    Button cancelBtn;
    ProgressBar progBar;

    /**
     * Only "yes" lets the back key act; onCreate sets "no" before the chain starts, and the series
     * categories and EPG steps set it back.
     */
    private String downloadState = "yes";
    /** Set by a step whose reply can't be read or whose guide can't be saved. */
    private boolean failed = false;
    JSONArray epgArray, tempArray;
    /**
     * Null until the series categories step completes and assigns it.
     */
    EpgDownloadTask epgTask = null;
    /**
     * Shared by every fetch step, which replaces it with the parsed reply; steps never overlap, so
     * one step never sees another's array.
     */
    public JSONArray categoryArray;
    ArrayList<HashMap<String, String>> categories;


    @Override
    public void onBackPressed() {
        // epgTask is assigned in the same main-thread call that sets downloadState to "yes", so it
        // is non-null here; cancelling a guide task that has already ended does nothing, so back
        // then just closes the screen.
        if (downloadState.equals("yes")) {
            epgTask.cancel(true);
            finish();
        }
    }

    private void showToast(String theToast) {
        Toast etoast = Toast.makeText(getApplicationContext(), theToast, Toast.LENGTH_LONG);
        etoast.show();
    }

    /** Ends the chain at a failed step: no later step runs and no download time is stored. */
    private void showFailed(TextView statusText) {
        statusText.setText("Failed!");
        progBar.setVisibility(View.INVISIBLE);
        infoText.setText("Update Failed! Please try again.");
        cancelBtn.setText("Close");
        cancelBtn.setEnabled(true);
    }


    /**
     * Sixth step: loads series categories, stores the series download time and starts the EPG
     * step.
     */
    private class SeriesCategoriesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            infoText.setText("Now Updating Sereis Categories. Please wait...");
        }

        @Override
        protected void onPostExecute(Void result) {
            onSeriesCategoriesDone(result);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return fetchSeriesCategories(params);
        }

        /**
         * super.onPostExecute is AsyncTask's empty default; the flag check comes first so a bad
         * reply ends the chain with the series row showing Failed.
         */
        protected void onSeriesCategoriesDone(Void result) {
            super.onPostExecute(result);
            if (failed) {
                showFailed(seriesStatusText);
                return;
            }
            seriesStatusText.setText("Completed!");
            showToast("Series Download Completed!");
            // From here the back key cancels the EPG task and closes the screen, even while the
            // guide is still downloading.
            downloadState = "yes";
            // Content download time
            String downloadTime = new SimpleDateFormat(
                    "MM/dd/yyyy HH:mm:ss").format(new Date());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("tvvodseries_dl_time", downloadTime);
            editor.apply();
            editor.commit();
            //--------- Start Epg Task ----------//
            epgTask = new EpgDownloadTask();
            epgTask.execute();
            Log.d("XCIPTV_TAG", "-----Completed - All VOD Streams added to Local Databse");
        }

        /**
         * Runs on the background thread: builds the get_series_categories request from the stored
         * account, fetches the reply as text, parses it as a JSON array and passes it to dbWriter.
         * A reply that is not a JSON array sets failed and skips the database write.
         */
        protected Void fetchSeriesCategories(Void... arg0) {
            categories = new ArrayList<HashMap<String, String>>();
            categoryArray = new JSONArray();
            String url = account.getServerUrl() + "/player_api.php?username=" + account.getUsername()
                    + "&password=" + account.getPassword() + "&action=get_series_categories";
            // The logged copy swaps the password for asterisks; the request itself still carries
            // it in the query string.
            Log.d("XCIPTV_TAG", url.replace("&password=" + account.getPassword(), "&password=***"));
            HttpFetcher sh = new HttpFetcher();
            // Making a request to url and getting response
            String jsonStr = sh.fetchText(url);

            try {
                categoryArray = new JSONArray(jsonStr);
                dbWriter.addSeriesCategories(categoryArray);

            } catch (final JSONException e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }
    }

    /**
     * Fifth step: the series list; its completion starts SeriesTask's successor,
     * SeriesCategoriesTask.
     */
    private class SeriesTask extends AsyncTask<Void, Void, Long> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            seriesStatusText.setText("Updating...");
            infoText.setText("Now Updating Series. Please wait...");
        }

        @Override
        protected void onPostExecute(Long result) {
            onSeriesDone(result);
        }

        @Override
        protected Long doInBackground(Void... params) {
            return fetchSeries(params);
        }

        protected void onSeriesDone(Long result) {
            super.onPostExecute(result);
            // A failed series step leaves the series row showing Failed, and series categories are
            // never fetched.
            if (failed) {
                showFailed(seriesStatusText);
                return;
            }
            Log.d("XCIPTV_TAG", "-----Completed - All Series Categoires added to Local Databse");
            new SeriesCategoriesTask().execute();
        }

        /**
         * Same request and parse pattern as the other steps, with action get_series; the Long
         * result is always null and the completion handler ignores it.
         */
        protected Long fetchSeries(Void... arg0) {
            categories = new ArrayList<HashMap<String, String>>();
            categoryArray = new JSONArray();
            String url = account.getServerUrl() + "/player_api.php?username=" + account.getUsername()
                    + "&password=" + account.getPassword() + "&action=get_series";
            Log.d("XCIPTV_TAG", url.replace("&password=" + account.getPassword(), "&password=***"));
            HttpFetcher sh = new HttpFetcher();
            // Making a request to url and getting response
            String jsonStr = sh.fetchText(url);

            try {
                categoryArray = new JSONArray(jsonStr);
                dbWriter.addSeries(categoryArray);

            } catch (final JSONException e) {
                e.printStackTrace();
                failed = true;
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Fourth step: VOD categories; on success it marks the VOD row completed and starts
     * SeriesTask.
     */
    private class VodCategoriesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            infoText.setText("Now Updating VOD Categories. Please wait...");
        }

        @Override
        protected void onPostExecute(Void result) {
            onVodCategoriesDone(result);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return fetchVodCategories(params);
        }

        protected void onVodCategoriesDone(Void result) {
            super.onPostExecute(result);
            if (failed) {
                showFailed(vodStatusText);
                return;
            }
            // execute runs SeriesTask's onPreExecute at once on this thread, so the series row
            // shows Updating before the VOD row shows Completed.
            new SeriesTask().execute();
            vodStatusText.setText("Completed!");
            Log.d("XCIPTV_TAG", "-----Completed - All VOD Categoires added to Local Databse");
        }

        protected Void fetchVodCategories(Void... arg0) {
            categories = new ArrayList<HashMap<String, String>>();
            categoryArray = new JSONArray();
            String url = account.getServerUrl() + "/player_api.php?username=" + account.getUsername()
                    + "&password=" + account.getPassword() + "&action=get_vod_categories";
            Log.d("XCIPTV_TAG", url.replace("&password=" + account.getPassword(), "&password=***"));
            HttpFetcher sh = new HttpFetcher();
            // Making a request to url and getting response
            String jsonStr = sh.fetchText(url);

            try {
                categoryArray = new JSONArray(jsonStr);
                dbWriter.addVodCategories(categoryArray);

            } catch (final JSONException e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }
    }

    /**
     * Third step: VOD streams; the VOD row is marked completed only after the VOD categories step.
     */
    private class VodStreamsTask extends AsyncTask<Void, Void, Long> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            vodStatusText.setText("Updating...");
            infoText.setText("Now Updating VODs. Please wait...");
        }

        @Override
        protected void onPostExecute(Long result) {
            onVodStreamsDone(result);
        }

        @Override
        protected Long doInBackground(Void... params) {
            return fetchVodStreams(params);
        }

        /**
         * Failure stops before VodCategoriesTask, so the VOD row shows Failed instead of Updating.
         */
        protected void onVodStreamsDone(Long result) {
            super.onPostExecute(result);
            if (failed) {
                showFailed(vodStatusText);
                return;
            }
            new VodCategoriesTask().execute();
            Log.d("XCIPTV_TAG", "-----Completed - All VOD Streams added to Local Databse");
        }

        protected Long fetchVodStreams(Void... arg0) {
            categories = new ArrayList<HashMap<String, String>>();
            categoryArray = new JSONArray();
            String url = account.getServerUrl() + "/player_api.php?username=" + account.getUsername()
                    + "&password=" + account.getPassword() + "&action=get_vod_streams";
            Log.d("XCIPTV_TAG", url.replace("&password=" + account.getPassword(), "&password=***"));
            HttpFetcher sh = new HttpFetcher();
            // Making a request to url and getting response
            String jsonStr = sh.fetchText(url);

            try {
                categoryArray = new JSONArray(jsonStr);
                dbWriter.addVodStreams(categoryArray);

            } catch (final JSONException e) {
                e.printStackTrace();
                failed = true;
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Second step: live categories, started by LiveStreamsTask; success starts VodStreamsTask.
     */
    private class LiveCategoriesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            infoText.setText("Now Updating Live TV Categories. Please wait...");
        }

        @Override
        protected void onPostExecute(Void result) {
            onLiveCategoriesDone(result);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return fetchLiveCategories(params);
        }

        /**
         * On failure the live row, already marked Completed by the streams step, is overwritten
         * with Failed.
         */
        protected void onLiveCategoriesDone(Void result) {
            super.onPostExecute(result);
            if (failed) {
                showFailed(tvStatusText);
                return;
            }
            Log.d("XCIPTV_TAG", "-----Completed - TV Categories added to Local Databse");
            new VodStreamsTask().execute();
        }

        protected Void fetchLiveCategories(Void... arg0) {
            categories = new ArrayList<HashMap<String, String>>();
            categoryArray = new JSONArray();
            String url = account.getServerUrl() + "/player_api.php?username=" + account.getUsername()
                    + "&password=" + account.getPassword() + "&action=get_live_categories";
            Log.d("XCIPTV_TAG", url.replace("&password=" + account.getPassword(), "&password=***"));
            HttpFetcher sh = new HttpFetcher();
            // Making a request to url and getting response
            String jsonStr = sh.fetchText(url);

            try {
                categoryArray = new JSONArray(jsonStr);
                dbWriter.addLiveCategories(categoryArray);

            } catch (final JSONException e) {
                e.printStackTrace();
                failed = true;
            }

            return null;
        }
    }

    /**
     * Last step: streams the xmltv.php guide to a file instead of the database, then enables Close
     * and stores epg_dl_time.
     */
    private class EpgDownloadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            epgStatusText.setText("Updating...");
            infoText.setText("Now Updating TV Guide. Please wait...");
            showToast("TV Guide Download Started");
        }

        @Override
        protected void onPostExecute(Void result) {
            showEpgResult(result);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return downloadEpg(params);
        }

        /**
         * Along with showFailed, this is the only place that re-enables the button, so it stays
         * disabled until the guide finishes or a step fails.
         */
        protected void showEpgResult(Void result) {
            super.onPostExecute(result);
            if (failed) {
                showFailed(epgStatusText);
                return;
            }
            epgStatusText.setText("Completed!");
            showToast("TV Guide Download Completed!");
            progBar.setVisibility(View.INVISIBLE);
            infoText.setText("All Contents have been Updated!");
            cancelBtn.setText("Close");
            cancelBtn.setEnabled(true);
            downloadState = "yes";
            String downloadTime = new SimpleDateFormat(
                    "MM/dd/yyyy HH:mm:ss").format(new Date());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("epg_dl_time", downloadTime);
            editor.apply();
            editor.commit();
        }

        /**
         * Runs on the background thread. The URL is opened twice: the first connection only
         * supplies the content length, and openStream makes a second request whose bytes are
         * copied in chunks of up to 1024 bytes to epg.xml in the directory named by
         * Config.bundleId under /data/data, replacing any earlier file.
         */
        protected Void downloadEpg(Void... params) {
            tempArray = null;
            tempArray = new JSONArray();

            epgArray = null;
            epgArray = new JSONArray();

            String epgUrl = account.getServerUrl() + "/xmltv.php?username=" + account.getUsername() + "&password=" + account.getPassword();

            Log.d("XCIPTV_TAG", epgUrl.replace("&password=" + account.getPassword(), "&password=***"));


            int count;
            try {
                URL url = new URL(epgUrl);
                URLConnection connection = url.openConnection();
                connection.connect();
                // getting file length
                int lengthOfFile = connection.getContentLength();

                // input stream to read file
                InputStream input = url.openStream();

                // Output stream to write file
                File file = new File("/data/data/" + Config.bundleId);
                // mkdir creates only this last level; if it is missing afterwards, opening the
                // output throws FileNotFoundException and the step is marked failed.
                if (!file.exists()) {
                    file.mkdir();
                }

                FileOutputStream output = new FileOutputStream(file + "/epg.xml");

                byte data[] = new byte[1024];

                long total = 0;
                int progress = 0;
                int prevProgress = 0;
                // read returns -1 only at end of stream; a read can return fewer than 1024 bytes,
                // so only the first count bytes are written.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // progress in percent, tracked in steps of 10
                    progress = (int) (total * 100 / lengthOfFile);
                    if (progress % 10 == 0 && prevProgress != progress) {
                        prevProgress = progress;
                    }
                    // writing data to file
                    output.write(data, 0, count);
                }

                // closing streams
                input.close();
                output.close();

            } catch (MalformedURLException e1) {
                e1.printStackTrace();
                failed = true;
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                failed = true;
            } catch (IOException e1) {
                e1.printStackTrace();
                failed = true;
            }
            return null;
        }
    }

    /**
     * First step. Its onPreExecute runs on the main thread inside execute and clears all stored
     * content and categories, so after a later failure the database holds only the lists of the
     * steps that completed.
     */
    public class LiveStreamsTask extends AsyncTask<Void, Void, Long> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dbWriter.clearContent();
            dbWriter.clearCategories();
            tvStatusText.setText("Updating....");
            progBar.setVisibility(View.VISIBLE);
            infoText.setText("Now Updating Live TV Channels. Please wait...");
        }


        @Override
        protected Long doInBackground(Void... params) {
            return fetchLiveStreams(params);
        }

        /**
         * Fetches get_live_streams like the other list steps; a reply that is not a JSON array
         * sets failed and leaves the cleared live tables empty.
         */
        protected Long fetchLiveStreams(Void... arg0) {
            categories = new ArrayList<HashMap<String, String>>();
            categoryArray = new JSONArray();
            String url = account.getServerUrl() + "/player_api.php?username=" + account.getUsername()
                    + "&password=" + account.getPassword() + "&action=get_live_streams";
            Log.d("XCIPTV_TAG", url.replace("&password=" + account.getPassword(), "&password=***"));
            HttpFetcher sh = new HttpFetcher();
            // Making a request to url and getting response
            String jsonStr = sh.fetchText(url);

            try {
                categoryArray = new JSONArray(jsonStr);
                dbWriter.addLiveStreams(categoryArray);

            } catch (final JSONException e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }

        protected void onLiveStreamsDone(Long result) {
            super.onPostExecute(result);
            if (failed) {
                showFailed(tvStatusText);
                return;
            }
            tvStatusText.setText("Completed!");
            Log.d("XCIPTV_TAG", "-----Completed - All Live Streams added to Local Databse");
            new LiveCategoriesTask().execute();
        }


        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Long result) {
            onLiveStreamsDone(result);
        }

    }

    /**
     * Everything a step reads must be set before execute, since LiveStreamsTask's onPreExecute
     * runs inside that call and uses dbWriter, the status views and progBar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_contents);
        // The same preferences file receives the two download-time keys written by the series
        // categories and EPG steps.
        prefs = ctx.getSharedPreferences(Config.bundleId, MODE_PRIVATE);
        accountStore = new AccountStore(ctx);
        dbWriter = new LocalDbWriter(ctx);
        account = accountStore.getAccount();
        tvStatusText = findViewById(R.id.txt_tv_status);
        vodStatusText = findViewById(R.id.txt_vod_status);
        seriesStatusText = findViewById(R.id.txt_series_status);
        epgStatusText = findViewById(R.id.txt_epg_status);
        infoText = findViewById(R.id.txt_info);
        cancelBtn = findViewById(R.id.btn_cancel);
        progBar = findViewById(R.id.progressBar);
        // Made visible by LiveStreamsTask's onPreExecute when the chain starts, and hidden again
        // at the end or on failure.
        progBar.setVisibility(View.GONE);
        downloadState = "no";
        // Stays disabled until the EPG step or a failed step re-enables it as "Close".
        cancelBtn.setEnabled(false);
        cancelBtn.setText("Please Wait...");
        //--------- Start Download ----------//
        new LiveStreamsTask().execute();
        // Registered after the chain starts; a click can only arrive once the button has been
        // re-enabled as Close.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
