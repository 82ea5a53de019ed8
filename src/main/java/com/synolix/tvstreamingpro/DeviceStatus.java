/*
 * Shows the support contact details kept in shared preferences and lets the user re-check the
 * device license from a refresh button. Each press starts a background task that fetches a JSON
 * reply and stores the success flag, status and app object in the activity's fields. Back on the
 * UI thread, the task either saves the portal value and opens the splash screen, or shows an
 * alert. The result handling only reads those fields, so it depends on the fetch step having set
 * them first.
 */
package com.synolix.tvstreamingpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synolix.tvstreamingpro.Util.Config;
import com.synolix.tvstreamingpro.Util.HttpFetcher;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStatus extends Activity {

    Context context = this;
    public String licenseSuccess;
    public String licenseStatus;
    public String mac;
    TextView supportEmailView;
    TextView supportPhoneView;
    ProgressBar progressBar;
    ImageButton refreshButton;
    SharedPreferences prefs;
    JSONObject response;
    JSONObject appInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_stats);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.INVISIBLE);
        // The preferences file is named by Config.bundleId, and the same file is reopened when the
        // portal is saved.
        prefs = context.getSharedPreferences(Config.bundleId, Context.MODE_PRIVATE);
        mac = prefs.getString("MAC", null);
        supportEmailView = (TextView)findViewById(R.id.txt_email_ds);
        supportPhoneView = (TextView)findViewById(R.id.txt_phone_ds);
        // If a key is absent, getString returns null and the view is shown empty.
        supportEmailView.setText(prefs.getString("support_email", null));
        supportPhoneView.setText(prefs.getString("support_phone", null));
        refreshButton = (ImageButton)findViewById(R.id.btn_refresh_ds);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An AsyncTask instance can run only once, so every press creates a new one.
                new LicenseTask().execute();
            }
        });
        // Focusing the button lets a remote's select key trigger a refresh straight away.
        refreshButton.requestFocus();
    }

    // Fetches the license state from the server and continues to the splash screen when it is active.
    private class LicenseTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner stays visible until onPostExecute hides it.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The license key is hashed with md5Hex before it is placed in the l query parameter.
            String license_url = Config.apiKey + "ApiIPTV.php?tag=lic&l=" + Config.md5Hex(Config.licenseKey);
            Log.d("Get License URL: ",license_url);
            HttpFetcher sh = new HttpFetcher();
            String licInfo = sh.fetchText(license_url);
            try {
                response = new JSONObject(licInfo);
                licenseSuccess = response.getString("success");
                // The "app" member is read as a string and then parsed as its own object. If any
                // key is missing, the catch leaves the fields with their earlier values, which are
                // null on the first press.
                appInfo = new JSONObject(response.getString("app"));
                licenseStatus = appInfo.getString("status");

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.INVISIBLE);
            // Both values must match exactly. For example, success "1" with status "Expired" leads
            // to the alert. Calling equals on the literals keeps null fields from throwing.
            if ("1".equals(licenseSuccess) && "Active".equals(licenseStatus)) {
                Log.d("XCIPTV_TAG", "------Valid License-----");

                prefs = context.getSharedPreferences(Config.bundleId, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                try {
                    // A missing portal key only skips the save, and navigation still goes ahead.
                    editor.putString("portal", appInfo.getString("portal"));
                    editor.commit();
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                Log.d("XCIPTV_TAG", "------Invalid License-----");
                Intent mainIntent = new Intent(DeviceStatus.this, SplashActivity.class);
                startActivity(mainIntent);
                // Finishing removes this screen, so going back from the splash screen does not
                // return here.
                finish();
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(DeviceStatus.this).create();
                alertDialog.setTitle("Failed!");
                alertDialog.setMessage("Your TV Box's License is not Active. Please contact Support to activate your TV.");
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing the alert leaves the user on this screen, where they can
                        // press refresh again.
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        }
    }

}
