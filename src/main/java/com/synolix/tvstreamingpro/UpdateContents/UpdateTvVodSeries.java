/*
 * Refreshes all account content into the local database with six background tasks run in turn:
 * live streams, live categories, VOD streams, VOD categories, series and series categories. Each
 * task fetches one player_api.php action, parses the reply as a JSON array and hands it to the
 * matching LocalDbWriter add method. Its completion callback on the UI thread then starts the next
 * task. Content is cleared once, before the first fetch. A reply that can't be parsed sets the
 * shared failed flag; the next completion callback shows the failure on that section's status line
 * and no later step runs; after the last step the activity finishes itself.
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

import com.synolix.tvstreamingpro.R;
import com.synolix.tvstreamingpro.Util.Config;
import com.synolix.tvstreamingpro.Util.HttpFetcher;
import com.synolix.tvstreamingpro.model.ServerAccount;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class UpdateTvVodSeries extends Activity {

    /**
     * The activity itself; it opens the preferences and builds both database helpers.
     */
    Context context = this;
    private String status = "yes";
    TextView tvStatusText, vodStatusText, seriesStatusText, infoText;
    com.synolix.tvstreamingpro.database.LocalDbWriter localDb;
    com.synolix.tvstreamingpro.database.AccountStore dbHelper;
    ServerAccount accountInfo;
    ArrayList<HashMap<String, String>> categoryList;
    /**
     * Each step reassigns this to its own parsed reply; no step reads an earlier step's value.
     */
    public JSONArray jsonResult;
    ProgressBar progressBar;
    Button cancelButton;
    SharedPreferences preferences;
    /** Set by a step whose reply can't be read. */
    private boolean failed = false;

    @Override
    public void onBackPressed() {
        // Back closes the screen only while status is "yes"; the task in flight is not cancelled
        // here.
        if(status.equals("yes")) {
            finish();
        }
    }

    /** Ends the chain at a failed step: no later step runs and the screen stays open. */
    private void showFailed(TextView statusText) {
        statusText.setText("Failed!");
        // Uses GONE, matching onCreate and the success path, so the bar takes no space after a
        // failure.
        progressBar.setVisibility(View.GONE);
        infoText.setText("Update Failed! Please try again.");
        cancelButton.setText("Close");
        cancelButton.setEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_tv_vods_series);

        // Preferences are opened under the Config.bundleId name.
        preferences = context.getSharedPreferences(Config.bundleId, Context.MODE_PRIVATE);
        dbHelper = new com.synolix.tvstreamingpro.database.AccountStore(context);
        localDb = new com.synolix.tvstreamingpro.database.LocalDbWriter(context);

        // Read once; its server URL, username and password build all six request URLs.
        accountInfo = dbHelper.getAccount();

        tvStatusText = (TextView) findViewById(R.id.txt_tv_status);
        vodStatusText = (TextView) findViewById(R.id.txt_vod_status);
        seriesStatusText = (TextView) findViewById(R.id.txt_series_status);
        infoText = (TextView) findViewById(R.id.txt_info);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // The bar stays hidden and Close stays disabled until the first task's onPreExecute shows
        // the bar; Close comes back only at the end or through showFailed.
        progressBar.setVisibility(View.GONE);
        cancelButton.setEnabled(false);
        cancelButton.setText("Please Wait...");

        FetchLiveStreamsTask fetchLiveStreamsTask = new FetchLiveStreamsTask();
        // The whole chain starts from this one call; every later task is started from the
        // onPostExecute of the task before it.
        fetchLiveStreamsTask.execute();

        // finish() on Close does not stop a task that is still running.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public class FetchLiveStreamsTask extends AsyncTask<Void, Void, Long> {
        /**
         * Runs on the worker thread: it fetches get_live_streams, parses the reply as a JSON array
         * and passes it to addLiveStreams. A reply that fails to parse only sets failed, and the
         * Long result is always null.
         */
        protected Long fetchLiveStreams(Void... voids) {
            categoryList = new ArrayList<>();
            jsonResult = new JSONArray();
            String url = accountInfo.getServerUrl() + "/player_api.php?username=" + accountInfo.getUsername() + "&password=" + accountInfo.getPassword() + "&action=get_live_streams";
			// The logged URL leaves out the username and password that the request URL carries.
			Log.d("XCIPTV_TAG", accountInfo.getServerUrl() + "/player_api.php?action=get_live_streams");
            String responseText = new HttpFetcher().fetchText(url);
            try {
                jsonResult = new JSONArray(responseText);
                localDb.addLiveStreams(jsonResult);

            } catch (JSONException e) {
                e.printStackTrace();
                // Written on the worker and read in onPostExecute on the UI thread; AsyncTask
                // makes that write visible there.
                failed = true;
            }

            return null;
        }

        /**
         * Checks failed before anything else, so a bad reply stops the chain here with Failed! on
         * the TV line.
         */
        protected void onLiveStreamsComplete(Long result) {
            super.onPostExecute(result);
            if (failed) {
                showFailed(tvStatusText);
                return;
            }

            tvStatusText.setText("Completed!");
            Log.d("XCIPTV_TAG", "-----Completed - All Live Streams added to Local Databse");
            FetchLiveCategoriesTask fetchLiveCategoriesTask = new FetchLiveCategoriesTask();//--- after Live streams completed. down live category.
            fetchLiveCategoriesTask.execute();
        }

        @Override
        protected Long doInBackground(Void... voids) {

            return fetchLiveStreams(voids);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Long aLong) {
            this.onLiveStreamsComplete(aLong);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // clearContent runs here on the UI thread, once, before the first fetch; no later step
            // clears anything, they only add. If a step fails, the sections it and later steps
            // would fill stay empty until the next run.
            localDb.clearContent();
            tvStatusText.setText("Updating....");
            progressBar.setVisibility(View.VISIBLE);
            infoText.setText("Now Updating Live TV Channels. Please wait...");
        }
    }

    private class FetchLiveCategoriesTask extends AsyncTask<Void, Void, Void> {

        /**
         * Same fetch, parse and store sequence as the streams step, for get_live_categories into
         * addLiveCategories.
         */
        protected Void fetchLiveCategories(Void... voids) {
            categoryList = new ArrayList<>();
            jsonResult = new JSONArray();
            String url = accountInfo.getServerUrl() + "/player_api.php?username=" + accountInfo.getUsername() + "&password=" + accountInfo.getPassword() + "&action=get_live_categories";
			Log.d("XCIPTV_TAG", accountInfo.getServerUrl() + "/player_api.php?action=get_live_categories");
            String responseText = new HttpFetcher().fetchText(url);
            try {
                jsonResult = new JSONArray(responseText);
                localDb.addLiveCategories(jsonResult);

            } catch (JSONException e) {
                e.printStackTrace();
                failed = true;
            }

            return null;
        }

        protected void onLiveCategoriesComplete(Void result) {
            super.onPostExecute(result);
            // A failure here is shown on the TV line, which already reads Completed! from the
            // streams step.
            if (failed) {
                showFailed(tvStatusText);
                return;
            }
			Log.d("XCIPTV_TAG", "-----Completed - TV Categories added to Local Databse");
            // execute() runs the VOD task's onPreExecute immediately on this thread, so the VOD
            // line shows Updating... before this method returns.
            FetchVodStreamsTask fetchVodStreamsTask = new FetchVodStreamsTask();//--- after live categories completed. down VOD streams.
            fetchVodStreamsTask.execute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            return fetchLiveCategories(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            this.onLiveCategoriesComplete(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            infoText.setText("Now Updating Live TV Categories. Please wait...");
        }
    }

    private class FetchVodStreamsTask extends AsyncTask<Void, Void, Long> {

        /**
         * Fetches get_vod_streams into addVodStreams; a failure is reported on the VOD line by
         * onVodStreamsComplete.
         */
        protected Long fetchVodStreams(Void... voids) {
            categoryList = new ArrayList<>();
            jsonResult = new JSONArray();
            String url = accountInfo.getServerUrl() + "/player_api.php?username=" + accountInfo.getUsername() + "&password=" + accountInfo.getPassword() + "&action=get_vod_streams";
			Log.d("XCIPTV_TAG", accountInfo.getServerUrl() + "/player_api.php?action=get_vod_streams");
            String responseText = new HttpFetcher().fetchText(url);
            try {
                jsonResult = new JSONArray(responseText);
                localDb.addVodStreams(jsonResult);

            } catch (JSONException e) {
                e.printStackTrace();
                failed = true;
            }

            return null;
        }

        protected void onVodStreamsComplete(Long result) {
            super.onPostExecute(result);
            if (failed) {
                showFailed(vodStatusText);
                return;
            }
            // The next task starts before the log line below is written, but its fetch runs on a
            // worker, so the log still comes first in practice only if the worker is slower.
            FetchVodCategoriesTask fetchVodCategoriesTask = new FetchVodCategoriesTask();//--- after VOD streams completed. down VOD categories.
            fetchVodCategoriesTask.execute();
			Log.d("XCIPTV_TAG", "-----Completed - All VOD Streams added to Local Databse");
        }

        @Override
        protected Long doInBackground(Void... voids) {

            return fetchVodStreams(voids);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Long aLong) {
            this.onVodStreamsComplete(aLong);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            vodStatusText.setText("Updating...");
            infoText.setText("Now Updating VODs. Please wait...");
        }
    }

    private class FetchVodCategoriesTask extends AsyncTask<Void, Void, Void> {

        /**
         * Fetches get_vod_categories into addVodCategories; its failure is also shown on the VOD
         * line.
         */
        protected Void fetchVodCategories(Void... voids) {
            categoryList = new ArrayList<>();
            jsonResult = new JSONArray();
            String url = accountInfo.getServerUrl() + "/player_api.php?username=" + accountInfo.getUsername() + "&password=" + accountInfo.getPassword() + "&action=get_vod_categories";
			Log.d("XCIPTV_TAG", accountInfo.getServerUrl() + "/player_api.php?action=get_vod_categories");
            String responseText = new HttpFetcher().fetchText(url);
            try {
                jsonResult = new JSONArray(responseText);
                localDb.addVodCategories(jsonResult);

            } catch (JSONException e) {
                e.printStackTrace();
                failed = true;
            }

            return null;
        }

        protected void onVodCategoriesComplete(Void result) {
            super.onPostExecute(result);
            if (failed) {
                showFailed(vodStatusText);
                return;
            }

            // The series task's onPreExecute runs inside execute(), so the series line reads
            // Updating... before the VOD line is set to Completed! just below; both happen in the
            // same UI pass.
            FetchSeriesTask fetchSeriesTask = new FetchSeriesTask();//--- After VOD Categories Completed. Series Start
            fetchSeriesTask.execute();
            vodStatusText.setText("Completed!");
			Log.d("XCIPTV_TAG", "-----Completed - All VOD Categoires added to Local Databse");
        }

        @Override
        protected Void doInBackground(Void... voids) {

            return fetchVodCategories(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            this.onVodCategoriesComplete(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            infoText.setText("Now Updating VOD Categories. Please wait...");
        }
    }

    private class FetchSeriesTask extends AsyncTask<Void, Void, Long> {

        /**
         * Fetches get_series into addSeries; a failure is shown on the series line.
         */
        protected Long fetchSeries(Void... voids) {
            categoryList = new ArrayList<>();
            jsonResult = new JSONArray();
            String url = accountInfo.getServerUrl() + "/player_api.php?username=" + accountInfo.getUsername() + "&password=" + accountInfo.getPassword() + "&action=get_series";
			Log.d("XCIPTV_TAG", accountInfo.getServerUrl() + "/player_api.php?action=get_series");
            String responseText = new HttpFetcher().fetchText(url);
            try {
                jsonResult = new JSONArray(responseText);
                localDb.addSeries(jsonResult);

            } catch (JSONException e) {
                e.printStackTrace();
                failed = true;
            }

            return null;
        }

        protected void onSeriesComplete(Long result) {
            super.onPostExecute(result);
            if (failed) {
                showFailed(seriesStatusText);
                return;
            }

			Log.d("XCIPTV_TAG", "-----Completed - All Series Categoires added to Local Databse");
            // This task is the last in the chain; only its callback finishes the activity.
            FetchSeriesCategoriesTask fetchSeriesCategoriesTask = new FetchSeriesCategoriesTask();//--- After Series Completed. Series Categories start
            fetchSeriesCategoriesTask.execute();
        }

        @Override
        protected Long doInBackground(Void... voids) {

            return fetchSeries(voids);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Long aLong) {
            this.onSeriesComplete(aLong);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            seriesStatusText.setText("Updating...");
            infoText.setText("Now Updating Series. Please wait...");
        }
    }

    private class FetchSeriesCategoriesTask extends AsyncTask<Void, Void, Void> {

        /**
         * Fetches get_series_categories into addSeriesCategories; a failure is again shown on the
         * series line.
         */
        protected Void fetchSeriesCategories(Void... voids) {
            categoryList = new ArrayList<>();
            jsonResult = new JSONArray();
            String url = accountInfo.getServerUrl() + "/player_api.php?username=" + accountInfo.getUsername() + "&password=" + accountInfo.getPassword() + "&action=get_series_categories";
			Log.d("XCIPTV_TAG", accountInfo.getServerUrl() + "/player_api.php?action=get_series_categories");
            String responseText = new HttpFetcher().fetchText(url);
            try {
                jsonResult = new JSONArray(responseText);
                localDb.addSeriesCategories(jsonResult);

            } catch (JSONException e) {
                e.printStackTrace();
                failed = true;
            }

            return null;
        }

        /**
         * Runs on the UI thread; success sets the final status, text and button state, and then
         * closes the screen.
         */
        protected void onSeriesCategoriesComplete(Void result) {
            super.onPostExecute(result);
            if (failed) {
                showFailed(seriesStatusText);
                return;
            }

            seriesStatusText.setText("Completed!");
            progressBar.setVisibility(View.GONE);
            infoText.setText("All Contents have been Updated!");
            cancelButton.setText("Close");
            cancelButton.setEnabled(true);
            status = "yes";
            // finish() closes the screen right away, so the Close label and enabled button set
            // above show only until the activity is gone.
            finish();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            return fetchSeriesCategories(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            this.onSeriesCategoriesComplete(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            infoText.setText("Now Updating Sereis Categories. Please wait...");
        }
    }
}
