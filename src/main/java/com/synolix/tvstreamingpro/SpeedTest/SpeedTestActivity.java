/*
 * Starts a SpeedTester against the stored account's server URL in onCreate, then polls it from the
 * main thread. updateRunnable shows the current speed and reposts itself every 500 ms until
 * isFinished is true, when it shows the final speed once and stops reposting.
 */
package com.synolix.tvstreamingpro.SpeedTest;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.synolix.tvstreamingpro.R;
import com.synolix.tvstreamingpro.database.AccountStore;

/**
 * Measures the download speed from the account's server with SpeedTester: the current speed while
 * it runs, then the final speed.
 */
public class SpeedTestActivity extends Activity {

    TextView statusText;
    TextView speedText;
    SpeedTester speedTester;
    Handler handler = new Handler();

    /** Shows the speed every half second until the test has finished. */
    Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (speedTester.isFinished()) {
                statusText.setText("Final speed");
                speedText.setText(speedTester.getFinalSpeed() + " Kbps");
            } else {
                speedText.setText(speedTester.getCurrentSpeed() + " Kbps");
                handler.postDelayed(this, 500);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_test);
        statusText = (TextView) findViewById(R.id.txt_speed_status);
        speedText = (TextView) findViewById(R.id.txt_speed);
        statusText.setText("Testing...");

        // getAccount returns null when no account is stored, so this screen expects a login to
        // have been saved first.
        speedTester = new SpeedTester(new AccountStore(this).getAccount().getServerUrl());
        speedTester.start();
        handler.post(updateRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Because the runnable reposts itself, removing it here is what ends the loop once the
        // screen is gone.
        handler.removeCallbacks(updateRunnable);
    }
}
