/*
 * Fills a grid of movie cells, each with a poster and an upper-cased title, from a list of string
 * maps keyed by ChannelListActivity's key constants. Each getView call inflates a cell and sizes
 * the poster and title from the screen width and density. It loads the poster with Picasso, or the
 * bundled drawable when there is no icon URL. It also installs the click listener on
 * ChannelListActivity's static channelListView. On a click, that listener builds the stream URL
 * from the stored server account, sets Config.currentSection, and opens MovieInfoActivity with the
 * movie's details as extras.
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

public class VodAdapter extends BaseAdapter {

    SharedPreferences prefs;
    AccountStore accountStore;
    ServerAccount serverAccount;
    LayoutInflater inflater;
    /**
     * Shared between getView and the click listener; each overwrites it with the row it is
     * handling.
     */
    HashMap<String, String> currentItem = new HashMap<>();
    Context context;
    ArrayList<HashMap<String, String>> items;

    public VodAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
    }

    public String itemAt(int index) {
        return null;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return itemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = this.inflater.inflate(R.layout.activity_vod_item, parent, false);
        this.currentItem = this.items.get(position);
        TextView iname = (TextView) itemView.findViewById(R.id.txt_channel_name_list);
        ImageView poster = (ImageView) itemView.findViewById(R.id.img_ch);
        iname.setText(this.currentItem.get(ChannelListActivity.KEY_NAME));
        // The context must be an Activity, or this cast throws ClassCastException.
        ScreenMetrics sm = new ScreenMetrics((Activity) this.context);
        sm.getScreenHeightDp();
        int screenWidth = (int) sm.getScreenWidthDp();
        float density = sm.getDensity();
        // Poster cell size: six posters across three quarters of the screen width
        double cellSize = ((int) (screenWidth * 0.75d)) / 6.1d;
        // The dp size is truncated before scaling to pixels: with density 2.0, 157 × 2 = 314 px
        // wide.
        int width = (int) (((int) cellSize) * density);
        // Height is 1.5 times the width, for a 2:3 poster: 157.38 × 1.5 ≈ 236.07, truncated to 236
        // dp, then × 2.0 = 472 px.
        int height = (int) (((int) (cellSize * 1.5d)) * density);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) poster.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        layoutParams.setMargins(0, 0, 0, 0);
        poster.setLayoutParams(layoutParams);
        FrameLayout.LayoutParams nameParams = (FrameLayout.LayoutParams) iname.getLayoutParams();
        nameParams.width = width;
        iname.setLayoutParams(nameParams);
        // The name set above, shown upper-cased.
        iname.setText(this.currentItem.get(ChannelListActivity.KEY_NAME).toUpperCase());
        // An empty icon string loads the bundled drawable directly; a map with no icon key throws
        // a NullPointerException here.
        if (this.currentItem.get(ChannelListActivity.KEY_STREAM_ICON).equals("")) {
            RequestCreator request = Picasso.get().load(R.drawable.xciptv_vod);
            request.fit().centerCrop().into(poster);
        } else {
            // The same drawable is the placeholder while the image loads and the fallback if
            // loading fails; fit() waits until the poster view has been measured.
            RequestCreator request = Picasso.get().load(this.currentItem.get(ChannelListActivity.KEY_STREAM_ICON)).placeholder(R.drawable.xciptv_vod).error(R.drawable.xciptv_vod);
            request.fit().centerCrop().into(poster);
        }
        // Each getView call replaces the listener on the shared list view, and the last one set
        // wins. It reads the clicked row from items by pos, so items must be the list backing
        // channelListView.
        ChannelListActivity.channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View clickedView, int pos, long id) {
                VodAdapter.this.prefs = VodAdapter.this.context.getSharedPreferences(Config.bundleId, Context.MODE_PRIVATE);
                VodAdapter.this.accountStore = new AccountStore(VodAdapter.this.context);
                VodAdapter.this.serverAccount = VodAdapter.this.accountStore.getAccount();
                // The base URL has the form <server>/movie/<username>/<password>/, read fresh from
                // AccountStore on each click.
                String domain = VodAdapter.this.serverAccount.getServerUrl() + "/movie/" + VodAdapter.this.serverAccount.getUsername() + "/" + VodAdapter.this.serverAccount.getPassword() + "/";
                Config.currentSection = "MOVIE";
                VodAdapter.this.currentItem = VodAdapter.this.items.get(pos);
                Intent intent = new Intent(VodAdapter.this.context, MovieInfoActivity.class);
                intent.putExtra("name", VodAdapter.this.currentItem.get(ChannelListActivity.KEY_NAME));
                intent.putExtra("stream_id", VodAdapter.this.currentItem.get(ChannelListActivity.KEY_STREAM_ID));
                if (VodAdapter.this.currentItem.get(ChannelListActivity.KEY_DIRECT_SOURCE).equals("")) {
                    // With no direct source, the URL gets "<stream_id>.<extension>" appended:
                    // stream id 42 with extension mp4 ends in "/42.mp4".
                    intent.putExtra("streamurl", domain + VodAdapter.this.currentItem.get(ChannelListActivity.KEY_STREAM_ID) + "." + VodAdapter.this.currentItem.get(ChannelListActivity.extensionKey));
                } else {
                    // A non-empty direct source is passed on unchanged, and the account-based URL
                    // is not used.
                    intent.putExtra("streamurl", VodAdapter.this.currentItem.get(ChannelListActivity.KEY_DIRECT_SOURCE));
                }
                // The category list and the clicked position are passed as strings, so the
                // receiving activity must parse them back.
                intent.putExtra("category_list", ChannelListActivity.categoriesArray.toString());
                intent.putExtra("position", String.valueOf(pos));
                VodAdapter.this.context.startActivity(intent);
            }
        });
        return itemView;
    }
}
