/*
 * Shows one guide entry per row map: its title, a start - end time line and a description, each
 * read by key from the map at that position. Every call inflates a new
 * activity_player_epg_list_item view.
 */
package com.synolix.tvstreamingpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class EpgAdapter extends BaseAdapter{

    Context context;
    LayoutInflater inflater;
    ArrayList<HashMap<String, String>> items;
    HashMap<String, String> currentItem = new HashMap<String, String>();

    public EpgAdapter(Context context, ArrayList<HashMap<String, String>> items) {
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
        // Every row reports id 0.
        return 0;
    }

    public String getItemLabel(int position) {
        return null;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.activity_player_epg_list_item, parent, false );
        currentItem = items.get(position);

        final TextView titleText = (TextView) itemView.findViewById(R.id.txt_epg_title);
        final TextView timeText = (TextView) itemView.findViewById(R.id.txt_epg_time);
        final TextView descText = (TextView) itemView.findViewById(R.id.txt_epg_desc);
        titleText.setText(currentItem.get("title"));
        // A missing start or end value appears as the text null, because string concatenation
        // converts it.
        timeText.setText(currentItem.get("start") + " - " + currentItem.get("end"));
        descText.setText(currentItem.get("description"));
        // Selecting the view is what lets a TextView whose layout sets marquee ellipsizing scroll
        // its text.
        descText.setSelected(true);

        return itemView;
    }

}
