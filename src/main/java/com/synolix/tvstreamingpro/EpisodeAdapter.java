/*
 * Lists episodes by title, episode number and season. Every time a row is drawn, it installs the
 * click handler on SeriesActivity.episodesList. A tap marks the global section as SERIES and
 * builds the episode's address from the stored account, unless the row gives a direct source. It
 * then opens the player with the whole episode array and the tapped position.
 */
package com.synolix.tvstreamingpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.synolix.tvstreamingpro.Util.Config;
import com.synolix.tvstreamingpro.database.AccountStore;
import com.synolix.tvstreamingpro.model.ServerAccount;

import java.util.ArrayList;
import java.util.HashMap;

public class EpisodeAdapter extends BaseAdapter{

    Context context;
    LayoutInflater inflater;
    ArrayList<HashMap<String, String>> items;
    SharedPreferences prefs;
    HashMap<String, String> currentItem = new HashMap<String, String>();
    AccountStore database;
    ServerAccount credentials;
    public EpisodeAdapter(Context context, ArrayList<HashMap<String, String>> items) {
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
        View itemView = inflater.inflate(R.layout.activity_episodes_list_item, parent, false );
        // Here currentItem is the row being drawn; the click handler later reassigns it to the
        // tapped row.
        currentItem = items.get(position);

        final TextView titleText = (TextView) itemView.findViewById(R.id.txt_ep_title);
        final TextView episodeText = (TextView) itemView.findViewById(R.id.txt_ep_no);
        final TextView seasonText = (TextView) itemView.findViewById(R.id.txt_ep_season);
        titleText.setText(currentItem.get("title"));
        episodeText.setText("EPISODE NO: " + currentItem.get("episode_num"));
        seasonText.setText("SEASON: " + currentItem.get("season"));

        // Reinstalled on each getView call, and each copy reads the same items list, so whichever
        // was set last acts the same.
        SeriesActivity.episodesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    prefs = context.getSharedPreferences(Config.bundleId, Context.MODE_PRIVATE);
                    database = new AccountStore(context);
                    credentials = database.getAccount();
                    // The base address is server URL + /series/ + user + / + password + /. An
                    // episode with id 7 and container_extension mkv then gets base + 7.mkv.
                    String seriesBaseUrl = credentials.getServerUrl()+"/series/"+credentials.getUsername()+"/"+credentials.getPassword()+"/";
                    Config.currentSection = "SERIES";
                    currentItem = items.get(position);
                    Intent i = new Intent(context, PlayStreamEPGActivity.class);
                    i.putExtra("name", currentItem.get("title"));
                    i.putExtra("stream_id", currentItem.get("id"));
                    // Every map must hold direct_source, because equals is called on its value; a
                    // non-empty value is used as the address unchanged.
                    if(currentItem.get("direct_source").equals(""))
                        i.putExtra("streamurl", seriesBaseUrl+currentItem.get("id")+"."+currentItem.get("container_extension"));
                    else
                        i.putExtra("streamurl", currentItem.get("direct_source"));
                    // The player gets the whole episode array and the tapped position as a string,
                    // plus a description line built from season and episode number.
                    i.putExtra("c_array", SeriesActivity.episodesArray.toString());
                    i.putExtra("position", String.valueOf(position));
                    i.putExtra("program_desc", "SEASON: "+currentItem.get("season")+" EPISODE NUM: "+currentItem.get("episode_num"));
                    i.putExtra("id", currentItem.get("id"));
                    context.startActivity(i);
                }
        });

        return itemView;
    }

}
