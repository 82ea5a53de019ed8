/*
 * Refreshes the live TV channel list, its categories and the XMLTV guide for the stored account,
 * using three background tasks that each start the next from their completion callback on the UI
 * thread. Live streams are fetched first, then live categories, and then the guide is streamed
 * into a file. A step that can't parse its reply or save the guide sets the shared failed flag,
 * and its completion callback shows the failure and stops the chain. The status field gates the
 * back button, and the download time goes into preferences only after the guide is saved, after
 * which the activity closes itself.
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
import com.synolix.tvstreamingpro.model.ServerAccount;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class UpdateLiveTVEPG extends Activity {

    /**
     * The activity itself; it opens the preferences and builds both database helpers.
     */
    Context context = this;
    /**
     * Gates onBackPressed. It becomes "no" when the streams step begins and returns to "yes" when
     * categories are saved, when the guide ends or when the guide is cancelled; after a failed
     * live step it stays "no", so only Close leaves the screen.
     */
    private String status = "yes";
    TextView tvStatusText, epgStatusText, infoText;
    com.synolix.tvstreamingpro.database.LocalDbWriter localDb;
    com.synolix.tvstreamingpro.database.AccountStore dbHelper;
    ServerAccount accountInfo;
    ArrayList<HashMap<String, String>> categoryList;
    /**
     * Holds the most recently parsed reply; the categories step replaces the streams array in it.
     */
    public JSONArray streamsJson;
    JSONArray channelsJson, epgJson;
    ProgressBar progressBar;
    Button cancelButton;
    SharedPreferences preferences;
    /**
     * Assigned only once live categories succeed, so it exists only after the live steps are done.
     */
    DownloadEpgTask epgTask = null;
    /** Set by a step whose reply can't be read or whose guide can't be saved. */
    private boolean failed = false;

    private void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    /** Ends the chain at a failed step: no later step runs, no download time is stored and the screen stays open. */
    private void showFailed(TextView statusText) {
        statusText.setText("Failed!");
        progressBar.setVisibility(View.INVISIBLE);
        infoText.setText("Update Failed! Please try again.");
        cancelButton.setText("Close");
        cancelButton.setEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // cancel(true) interrupts the guide task's thread and makes AsyncTask call onCancelled
        // instead of onPostExecute, so no download time is stored before the activity finishes.
        if(status.equals("yes")) {
            epgTask.cancel(true);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_livetv_epg);

        // The guide task writes the epg_dl_time value into this preferences file, which is named
        // by Config.bundleId.
        preferences = context.getSharedPreferences(Config.bundleId, Context.MODE_PRIVATE);
        dbHelper = new com.synolix.tvstreamingpro.database.AccountStore(context);
        localDb = new com.synolix.tvstreamingpro.database.LocalDbWriter(context);

        // Read once; its server URL, username and password build every request in the chain.
        accountInfo = dbHelper.getAccount();

        tvStatusText = (TextView) findViewById(R.id.txt_tv_status);
        epgStatusText = (TextView) findViewById(R.id.txt_epg_status);
        infoText = (TextView) findViewById(R.id.txt_info);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // The progress bar stays hidden and Close stays disabled at first; the first task's
        // onPreExecute shows the bar, and only success or showFailed enables the button again.
        progressBar.setVisibility(View.GONE);
        cancelButton.setEnabled(false);
        cancelButton.setText("Please Wait...");

        FetchLiveStreamsTask fetchLiveStreamsTask = new FetchLiveStreamsTask();
        // execute() runs onPreExecute right away on this UI thread and then runs the fetch on a
        // worker.
        fetchLiveStreamsTask.execute();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public class FetchLiveStreamsTask extends AsyncTask<Void, Void, Long> {
        /**
         * Runs on the worker thread: it empties both live tables, fetches get_live_streams, parses
         * the reply as a JSON array and stores it. Because the tables are emptied before the
         * request, a reply that fails to parse leaves them empty until a later run. The Long
         * result is always null.
         */
        protected Long fetchLiveStreams(Void... voids) {
            localDb.clearLiveStreams();
            localDb.clearLiveCategories();

            categoryList = new ArrayList<>();
            streamsJson = new JSONArray();

            String url = accountInfo.getServerUrl() + "/player_api.php?username=" + accountInfo.getUsername() + "&password=" + accountInfo.getPassword() + "&action=get_live_streams";
            // The logged URL leaves out the username and password that the request URL carries.
            Log.d("XCIPTV_TAG", accountInfo.getServerUrl() + "/player_api.php?action=get_live_streams");
            String responseText = new HttpFetcher().fetchText(url);
            try {
                streamsJson = new JSONArray(responseText);
                localDb.addLiveStreams(streamsJson);

            } catch (JSONException e) {
                e.printStackTrace();
                // Read back in onLiveStreamsComplete on the UI thread; AsyncTask makes writes in
                // doInBackground visible to onPostExecute.
                failed = true;
            }

            return null;
        }

        /**
         * Checks failed first, so a bad reply shows Failed! on the TV line and the categories step
         * never starts.
         */
        protected void onLiveStreamsComplete(Long result) {
            super.onPostExecute(result);
            if (failed) {
                showFailed(tvStatusText);
                return;
            }

            FetchLiveCategoriesTask fetchLiveCategoriesTask = new FetchLiveCategoriesTask();//--- After live streams completed. down live categories.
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
            tvStatusText.setText("Updating....");
            progressBar.setVisibility(View.VISIBLE);
            infoText.setText("Now Updating Live TV Channels. Please wait...");
            status = "no";
        }
    }

    private class FetchLiveCategoriesTask extends AsyncTask<Void, Void, Void> {

        /**
         * Same fetch, parse and store sequence as the streams step, for get_live_categories.
         */
        protected Void fetchLiveCategories(Void... voids) {

            categoryList = new ArrayList<>();
            streamsJson = new JSONArray();

            String url = accountInfo.getServerUrl() + "/player_api.php?username=" + accountInfo.getUsername() + "&password=" + accountInfo.getPassword() + "&action=get_live_categories";
            Log.d("XCIPTV_TAG", accountInfo.getServerUrl() + "/player_api.php?action=get_live_categories");
            String responseText = new HttpFetcher().fetchText(url);
            try {
                streamsJson = new JSONArray(responseText);
                localDb.addLiveCategories(streamsJson);

            } catch (JSONException e) {
                e.printStackTrace();
                failed = true;
            }

            return null;
        }

        protected void onLiveCategoriesComplete(Void result) {
            super.onPostExecute(result);
            if (failed) {
                showFailed(tvStatusText);
                return;
            }
            tvStatusText.setText("Completed!");
            showToast("Live TV Download Completed!");
            Log.d("XCIPTV_TAG", "-----Completed - All Live Streams added to Local Databse");
            // Reopens the back button just before the guide starts, so from now on back cancels
            // epgTask.
            status = "yes";

            // Kept in a field so that onBackPressed can cancel it.
            epgTask = new DownloadEpgTask();
            epgTask.execute();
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

    private class DownloadEpgTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            epgJson = null;
            epgJson = new JSONArray();
            channelsJson = null;
            channelsJson = new JSONArray();

            // The guide reply is copied byte for byte to a file rather than parsed.
            String url = accountInfo.getServerUrl() + "/xmltv.php?username=" + accountInfo.getUsername() + "&password=" + accountInfo.getPassword();
            Log.d("XCIPTV_TAG", accountInfo.getServerUrl() + "/xmltv.php");

            try {
                URL u = new URL(url);
                // The size comes from this connection's Content-Length; openStream below opens a
                // separate connection for the bytes.
                URLConnection uc = u.openConnection();
                uc.connect();
                int fileSize = uc.getContentLength(); //file size.
                InputStream is = u.openStream();
                final int BUFFER_SIZE = 1024; //bytes
                byte[] buffer = new byte[BUFFER_SIZE];

                File dataDir = new File("/data/data/" + Config.bundleId);
                if(!dataDir.exists()) {
                    dataDir.mkdir();
                }
                // FileOutputStream without append truncates the file, so each run replaces the
                // previous epg.xml.
                FileOutputStream fos = new FileOutputStream(dataDir + "/epg.xml");

                int read = 0;

                long total = 0;
                int progress = 0;
                int checkpoint = 0;

                while ((read = is.read(buffer)) != -1) {
                    total += read;
                    // total is a long so that total * 100 cannot overflow: a 30,000,000 byte guide
                    // reaches 3,000,000,000, which is beyond the int range. With fileSize 2,000,
                    // progress is 51 after a 1,024 byte read and 100 after the remaining 976.
                    progress = (int) (total * 100 / fileSize);
                    // checkpoint moves only when progress lands on a new multiple of ten; the same
                    // value repeated across reads leaves it unchanged.
                    if(progress%10 == 0) { //every 10%.
                        if(checkpoint != progress) {
                            checkpoint = progress;
                        }
                    }
                    // Only read bytes are written, since the last read usually fills less than the
                    // buffer.
                    fos.write(buffer, 0, read);

                }
                is.close();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Either catch marks the step failed, so onEpgComplete stops before storing a
                // time.
                failed = true;
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }

        /**
         * Runs on the UI thread; on success it shows completion, stores the time and then closes
         * the screen.
         */
        protected void onEpgComplete(Void result) {
            super.onPostExecute(result);
            if (failed) {
                showFailed(epgStatusText);
                return;
            }
            epgStatusText.setText("Completed!");
            showToast("TV Guide Download Completed!");
            progressBar.setVisibility(View.INVISIBLE);
            infoText.setText("All Contents have been Updated!");
            cancelButton.setText("Close");
            cancelButton.setEnabled(true);
            status = "yes";

            // The time is stored as text with month, day, year and 24-hour time, from the device
            // clock.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            Date resultDate = new Date(System.currentTimeMillis());
            String currentTimeText = sdf.format(resultDate);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("epg_dl_time", currentTimeText);
            // apply() queues an asynchronous write and commit() then writes synchronously before
            // finish().
            editor.apply();
            editor.commit();

            finish();
        }

        @Override
        protected void onCancelled() {

            // Runs after cancel(true) in place of onEpgComplete, so no time is stored and the
            // status lines are left as they were.
            Toast.makeText(getApplicationContext(), "asynctack cancelled.....", Toast.LENGTH_SHORT).show();
            cancelButton.setText("Close");
            cancelButton.setEnabled(true);
            status = "yes";
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            this.onEpgComplete(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            epgStatusText.setText("Updating...");
            infoText.setText("Now Updating TV Guide. Please wait...");
            showToast("TV Guide Download Started");
        }
    }
}
