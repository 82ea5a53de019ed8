/*
 * Copies the parental PIN and the player choice from shared preferences into Config, then fetches
 * the license JSON on a background AsyncTask and routes on the result on the main thread.
 * doInBackground fills the licenseSuccess, licenseStatus and appInfo fields, and onPostExecute
 * reads them, so the two steps share state only through those fields. A fetch or parse failure
 * leaves the fields null, which routes to DeviceStatus.
 */
package com.synolix.tvstreamingpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.synolix.tvstreamingpro.Util.Config;
import com.synolix.tvstreamingpro.Util.HttpFetcher;
import com.synolix.tvstreamingpro.database.AccountStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. Checks the license with the vendor API: an inactive license goes to DeviceStatus,
 * an active one stores the app fields and goes on to the login, or home when an account is stored.
 */
public class SplashActivity extends Activity {

    Context context = this;
    public String licenseSuccess;
    public String licenseStatus;
    SharedPreferences prefs;
    JSONObject response;
    JSONObject appInfo;
    /**
     * Fields of the license's "app" object stored under the same names; its "status" is stored as
     * status_app.
     */
    static final String[] APP_FIELDS = {"appname", "appkey", "customerid", "expire", "support_email",
            "support_phone", "portal", "appid"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Config.bundleId names the preferences file that the app fields below are written into.
        prefs = context.getSharedPreferences(Config.bundleId, Context.MODE_PRIVATE);
        // The PIN set in the settings' PARENTAL dialog, under the key as that dialog spells it.
        Config.defaultPin = prefs.getString("parental_contorl", Config.defaultPin);
        // The player chosen in the settings' PLAYER dialog, as the players read it.
        if (prefs.contains("whichplayer")) {
            // Any stored value other than "IJK" selects "EXO"; with no stored value
            // Config.playerType keeps its default.
            Config.playerType = prefs.getString("whichplayer", null).equals("IJK") ? "IJK" : "EXO";
        }
        new LicenseTask().execute();
    }

    // Fetches the license state the same way DeviceStatus does.
    private class LicenseTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The license key is sent as its MD5 hex digest, appended to the Config.apiKey base
            // URL.
            String license_url = Config.apiKey + "ApiIPTV.php?tag=lic&l=" + Config.md5Hex(Config.licenseKey);
            Log.d("Get License URL: ", license_url);
            HttpFetcher sh = new HttpFetcher();
            String licInfo = sh.fetchText(license_url);
            try {
                response = new JSONObject(licInfo);
                licenseSuccess = response.getString("success");
                // getString returns the nested app object as JSON text, which is parsed again into
                // its own JSONObject.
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
            Intent nextIntent;
            // Comparing from the constant side makes a null field, left by a failed fetch, fall to
            // the invalid branch instead of throwing.
            if ("1".equals(licenseSuccess) && "Active".equals(licenseStatus)) {
                Log.d("XCIPTV_TAG", "------Valid License-----");
                SharedPreferences.Editor editor = prefs.edit();
                for (String field : APP_FIELDS) {
                    // A field missing from the app object is put as null, which SharedPreferences
                    // treats as removing any value stored earlier under that name.
                    editor.putString(field, appInfo.optString(field, null));
                }
                editor.putString("status_app", licenseStatus);
                // commit writes synchronously, so the next screen reads the stored fields.
                editor.commit();
                // A stored account skips the login and opens the channel list.
                boolean noAccount = new AccountStore(context).getAccount() == null;
                nextIntent = new Intent(SplashActivity.this, noAccount ? LoginActivity.class : ChannelListActivity.class);
            } else {
                Log.d("XCIPTV_TAG", "------Invalid License-----");
                nextIntent = new Intent(SplashActivity.this, DeviceStatus.class);
            }
            startActivity(nextIntent);
            // Finishing removes the splash, so Back does not return to it.
            finish();
        }
    }
}
