/*
 * Builds one text row per category for a list view, showing each category name upper-cased and
 * painting the "RECENTLY ADDED" and "FAVORITES" rows in an amber colour. The row data arrive as a
 * list of string maps given to the constructor, and getCount reports that list's size. Each
 * getView call inflates a fresh row and overwrites the shared currentItem field with that row's
 * map. The context must be an Activity, because it is cast to one for screen metrics.
 */
package com.synolix.tvstreamingpro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.synolix.tvstreamingpro.Util.ScreenMetrics;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryAdapter extends BaseAdapter {

    LayoutInflater inflater;
    /**
     * Holds the map of the row most recently built by getView; every call replaces it.
     */
    HashMap<String, String> currentItem = new HashMap<>();
    Context context;
    /**
     * The constructor keeps the caller's list reference, so changes to that list show up on the
     * next getView or getCount call; each map needs a "category_name" key.
     */
    ArrayList<HashMap<String, String>> categories;

    public CategoryAdapter(Context context, ArrayList<HashMap<String, String>> categories) {
        this.context = context;
        this.categories = categories;
    }

    public String itemAt(int index) {
        return null;
    }

    @Override
    public int getCount() {
        return this.categories.size();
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
        // Throws ClassCastException if the adapter was built with a context that is not an
        // Activity.
        ScreenMetrics metrics = new ScreenMetrics((Activity) this.context);
        int displayWidth = (int) metrics.getScreenWidthDp();
        metrics.getDensity();
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused; attachToRoot is
        // false, so the list view adds the row itself.
        View itemView = this.inflater.inflate(R.layout.activity_cat_ch_item, parent, false);
        this.currentItem = this.categories.get(position);
        TextView textView = (TextView) itemView.findViewById(R.id.txt_cat_name_ch);
        // A map without "category_name" makes toUpperCase throw a NullPointerException.
        textView.setText(this.currentItem.get("category_name").toUpperCase());
        // The comparison uses the upper-cased name, so "Favorites" also matches; any other name
        // keeps the layout's default text colour.
        if (this.currentItem.get("category_name").toUpperCase().equals("RECENTLY ADDED")) {
            textView.setTextColor(Color.parseColor("#FFFFBB33"));
        } else if (this.currentItem.get("category_name").toUpperCase().equals("FAVORITES")) {
            textView.setTextColor(Color.parseColor("#FFFFBB33"));
        }
        // Text size scaled to the screen width; computed but not applied
        int txt = (displayWidth * 18) / 1280;
        return itemView;
    }
}
