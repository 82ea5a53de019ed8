/*
 * Shows one series: the details passed as intent extras fill the header at once, and
 * EpisodesLoadTask fetches the series info from the stored account's server in the background. The
 * task flattens every season's episodes into one list of string maps. On the main thread it then
 * publishes them as episodesArray and as the list's adapter, both built from the same list so
 * their positions match. The episode list stays empty until the task ends.
 */
package com.synolix.tvstreamingpro;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synolix.tvstreamingpro.Util.HttpFetcher;
import com.synolix.tvstreamingpro.database.AccountStore;
import com.synolix.tvstreamingpro.model.ServerAccount;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * One series: its details from the extras VodAdapter2 passes, and its episodes, season by season,
 * from get_series_info. EpisodeAdapter reads the statics below.
 */
public class SeriesActivity extends Activity {

    /**
     * onCreate reassigns this static, so it always refers to the newest series screen's list.
     */
    public static ListView episodesList;
    /** The episodes as JSON for the player, in the order of episodesList. */
    public static JSONArray episodesArray = new JSONArray();

    Context context;
    String seriesId;
    ServerAccount account;
    /**
     * Filled only by the background task and read only afterwards, in onPostExecute.
     */
    ArrayList<HashMap<String, String>> episodes = new ArrayList<HashMap<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series);
        context = this;
        // The stored account supplies the server URL, username and password for the request.
        account = new AccountStore(context).getAccount();

        Bundle extras = getIntent().getExtras();
        seriesId = extras.getString("series_id");
        ((TextView) findViewById(R.id.txt_series_name)).setText(extras.getString("name"));
        ((TextView) findViewById(R.id.txt_series_desc)).setText(extras.getString("program_desc"));
        ((TextView) findViewById(R.id.txt_series_plot)).setText(extras.getString("plot"));
        ((TextView) findViewById(R.id.txt_series_cast)).setText("CAST: " + extras.getString("cast"));
        ((TextView) findViewById(R.id.txt_series_director)).setText("DIRECTOR: " + extras.getString("director"));
        ImageView cover = (ImageView) findViewById(R.id.img_series_cover);
        // An empty cover URL shows the bundled VOD image; otherwise Picasso loads the cover
        // cropped to fill the view.
        if (extras.getString("cover").equals("")) {
            Picasso.get().load(R.drawable.xciptv_vod).into(cover);
        } else {
            Picasso.get().load(extras.getString("cover")).placeholder(R.drawable.xciptv_vod).error(R.drawable.xciptv_vod).fit().centerCrop().into(cover);
        }
        episodesList = (ListView) findViewById(R.id.listview_episodes);

        // Started after episodesList is found, because onPostExecute sets its adapter.
        new EpisodesLoadTask().execute();
    }

    private class EpisodesLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            String url = account.getServerUrl() + "/player_api.php?username=" + account.getUsername()
                    + "&password=" + account.getPassword() + "&action=get_series_info&series_id=" + seriesId;
            String result = new HttpFetcher().fetchText(url);
            // "episodes" maps each season number to that season's episodes. A failed or malformed
            // answer leaves the list empty.
            try {
                JSONObject seasons = new JSONObject(result).getJSONObject("episodes");
                // Seasons come in the order keys() returns them, and episodes keep each season's
                // array order. Seasons with 3 and 2 episodes, for example, give five rows.
                Iterator<String> keys = seasons.keys();
                while (keys.hasNext()) {
                    JSONArray season = seasons.getJSONArray(keys.next());
                    for (int i = 0; i < season.length(); i++) {
                        JSONObject episode = season.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        // optString turns a missing field into "" instead of throwing, so one
                        // incomplete episode doesn't end the loop.
                        map.put("id", episode.optString("id"));
                        map.put("title", episode.optString("title"));
                        map.put("episode_num", episode.optString("episode_num"));
                        map.put("season", episode.optString("season"));
                        map.put("container_extension", episode.optString("container_extension"));
                        map.put("direct_source", episode.optString("direct_source"));
                        episodes.add(map);
                    }
                }
            } catch (JSONException e) {
                // An error part-way keeps the episodes added before it.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread, where setting the list's adapter must happen.
            episodesArray = new JSONArray(episodes);
            episodesList.setAdapter(new EpisodeAdapter(context, episodes));
        }
    }
}
