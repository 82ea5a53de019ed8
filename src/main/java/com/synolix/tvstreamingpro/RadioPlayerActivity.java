/*
 * Shows a radio channel's name and icon from the intent extras and plays its URL while the screen
 * is in the foreground. onCreate only reads the extras and draws the screen. onResume builds a new
 * player and hands it the stream each time it runs. onPause calls q on the player and drops the
 * reference, so every return builds a fresh player.
 */
package com.synolix.tvstreamingpro;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.aj;
import com.google.android.exoplayer2.h_2;
import com.google.android.exoplayer2.k_2;
import com.google.android.exoplayer2.l.q;
import com.google.android.exoplayer2.l.s;
import com.synolix.tvstreamingpro.Util.Config;
import com.squareup.picasso.Picasso;

/**
 * Plays a radio channel ("stream") with the Exo player while showing its name ("radioname") and
 * icon ("stream_icon"). Playback starts on resume and the player is released on pause.
 */
public class RadioPlayerActivity extends Activity {

    String streamUrl;
    aj exoPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio_player);
        Bundle extras = getIntent().getExtras();
        // Kept in a field because onResume, which runs after onCreate and on every return, needs
        // it.
        streamUrl = extras.getString("stream");
        ((TextView) findViewById(R.id.txt_radio_name)).setText(extras.getString("radioname"));
        ImageView icon = (ImageView) findViewById(R.id.img_radio_icon);
        // An empty icon URL loads the bundled drawable directly. Otherwise that drawable serves as
        // placeholder and error image while Picasso fetches the URL and scales it to fit inside
        // the view.
        if (extras.getString("stream_icon").equals("")) {
            Picasso.get().load(R.drawable.xciptv_tv).into(icon);
        } else {
            Picasso.get().load(extras.getString("stream_icon")).placeholder(R.drawable.xciptv_tv).error(R.drawable.xciptv_tv).fit().centerInside().into(icon);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        exoPlayer = k_2.a(this, new h_2(this, 1),
                new com.google.android.exoplayer2.k.c(new com.google.android.exoplayer2.k.a_2.a_3()));
        exoPlayer.a(new com.google.android.exoplayer2.i.n.a_2(new q(this, new s(Config.userAgent, null, 8000, 8000, true)))
                .a(Uri.parse(streamUrl)));
        exoPlayer.a(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        exoPlayer.q();
        // With the field nulled, the old player is no longer referenced; onResume always creates a
        // new one before use.
        exoPlayer = null;
    }
}
