/*
 * Runs as a scheduled job: onStartJob hands off to startDownload, which loads the saved server
 * account and the last download time, then either ends the run or starts an EpgDownloadTask. The
 * task streams the guide from the account's xmltv.php endpoint to a file on a background thread.
 * Back on the main thread it records the new download time and ends the job. prefs, credentials
 * and jobParams are assigned in startDownload before the task starts and are read by the task, so
 * that order must hold.
 */
package com.synolix.tvstreamingpro.Util;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.synolix.tvstreamingpro.database.AccountStore;
import com.synolix.tvstreamingpro.database.LocalDbWriter;
import com.synolix.tvstreamingpro.model.ServerAccount;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;

/**
 * Scheduled job that saves the XMLTV guide to epg.xml. It skips the download unless more than 6
 * hours have passed since "epg_dl_time".
 */
public class EPGJobService extends JobService {

    SharedPreferences prefs;
    SimpleDateFormat dateFormat;
    private String currentTime;
    AccountStore accountStore = new AccountStore(this);
    LocalDbWriter dbWriter = new LocalDbWriter(this);
    ServerAccount credentials;
    /** The running job's parameters, handed back with jobFinished when the run ends. */
    private JobParameters jobParams;
    private boolean cancelled = false;
    /**
     * These arrays are static, so all instances share them, and doInBackground replaces both with
     * empty arrays on every download.
     */
    static JSONArray epgGroups;
    static JSONArray epgItems;

    private void startDownload(JobParameters params) {
        // The preferences file is named by the native bundle id; onPostExecute later writes
        // through this same field.
        prefs = getSharedPreferences(Config.bundleId, Context.MODE_PRIVATE);
        jobParams = params;
        credentials = accountStore.getAccount();
        if (credentials == null) {
            // Logged out: there is no server to download from, and the job stays scheduled.
            jobFinished(params, false);
            return;
        }
        if (prefs.contains("epg_dl_time")) {
            int hrs = 0;
            try {
                // Formatting now and parsing it back drops the milliseconds, so both dates share
                // the stored value's "MM/dd/yyyy HH:mm:ss" precision. If the stored time is later
                // than now, minutesBetween cannot parse "24:00" with this pattern and returns 0,
                // so the download is skipped. If the stored text does not parse, the exception
                // below leaves hrs at 0 with the same result.
                dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                currentTime = dateFormat.format(new Date());
                Date now = dateFormat.parse(currentTime);
                Date lastDownload = dateFormat.parse(prefs.getString("epg_dl_time", null));
                // hrs counts every whole hour, whole days included.
                hrs = Config.minutesBetween(lastDownload, now, dateFormat) / 60;
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Because hrs is in whole hours, 6 h 59 min gives 6 and skips the download, and 7 h
            // gives 7 and downloads.
            if (hrs > 6) {
                new EpgDownloadTask().execute();
            } else {
                Log.d("XCIPTV_TAG", "Skipping EPG Download. EPG Downloaded Less than 6 hrs ago.");
                jobFinished(params, false);
            }
        } else {
            new EpgDownloadTask().execute();
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d("XCIPTV_TAG", "Schedule Job started");
        startDownload(params);
        // Returning true tells the scheduler the job may still be running after this method returns;
        // each run ends with jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d("XCIPTV_TAG", "Schedule Job cancelled before completion");
        cancelled = true;
        // Returning true asks the scheduler to reschedule this job; the flag only records that the
        // stop happened.
        return true;
    }

    public class EpgDownloadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("XCIPTV_TAG", "Schedule Job DownloadEPGXML Started");

        }

        @Override
        protected String doInBackground(Void... params) {
            epgItems = new JSONArray();
            epgGroups = new JSONArray();
            // The username and password are added to the query string as they are, without URL
            // encoding.
            String result = "result", server = credentials.getServerUrl(), xmlURL = server + "/xmltv.php?username=" + credentials.getUsername() + "&password=" + credentials.getPassword();
            Log.d("XCIPTV_TAG", server + "/xmltv.php");
            try {

                URL chkurl = new URL(xmlURL);
                // This first connection is used only to read Content-Length, which is -1 when the
                // server does not send it; openStream below opens a second connection for the
                // body.
                URLConnection connection = chkurl.openConnection();
                connection.connect();
                int lengthOfFile = connection.getContentLength();
                InputStream isChk = chkurl.openStream();
                File chkDir = new File("/data/data/" + Config.bundleId);
                if (!chkDir.exists()) {
                    chkDir.mkdir();
                }
                // Every download overwrites epg.xml in the app's data directory, whose path is
                // built from the bundle id.
                OutputStream os = new FileOutputStream(chkDir + "/epg.xml");
                byte[] data = new byte[1024];
                long total = 0;
                int count;
                int progress = 0;
                while ((count = isChk.read(data)) != -1) {
                    total += count;
                    // This is the percentage received; for example, 51,200 of 512,000 bytes gives
                    // 10. progress keeps the last multiple of 10 reached.
                    int p = (int) (total * 100 / lengthOfFile);
                    if (p % 10 == 0 && progress != p) {
                        progress = p;
                    }
                    os.write(data, 0, count);
                }
                isChk.close();
                os.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // A null result tells onPostExecute that the download failed.
                result = null;
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String msg) {
            super.onPostExecute(msg);
            // msg is null when the download failed: no time is stored, so the next run tries again.
            if (msg != null) {
                dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                currentTime = dateFormat.format(new Date());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("epg_dl_time", currentTime);
                editor.apply();
                editor.commit();
                Log.d("XCIPTV_TAG", "Schedule Job DownloadEPGXML Completed");
            }
            Log.d("XCIPTV_TAG", "=-=-=-=-=-=Schudle Job finished=-=-=-=-=-=");
            // Passing false means the scheduler is not asked to retry this run, whether or not the
            // download succeeded.
            jobFinished(jobParams, false);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d("XCIPTV_TAG", "Schedule Job DownloadEPGXML Canceled");
        }
    }
}
