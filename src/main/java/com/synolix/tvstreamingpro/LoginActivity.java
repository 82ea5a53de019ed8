/*
 * Takes a username and password and checks them against the portal saved in preferences. On
 * success it saves the account and its details and opens the home screen. The click handler
 * validates both fields before starting LoginTask, which fetches player_api.php in the background.
 * onPostExecute, back on the main thread, decides from auth alone. The first successful login also
 * opens the content update, and this screen always finishes after a success so Back doesn't return
 * to it.
 */
package com.synolix.tvstreamingpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.synolix.tvstreamingpro.UpdateContents.UpdateContents;
import com.synolix.tvstreamingpro.Util.Config;
import com.synolix.tvstreamingpro.Util.HttpFetcher;
import com.synolix.tvstreamingpro.database.AccountStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in to the server stored as "portal" by the license check. A good login stores the account
 * and the user and server fields the settings and catch-up read; a refused one stores nothing.
 */
public class LoginActivity extends Activity {

    Context context = this;
    SharedPreferences prefs;
    EditText usernameText, passwordText;
    Button loginButton;
    ProgressBar progressBar;
    String portal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        prefs = context.getSharedPreferences(Config.bundleId, Context.MODE_PRIVATE);
        // portal is read once here; every login attempt from this screen uses this value.
        portal = prefs.getString("portal", null);
        usernameText = (EditText) findViewById(R.id.ed_username);
        passwordText = (EditText) findViewById(R.id.ed_password);
        progressBar = (ProgressBar) findViewById(R.id.progress_login);
        loginButton = (Button) findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = usernameText.getText().toString();
                String password = passwordText.getText().toString();
                // The username is checked first, so when both fields are empty only the username
                // shows an error.
                if (TextUtils.isEmpty(username)) {
                    usernameText.setError("Enter your username");
                    usernameText.requestFocus();
                } else if (TextUtils.isEmpty(password)) {
                    passwordText.setError("Enter your password");
                    passwordText.requestFocus();
                } else {
                    // onPreExecute disables the button synchronously within execute, so a second
                    // click can't start another task until this one ends.
                    new LoginTask().execute(username, password);
                }
            }
        });
    }

    // Asks <portal>/player_api.php for the account; auth "1" is a good login.
    private class LoginTask extends AsyncTask<String, Void, Void> {
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it on
         * the main thread.
         */
        String username, password, auth;
        JSONObject userInfo, serverInfo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            loginButton.setEnabled(false);
        }

        @Override
        protected Void doInBackground(String... params) {
            username = params[0];
            password = params[1];
            String url = portal + "/player_api.php?username=" + username + "&password=" + password;
            Log.d("XCIPTV_TAG", url.replace("&password=" + password, "&password=***"));
            String jsonStr = new HttpFetcher().fetchText(url);
            // An answer that isn't JSON, or that lacks user_info, server_info or auth, ends in the
            // catch with auth still null, which onPostExecute treats as a refusal.
            try {
                JSONObject response = new JSONObject(jsonStr);
                userInfo = response.getJSONObject("user_info");
                serverInfo = response.getJSONObject("server_info");
                auth = userInfo.getString("auth");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The progress bar and button are restored before the result check, so a failed login
            // can be retried at once.
            progressBar.setVisibility(View.INVISIBLE);
            loginButton.setEnabled(true);
            // Any auth other than the string "1" is refused, including null; auth "0", for
            // example, shows the message and stores nothing.
            if (!"1".equals(auth)) {
                Toast.makeText(context, "Login failed. Check your username and password.", Toast.LENGTH_LONG).show();
                return;
            }
            new AccountStore(context).saveAccount(portal, username, password);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("message", userInfo.optString("message"));
            editor.putString("is_trial", userInfo.optString("is_trial"));
            editor.putString("max_connections", userInfo.optString("max_connections"));
            // A JSON null (no expiry) is stored as "null", which the settings show as No Expiration.
            editor.putString("exp_date", userInfo.optString("exp_date"));
            editor.putString("status_acc", userInfo.optString("status"));
            editor.putString("timezone", serverInfo.optString("timezone"));
            // "ts" is written only when no format is stored yet, so a format saved earlier
            // survives later logins.
            if (!prefs.contains("streamFormat")) {
                editor.putString("streamFormat", "ts");
            }
            // commit writes synchronously, so the values are stored before the next screens start.
            editor.commit();
            startActivity(new Intent(context, ChannelListActivity.class));
            // Content was never downloaded: the update runs over the home screen.
            if (!prefs.contains("tvvodseries_dl_time")) {
                startActivity(new Intent(context, UpdateContents.class));
            }
            // Called after both starts, so Back from the home screen doesn't return to the login.
            finish();
        }
    }
}
