/*
 * Shows a settings menu from two parallel arrays, pairing labels[i] with icons[i] in each row and
 * reusing recycled row views.
 */
package com.synolix.tvstreamingpro;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synolix.tvstreamingpro.Util.ScreenMetrics;

public class SettingsMenuAdapter extends BaseAdapter {
    private Context context;
    /**
     * Drawable resource ids. This array must be at least as long as labels, because getCount
     * follows labels while getView indexes both.
     */
    private final int[] icons;
    private final String[] labels;

    public SettingsMenuAdapter(Context context, String[] labels, int[] icons) {
        this.context = context;
        this.icons = icons;
        this.labels  = labels;
    }


    @Override
    public int getCount() {
        return labels.length;
    }

    @Override
    public Object getItem(int position) {
        // Rows expose no item object and every id is 0, so callers must work by position.
        return  null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A row is inflated only when none is recycled; either way it is filled for this position.
        if (convertView == null) {
            new View(context);
            // Inflating with no parent means the root's layout_ attributes from the XML are not
            // applied.
            convertView = inflater.inflate(R.layout.activity_settings_menu_item, null);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.txt_settings_text);
        ImageView imageView = (ImageView)convertView.findViewById(R.id.img_settings_icon);


        ScreenMetrics screenMetrics = new ScreenMetrics((Activity) context);
        screenMetrics.getScreenWidthDp();
        screenMetrics.getDensity();

        textView.setText(labels[position]);
        imageView.setImageResource(icons[position]);

        return convertView;
    }
}
