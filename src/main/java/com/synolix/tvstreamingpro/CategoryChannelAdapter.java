/*
 * Backs a list of category rows, one per map in the list given to the constructor, each showing
 * that map's "name" value in a newly inflated activity_cat_ch_item view. The adapter keeps the
 * caller's list object itself, so changes to it appear once the adapter is told to redraw.
 */
package com.synolix.tvstreamingpro;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryChannelAdapter extends BaseAdapter{

    Context context;
    LayoutInflater inflater;
    ArrayList<HashMap<String, String>> items;
    HashMap<String, String> currentItem = new HashMap<String, String>();

    public CategoryChannelAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        super();
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // Row count follows the shared list's current size, so an empty list shows no rows.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemLabel(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    public String getItemLabel(int position) {
        return null;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.activity_cat_ch_item, parent, false );
        // Overwritten on each call, so this field holds the last row drawn, not a selected one.
        currentItem = items.get(position);

        final TextView labelTV = (TextView) itemView.findViewById(R.id.txt_cat_name_ch);
        labelTV.setText(currentItem.get("name"));

        DisplayMetrics devicemetrics = context.getResources().getDisplayMetrics();
        int screenHeight = devicemetrics.heightPixels;
        int screenWidth = devicemetrics.widthPixels;

        return itemView;
    }

}
