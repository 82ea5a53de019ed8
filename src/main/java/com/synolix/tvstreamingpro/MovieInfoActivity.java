/*
 * Shows a detail screen for one on-demand movie and lets the user start playback. onCreate reads
 * the movie name, stream id, stream URL, category list and position from the launching intent,
 * loads the stored server account, sizes the poster from the screen width, and starts
 * FetchMovieInfoTask. The task requests get_vod_info from the account's player_api endpoint in the
 * background and keeps the parsed "info" object in movieInfo. Its onPostExecute then fills the
 * text views, builds programDesc and loads the poster and backdrop with Picasso. The play button
 * forwards the intent values plus programDesc to PlayStreamEPGActivity, so programDesc is null if
 * pressed before the details are applied.
 */
package com.synolix.tvstreamingpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.synolix.tvstreamingpro.Util.Config;
import com.synolix.tvstreamingpro.Util.HttpFetcher;
import com.synolix.tvstreamingpro.Util.ScreenMetrics;
import com.synolix.tvstreamingpro.database.AccountStore;
import com.synolix.tvstreamingpro.model.ServerAccount;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieInfoActivity extends Activity {

    Context context;
    TextView nameText;
    TextView genreText;
    TextView releaseDateText;
    TextView plotText;
    TextView castText;
    TextView directorText;
    TextView ratingText;

    TextView genreLabel;
    TextView releaseDateLabel;
    TextView castLabel;
    TextView directorLabel;
    TextView ratingLabel;

    ImageView backdropImage;
    ImageView posterImage;

    public String apiUrl, movieName;
    /**
     * Written by doInBackground on a worker thread and read by onPostExecute on the UI thread;
     * AsyncTask runs onPostExecute only after doInBackground returns, so the reads see the
     * finished values.
     */
    JSONObject movieJson, movieInfo;

    /**
     * programDesc is the only one of these not taken from the intent; it stays null until
     * onPostExecute gets past every getString before its assignment.
     */
    public String streamUrl, categoryList, streamId, position, programDesc;

    public String backdropPath;

    Button playButton;
    SharedPreferences preferences;
    AccountStore dbHelper;
    ServerAccount serverAccount;

    FrameLayout posterHolder, detailsHolder, plotHolder;

    /**
     * Width and height are in dp as returned by ScreenMetrics; multiply by density to get pixels.
     */
    int screenWidth, screenHeight;

    float density;

    /**
     * Stores the activity itself so the click listener and the task can start activities and open
     * preferences through it.
     */
    public MovieInfoActivity(){
        context = this;
    }

    /**
     * Pins fontScale to 1.0 and sets scaledDensity equal to density, so sp-sized text renders like
     * dp and ignores the system font-size setting. It mutates the passed Configuration and pushes
     * it into the base context's resources.
     */
    private void normalizeFontScale(Configuration config) {
        config.fontScale = 1.0f;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = config.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(config, metrics);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //---force font size and ui scaling
        Configuration config = getResources().getConfiguration();
        // Must run before setContentView, otherwise the layout would inflate with the user's font
        // scale.
        normalizeFontScale(config);

        setContentView(R.layout.activity_movie_info);

        // The launching intent must carry extras; getExtras returns null otherwise and the next
        // line would throw.
        Bundle extras = getIntent().getExtras();
        movieName = extras.getString("name");
        streamId = extras.getString("stream_id");
        streamUrl = extras.getString("streamurl");
        categoryList = extras.getString("category_list");
        position = extras.getString("position");

        preferences = context.getSharedPreferences(Config.bundleId, Context.MODE_PRIVATE);
        dbHelper = new AccountStore(context);
        // The account's server URL, username and password are read later by FetchMovieInfoTask to
        // build the request.
        serverAccount = dbHelper.getAccount();

        nameText = (TextView) findViewById(R.id.txt_name);
        genreText = (TextView) findViewById(R.id.txt_genre);
        releaseDateText = (TextView) findViewById(R.id.txt_releasedate);
        plotText = (TextView) findViewById(R.id.txt_plot);
        directorText = (TextView) findViewById(R.id.txt_director);
        ratingText = (TextView) findViewById(R.id.txt_rating);
        castText = (TextView) findViewById(R.id.txt_cast);

        genreLabel = (TextView) findViewById(R.id.txt_genre_label);
        releaseDateLabel = (TextView) findViewById(R.id.txt_releasedate_label);
        directorLabel = (TextView) findViewById(R.id.txt_director_label);
        ratingLabel = (TextView) findViewById(R.id.txt_rating_label);
        castLabel = (TextView) findViewById(R.id.txt_cast_label);

        backdropImage = (ImageView) findViewById(R.id.img_backdrop);
        posterImage = (ImageView) findViewById(R.id.img_movie);

        posterHolder = (FrameLayout) findViewById(R.id.layout_movie_photo_holder);
        detailsHolder = (FrameLayout) findViewById(R.id.layout_movide_details_holder);
        plotHolder = (FrameLayout) findViewById(R.id.layout_plot_ino);

        Log.d("XCIPTV_TAG", streamUrl);

        playButton = (Button) findViewById(R.id.btn_play);

        ScreenMetrics screen = new ScreenMetrics((Activity)this.context);
        screenHeight = (int) screen.getScreenHeightDp();
        screenWidth = (int) screen.getScreenWidthDp();
        density = screen.getDensity();

        // Integer division happens before the 1.5 factor, giving a 2:3 poster in dp. Example:
        // width 962 dp gives 962/5 = 192, so pw 192 and ph 288; at density 2.0 the view becomes
        // 384 by 576 pixels.
        int pw = (screenWidth/5 * 1);
        int ph = (int) (screenWidth/5 * 1.5);

        FrameLayout.LayoutParams posterImageParams = (FrameLayout.LayoutParams) posterImage.getLayoutParams();
        posterImageParams.width = (int) (pw * density);
        posterImageParams.height = (int) (ph * density);

        posterImage.setLayoutParams(posterImageParams);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d("XCIPTV_TAG","----------Stream URL------------" + streamUrl);

                Intent playStreamEPGActivity = new Intent(context, PlayStreamEPGActivity.class);
                // Sets the shared static section flag before the player starts, so the player sees
                // "MOVIE".
                Config.currentSection = "MOVIE";
                playStreamEPGActivity.putExtra("name", movieName);
                playStreamEPGActivity.putExtra("streamurl", streamUrl);
                playStreamEPGActivity.putExtra("stream_id", streamId);
                playStreamEPGActivity.putExtra("category_list", categoryList);
                playStreamEPGActivity.putExtra("program_desc", programDesc);
                playStreamEPGActivity.putExtra("position", position);

                context.startActivity(playStreamEPGActivity);
            }
        });


        // Runs after all views are bound, because onPostExecute writes into them and moves focus
        // to the play button.
        new FetchMovieInfoTask().execute();

    }

    private class FetchMovieInfoTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            //fetch movie info
            apiUrl = serverAccount.getServerUrl() + "/player_api.php?username=" + serverAccount.getUsername()
                    + "&password=" + serverAccount.getPassword()+ "&action=get_vod_info&vod_id="+streamId;

            // the request URL carries the account credentials, so only the vod id is logged
            Log.d("XCIPTV_TAG","get_vod_info vod_id=" + streamId);

            HttpFetcher httpFetcher = new HttpFetcher();
            String result = httpFetcher.fetchText(apiUrl);

            // A malformed response or one without an "info" object is only logged and leaves
            // movieInfo empty, so onPostExecute shows the name and skips the details.
            try{

                movieJson = new JSONObject(result);
                // getJSONObject throws JSONException when "info" is missing or is not an object,
                // which sends control to the catch below.
                movieInfo = movieJson.getJSONObject("info");

            } catch (JSONException e) {
                movieInfo = new JSONObject();
                Log.d("XCIPTV_TAG","-------------------No info");
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {

                nameText.setText(movieName);
                // All fields share one try block, so the first missing key stops the rest: later
                // text views keep their layout text, programDesc stays null and neither image is
                // loaded.
                genreText.setText(movieInfo.getString("genre"));
                ratingText.setText(movieInfo.getString("rating"));
                releaseDateText.setText(movieInfo.getString("releasedate"));
                directorText.setText(movieInfo.getString("director"));
                castText.setText(movieInfo.getString("cast"));
                plotText.setText(movieInfo.getString("plot"));
                // Example: rating "7.5" and genre "Drama" give "RATING: 7.5 GENRE: Drama DATE: "
                // followed by the releasedate text.
                programDesc = "RATING: " + movieInfo.getString("rating") + " GENRE: " + movieInfo.getString("genre") + " DATE: " + movieInfo.getString("releasedate");

                // An empty movie_image loads the bundled drawable directly. A URL loads over the
                // network with the same drawable as placeholder and error image. fit and
                // centerCrop scale it to the fixed poster size set in onCreate.
                if (movieInfo.getString("movie_image").equals("")) {
                    Picasso.get()
                            .load(R.drawable.xciptv_vod)
                            .into(posterImage);
                } else {
                    String imageUrl = movieInfo.getString("movie_image");

                    Picasso.get()
                            .load(imageUrl)
                            .placeholder(R.drawable.xciptv_vod)
                            .error(R.drawable.xciptv_vod)
                            .fit()
                            .centerCrop()
                            .into(posterImage);
                }
                JSONArray backArr = new JSONArray();

                // getJSONArray throws if backdrop_path is missing or is a string rather than an
                // array, which skips the backdrop and leaves the background unset.
                backArr = movieInfo.getJSONArray("backdrop_path");

                // An empty backdrop array stores "0" as the backdrop path and shows the bundled
                // background; only the first entry is used otherwise.
                if (backArr.length() > 0) {
                    backArr = movieInfo.getJSONArray("backdrop_path");
                    backdropPath = backArr.getString(0);
                } else {
                    backdropPath = "0";
                }

                Log.d("XCIPTV_TAG",backdropPath);
                // Tests the array length again rather than the "0" marker; both reflect the same
                // empty case.
                if (backArr.length() == 0) {
                    Picasso.get()
                            .load(R.drawable.bg2)
                            .into(backdropImage);
                } else {

                    Picasso.get()
                            .load(backdropPath)
                            .placeholder(R.drawable.bg2)
                            .error(R.drawable.bg2)
                            .fit()
                            .centerCrop()
                            .into(backdropImage);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Outside the try, so focus moves to the play button even when parsing failed and the
            // details stayed blank.
            playButton.requestFocus();
        }
    }


}
