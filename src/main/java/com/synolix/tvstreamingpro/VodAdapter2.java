/*
 * Fills a poster grid of series from row maps. Each poster is sized from the screen width at about
 * a 2:3 shape, and Picasso loads its cover. Every time a row is drawn, it installs a click handler
 * on the static ChannelListActivity.channelListView. A tap sets the global section to SERIES and
 * opens the series screen, passing the row's details as extras. Both the drawing code and the
 * click code read the same items list.
 */
package com.synolix.tvstreamingpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.synolix.tvstreamingpro.Util.Config;
import com.synolix.tvstreamingpro.Util.ScreenMetrics;
import com.synolix.tvstreamingpro.database.AccountStore;
import com.synolix.tvstreamingpro.model.ServerAccount;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.HashMap;

public class VodAdapter2 extends BaseAdapter{

    Context context;
    LayoutInflater inflater;
    ArrayList<HashMap<String, String>> items;
    SharedPreferences prefs;
    HashMap<String, String> currentItem = new HashMap<String, String>();
    AccountStore database;
    ServerAccount credentials;

    public VodAdapter2(Context context, ArrayList<HashMap<String, String>> items) {
        super();
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemLabel(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public String getItemLabel(int position) {
        return null;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.activity_vod_item, parent, false );
        // Reassigned for every drawn row, and again for each tapped row.
        currentItem = items.get(position);

        final TextView labelTV = (TextView) itemView.findViewById(R.id.txt_channel_name_list);
        final ImageView iv = (ImageView) itemView.findViewById(R.id.img_ch);
        // The name key below replaces this series-name caption, so the name key is what shows.
        // Both values must be present, because toUpperCase is called on each.
        labelTV.setText(currentItem.get(ChannelListActivity.KEY_SERIES_NAME).toUpperCase());

        ScreenMetrics metrics = new ScreenMetrics((Activity) context);
        int w = (int) metrics.getScreenWidthDp();
        float s = metrics.getDensity();
        // v is the poster width in dp before scaling. For 800 dp: 800*0.75 = 600, and 600/6.1 =
        // 98.36.
        double v = (int) (w * 0.75) / 6.1;

        FrameLayout.LayoutParams imgParams = (FrameLayout.LayoutParams)iv.getLayoutParams();

        // Width truncates v and then scales it: 98 * 2.0 = 196 px at density 2.0. Height first
        // takes 1.5 times v, 147.54 truncated to 147, giving 294 px.
        imgParams.width = (int) ((int) v * s);
        imgParams.height = (int) ((int) (v * 1.5) * s);
        // Margins are zeroed, and the caption's height is left as the layout sets it.
        imgParams.setMargins(0, 0, 0, 0);
        iv.setLayoutParams(imgParams);

        FrameLayout.LayoutParams txtParams = (FrameLayout.LayoutParams)labelTV.getLayoutParams();
        txtParams.width = imgParams.width;
        labelTV.setLayoutParams(txtParams);
        labelTV.setLayoutParams(txtParams);
        labelTV.setText(currentItem.get(ChannelListActivity.KEY_NAME).toUpperCase());

        RequestCreator request;
        // An empty cover loads the bundled VOD drawable. Otherwise the remote cover loads, with
        // that drawable shown while loading and on error. Both paths are then fitted to the view's
        // size, and the cover key must be present.
        if(currentItem.get(ChannelListActivity.KEY_COVER).equals(""))
            request = Picasso.get().load(R.drawable.xciptv_vod);
        else
            request = Picasso.get().load(currentItem.get(ChannelListActivity.KEY_COVER)).placeholder(R.drawable.xciptv_vod).error(R.drawable.xciptv_vod);
        request.fit().into(iv);

        // Replaced on every getView call, and each copy reads the same items list.
        ChannelListActivity.channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    prefs = context.getSharedPreferences(Config.bundleId, Context.MODE_PRIVATE);
                    database = new AccountStore(context);
                    credentials = database.getAccount();
                    Config.currentSection = "SERIES";
                    // This position is the tapped row, shadowing getView's parameter.
                    currentItem = items.get(position);
                    Intent i = new Intent(context, SeriesActivity.class);
                    i.putExtra("name", currentItem.get(ChannelListActivity.KEY_SERIES_NAME));
                    i.putExtra("cover", currentItem.get(ChannelListActivity.KEY_COVER));
                    i.putExtra("backdrop_path", currentItem.get("backdrop_path"));
                    i.putExtra("series_id", currentItem.get(ChannelListActivity.KEY_SERIES_ID));
                    i.putExtra("plot", currentItem.get(ChannelListActivity.KEY_PLOT));
                    i.putExtra("cast", currentItem.get(ChannelListActivity.KEY_CAST));
                    i.putExtra("genre", currentItem.get(ChannelListActivity.KEY_GENRE));
                    i.putExtra("director", currentItem.get(ChannelListActivity.KEY_DIRECTOR));
                    i.putExtra("releaseDate", currentItem.get(ChannelListActivity.KEY_RELEASE_DATE));
                    i.putExtra("rating", currentItem.get(ChannelListActivity.KEY_RATING));
                    i.putExtra("youtube_trailer", currentItem.get(ChannelListActivity.KEY_YOUTUBE_TRAILER));
                    // The summary line joins rating, genre and release date, and any missing value
                    // shows as the text null.
                    i.putExtra("program_desc", "RATING: "+currentItem.get(ChannelListActivity.KEY_RATING)+" GENRE: "+currentItem.get(ChannelListActivity.KEY_GENRE)+" DATE: "+currentItem.get(ChannelListActivity.KEY_RELEASE_DATE));
                    context.startActivity(i);
                }
        });
        return itemView;
    }

}
