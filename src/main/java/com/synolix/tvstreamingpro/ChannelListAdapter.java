/*
 * Fills a channel grid from a list of row maps. Each time a row is drawn, it also installs the
 * grid's click and long-press handlers on the static ChannelListActivity.channelListView. Each row
 * gets a square logo sized from the screen width, with a caption strip below it, and Picasso loads
 * the logo. The global Config.currentSection decides what a tap or long press does. TV, favourite
 * and radio taps start playback with a stream address built from the stored account, catch-up taps
 * open a details screen, and only the favourite section offers removal. The handlers read the same
 * items list the adapter counts.
 */
package com.synolix.tvstreamingpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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

import org.json.JSONArray;

public class ChannelListAdapter extends BaseAdapter{

    Context context;
    LayoutInflater inflater;
    ArrayList<HashMap<String, String>> items;
    SharedPreferences prefs;
    /**
     * Overwritten by getView for every drawn row and by the handlers for the touched row, so it
     * only means something right after one of those assignments.
     */
    HashMap<String, String> currentItem = new HashMap<String, String>();
    AccountStore database;
    ServerAccount credentials;

    public ChannelListAdapter(Context context, ArrayList<HashMap<String, String>> items) {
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
        // A new row view is inflated on each call, and the recycled view argument is not used.
        View itemView = inflater.inflate(R.layout.activity_channel_item, parent, false );
        currentItem = items.get(position);

        final CardView card = (CardView) itemView.findViewById(R.id.cardview);
        final TextView labelTV = (TextView) itemView.findViewById(R.id.txt_channel_name_list);
        final ImageView iv = (ImageView) itemView.findViewById(R.id.img_ch);

        // The context must be an Activity, because it is cast before ScreenMetrics is built; any
        // other context makes the cast throw ClassCastException.
        ScreenMetrics metrics = new ScreenMetrics((Activity) context);
        int w = (int) metrics.getScreenWidthDp();
        float s = metrics.getDensity();

        FrameLayout.LayoutParams imgParams = (FrameLayout.LayoutParams)iv.getLayoutParams();

        // Logo edge in pixels: three quarters of the screen width in dp, divided by 6.1, then
        // scaled by density, truncating at each step. For 800 dp at density 2.0: 800*0.75 = 600,
        // 600/6.1 = 98.36 truncated to 98, and 98 times 2.0 gives 196 px. The height copies this
        // to make a square.
        imgParams.width = (int) ((int) ((int) (w * 0.75) / 6.1) * s);
        imgParams.height = imgParams.width;
        // The 40 dp caption height in pixels (80 at density 2.0) is also the logo's bottom margin,
        // leaving room for the caption under the logo.
        int t = (int) (40 * s);
        imgParams.setMargins(0, 0, 0, t);

        iv.setLayoutParams(imgParams);

        FrameLayout.LayoutParams txtParams = (FrameLayout.LayoutParams)labelTV.getLayoutParams();
        // The caption takes the logo's width, so the name sits exactly under it.
        txtParams.width = imgParams.width;
        txtParams.height = t;

        labelTV.setLayoutParams(txtParams);
        // Every map must hold a name value; a missing one makes toUpperCase throw.
        labelTV.setText(currentItem.get(ChannelListActivity.KEY_NAME).toUpperCase());

        RequestCreator request;
        // An empty icon value loads the bundled TV drawable, cropped to fill. Otherwise the remote
        // icon is centred inside the view, with the same drawable shown while loading and on
        // failure. The key must be present, because equals is called on its value.
        if(currentItem.get(ChannelListActivity.KEY_STREAM_ICON).equals(""))
            request = Picasso.get().load(R.drawable.xciptv_tv).fit().centerCrop();
        else
            request = Picasso.get().load(currentItem.get(ChannelListActivity.KEY_STREAM_ICON)).placeholder(R.drawable.xciptv_tv).error(R.drawable.xciptv_tv).fit().centerInside();
        request.into(iv);

        // Both listeners are replaced on every getView call, and each new one reads the same items
        // list, so whichever was installed last behaves like the others.
        ChannelListActivity.channelListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Here position is the long-pressed row, shadowing getView's parameter; the Remove
                // button below uses this one.
                currentItem = items.get(position);

                // Only the favourites section opens the removal dialog. In every section the press
                // is consumed by returning true, so no click follows it.
                if (Config.currentSection.equals("FAV")) {
                    View promptView = LayoutInflater.from(context).inflate(R.layout.xciptv_dialog, null);
                    final AlertDialog dialog = new AlertDialog.Builder(context).create();
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));
                    dialog.setView(promptView);
                    TextView text = (TextView) promptView.findViewById(R.id.txt_title_xd);
                    text.setText("Remote From Favorites!\n Are you sure?");
                    Button okButton = (Button) promptView.findViewById(R.id.button_yes);
                    okButton.setText("Remove");
                    Button cancelButton = (Button) promptView.findViewById(R.id.button_no);
                    cancelButton.setText("Cancel");

                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AccountStore db = new AccountStore(context);
                            // The long-pressed favourite is removed from the database by stream id
                            // first (read from items, as getView reassigns currentItem). Then
                            // the row leaves the in-memory list at the long-pressed position, and
                            // notifyDataSetChanged redraws the grid with the shorter list.
                            db.removeFavorite(items.get(position).get(ChannelListActivity.KEY_STREAM_ID));
                            items.remove(position);
                            dialog.dismiss();
                            notifyDataSetChanged();
                        }
                    });

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });


                    dialog.show();

                }
                Log.d("XCIPTV_TAG", "---------------Long Press-----");
                return true;
            }
        });

        ChannelListActivity.channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The clicked row becomes currentItem, and the preferences and account are
                    // reloaded on every tap, so the latest stored account is used.
                    currentItem = items.get(position);
                    prefs = context.getSharedPreferences(Config.bundleId, Context.MODE_PRIVATE);
                    database = new AccountStore(context);
                    credentials = database.getAccount();

                    // In any section other than TV, FAV, CATCHUP or RADIO, a tap does nothing.
                    if(Config.currentSection.equals("TV")) {
                        Intent i = new Intent(context, PlayStreamEPGActivity.class);
                        // With no direct source, the address is server URL + /live/ + user + / +
                        // password + / + stream id + . + stored format. For example, stream id 42
                        // with format ts ends in /42.ts, and an unset streamFormat appends the
                        // text null. A non-empty direct source is passed on unchanged.
                        if(currentItem.get(ChannelListActivity.KEY_DIRECT_SOURCE).equals(""))
                            i.putExtra("streamurl", credentials.getServerUrl() + "/live/" + credentials.getUsername() + "/" + credentials.getPassword() + "/" + currentItem.get(ChannelListActivity.KEY_STREAM_ID) + "." + prefs.getString("streamFormat", null));
                        else
                            i.putExtra("streamurl", currentItem.get(ChannelListActivity.KEY_DIRECT_SOURCE));
                        i.putExtra("name", currentItem.get(ChannelListActivity.KEY_NAME));
                        i.putExtra("stream_id", currentItem.get(ChannelListActivity.KEY_STREAM_ID));
                        // The player also receives the full and filtered channel arrays, the
                        // category list and the tapped position, sent as a string.
                        i.putExtra("c_array", ChannelListActivity.channelsArray.toString());
                        i.putExtra("c_array_filtered", ChannelListActivity.filteredChannelsArray.toString());
                        i.putExtra("category_list", ChannelListActivity.categoriesArray.toString());
                        i.putExtra("position", String.valueOf(position));
                        context.startActivity(i);
                    }
                    else if(Config.currentSection.equals("FAV")){
                        // In favourites, the current list is turned into a JSON array of objects
                        // and sent as both channel arrays, so the position indexes into this list.
                        JSONArray favorites = new JSONArray(items);
                        Intent i = new Intent(context, PlayStreamEPGActivity.class);
                        if(currentItem.get(ChannelListActivity.KEY_DIRECT_SOURCE).equals(""))
                            i.putExtra("streamurl", credentials.getServerUrl() + "/live/" + credentials.getUsername() + "/" + credentials.getPassword() + "/" + currentItem.get(ChannelListActivity.KEY_STREAM_ID) + "." + prefs.getString("streamFormat", null));
                        else
                            i.putExtra("streamurl", currentItem.get(ChannelListActivity.KEY_DIRECT_SOURCE));
                        i.putExtra("name", currentItem.get(ChannelListActivity.KEY_NAME));
                        i.putExtra("stream_id", currentItem.get(ChannelListActivity.KEY_STREAM_ID));
                        i.putExtra("c_array", favorites.toString());
                        i.putExtra("c_array_filtered", favorites.toString());
                        i.putExtra("category_list", ChannelListActivity.categoriesArray.toString());
                        i.putExtra("position", String.valueOf(position));
                        context.startActivity(i);
                    }
                    else if(Config.currentSection.equals("CATCHUP")) {
                        // Catch-up opens the details screen with only the name, stream id and
                        // archive duration; no stream address is built.
                        Intent i = new Intent(context, CatchupDetailsActivity.class);
                        i.putExtra("name", currentItem.get(ChannelListActivity.KEY_NAME));
                        i.putExtra("stream_id", currentItem.get(ChannelListActivity.KEY_STREAM_ID));
                        i.putExtra("tv_archive_duration", currentItem.get(ChannelListActivity.KEY_TV_ARCHIVE_DURATION));
                        context.startActivity(i);
                    }
                    else if(Config.currentSection.equals("RADIO")) {
                        Intent i = new Intent(context, RadioPlayerActivity.class);
                        // Radio builds the same address as TV, written inline, and also passes the
                        // icon to the player.
                        i.putExtra("stream", (currentItem.get(ChannelListActivity.KEY_DIRECT_SOURCE).equals("")? credentials.getServerUrl()+"/live/"+credentials.getUsername()+"/"+credentials.getPassword()+"/"+currentItem.get(ChannelListActivity.KEY_STREAM_ID)+"."+prefs.getString("streamFormat", null): currentItem.get(ChannelListActivity.KEY_DIRECT_SOURCE)));
                        i.putExtra("radioname", currentItem.get(ChannelListActivity.KEY_NAME));
                        i.putExtra("stream_icon", currentItem.get(ChannelListActivity.KEY_STREAM_ICON));
                        context.startActivity(i);
                    }

                }
        });

        return itemView;
    }

}
