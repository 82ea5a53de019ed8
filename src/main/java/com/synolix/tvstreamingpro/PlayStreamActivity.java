/*
 * Plays one live channel, radio or catch-up stream, movie or series episode full screen, through
 * either an IJK-based player view or an Exo-based view picked by Config.playerType, which a stored
 * "whichplayer" preference can override. onCreate unpacks the intent extras and the JSON channel
 * and category lists, wires every button and seek bar, starts playback and schedules timed work: a
 * sleep check, announcement polling, a one-off message fetch and, for TV and FAV, a channel list
 * load for the side panel. Remote keys, taps and list clicks move channelIndex or categoryIndex,
 * rebuild streamUrl and restart the stream through playIjkStream or playExoStream, which also
 * reset the sleep clock and load an EPG line or a resume offer. Many fields are shared between
 * these paths, and Config statics such as playerType and currentSection pick the branch in nearly
 * every handler. The BACK key runs saveWatchPosition, cancelAllCallbacks and releasePlayer, in
 * that order, before finish.
 */
package com.synolix.tvstreamingpro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.VolleyError;
import com.google.android.exoplayer2.aa;
import com.google.android.exoplayer2.aj;
import com.google.android.exoplayer2.ak;
import com.google.android.exoplayer2.e.e_2;
import com.google.android.exoplayer2.f_2;
import com.google.android.exoplayer2.h_2;
import com.google.android.exoplayer2.i.c.i;
import com.google.android.exoplayer2.i.d.j;
import com.google.android.exoplayer2.i.p;
import com.google.android.exoplayer2.i.r;
import com.google.android.exoplayer2.i_2;
import com.google.android.exoplayer2.k_2;
import com.google.android.exoplayer2.l.n;
import com.google.android.exoplayer2.l.q;
import com.google.android.exoplayer2.l.s;
import com.google.android.exoplayer2.l.v;
import com.google.android.exoplayer2.m.ah;
import com.google.android.exoplayer2.ui.TrackSelectionView;
import com.google.android.exoplayer2.y;
import com.synolix.tvstreamingpro.EPG.EPGActivity;
import com.synolix.tvstreamingpro.IJKPlayer.xciptvPlayer;
import com.synolix.tvstreamingpro.IJKPlayer.listener.PlayerEventListener;
import com.synolix.tvstreamingpro.IJKPlayer.listener.PlayerSimpleListener;
import com.synolix.tvstreamingpro.Util.Config;
import com.synolix.tvstreamingpro.Util.HttpFetcher;
import com.synolix.tvstreamingpro.database.AccountStore;
import com.synolix.tvstreamingpro.database.LocalDbWriter;
import com.synolix.tvstreamingpro.model.ServerAccount;
import com.synolix.tvstreamingpro.model.LiveStream;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Config.playerType and Config.currentSection choose the branch on almost every path, and onCreate
 * reads them together with Config.categoryName while it builds the screen.
 */
public class PlayStreamActivity extends Activity{

    /// Context
    Context context = this;

    /// Player module
    public String channelArrayJsonString = null;
    /**
     * Built in onCreate; touchListener below only calls it when a touch arrives, so the listener
     * can exist as a field before the detector does.
     */
    private GestureDetector gestureDetector;

    /**
     * One static instance for all activity instances. The default ABR choice in playExoStream
     * hands it to the track selection factory, while the data source helpers get it only when
     * createDataSourceFactory is passed true, which neither call in buildMediaSource does.
     */
    private static final n BANDWIDTH_METER = new n();

    /**
     * Rebuilt by each playExoStream around mediaDataSourceFactory and cleared by releasePlayer;
     * buildMediaSource reads it, so it must only run after playExoStream has set it.
     */
    private com.google.android.exoplayer2.l.h.a_2 dataSourceFactory;
    /**
     * Null before the first playExoStream, after releasePlayer, and when playExoStream stops on an
     * unrecognised ABR value; the three track buttons return early while it is null.
     */
    private aj exoPlayer;

    /**
     * Replaced on every playExoStream: MOVIE and SERIES build it from the ABR factory and
     * trackSelectorParameters, TV and FAV from adaptiveTrackFactory.
     */
    private com.google.android.exoplayer2.k.c trackSelector;
    private com.google.android.exoplayer2.k.c.c_2 trackSelectorParameters;

    private ak.b timelineWindow;
    com.google.android.exoplayer2.k.g.a_2 adaptiveTrackFactory;
    /**
     * Compared by reference in the track listener, so only a new track group object counts as a
     * change, not equal contents.
     */
    private com.google.android.exoplayer2.i.aj lastSeenTrackGroups;


    /**
     * Holds "stopped", "buffering", "playing" or "paused". The Exo state listener writes
     * "buffering" for state 2 and "playing" for every other state, and the play button pauses
     * unless it reads "paused".
     */
    public String playbackState = "stopped";
    int currentWindow = 0;
    h_2 renderersFactory;

    /**
     * Handed to a(boolean) as the last step of playExoStream. playExoStream sets it to true after
     * its own releasePlayer call, and releasePlayer stores l() here before releasing.
     */
    private boolean resumeAfterRelease;

    /**
     * Both views sit in the layout; onCreate hides the one not selected by Config.playerType, and
     * only the selected one is given a stream.
     */
    private com.google.android.exoplayer2.ui.f playerView;

    private xciptvPlayer ijkPlayer;
    /**
     * Made visible only while the Exo listener reports state 2; the IJK path does not touch it.
     */
    ProgressBar progressBar;
    public float density;
    DisplayMetrics displayMetrics;

    // OnTouchListener for Showing and Hiding Media Controls
    View.OnTouchListener touchListener = new View.OnTouchListener(){
        // Every touch on the top layer goes to gestureDetector; because
        // PlayerGestureListener.onDown returns true, the detector keeps receiving the rest of the
        // gesture and can report single taps and long presses.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }
    };
    /// Local db
    SharedPreferences prefs;
    /**
     * One editor for the whole activity; the volume key handlers put "last_volume" into it and
     * commit at once, so playExoStream can read the level back when the next stream starts.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Supplies the account used in every stream and API URL and keeps the favourites list, which
     * ChannelListTask reads for category "0" and the add-favourite button writes.
     */
    AccountStore accountStore;
    /**
     * Keyed by streamId for MOVIE and by seriesId otherwise; saveWatchPosition writes or deletes
     * entries and the play methods read positions back, tagged with the player type.
     */
    LocalDbWriter historyDb;
    ServerAccount accountInfo;

    /// XCIPTV playlist
    TextView categoryNameText;
    TextView fastForwardText;
    /**
     * Shows the NOW and NEXT titles from loadShortEpg for TV and FAV, or the "program_desc" extra
     * for MOVIE and SERIES.
     */
    TextView programDescText;
    TextView startTimeText;
    TextView endTimeText;
    TextView programNameText;
    /**
     * Progress is in seconds: startSeekbarUpdates sets it from positions divided by 1000, and
     * onStopTrackingTouch seeks to progress times 1000. Example: progress 90 seeks to 90000.
     */
    SeekBar videoSeekBar;

    public String channelName;
    /**
     * Compared with the newly built URL when a side-list row is clicked, so picking the channel
     * already playing skips the restart.
     */
    public String streamUrl;
    public String streamId;
    public String directSource;
    /**
     * saveWatchPosition keys every section other than MOVIE by this value, so outside SERIES,
     * where it comes from the "id" extra, the key stays "0".
     */
    private String seriesId = "0";
    /**
     * Set only from the "program_desc" extra in MOVIE and SERIES.
     */
    private String programDesc;

    /**
     * Index into channelsJson of the playing channel, first taken from the "position" extra. UP
     * stops at 0, DOWN at channelsJson.length() - 1, and a list click sets it to the row position.
     */
    int channelIndex;
    /**
     * Holds "yes" while catUpDownButton has focus; the D-pad left and right keys switch category
     * only then.
     */
    private String catButtonFocused = "no";

    /**
     * Milliseconds read from historyDb; any value above zero opens showResumeDialog, whose Resume
     * button seeks to it.
     */
    int resumePosition = 0;
    /**
     * Position in the 0 to 5 cycle of cycleResizeMode. For IJK it starts from Config.resizeMode,
     * which cycleResizeMode keeps in step with each change.
     */
    int resizeMode = 0;
    /**
     * Level read from p(), stepped by 0.1 per volume key and written back through a(float); it is
     * scaled by 100 for the seek bars and the stored "last_volume".
     */
    float currentVolume;

    /**
     * Pixel width that sets the side list width (30 percent) in onCreate and the distance (40
     * percent) toggleSideList slides it when closing.
     */
    int screenWidth;
    int screenHeight;
    FrameLayout infoLayout;
    FrameLayout sideListLayout;
    FrameLayout mediaControlLayout;
    FrameLayout addFavLayer;
    FrameLayout audioVolumeLayer;
    FrameLayout videoVolumeLayer ;

    ImageButton playButton;
    ImageButton forwardButton;
    ImageButton rewindButton;
    ImageButton leftCatButton;
    ImageButton rightCatButton;
    ImageButton zoomButton;
    ImageButton subtitleButton;
    ImageButton audioButton;
    ImageButton videoButton;

    /**
     * The only focusable button in the category row, so D-pad focus rests here and onKeyUp turns
     * left and right into previousCategory and nextCategory.
     */
    Button catUpDownButton;
    Button epgButton;

    /// API REST DATA
    JSONArray channelsJson;
    /**
     * Set only for TV and FAV from the "category_list" extra; nextCategory uses its length as the
     * upper bound for categoryIndex.
     */
    JSONArray categoriesJson;
    ListView channelListView;

    public String[] seriesTitles;
    /**
     * Parallel to categoryNames, both indexed by categoryIndex; a category whose JSON lacks a
     * field leaves null in that slot of both arrays.
     */
    public String[] categoryIds;
    public String[] categoryNames;

    int categoryIndex = 0;
    /**
     * "1" while the side list is open, "0" while closed; toggleSideList sets it as soon as the
     * slide starts. UP and DOWN channel changes and the Exo volume keys in TV and FAV act only
     * while it is "0", category switching only while it is "1".
     */
    public String sideListOpen;

    /**
     * Refilled from accountStore whenever category id "0" is loaded.
     */
    ArrayList<LiveStream> favorites = new ArrayList<LiveStream>();
    ArrayList<HashMap<String,String>> mapArray;
    /**
     * Rows for CategoryChannelAdapter, each a map with just the channel name, in channelsJson
     * order so a row position is also a channelsJson index.
     */
    ArrayList<HashMap<String,String>> channelNameArray;


    /// LISTENERS/HANDLERS/RUNNABLES
    Handler checkHandler;
    /**
     * After a first run 60000 ms after onCreate, it reposts itself every 300000 ms before calling
     * checkSleepTime, so removing it from checkHandler ends the chain.
     */
    Runnable checkRunnable;

    /// Check Sleep Time
    public String lastCheckTime;
    /**
     * Second-precision timestamps; lastCheckTime is written and checkSleepTime parses it with this
     * one pattern, so both sides must keep the same format.
     */
    SimpleDateFormat dateFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // Order matters here: the font scale is fixed before setContentView inflates text, views
        // are looked up before any listener uses them, and createExoDataSource runs before
        // onResume calls playExoStream. IJK playback starts in this method, Exo playback only from
        // onResume.
        super.onCreate(savedInstanceState);

        Configuration conf = getResources().getConfiguration();
        // Passes the current configuration so the layout inflated next uses a font scale of 1.0
        // whatever the system text size is.
        adjustFontScale(conf);

        setContentView(R.layout.activity_play_stream);
        // Every preference this screen uses (player type, resize label, volume, stream format, app
        // and customer ids) lives in the file named by Config.bundleId.
        prefs = context.getSharedPreferences(
                Config.bundleId, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        accountStore = new AccountStore(this);
        historyDb = new LocalDbWriter(this);
        // Read once; later channel changes and API calls take the server URL, username and
        // password from this object.
        accountInfo = accountStore.getAccount();

        // Get Screen Height and Width
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Pixel size of the default display, used for the side list width and its slide distance.
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;

        // Starts with the side list marked closed; ann_interval and announcementDisappear hold
        // one-minute defaults until AnnouncementTask replaces them, and the first poll below is
        // timed from ann_interval.
        sideListOpen = "0";
        channelIndex = 0;
        ann_interval = "1";
        announcementDisappear = "1";

        // Gesture Listener
        gestureDetector = new GestureDetector(this, new PlayerGestureListener());

        /// SImple Date Format
        dateFormat = new SimpleDateFormat(
                "MM/dd/yyyy HH:mm:ss");

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        density = getResources().getDisplayMetrics().density;

        categoryNameText = findViewById(R.id.txt_cat_name_player);
        // Shows the entry category in upper case right away; ChannelListTask later replaces it
        // with categoryNames[categoryIndex] as stored.
        categoryNameText.setText(Config.categoryName.toUpperCase());
        fastForwardText = findViewById(R.id.txt_fastforward);
        fastForwardText.setVisibility(View.GONE);

        progressBar = findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.INVISIBLE);

        seekBar_audio_volume = findViewById(R.id.seekBar_audio_volume);
        // Both volume bars run 0 to 100, matching the player level times 100.
        seekBar_audio_volume.setMax(100);

        seekBar_video_volume = findViewById(R.id.seekBar_video_volume);
        seekBar_video_volume.setMax(100);

        btn_add_fav = findViewById(R.id.btn_add_fav_player);
        btn_epg = findViewById(R.id.btn_epg_player);
        btn_add_fav.setFocusable(true);
        btn_cancel_fav = findViewById(R.id.btn_cancel_fav_player);
        addFavLayer = findViewById(R.id.layout_add_fav_player);
        addFavLayer.setVisibility(View.GONE);
        sideListLayout = findViewById(R.id.layout_side_list_player);
        player_top_layer = findViewById(R.id.layout_player_top_layer);
        // The top layer takes taps over the video and passes them to gestureDetector.
        player_top_layer.setOnTouchListener(touchListener);
        player_top_layer.setFocusable(true);
        ann_layer = findViewById(R.id.layout_ann_player);
        audioVolumeLayer = findViewById(R.id.layout_seekbar_holder);
        audioVolumeLayer.setVisibility(View.GONE);
        videoVolumeLayer = findViewById(R.id.layout_seekbar_holder_video);
        videoVolumeLayer.setVisibility(View.GONE);
        txt_ann = findViewById(R.id.txt_announce_player);
        txt_ann.setSelected(true);
        channelListView = findViewById(R.id.listview_ch);
        catUpDownButton = findViewById(R.id.btn_cat_up_down);

        /// Media Control Buttons
        playButton = findViewById(R.id.btn_p_play);
        forwardButton = findViewById(R.id.btn_p_forward);
        rewindButton = findViewById(R.id.btn_p_rewind);
        zoomButton = findViewById(R.id.btn_p_zoom);
        subtitleButton = findViewById(R.id.btn_p_sub);
        audioButton = findViewById(R.id.btn_p_audio);
        videoButton = findViewById(R.id.btn_p_video);
        leftCatButton = findViewById(R.id.btn_left_cat);
        rightCatButton = findViewById(R.id.btn_right_cat);
        // Turn off Autofocus
        catUpDownButton.setFocusable(true);
        // With the arrow buttons unfocusable, D-pad focus stays on catUpDownButton and onKeyUp
        // does the category switch; the arrows still respond to touch through their click
        // listeners.
        leftCatButton.setFocusable(false);
        rightCatButton.setFocusable(false);
        catUpDownButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    catButtonFocused = "yes";
                    Log.e("XCIPTV_TAG","btn_cat_up_down focused");

                }
                else{
                    catButtonFocused = "no";
                    Log.e("XCIPTV_TAG","btn_cat_up_down not focused");
                }
            }
        });

        infoLayout = findViewById(R.id.layout_info);
        mediaControlLayout = findViewById(R.id.layout_mediacontrol);
        startTimeText = findViewById(R.id.txt_start_time);
        endTimeText = findViewById(R.id.txt_end_time);
        programNameText = findViewById(R.id.txt_program_name);
        programDescText = findViewById(R.id.txt_program_desc);
        videoSeekBar  = findViewById(R.id.seekbar_video);
        playButton.setBackgroundResource(R.drawable.btn_player_pause);
        mediaControlLayout.setVisibility(View.GONE);


        // Change Sidebar Width
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sideListLayout.getLayoutParams();
        // The side list takes 30 percent of the screen width; toggleSideList slides it 40 percent
        // of the width to the left to hide it.
        params.width = (int) (screenWidth * 0.3);
        sideListLayout.setLayoutParams(params);

        //Get Data
        Bundle extras = getIntent().getExtras();
        // Every launch must carry these string extras plus "position", which Integer.parseInt
        // turns into channelIndex, so it must hold a decimal number.
        channelName = extras.getString("name");
        streamUrl = extras.getString("streamurl");
        streamId = extras.getString("stream_id");
        directSource = extras.getString("direct_source");

        // MOVIE and SERIES show the seek bar and transport buttons and hide the channel list;
        // every other section hides the transport and keeps the list.
        if(Config.currentSection.equals("MOVIE") || Config.currentSection.equals("SERIES")){
            programDesc = extras.getString("program_desc");
            sideListLayout.setVisibility(View.GONE);
            showMediaControls();
        }
        else {
            hideMediaControls();
        }

        programNameText.setText(channelName);

        String pos = extras.getString("position");
        channelIndex = Integer.parseInt(pos);
        // The system music stream is what the IJK path raises and lowers from the D-pad; the Exo
        // path changes the player's own level instead.
        audManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
        // Only a stored "IJK" selects IJK; any other stored value selects EXO. When the key is
        // missing, Config.playerType keeps its current value.
        if (prefs.contains("whichplayer")) {

            String which = prefs.getString("whichplayer", null);
            Config.playerType = which.equals("IJK") ? "IJK" :"EXO" ;
        }

        ijkPlayer = findViewById(R.id.player);
        playerView = findViewById(R.id.player_view);
        if(Config.playerType.equals("IJK")){
            // Seeding resizeMode from Config.resizeMode makes the zoom button continue from the
            // last IJK mode instead of starting at 0.
            resizeMode = Config.resizeMode;
            playerView.setVisibility(View.GONE);
            // Passing null detaches the built-in IJK control; this activity's own buttons drive
            // playback.
            ijkPlayer.getControl().setIMediaPlayerControl(null);
            // Listeners are attached before the first play call so events from the first stream
            // already reach the control.
            setupIjkListeners();
            playIjkStream(streamUrl);
        }
        else {
            ijkPlayer.setVisibility(View.GONE);
            // The Exo view's own controller is off; the activity's layouts take its place.
            playerView.setUseController(false);

            // Default label when no "video_resize" preference exists; an unknown stored label also
            // ends in mode 3 through the final else.
            String vid_resize = "RESIZE_MODE_FILL";
            if (prefs.contains("video_resize")) {
                vid_resize = prefs.getString("video_resize", null);
            }
            // Resize modes: 0 fit, 1 fixed width, 2 fixed height, 3 fill, 4 zoom
            if (vid_resize.equals("RESIZE_MODE_FILL")) {
                playerView.setResizeMode(3);
            } else if (vid_resize.equals("RESIZE_MODE_FIT")) {
                playerView.setResizeMode(0);
            } else if (vid_resize.equals("RESIZE_MODE_FIXED_WIDTH")) {
                playerView.setResizeMode(1);
            } else if (vid_resize.equals("RESIZE_MODE_FIXED_HEIGHT")) {
                playerView.setResizeMode(2);
            } else if (vid_resize.equals("RESIZE_MODE_ZOOM")) {
                playerView.setResizeMode(4);
            } else {
                playerView.setResizeMode(3);
            }

            // Builds mediaDataSourceFactory now, because playExoStream, first called from
            // onResume, wraps that field.
            createExoDataSource();

        }

        //Unpack JSON String
        Intent intent = getIntent();
        // TV and FAV take the filtered list, RADIO, CATCHUP and SERIES the full "c_array"; if
        // parsing fails, channelsJson stays null.
        if(Config.currentSection.equals("TV") || Config.currentSection.equals("FAV")){
            channelArrayJsonString = intent.getStringExtra("c_array_filtered");
            try {

                channelsJson = new JSONArray(channelArrayJsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if(Config.currentSection.equals("RADIO") || Config.currentSection.equals("CATCHUP")) {
            channelArrayJsonString = intent.getStringExtra("c_array");
            try {

                channelsJson = new JSONArray(channelArrayJsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if(Config.currentSection.equals("SERIES")){
            channelArrayJsonString = intent.getStringExtra("c_array");
            // The series id becomes the key for this series' saved watch position.
            seriesId = intent.getStringExtra("id");
            try {

                channelsJson = new JSONArray(channelArrayJsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            seriesTitles = new String[channelsJson.length()];
            for(int t=0;t<channelsJson.length();t++){
                try {
                    JSONObject episode = channelsJson.getJSONObject(t);



                    seriesTitles[t] = episode.getString("title").toUpperCase();


                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Only TV and FAV run the sleep check and get category arrays; other sections leave
        // categoryIds and categoryNames null.
        if(Config.currentSection.equals("TV") || Config.currentSection.equals("FAV")){
            checkHandler = new Handler();
            checkRunnable = new Runnable()
            {
                @Override
                public void run() {
                    // Reposting first keeps the five-minute cycle going and lets the timeout
                    // inside checkSleepTime cancel the run already queued.
                    checkHandler.postDelayed(checkRunnable, 300000);
                    Log.d("XCIPTV_TAG", "CheckPlayerHander Checking...");
                    checkSleepTime();
                }
            };
            // The first check comes one minute after start, later ones every five minutes.
            checkHandler.postDelayed(checkRunnable, 60000);
            String category_list = intent.getStringExtra("category_list");
            try {
                // Example: a list of three categories gives three-slot arrays, and the entry whose
                // category_name equals Config.categoryName sets categoryIndex below.
                categoriesJson = new JSONArray(category_list);
                categoryIds = new String[categoriesJson.length()];
                categoryNames = new String[categoriesJson.length()];

                for(int n=0;n<categoriesJson.length();n++){
                    try {
                        JSONObject category = categoriesJson.getJSONObject(n);

                        String name = category.getString("category_name");
                        String category_id = category.getString("category_id");
                        categoryNames[n] = name;
                        categoryIds[n] = category_id;

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // indexOf gives -1 when Config.categoryName matches no category name. ChannelListTask later
            // indexes both arrays with this value.
            categoryIndex = Arrays.asList(categoryNames).indexOf(Config.categoryName);
            Log.d("XCIPTV_TAG","-------------------"+categoryIndex);
            Log.d("XCIPTV_TAG","----------Config.CAT_NAME--------"+Config.categoryName);
        }

        //UI
        if(!addFavLayer.isShown()) {
            // addFavLayer was set GONE above, so isShown is false and toggleSideList always runs
            // once at startup.
            toggleSideList();
        }

        // Alpha 0 hides the announcement strip while keeping it in the layout; AnnouncementTask
        // sets alpha 1 when an active announcement arrives.
        ann_layer.setAlpha(0);
        annHandler = new Handler();
        annRunnable = new Runnable()
        {
            @Override
            public void run() {
                Log.d("XCIPTV_TAG", "Announcement Checking...");
                AnnouncementTask task = new AnnouncementTask();
                task.execute();
            }
        };
        // With the default ann_interval "1" the first poll runs after 60000 ms; after that each
        // AnnouncementTask schedules the next through scheduleAnnouncementRepeat.
        annHandler.postDelayed(annRunnable, 60000*Integer.parseInt(ann_interval));

        // Copies the twelve fields of the channel at channelIndex into accountStore. All arguments
        // are read before addFavorite is called, so one missing key throws before anything is
        // stored; the exception is only logged and the layer still closes.
        btn_add_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    channelName = channelsJson.getJSONObject(channelIndex).getString("name");
                    accountStore.addFavorite(channelsJson.getJSONObject(channelIndex).getString("num"), channelsJson.getJSONObject(channelIndex).getString("name"),
                            channelsJson.getJSONObject(channelIndex).getString("stream_type"), channelsJson.getJSONObject(channelIndex).getString("stream_id"),
                            channelsJson.getJSONObject(channelIndex).getString("stream_icon"), channelsJson.getJSONObject(channelIndex).getString("epg_channel_id"),
                            channelsJson.getJSONObject(channelIndex).getString("added"), channelsJson.getJSONObject(channelIndex).getString("category_id"),
                            channelsJson.getJSONObject(channelIndex).getString("custom_sid"), channelsJson.getJSONObject(channelIndex).getString("tv_archive"),
                            channelsJson.getJSONObject(channelIndex).getString("direct_source"), channelsJson.getJSONObject(channelIndex).getString("tv_archive_duration"));
                }
                catch (JSONException err){
                    err.printStackTrace();
                }
                toggleFavLayout();
            }
        });

        // Switches the shared section to TV before opening the guide, then finishes this screen;
        // onDestroy releases the player.
        btn_epg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Config.currentSection = "TV";
                Intent epgIntent = new Intent(PlayStreamActivity.this, EPGActivity.class);
                epgIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(epgIntent);
                PlayStreamActivity.this.finish();
            }
        });

        btn_cancel_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavLayout();
            }
        });

        zoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current mode; cycleResizeMode writes the next one back into
                // resizeMode, so repeated presses walk the cycle.
                cycleResizeMode(resizeMode);
            }
        });
        // The subtitle, video and audio buttons work through the Exo track selector, so the IJK
        // player hides them.
        if(Config.playerType.equals("EXO")){
            subtitleButton.setVisibility(View.VISIBLE);
            videoButton.setVisibility(View.VISIBLE);
            audioButton.setVisibility(View.VISIBLE);
        }
        else {
            subtitleButton.setVisibility(View.GONE);
            videoButton.setVisibility(View.GONE);
            audioButton.setVisibility(View.GONE);
        }
        // Track types: 1 audio, 2 video; renderer support 0 means no tracks
        subtitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Config.playerType.equals("EXO")){
                    if (exoPlayer == null) {
                        return;
                    }
                    // Refreshes parameters and button tags right before the tag is read, so the
                    // dialog uses the renderer indexes of the stream now playing.
                    updateTrackSelectorParameters();
                    updateTrackButtons();
                    com.google.android.exoplayer2.k.e.a_2 mappedTrackInfo =trackSelector.c();
                    if (mappedTrackInfo != null) {
                        // The tag comes from updateTrackButtons, where 0 (or no tag, when no video
                        // renderer was found either) marks that no text renderer was found. The
                        // dialog is then replaced by a notice.
                        int rendererIndex = v.getTag() == null ? 0 : (Integer) v.getTag();
                        if (rendererIndex == 0){
                            showSingleButtonDialog("No Subtitles Available.");
                            return;
                        }
                        int rendererType = mappedTrackInfo.a(rendererIndex);
                        // Adaptive choices are offered for a type 2 renderer, or for a type 1
                        // renderer when d(2) returns 0.
                        boolean allowAdaptiveSelections =
                                rendererType == 2
                                        || (rendererType == 1
                                        && mappedTrackInfo.d(2) == 0);
                        // The helper returns a dialog and its track view as a pair; the view gets
                        // its options before the dialog is shown.
                        Pair dialogPair =
                                TrackSelectionView.a(PlayStreamActivity.this, channelName, trackSelector, rendererIndex);
                        ((TrackSelectionView) dialogPair.second).setShowDisableOption(true);
                        ((TrackSelectionView) dialogPair.second).setAllowAdaptiveSelections(allowAdaptiveSelections);
                        ((AlertDialog) dialogPair.first).show();

                    }
                }

            }
        });
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Config.playerType.equals("EXO")){
                    if (exoPlayer == null) {
                        return;
                    }
                    updateTrackSelectorParameters();
                    updateTrackButtons();
                    com.google.android.exoplayer2.k.e.a_2 mappedTrackInfo = trackSelector.c();
                    // Unlike the subtitle button, a missing tag here means no matching renderer
                    // has been tagged yet, and the click does nothing.
                    if (mappedTrackInfo != null && v.getTag() != null) {

                        int rendererIndex = (Integer) v.getTag();
                        int rendererType = mappedTrackInfo.a(rendererIndex);
                        boolean allowAdaptiveSelections =
                                rendererType == 2
                                        || (rendererType == 1
                                        && mappedTrackInfo.d(2) == 0);
                        Pair dialogPair =
                                TrackSelectionView.a(PlayStreamActivity.this, channelName, trackSelector, rendererIndex);
                        ((TrackSelectionView) dialogPair.second).setShowDisableOption(true);
                        ((TrackSelectionView) dialogPair.second).setAllowAdaptiveSelections(allowAdaptiveSelections);
                        ((AlertDialog) dialogPair.first).show();
                    }
                }

            }
        });
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Config.playerType.equals("EXO")){
                    if (exoPlayer == null) {
                        return;
                    }
                    updateTrackSelectorParameters();
                    updateTrackButtons();
                    com.google.android.exoplayer2.k.e.a_2 mappedTrackInfo =trackSelector.c();
                    if (mappedTrackInfo != null && v.getTag() != null) {

                        int rendererIndex = (Integer) v.getTag();
                        int rendererType = mappedTrackInfo.a(rendererIndex);
                        boolean allowAdaptiveSelections =
                                rendererType == 2
                                        || (rendererType == 1
                                        && mappedTrackInfo.d(2) == 0);
                        Pair dialogPair =
                                TrackSelectionView.a(PlayStreamActivity.this, channelName, trackSelector, rendererIndex);
                        ((TrackSelectionView) dialogPair.second).setShowDisableOption(true);
                        ((TrackSelectionView) dialogPair.second).setAllowAdaptiveSelections(allowAdaptiveSelections);
                        ((AlertDialog) dialogPair.first).show();
                    }

                }
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A short press jumps 30000 ms; the long press below repeats 60000 ms jumps.
                fastForward(30000);
            }});
        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rewind(30000);
            }
        });
        // hideFastForwardText first stops any repeat left from an earlier press. After 1000 ms the
        // runnable marks the repeat active and jumps forward 60000 ms, then reposts itself every
        // 1000 ms while fastForwardActive stays "yes". The play button, cancelAllCallbacks, or
        // fastForward reaching the end stops it.
        forwardButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                hideFastForwardText();
                fastForwardHandler = new Handler();
                fastForwardHandler.postDelayed(fastForwardRunnable = new Runnable() {
                    @Override
                    public void run() {
                        fastForwardActive = "yes";
                        Log.d("XCIPTV_TAG","Long Press......");
                        fastForwardText.setText(">> Fast Forward is Active Press Play/Pause to Stop");
                        fastForwardText.setVisibility(View.VISIBLE);
                        fastForward(60000);
                        if(fastForwardActive.equals("yes")){
                            fastForwardHandler.postDelayed(this, 1000);
                        }
                    }
                }, 1000);


                return false;
            }
        });
        // Same repeat as the forward long press but jumping back 60000 ms; rewind stops it once it
        // reaches the start.
        rewindButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                hideFastForwardText();
                fastForwardHandler = new Handler();
                fastForwardHandler.postDelayed(fastForwardRunnable = new Runnable() {
                    @Override
                    public void run() {
                        fastForwardActive = "yes";
                        Log.d("XCIPTV_TAG","Long Press......");
                        fastForwardText.setText("<< Fast Rewind is Active Press Play/Pause to Stop");
                        fastForwardText.setVisibility(View.VISIBLE);
                        rewind(60000);
                        if(fastForwardActive.equals("yes")){
                            fastForwardHandler.postDelayed(this, 1000);
                        }
                    }
                }, 1000);
                return false;
            }
        });
        // While a repeat seek runs, the first press only stops it; otherwise each press toggles
        // play and pause and keeps the controls up for ten seconds.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    if(fastForwardActive.equals("yes")){
                        hideFastForwardText();
                    }
                    else {
                        showMediaControlTemporarily();
                        if (Config.playerType.equals("IJK")) {

                            if (ijkPlayer.isPlaying()) {
                                ijkPlayer.pause();
                                playButton.setBackgroundResource(R.drawable.btn_player_play);
                            } else {
                                ijkPlayer.start();
                                playButton.setBackgroundResource(R.drawable.btn_player_pause);
                            }

                        } else {
                            // The Exo branch trusts playbackState rather than asking the player,
                            // and the state listener may rewrite it to "playing" or "buffering"
                            // between presses.
                            if (playbackState.equals("paused")) {
                                resumePlayback();
                                playbackState = "playing";
                                playButton.setBackgroundResource(R.drawable.btn_player_pause);
                            } else {
                                pausePlayback();
                                playbackState = "paused";
                                playButton.setBackgroundResource(R.drawable.btn_player_play);
                            }
                        }
                        playButton.requestFocus();
                    }

            }
        });
        leftCatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousCategory();
            }
        });
        rightCatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextCategory();
            }
        });

        // Seeks only when the drag ends, converting seconds to milliseconds; the Exo branch calls
        // a(long) on exoPlayer, so a player must exist at that point.
        videoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(Config.playerType.equals("IJK")){
                    ijkPlayer.seekTo(videoSeekBar.getProgress()*1000);
                }
                else {
                    exoPlayer.a((long) (videoSeekBar.getProgress() * 1000));
                }
                Log.d("XCIPTV_TAG", "----seekbar_video.getProgress()-----"+String.valueOf(videoSeekBar.getProgress()*1000));
                showMediaControlTemporarily();
            }
        });

        seekBar_audio_volume.setFocusable(true);

        // The key handlers set this bar's progress in code, which also calls onProgressChanged, so
        // each volume key press schedules another hide five seconds out through hideVolumeBars;
        // hides queued earlier stay queued.
        seekBar_audio_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                Log.d("XCIPTV_TAG", "----onStopTrackingTouch-onProgressChanged");
                if (audioVolumeRunnable != null) {
                    audioVolumeHandler.removeCallbacks(null);
                }
                hideVolumeBars();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("XCIPTV_TAG", "----onStopTrackingTouch");
                // Releasing the thumb hides the bar at once.
                audioVolumeLayer.setVisibility(View.GONE);

            }

        });
        seekBar_video_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                Log.d("XCIPTV_TAG", "----onStopTrackingTouch-onProgressChanged");
                if (videoVolumeRunnable != null) {
                    videoVolumeHandler.removeCallbacks(null);
                }
                hideVolumeBars();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("XCIPTV_TAG", "----onStopTrackingTouch");
                videoVolumeLayer.setVisibility(View.GONE);

            }

        });


        // The message check runs once per onCreate; the channel list load fills the side panel for
        // TV and FAV only.
        MessageTask messageTask = new MessageTask();
        messageTask.execute();
        if(Config.currentSection.equals("TV") || Config.currentSection.equals("FAV")){
            ChannelListTask listTask = new ChannelListTask();
            listTask.execute();
        }
    }

    /**
     * Catches a long press of D-pad center before normal key handling. In TV the add button is
     * shown and the favourite layer toggled; in FAV the add button is hidden and cancel focused.
     * Returning true consumes only that key-down; the later key-up still reaches onKeyUp, where
     * the now visible layer blocks the TV side list toggle.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        final int action = event.getAction();
        final int keyCode = event.getKeyCode();

        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && action == KeyEvent.ACTION_DOWN ) {
            if (event.isLongPress()) {
                Log.d("XCIPTV_TAG","LOng pres Down time is" + event.getDownTime());
                Log.d("XCIPTV_TAG","Inside long press of Dpad center event");
                if(Config.currentSection.equals("TV")) {
                    btn_add_fav.setVisibility(View.VISIBLE);
                    toggleFavLayout();
                }

                if(Config.currentSection.equals("FAV")) {
                    btn_cancel_fav.requestFocus();
                    btn_add_fav.setVisibility(View.GONE);
                    toggleFavLayout();
                }
                return true; //This is the callback for long press
            }

        }

        return super.dispatchKeyEvent(event);
    }

    class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Returning true here is what lets GestureDetector go on to report taps and long presses
         * for this touch; fling, scroll and double tap only log and claim the event.
         */
        @Override

        public boolean onDown(MotionEvent e) {
            Log.d("XCIPTV_TAG", "onDown: ");
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            Log.d("XCIPTV_TAG", "onFling: ");
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            Log.i("XCIPTV_TAG", "onScroll: ");
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("XCIPTV_TAG", "onDoubleTap: ");
            return true;
        }

        /**
         * Unless the favourite layer is up, MOVIE and SERIES show the transport for ten seconds
         * and every other section opens or closes the side list.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("XCIPTV_TAG", "onSingleTapConfirmed: ");
            if(!addFavLayer.isShown()){
                if(Config.currentSection.equals("MOVIE") || Config.currentSection.equals("SERIES")){
                    mediaControlLayout.setVisibility(View.VISIBLE);
                    adjustControlButtonSize();
                    showMediaControlTemporarily();
                }
                else {
                    toggleSideList();
                }
            }

            return true;
        }

        /**
         * A touch long press opens the favourite layer in TV only; FAV reaches it through the
         * D-pad long press in dispatchKeyEvent.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            Log.i("XCIPTV_TAG", "onLongPress-----: ");
            if(Config.currentSection.equals("TV")) {
                toggleFavLayout();
            }
        }

    }
    // KEY STROKE/DPAD HANDLERS
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Handles keys on release. BACK closes overlays before leaving, left and right switch
        // category and change volume, up and down change channel in TV and FAV or volume in MOVIE
        // and SERIES, and center opens the side list or the transport. Each handled key returns
        // true so the default handling does not also run.
        Log.i("XCIPTV_TAG", "Keycode: " + keyCode);
        switch (keyCode)
        {
            // The favourite layer closes first, then an open side list, and only a BACK with
            // neither showing leaves the screen.
            case KeyEvent.KEYCODE_BACK:
                Log.d("XCIPTV_TAG", "BACK button pressed");
                if(!addFavLayer.isShown()){
                    if(sideListOpen.equals("1")) {
                        toggleSideList();
                        return true;
                    }
                    else {
                        if (Config.currentSection.equals("RADIO") || Config.currentSection.equals("CATCHUP") || Config.currentSection.equals("SERIES")) {

                            // saveWatchPosition reads the position from the player, so it has to
                            // run before releasePlayer clears exoPlayer.
                            saveWatchPosition();

                            cancelAllCallbacks();
                            releasePlayer();
                            finish();
                        } else {
                            saveWatchPosition();

                            cancelAllCallbacks();
                            releasePlayer();
                            finish();
                        }
                    }
                }
                else {
                    toggleFavLayout();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                Log.d("XCIPTV_TAG", "RIGHT button pressed");
                Log.d("XCIPTV_TAG","------CAT_UP_DOWN_BUTTON_FOCUSED-"+catButtonFocused);
                // The category switch and the volume step below are separate checks, so one press
                // can do both; the Exo volume step skips while sideListOpen is "1", which
                // nextCategory requires, but the IJK branch still raises the system volume.
                if(catButtonFocused.equals("yes")){
                    Log.d("XCIPTV_TAG","------btn_cat_up_down is focused-");
                    nextCategory();
                }
                else {
                    Log.d("XCIPTV_TAG","---RIGHT--btn_cat_up_down is not focused-");
                }
                    if(Config.playerType.equals("IJK")){
                        // One system step up on the music stream, with flags 0 so no system volume
                        // panel is shown.
                        audManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);

                    }
                    else {
                        if(Config.currentSection.equals("TV") || Config.currentSection.equals("FAV")) {
                            if (!addFavLayer.isShown()) {
                                if (sideListOpen.equals("0")) {
                                    // Worked example: p() gives 0.5, the bar shows 50, the step
                                    // makes 0.6, a(float) receives it, the bar shows 60 and
                                    // "last_volume" is committed as "60". The < 1 guard stops
                                    // raising once the level is 1 or more.
                                    currentVolume = exoPlayer.p();
                                    seekBar_audio_volume.setProgress((int) (currentVolume * 100));
                                    audioVolumeLayer.setVisibility(View.VISIBLE);
                                    if (currentVolume < 1) {
                                        currentVolume = currentVolume + 0.1f;
                                        exoPlayer.a(currentVolume);
                                        seekBar_audio_volume.setProgress((int) (currentVolume * 100));
                                        prefsEditor.putString("last_volume", String.valueOf((int) (currentVolume * 100)));
                                        prefsEditor.commit();
                                    }
                                    Log.d("XCIPTV_TAG",String.valueOf(currentVolume));
                                }
                            }

                        }
                    }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                Log.d("XCIPTV_TAG", "LEFT button pressed");
                Log.d("XCIPTV_TAG","------CAT_UP_DOWN_BUTTON_FOCUSED-"+catButtonFocused);
                if(catButtonFocused.equals("yes")){
                    Log.d("XCIPTV_TAG","------btn_cat_up_down is focused-");
                    previousCategory();
                }
                else {
                    Log.d("XCIPTV_TAG","---LEFT--btn_cat_up_down is not focused-");
                }
                    if(Config.playerType.equals("IJK")){
                        audManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                    }
                    else {
                        if(Config.currentSection.equals("TV") || Config.currentSection.equals("FAV")) {
                            if (!addFavLayer.isShown()) {
                                if (sideListOpen.equals("0")) {
                                    // Mirror of the RIGHT key: down 0.1 per press while the level
                                    // is above 0, shown and stored the same way.
                                    currentVolume = exoPlayer.p();
                                    seekBar_audio_volume.setProgress((int) (currentVolume * 100));
                                    audioVolumeLayer.setVisibility(View.VISIBLE);
                                    if (currentVolume > 0) {
                                        currentVolume = currentVolume - 0.1f;
                                        exoPlayer.a(currentVolume);
                                        seekBar_audio_volume.setProgress((int) (currentVolume * 100));
                                        prefsEditor.putString("last_volume", String.valueOf((int) (currentVolume * 100)));
                                        prefsEditor.commit();
                                    }
                                    Log.d("XCIPTV_TAG",String.valueOf(currentVolume));
                                }
                            }

                        }
                    }

                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                Log.d("XCIPTV_TAG", String.valueOf(channelIndex));
                if(Config.currentSection.equals("TV") || Config.currentSection.equals("FAV")) {
                    // Moves up one channel only from index 1 or higher and only while the side
                    // list is closed.
                    if (channelIndex > 0 && sideListOpen.equals("0")) {
                        channelIndex = channelIndex - 1;
                        try {
                            channelName = channelsJson.getJSONObject(channelIndex).getString("name");
                            streamId = channelsJson.getJSONObject(channelIndex).getString("stream_id");
                            // An empty direct_source means the URL is built from account parts:
                            // server URL, "/live/", username, password, stream id and the
                            // "streamFormat" preference as extension. Example: stream_id 101 with
                            // format "ts" ends in "/101.ts". Otherwise the direct_source value is
                            // played as given.
                            if (channelsJson.getJSONObject(channelIndex).getString("direct_source").equals("")) {
                                directSource = "no";
                                streamUrl = accountInfo.getServerUrl() + "/live/" + accountInfo.getUsername() + "/" + accountInfo.getPassword() + "/" + streamId + "." + prefs.getString("streamFormat", null);
                            } else {
                                directSource = "yes";
                                streamUrl = channelsJson.getJSONObject(channelIndex).getString("direct_source");
                            }
                            // Restarts the selected player on the new URL; both play methods reset
                            // the sleep clock and reload the EPG line for TV and FAV.
                            if (Config.playerType.equals("IJK")) {
                                playIjkStream(streamUrl);
                            } else {
                                playExoStream(streamUrl);
                            }
                            Context context = getApplicationContext();
                            Toast.makeText(context, channelName, -1).show();
                            programNameText.setText(channelName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else if(Config.currentSection.equals("MOVIE") || Config.currentSection.equals("SERIES")) {
                    // In MOVIE and SERIES, UP raises volume instead: the IJK path by one system
                    // step, the Exo path by 0.1 on the video volume bar.
                    if(Config.playerType.equals("IJK")){
                        audManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);

                    }
                    else {
                        currentVolume = exoPlayer.p();
                        seekBar_video_volume.setProgress((int) (currentVolume * 100));
                        videoVolumeLayer.setVisibility(View.VISIBLE);
                        if (currentVolume < 1) {
                            currentVolume = currentVolume + 0.1f;
                            exoPlayer.a(currentVolume);
                            seekBar_video_volume.setProgress((int) (currentVolume * 100));
                            prefsEditor.putString("last_volume", String.valueOf((int) (currentVolume * 100)));
                            prefsEditor.commit();
                        }
                        Log.d("XCIPTV_TAG",String.valueOf(currentVolume));
                    }
                }
                Log.d("XCIPTV_TAG", "UP button pressed");

                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                Log.d("Current Position: ", String.valueOf(channelIndex));
                if(Config.currentSection.equals("TV") || Config.currentSection.equals("FAV")) {
                    // The upper bound keeps channelIndex inside channelsJson; like UP, it only
                    // moves while the side list is closed.
                    if(channelIndex < channelsJson.length() - 1 && sideListOpen.equals("0"))
                    {
                        channelIndex = channelIndex + 1;
                        try {
                            channelName = channelsJson.getJSONObject(channelIndex).getString("name");
                            streamId = channelsJson.getJSONObject(channelIndex).getString("stream_id");
                            if (channelsJson.getJSONObject(channelIndex).getString("direct_source").equals("")){
                                directSource = "no";
                                streamUrl = accountInfo.getServerUrl() + "/live/" + accountInfo.getUsername() + "/"+ accountInfo.getPassword()+"/" + streamId + "." + prefs.getString("streamFormat", null);
                            } else {
                                directSource = "yes";
                                streamUrl = channelsJson.getJSONObject(channelIndex).getString("direct_source");
                            }
                            if(Config.playerType.equals("IJK")){
                                playIjkStream(streamUrl);
                            } else {
                                playExoStream(streamUrl);
                            }
                            Context context = getApplicationContext();
                            Toast.makeText(context, channelName, -1).show();
                            programNameText.setText(channelName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else if(Config.currentSection.equals("MOVIE") || Config.currentSection.equals("SERIES")) {
                    // DOWN lowers volume in MOVIE and SERIES, mirroring UP.
                    if(Config.playerType.equals("IJK")){
                        audManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                    }
                    else {
                        currentVolume = exoPlayer.p();
                        seekBar_video_volume.setProgress((int) (currentVolume * 100));
                        videoVolumeLayer.setVisibility(View.VISIBLE);
                        if (currentVolume > 0) {
                            currentVolume = currentVolume - 0.1f;
                            exoPlayer.a(currentVolume);
                            seekBar_video_volume.setProgress((int) (currentVolume * 100));
                            prefsEditor.putString("last_volume", String.valueOf((int) (currentVolume * 100)));
                            prefsEditor.commit();
                        }
                        Log.d("XCIPTV_TAG",String.valueOf(currentVolume));
                    }
                }
                Log.d("XCIPTV_TAG", "DOWN button pressed");
                return true;
            // Center toggles the side list only in TV; FAV, RADIO and CATCHUP do nothing on its
            // release here, and MOVIE and SERIES show the transport with focus on play.
            case KeyEvent.KEYCODE_DPAD_CENTER:

                Log.i("XCIPTV_TAG","KEYCODE_DPAD_CENTER Pressed ---  ");
                if(Config.currentSection.equals("TV")){
                    if(!addFavLayer.isShown()){
                        toggleSideList();
                    }
                }
                else if(Config.currentSection.equals("MOVIE") || Config.currentSection.equals("SERIES")){
                    mediaControlLayout.setVisibility(View.VISIBLE);
                    adjustControlButtonSize();
                    showMediaControlTemporarily();
                    playButton.requestFocus();
                }

                return true;
            default:
                // Keys not listed fall back to the default handling.
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        // Runs release and callback removal for exits that skip the BACK path, such as the EPG
        // button or the sleep timeout; on the BACK path both have already run once.
        super.onDestroy();
        Log.v("XCIPTV_TAG", "onDestroy()...");
        releasePlayer();
        cancelAllCallbacks();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lets the IJK view pause itself along with the activity.
        if (ijkPlayer != null) {
            ijkPlayer.onActivityPause();
        }
        // The Exo player is paused here; onResume releases it and builds a new one.
        if (exoPlayer != null) {
            pausePlayback();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The IJK path continues through its own resume hook, while the Exo path rebuilds the
        // player from streamUrl; this is also where the first Exo stream starts after onCreate.
        // The icon goes back to pause after onStop set it to play.
        if (Config.playerType.equals("IJK")) {
            if (ijkPlayer != null) {
                ijkPlayer.onActivityResume();
            }
        }
        else {
            playExoStream(streamUrl);
        }
        playButton.setBackgroundResource(R.drawable.btn_player_pause);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v("XCIPTV_TAG", "onStart()...");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v("XCIPTV_TAG", "onStop()...");
        // Shows the play icon while stopped; onResume sets it back.
        playButton.setBackgroundResource(R.drawable.btn_player_play);
    }


    /**
     * Forces font scale 1.0 and sets scaledDensity equal to density, so sp sizes render like dp
     * sizes. Example: density 2.0 gives scaledDensity 2.0, so 14sp text is 28 px.
     */
    public void adjustFontScale(Configuration pConfiguration) {
        pConfiguration.fontScale = (float) 1.0;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = pConfiguration.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(pConfiguration, metrics);

    }

    /**
     * Moves to the next category only in TV and FAV, with the side list open and not past the last
     * entry. A name containing "ADULT" in any case, while Config.lockState is "locked", empties
     * the list and shows "Parental (Lock)" without loading, so channelsJson keeps the previous
     * category's channels; any other category is loaded by a new ChannelListTask, which also
     * relabels the header.
     */
    private void nextCategory(){
        if(Config.currentSection.equals("TV") || Config.currentSection.equals("FAV")) {
            channelListView.requestFocus();
            if (sideListOpen.equals("1") && categoryIndex < categoriesJson.length() - 1) {
                categoryIndex = categoryIndex + 1;
                if(categoryNames[categoryIndex].toUpperCase().contains("ADULT")){
                    if(Config.lockState.equals("locked")) {
                        Log.d("XCIPTV_TAG", "---- Adult Category");
                        categoryNameText.setText("Parental (Lock)");
                        channelListView.setAdapter(null);
                    }
                    else {
                        ChannelListTask listTask = new ChannelListTask();
                        listTask.execute();
                    }
                }
                else {
                    ChannelListTask listTask = new ChannelListTask();
                    listTask.execute();
                }

                catUpDownButton.requestFocus();
            }
        }
    }

    /**
     * Mirror of nextCategory, stepping down and stopping at index 0, with the same adult lock
     * check.
     */
    private void previousCategory(){
        if(Config.currentSection.equals("TV") || Config.currentSection.equals("FAV")) {
            channelListView.requestFocus();
            if (sideListOpen.equals("1") && categoryIndex > 0) {
                categoryIndex = categoryIndex - 1;
                if(categoryNames[categoryIndex].toUpperCase().contains("ADULT")){
                    if(Config.lockState.equals("locked")) {
                        Log.d("XCIPTV_TAG", "---- Adult Category");
                        categoryNameText.setText("Parental (Lock)");
                        channelListView.setAdapter(null);
                    }
                    else {
                        ChannelListTask listTask = new ChannelListTask();
                        listTask.execute();
                    }
                }
                else {
                    ChannelListTask listTask = new ChannelListTask();
                    listTask.execute();
                }

                catUpDownButton.requestFocus();
            }
        }
    }
    /**
     * Steps 0 to 1 and so on through 5, then back to 0. Values outside 0 to 5 change nothing. The
     * new mode is written to Config.resizeMode and to the "video_resize" preference, which
     * onCreate reads for the next session. Example: currentMode 5 becomes 0 and stores
     * "RESIZE_MODE_FIT".
     */
    private void cycleResizeMode(int currentMode) {
        // The IJK and Exo branches differ only in the view that receives the mode: setScaleType on
        // the IJK view, setResizeMode on the Exo view.
        if(Config.playerType.equals("IJK")){
            if(currentMode >= 0 && currentMode <= 5){
                if(currentMode == 5) {
                    resizeMode = 0;
                } else {
                    resizeMode = currentMode + 1;
                }
                // The IJK view takes the 0 to 5 value as it is.
                ijkPlayer.setScaleType(resizeMode);

                if(resizeMode == 0) {
                    // Each branch keeps the number in Config.resizeMode for this process and a
                    // label in "video_resize" for the next start; for the Exo view onCreate maps
                    // that label back through its own table rather than reading this number.
                    Config.resizeMode = 0;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("video_resize", "RESIZE_MODE_FIT");
                    editor.apply();
                    editor.commit();
                }
                else if(resizeMode == 1) {
                    Config.resizeMode = 1;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("video_resize", "RESIZE_MODE_FILL");
                    editor.apply();
                    editor.commit();
                }
                else if(resizeMode == 2) {
                    Config.resizeMode = 2;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("video_resize", "RESIZE_MODE_ZOOM");
                    editor.apply();
                    editor.commit();
                }
                else if(resizeMode == 3) {
                    Config.resizeMode = 3;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("video_resize", "RESIZE_MODE_ZOOM");
                    editor.apply();
                    editor.commit();
                }
                else if (resizeMode == 4) {
                    Config.resizeMode = 4;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("video_resize", "RESIZE_MODE_FIXED_WIDTH");
                    editor.apply();
                    editor.commit();
                }
                else if(resizeMode == 5) {
                    Config.resizeMode = 5;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("video_resize", "RESIZE_MODE_FIXED_HEIGHT");
                    editor.apply();
                    editor.commit();
                }
            }
        }
        else {
            if(currentMode >= 0 && currentMode <= 5){
                if(currentMode == 5) {
                    resizeMode = 0;
                } else {
                    resizeMode = currentMode + 1;
                }
                // The Exo view receives the same 0 to 5 number directly.
                playerView.setResizeMode(resizeMode);

                if(resizeMode == 0) {
                    Config.resizeMode = 0;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("video_resize", "RESIZE_MODE_FIT");
                    editor.apply();
                    editor.commit();
                }
                else if(resizeMode == 1) {
                    Config.resizeMode = 1;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("video_resize", "RESIZE_MODE_FILL");
                    editor.apply();
                    editor.commit();
                }
                else if(resizeMode == 2) {
                    Config.resizeMode = 2;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("video_resize", "RESIZE_MODE_ZOOM");
                    editor.apply();
                    editor.commit();
                }
                else if(resizeMode == 3) {
                    Config.resizeMode = 3;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("video_resize", "RESIZE_MODE_ZOOM");
                    editor.apply();
                    editor.commit();
                }
                else if (resizeMode == 4) {
                    Config.resizeMode = 4;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("video_resize", "RESIZE_MODE_FIXED_WIDTH");
                    editor.apply();
                    editor.commit();
                }
                else if(resizeMode == 5) {
                    Config.resizeMode = 5;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("video_resize", "RESIZE_MODE_FIXED_HEIGHT");
                    editor.apply();
                    editor.commit();
                }
            }
        }
    }

    /**
     * Long toast on the application context; playExoStream uses it for an unrecognised ABR value
     * just before finishing.
     */
    private void showToast(String message) {
        Context context = getApplicationContext();
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(context, message, duration);
        toast.show();
    }

    /**
     * Jumps back by rewindMilliSec and keeps the controls up. If that would pass the start, it
     * seeks to 1 and stops any repeat. Example: at 20000 ms a 30000 ms rewind gives -10000, so the
     * seek goes to 1; at 50000 ms it goes to 20000 and the bar shows 20.
     */
    private void rewind(int rewindMilliSec){
        showMediaControlTemporarily();
        if(Config.playerType.equals("IJK")){
            if((ijkPlayer.getCurrentPosition() - rewindMilliSec) < 0){
                ijkPlayer.seekTo(1);
                hideFastForwardText();
            }
            else {
                ijkPlayer.seekTo(ijkPlayer.getCurrentPosition() - rewindMilliSec);
                videoSeekBar.setProgress(ijkPlayer.getCurrentPosition()/1000);

            }
        }
        else {
            // The Exo branch applies the same rule to the value t() returns, seeking through
            // a(long).
            if((exoPlayer.t()- rewindMilliSec) < 0){
                exoPlayer.a(1L);
                hideFastForwardText();
            }
            else {
                exoPlayer.a((long) (int) (exoPlayer.t() - rewindMilliSec));
                videoSeekBar.setProgress((int) (exoPlayer.t() / 1000));

            }
        }
    }

    /**
     * Jumps ahead by incrementMilliSec unless that would pass getDuration(); then it seeks 2000 ms
     * before the end and stops any repeat. Example: duration 600000 with position 590000 plus
     * 30000 gives 620000, so the seek goes to 598000.
     */
    private void fastForward(int incrementMilliSec){
        showMediaControlTemporarily();
        if(Config.playerType.equals("IJK")){
            if((ijkPlayer.getCurrentPosition() + incrementMilliSec) <= ijkPlayer.getDuration()){
                ijkPlayer.seekTo(ijkPlayer.getCurrentPosition() + incrementMilliSec);
                videoSeekBar.setProgress(ijkPlayer.getCurrentPosition()/1000);
            }
            else {
                ijkPlayer.seekTo((ijkPlayer.getDuration()-2000));
                hideFastForwardText();
                videoSeekBar.setProgress(videoSeekBar.getProgress());
            }
        }
        else {
            // The Exo branch uses t() and s() in place of position and duration.
            if((exoPlayer.t() + incrementMilliSec) <= exoPlayer.s()){
                exoPlayer.a((long) (int) (exoPlayer.t() + incrementMilliSec));
                videoSeekBar.setProgress((int) (exoPlayer.t() / 1000));
            }
            else {
                exoPlayer.a((exoPlayer.s()-2000L));
                hideFastForwardText();
                videoSeekBar.setProgress(videoSeekBar.getProgress());
            }
        }
    }

    /**
     * Keeps a resume point only in the middle of a title: positions of 15000 ms or less, or within
     * 15000 ms of the end, delete the entry instead. Example: with duration 3000000, 120000 is
     * saved and 2990000 deleted. The key is streamId for MOVIE and seriesId for anything else.
     */
    private void saveWatchPosition(){
        String type_id;
        if(Config.currentSection.equals("MOVIE")){
            type_id = streamId;
        }
        else {
            type_id = seriesId;
        }
        if(Config.playerType.equals("IJK")){
            // The IJK position is saved with the tag "IJK", the one playIjkStream passes when
            // reading it back; the Exo branch uses "EXO" the same way.
            String watchStopped = String.valueOf(ijkPlayer.getCurrentPosition());
            if(Integer.parseInt(watchStopped) > 15000){ // More than 15 Sec. From Play Start Position. Save Last Play Position.
                // Less than 15 Sec. From Play Stop Position. Don't Save Last Play Position.
                if(ijkPlayer.getCurrentPosition() < (ijkPlayer.getDuration() - 15000)) {
                    historyDb.savePosition("IJK",type_id, watchStopped);
                }
                else {
                    historyDb.deletePosition(type_id);
                }
            }
            else {
                historyDb.deletePosition(type_id);
            }
        }
        else {
            String watchStopped = String.valueOf(exoPlayer.t());
            if(Integer.parseInt(watchStopped) > 15000){ // More than 15 Sec. From Play Start Position. Save Last Play Position.
                // Less than 15 Sec. From Play Stop Position. Don't Save Last Play Position.
                if(exoPlayer.t() < (exoPlayer.s() - 15000L)) {
                    historyDb.savePosition("EXO",type_id, watchStopped);
                }
                else {
                    historyDb.deletePosition(type_id);
                }

            }
            else {
                historyDb.deletePosition(type_id);
            }
        }

    }


    /**
     * Builds a one-button message dialog on a translucent background from the shared dialog
     * layout; OK only dismisses it.
     */
    private void showSingleButtonDialog(String message) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View dialogView = inflater.inflate(R.layout.xcip_dialog_single_btn, null);

        final AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(context);
        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));
        TextView textView = (TextView) dialogView.findViewById(R.id.txt_title_xd);
        textView.setText(message);
        Button okbutton = (Button) dialogView.findViewById(R.id.button_yes);
        okbutton.setText("OK");
        okbutton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Setting fastForwardActive to "no" stops a running repeat from reposting itself, and removing
     * the pending runnable stops the one already queued.
     */
    private void hideFastForwardText(){
        fastForwardActive = "no";
        fastForwardText.setVisibility(View.GONE);
        if (fastForwardRunnable != null) {
            fastForwardHandler.removeCallbacks(fastForwardRunnable);
        }
    }

    /**
     * Marks the IJK view as live and maps each player event to a state code on its control; the
     * simple listener and the size callback do nothing.
     */
    private void setupIjkListeners() {
        ijkPlayer.setLive(true);
        ijkPlayer.setSimpleListener(new PlayerSimpleListener() {
            @Override
            public void onEvent() {
            }
        }).setEventListener(new PlayerEventListener() {
            @Override
            public void onStopped() {
                ijkPlayer.getControl().setState(0);
            }

            @Override
            public void onStarted(tv.danmaku.ijk.media.player.c iMediaPlayer) {
                ijkPlayer.getControl().setState(3);
            }

            @Override
            public void onVideoSizeChanged(tv.danmaku.ijk.media.player.c iMediaPlayer, int width, int height, int sarNum, int sarDen) {

            }

            @Override
            public boolean onError(tv.danmaku.ijk.media.player.c iMediaPlayer, int what, int extra) {
                ijkPlayer.getControl().setState(4);
                return false;
            }

            @Override
            public void onBuffering(tv.danmaku.ijk.media.player.c iMediaPlayer) {
                ijkPlayer.getControl().setState(1);
            }

            @Override
            public boolean onInfo(tv.danmaku.ijk.media.player.c iMediaPlayer, int what, int extra) {
                return false;
            }
        });
    }

    /**
     * Each start resets lastCheckTime, so the three-hour sleep count begins again on every channel
     * change. TV and FAV then show the placeholder text and ask for the EPG line; MOVIE and SERIES
     * show the description, offer to resume from a saved IJK position and start the one-second
     * seek bar loop.
     */
    public void playIjkStream(String streamUrl){
        Log.d("XCIPTV_TAG", "IJKPlayerPlayStream "+streamId);
        lastCheckTime = dateFormat.format(new Date());
        ijkPlayer.play(streamUrl);
        if(Config.currentSection.equals("TV") || Config.currentSection.equals("FAV")) {
            programDescText.setText("TV Guide is not available for this Channel.");
            loadShortEpg();
        }
        else if(Config.currentSection.equals("MOVIE")) {
            programDescText.setText(programDesc);
            resumePosition = historyDb.getPosition(streamId, "IJK");
            if(resumePosition > 0){
                showResumeDialog();
            }
            startSeekbarUpdates();
        }
        else if(Config.currentSection.equals("SERIES")) {
            programDescText.setText(programDesc);
            resumePosition = historyDb.getPosition(seriesId, "IJK");
            if(resumePosition > 0){
                showResumeDialog();
            }
            startSeekbarUpdates();
        }
    }

    /**
     * Builds the shared factory from Config.userAgent and fixed arguments; playExoStream wraps
     * this same object each time it builds a player.
     */
    public void createExoDataSource(){
        mediaDataSourceFactory = null;
        mediaDataSourceFactory = new s(Config.userAgent, null,
                8000, 8000, true);
    }

    /**
     * Builds a fresh Exo player for each stream. It releases the old one, resets the sleep clock,
     * picks the track selection set-up by section, prepares the media source, restores the stored
     * level and then loads the EPG line or the resume offer.
     */
    public void playExoStream(String channelStreamUrl) {
        Log.d("XCIPTV_TAG", "EXOPlayerPlayStream "+streamId);
        releasePlayer();

        lastCheckTime = dateFormat.format(new Date());

        if(Config.currentSection.equals("MOVIE") || Config.currentSection.equals("SERIES")) {
            programDescText.setText(programDesc);
        }
        else {
            programDescText.setText("TV Guide is not available for this Channel.");
        }

        // Set after releasePlayer has run, so the new player is handed true at the end of set-up.
        resumeAfterRelease = true;
        dataSourceFactory = new q(this, mediaDataSourceFactory);

        timelineWindow = new ak.b();

        Intent intent = getIntent();

        // For the "abr_algorithm" extra, missing or "default" picks the factory built on
        // BANDWIDTH_METER, "random" the other factory, and any other value ends the activity.
        String abrAlgorithm = intent.getStringExtra("abr_algorithm");

        // Create our custom settings for creating the default track selector
        com.google.android.exoplayer2.k.g.a_2 trackSelectionFactory;
        if (abrAlgorithm == null || "default".equals(abrAlgorithm)) {
            trackSelectionFactory = new com.google.android.exoplayer2.k.a_2.a_3(BANDWIDTH_METER);
        } else if ("random".equals(abrAlgorithm)) {
            trackSelectionFactory = new com.google.android.exoplayer2.k.f.a_2();
        } else {
            showToast("Unrecognized ABR algorithm");
            // Returning here leaves exoPlayer null, since releasePlayer cleared it above.
            finish();
            return;
        }

        // MOVIE and SERIES get a selector built from the ABR factory with a fresh parameter
        // object, and lastSeenTrackGroups is reset; other sections build one from a new adaptive
        // factory, so the ABR choice only affects MOVIE and SERIES.
        if(Config.currentSection.equals("MOVIE") || Config.currentSection.equals("SERIES")) {
            trackSelectorParameters = new com.google.android.exoplayer2.k.c.d().a();
            trackSelector = new com.google.android.exoplayer2.k.c(trackSelectionFactory);
            trackSelector.a(trackSelectorParameters);
            lastSeenTrackGroups = null;
        }
        else {
            adaptiveTrackFactory = new com.google.android.exoplayer2.k.a_2.a_3();
            trackSelector = new com.google.android.exoplayer2.k.c(adaptiveTrackFactory);
        }

        f_2 loadControl = new f_2.a_2()
                .a(32768, 65536, 5120, 5120)
                .a();
        renderersFactory = new h_2(this, 1);
        exoPlayer = k_2.a(context, renderersFactory, trackSelector, loadControl);
        exoPlayer.a(new aa.a_2() {
            @Override
            public void a(ak timeline, Object manifest, int reason) {
                Log.v("XCIPTV_TAG", "Listener-onTimelineChanged...");
            }

            @Override
            public void a(com.google.android.exoplayer2.i.aj trackGroups, com.google.android.exoplayer2.k.i trackSelections) {
                Log.v("XCIPTV_TAG", "Listener-onTracksChanged...");

                // The listener only acts when the track groups differ from the last ones seen. For
                // MOVIE and SERIES lastSeenTrackGroups is set to null beforehand, so the first
                // track change there is always handled.
                if (trackGroups != PlayStreamActivity.this.lastSeenTrackGroups) {
                    com.google.android.exoplayer2.k.e.a_2 info = trackSelector.c();
                    if (info != null) {
                        info.d(2);
                        info.d(1);
                    }
                    lastSeenTrackGroups = trackGroups;
                }
            }

            @Override
            public void a(i_2 pError) {
                Log.v("XCIPTV_TAG", "Listener-onPlayerError...");
                // On a player error the listener calls c(), hands the same mediaSource back
                // through a(...) and passes true to a(boolean).
                exoPlayer.c();
                exoPlayer.a(mediaSource);
                exoPlayer.a(true);

            }

            @Override
            public void a(boolean playWhenReady, int state)
            {
                // State 2 is buffering
                if (state == 2) {
                    progressBar.setVisibility(View.VISIBLE);
                    playbackState = "buffering";
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    playbackState = "playing";
                }
                Log.v("XCIPTV_TAG", "Listener-onPlayerStateChanged..." + state);

            }

            @Override
            public void a()
            {
            }

            @Override
            public void b_(int repeatMode)
            {
                Log.v("XCIPTV_TAG", "Listener-onRepeatModeChanged...");
            }

            @Override
            public void a(y playbackParameters)
            {
                Log.v("XCIPTV_TAG", "Listener-onPlaybackParametersChanged...");
            }

            @Override
            public void a(boolean isLoading) {
                Log.v("XCIPTV_TAG", "Listener-onLoadingChanged...isLoading:" + isLoading);
            }

            @Override
            public void b(boolean p1) {
            }

            @Override
            public void b(int p1) {
            }
        });
        playerView.setPlayer(exoPlayer);

        // The URL's last path segment picks the media source type in buildMediaSource; the result
        // is wrapped and kept in mediaSource so the error handler can hand it back.
        r builtSource = buildMediaSource(Uri.parse(channelStreamUrl));

        mediaSource = new p(builtSource);

        exoPlayer.a(mediaSource);
        // Restores the stored level. Example: "last_volume" of "60" gives 0.6f and bar 60; with
        // nothing stored both defaults give 0.5f and bar 50.
        String volume = prefs.getString("last_volume", null);
        int current_volume = 50;
        int current_percentage = 50;
        if (prefs.getString("last_volume", null) == null)
        {
            current_volume = 50;
            current_percentage = 50;
        }
        else
        {
            current_percentage = Integer.parseInt(volume);
            current_volume = current_percentage;
        }
        exoPlayer.a(current_volume / 100.0f);
        seekBar_audio_volume.setProgress(current_percentage);

        // Passed last, after the source and level are set.
        exoPlayer.a(resumeAfterRelease);
        if(Config.currentSection.equals("TV") || Config.currentSection.equals("FAV")) {
            programDescText.setText("TV Guide is not available for this Channel.");
            loadShortEpg();
        }
        else if(Config.currentSection.equals("MOVIE")){
            programDescText.setText(programDesc);
            resumePosition = historyDb.getPosition(streamId, "EXO");
            // Pausing before the dialog keeps the title from running while the choice is pending;
            // both dialog buttons then call resumePlayback.
            if(resumePosition > 0){
                pausePlayback();
                showResumeDialog();
            }
            startSeekbarUpdates();
        }
        else if(Config.currentSection.equals("SERIES")){
            programDescText.setText(programDesc);
            resumePosition = historyDb.getPosition(seriesId, "EXO");
            if(resumePosition > 0){
                pausePlayback();
                showResumeDialog();
            }
            startSeekbarUpdates();
        }
    }

    private void loadShortEpg(){
        // limit=2 asks only for the current and next programme, and both titles are base64 and go
        // through Config.decodeBase64. With one listing NEXT stays empty; with none a JSONException
        // is caught and the "not available" text stays. Network errors are ignored.
        String apiCall = accountInfo.getServerUrl()+"/player_api.php?username="+accountInfo.getUsername()+"&password="+accountInfo.getPassword()
                +"&action=get_short_epg&stream_id="+streamId+"&limit=2";
        Log.d("XCIPTV_TAG","get_short_epg stream_id="+streamId);
        // A new Volley request queue is created for each call; Volley delivers the response on the
        // main thread, so the listener can set text directly.
        com.android.volley.toolbox.Volley.newRequestQueue(context).add(new JsonObjectRequest(com.android.volley.Request.Method.GET, apiCall, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray listings = response.getJSONArray("epg_listings");
                    String now_title = listings.getJSONObject(0).getString("title");
                    String next_title = listings.length() > 1 ? listings.getJSONObject(1).getString("title") : "";
                    programDescText.setText("NOW: "+Config.decodeBase64(now_title)+"\n"
                            +"NEXT: "+Config.decodeBase64(next_title));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }));
    }

    /**
     * Offers to continue from resumePosition or restart: Resume seeks to resumePosition, From
     * Start seeks to 1, and both then start playback and close the dialog.
     */
    private void showResumeDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View dialogView = inflater.inflate(R.layout.xciptv_dialog, null);
        final AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(context);
        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));
        TextView textView = (TextView) dialogView.findViewById(R.id.txt_title_xd);
        textView.setText("Do you want to Resume Playback?");
        Button yesButton = (Button) dialogView.findViewById(R.id.button_yes);
        yesButton.setText("Resume");
        yesButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if(Config.playerType.equals("IJK")){
                    Log.d("XCIPTV_TAG","----Resume Position-----"+String.valueOf(resumePosition));
                    ijkPlayer.seekTo(resumePosition);
                    ijkPlayer.start();
                }
                else {
                    Log.d("XCIPTV_TAG","----Resume Position-----"+String.valueOf(resumePosition));
                    exoPlayer.a((long) resumePosition);
                    resumePlayback();
                }
                alertDialog.dismiss();
            }

        });
        Button noButton = (Button) dialogView.findViewById(R.id.button_no);
        noButton.setText("From Start");
        noButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if(Config.playerType.equals("IJK")){
                    ijkPlayer.seekTo(1);
                    ijkPlayer.start();
                }
                else {
                    exoPlayer.a(1L);
                    resumePlayback();
                }

                alertDialog.dismiss();
            }

        });
        alertDialog.show();
    }

    // DEFAULT DATA SOURCE FACTORY
    private com.google.android.exoplayer2.l.h.a_2 makeDefaultDataSourceFactory(n bandwidthMeter) {
        // Combines the context, the given meter and an HTTP factory built on the same meter; DASH
        // and SmoothStreaming sources take this as their second factory.
        return new q(context, bandwidthMeter, makeHttpDataSourceFactory(bandwidthMeter));
    }

    private v.b makeHttpDataSourceFactory(n bandwidthMeter) {
        // HTTP factory built from ah.a(context, Config.userAgent) and the meter, which is null in
        // both shown call paths.
        return new s(ah.a(context, Config.userAgent), bandwidthMeter);
    }

    /**
     * Picks a media source builder from the type ah.k reports for the last path segment, following
     * the content type table below. DASH and SmoothStreaming also take a second factory, HLS gets
     * the flags object and any other URL gets the options object.
     */
    private r buildMediaSource(Uri uri) {

        e_2 options = new e_2();
        options.a(1);
        options.b(8);
        options.b(1);

        com.google.android.exoplayer2.i.d.c flags = new com.google.android.exoplayer2.i.d.c(1);

        // Content types: 0 DASH, 1 SmoothStreaming, 2 HLS, 3 other
        int type = ah.k(uri.getLastPathSegment());
        switch (type) {
            case 1:
                Log.d("XCIPTV_TAG","------------------------TYPE_SS");
                return new com.google.android.exoplayer2.i.e.d.a_2(
                        new com.google.android.exoplayer2.i.e.a_2.a_3(dataSourceFactory),
                        createDataSourceFactory(false)).a(uri);
            case 0:
                Log.d("XCIPTV_TAG","------------------------TYPE_DASH");
                return new com.google.android.exoplayer2.i.c.d.c(new i.a_2(dataSourceFactory),
                        createDataSourceFactory(false)).a(uri);
            case 2:
                Log.d("XCIPTV_TAG","------------------------TYPE_HLS");
                return new j.a_2(dataSourceFactory)
                        .a(flags).a(uri);
            case 3:
                Log.d("XCIPTV_TAG","------------------------TYPE_OTHER");
                return new com.google.android.exoplayer2.i.n.a_2(dataSourceFactory).a(options).a(uri);
            default: {
                // A type outside 0 to 3 throws, and the exception passes up through playExoStream
                // to its caller.
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }


    private com.google.android.exoplayer2.l.h.a_2 createDataSourceFactory(boolean useBandwidthMeter) {
        // True passes the shared BANDWIDTH_METER, false passes null.
        return makeDefaultDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    /**
     * Copies the selector's current parameters, so the track dialogs start from what is active
     * now; a null selector leaves the old value.
     */
    private void updateTrackSelectorParameters() {
        if (trackSelector != null) {
            // Set the correct current mapped track info.
            trackSelectorParameters = trackSelector.a();
        }
    }

    /**
     * Tags the three track buttons with renderer indexes. It walks every renderer whose
     * trackGroups.b is not 0 and uses exoPlayer.b(i) as the type: audio and video tag their
     * buttons with i, text tags the subtitle button with i, and video also sets the subtitle tag
     * to 0, so that tag ends as whichever write came last. Buttons keep tags from earlier calls
     * when no renderer of their type is found.
     */
    private void updateTrackButtons() {
        if (exoPlayer == null) {
            return;
        }
        com.google.android.exoplayer2.k.e.a_2 mappedTrackInfo = trackSelector.c();
        if (mappedTrackInfo == null) {
            return;
        }
        // Renderer types: 1 audio, 2 video, 3 text
        for (int i = 0; i < mappedTrackInfo.a(); i++) {
            com.google.android.exoplayer2.i.aj trackGroups = mappedTrackInfo.b(i);
            if (trackGroups.b != 0) {
                Button button = new Button(this);
                switch (exoPlayer.b(i)) {
                    case 1:
                        audioButton.setTag(i);
                        break;
                    case 2:
                        subtitleButton.setTag(0);
                        videoButton.setTag(i);
                        break;
                    case 3:
                        subtitleButton.setTag(i);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Top layer over the video: it receives touches for gestureDetector and takes focus back in
     * toggleSideList and hideVolumeBars.
     */
    FrameLayout player_top_layer;
    Button btn_add_fav;
    Button btn_epg;
    FrameLayout ann_layer;
    TextView txt_ann;
    Button btn_cancel_fav;
    SeekBar seekBar_audio_volume;
    SeekBar seekBar_video_volume;

    JSONObject announcementJson;
    JSONObject messageJson;

    /**
     * Announcement values arrive as strings; ann_interval and announcementDisappear are whole
     * minutes that Integer.parseInt turns into delays. Example: "2" gives 120000 ms.
     */
    public String announcementSuccess;
    public String announcementText;
    public String announcementStatus;
    public String announcementExpire;
    public String ann_interval;
    public String announcementDisappear;

    public String messageSuccess;
    public String messageText;
    /**
     * The id sent with a message, which ConfigMessageTask sends back once OK is pressed.
     */
    public String messageId;

    AudioManager audManager;

    // Handlers and Runnables
    Handler annHandler;
    /**
     * Each pair below gets a new Handler and Runnable whenever its scheduler runs, and
     * cancelAllCallbacks removes only what was posted for the latest pair.
     */
    Runnable annRunnable;
    Handler annHideHandler;
    Runnable annHideRunnable;
    Handler annRepeatHandler;
    Runnable annRepeatRunnable;

    Handler fastForwardHandler;
    Runnable fastForwardRunnable;
    /**
     * "yes" while a long-press repeat seek runs; the play button checks it to stop the repeat
     * instead of toggling playback.
     */
    private String fastForwardActive = "no";
    Handler audioVolumeHandler;
    Runnable audioVolumeRunnable;
    Handler videoVolumeHandler;
    Runnable videoVolumeRunnable;

    Handler volumeHideHandler;
    Runnable volumeHideRunnable;

    Handler mediaControlHandler;
    Runnable mediaControlRunnable;
    Handler seekbarHandler;
    Runnable seekbarRunnable;
    Handler seekbarHoldHandler;
    Runnable seekbarHoldRunnable;
    /**
     * While false, the one-second seek bar loop still sets the maximum and time labels but leaves
     * progress alone; showMediaControlTemporarily clears it and holdSeekbarUpdate sets it back
     * after 10000 ms.
     */
    boolean seekbarUpdating = true;

    //MEDIASOURCE
    p mediaSource;
    //MEDIADATASOURCEFACTORY

    s mediaDataSourceFactory;

    /**
     * Shows a sleep prompt once three hours have passed since lastCheckTime, which every stream
     * start and the prompt's CANCEL button reset. Whole days are dropped first, so only the hours
     * within the last day count.
     */
    void checkSleepTime() {
        String dateStop = dateFormat.format(new Date());
        Date d1 = null;
        Date d2 = null;
        Date d3 = null;
        Date d4 = null;

        try {
            d1 = dateFormat.parse(lastCheckTime);
            d2 = dateFormat.parse(dateStop);

            //in milliseconds
            long diff = d2.getTime() - d1.getTime();

            if(diff < 0) {
                d4 = dateFormat.parse("24:00");
                d3 = dateFormat.parse("00:00");

                long diff1 = d4.getTime() - d1.getTime();
                long diff2 = d2.getTime() - d3.getTime();
                diff = diff1 + diff2;
            }
            // Time left over after whole days are removed
            long dayRemainder = diff - 86400000 * (int) (diff / 86400000L);
            // Example: last check 10:00:00 and now 13:05:00 give 11100000 ms; there is no whole
            // day to drop, so diffHours is 3 and the prompt opens. After 27 hours the remainder is
            // again 3 hours.
            int diffHours = (int) (dayRemainder / 3600000L);
            Log.i("XCIPTV_TAG","Hours: "+diffHours+", Mins: "+(int) (dayRemainder - 3600000 * diffHours) / 60000);

            if(diffHours >= 3){
                // The dialog cannot be dismissed by BACK or outside taps, so only CANCEL or the
                // timer below closes it.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Sleep")
                        .setMessage(Config.agentKey+"going to sleep. Press CANCEL to continue.")
                        .setCancelable(false)
                        .setCancelable(false)
                        .setPositiveButton("CANCEL",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        lastCheckTime = dateFormat.format(new Date());
                                        dialog.cancel();

                                    }
                                });
                final AlertDialog dialog = builder.create();
                dialog.show();
                // If CANCEL has not been pressed within 10000 ms, the prompt closes, the periodic
                // check stops and the activity finishes; onDestroy then releases the player.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                            checkHandler.removeCallbacks(checkRunnable);
                            finish();

                        }
                    }
                }, 10000);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a loop that runs now and then every 1000 ms until cancelAllCallbacks removes it. It
     * sets the bar maximum, progress and time labels in seconds, skipping a tick while the
     * position is not below the duration. Example: position 90500 ms shows progress 90.
     */
    void startSeekbarUpdates() {
        Log.d("XCIPTV_TAG", "Updating Seekbar");
        seekbarHandler = new Handler();
        seekbarRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if(Config.playerType.equals("IJK")){
                    if(ijkPlayer.getCurrentPosition() < ijkPlayer.getDuration()) {
                        videoSeekBar.setMax(ijkPlayer.getDuration() / 1000);
                        if(seekbarUpdating){
                            videoSeekBar.setProgress(ijkPlayer.getCurrentPosition() / 1000);
                        }
                        startTimeText.setText(Config.formatDuration(ijkPlayer.getCurrentPosition() / 1000));
                        endTimeText.setText(Config.formatDuration(ijkPlayer.getDuration() / 1000));
                    }
                }
                else {
                    if(exoPlayer.t() < exoPlayer.s()) {
                        int maxProgress = (int) (exoPlayer.s() / 1000);
                        int currentProgress = (int) (exoPlayer.t() / 1000);
                        videoSeekBar.setMax(maxProgress);
                        if(seekbarUpdating){
                            videoSeekBar.setProgress(currentProgress);
                        }
                        startTimeText.setText(Config.formatDuration((int) (exoPlayer.t() / 1000)));
                        endTimeText.setText(Config.formatDuration((int) (exoPlayer.s() / 1000)));
                    }
                }

                seekbarHandler.postDelayed(seekbarRunnable, 1000);
            }
        };
        seekbarHandler.postDelayed(seekbarRunnable, 0);
    }

    /**
     * Sets seekbarUpdating back to true after 10000 ms; each call posts a new runnable without
     * removing earlier ones.
     */
    void holdSeekbarUpdate(){
        seekbarHoldHandler = new Handler();
        seekbarHoldRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                Log.d("XCIPTV_TAG", "Hold Video Seekbar Update.....");
                seekbarUpdating = true;
            }
        };
        seekbarHoldHandler.postDelayed(seekbarHoldRunnable, 10000);
    }

    /**
     * Hides mediaControlLayout 10000 ms after the latest call, clearing what the previous handler
     * had queued before posting again. It does not show the layout; callers make it visible first.
     * It also holds seek bar progress updates for the same ten seconds.
     */
    void showMediaControlTemporarily(){
        Log.d("XCIPTV_TAG", "hideMediaControlview------called-----.");
        seekbarUpdating = false;
        holdSeekbarUpdate();
        if (mediaControlRunnable != null) {
            mediaControlHandler.removeCallbacksAndMessages(null);
        }
        mediaControlHandler = new Handler();
        mediaControlRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                Log.d("XCIPTV_TAG", "Disapear Media Control View.");
                mediaControlLayout.setVisibility(View.GONE);
            }
        };
        mediaControlHandler.postDelayed(mediaControlRunnable, 10000);
    }

    /**
     * Schedules the next AnnouncementTask after ann_interval minutes as last set by a response;
     * each task's onPostExecute calls this, which keeps the polling going.
     */
    void scheduleAnnouncementRepeat() {
        annRepeatHandler = new Handler();
        annRepeatRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                AnnouncementTask task = new AnnouncementTask();
                task.execute();
            }
        };
        annRepeatHandler.postDelayed(annRepeatRunnable, 60000*Integer.parseInt(ann_interval));
    }

    /**
     * Fades the strip out again after announcementDisappear minutes by setting alpha back to 0.
     */
    void scheduleAnnouncementHide() {
        annHideHandler = new Handler();
        annHideRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                ann_layer.setAlpha(0);
            }
        };
        annHideHandler.postDelayed(annHideRunnable, 60000*Integer.parseInt(announcementDisappear));
    }

    /**
     * Waits for the next layout pass, when the play button has a width, and sets its height to
     * that width; the listener removes itself so it runs once per call. The same LayoutParams
     * object then goes to all seven buttons, giving them one shared size. Example: width 80 px
     * gives 80 by 80 buttons.
     */
    private void adjustControlButtonSize() {
        final int[] height = {0};
        ViewTreeObserver vto = playButton.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                playButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) playButton.getLayoutParams();
                layoutParams.height = playButton.getWidth();
                playButton.setLayoutParams(layoutParams);
                playButton.setLayoutParams(layoutParams);
                forwardButton.setLayoutParams(layoutParams);
                rewindButton.setLayoutParams(layoutParams);
                subtitleButton.setLayoutParams(layoutParams);
                audioButton.setLayoutParams(layoutParams);
                videoButton.setLayoutParams(layoutParams);
                zoomButton.setLayoutParams(layoutParams);
                Log.d("XCIPTV_TAG","-----Button Width"+String.valueOf(playButton.getWidth()));
            }
        });
    }

    /**
     * Hides both volume bars 5000 ms after the call and moves focus to the top layer.
     */
    void hideVolumeBars() {
        volumeHideHandler = new Handler();
        volumeHideRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                Log.d("XCIPTV_TAG", "Disapear Volume Seekbar.....");
                audioVolumeLayer.setVisibility(View.GONE);
                videoVolumeLayer.setVisibility(View.GONE);
            }
        };
        volumeHideHandler.postDelayed(volumeHideRunnable, 5000);
        player_top_layer.requestFocus();
    }

    /**
     * Removes the pending runnable of every Handler pair created so far; the null checks skip
     * pairs never set up, such as the seek bar loop outside MOVIE and SERIES.
     */
    void cancelAllCallbacks() {
        if (checkRunnable != null) {
            checkHandler.removeCallbacks(checkRunnable);
        }
        if (annRunnable != null) {
            annHandler.removeCallbacks(annRunnable);
        }
        if (annHideRunnable != null) {
            annHideHandler.removeCallbacks(annHideRunnable);
        }
        if (annRepeatRunnable != null) {
            annRepeatHandler.removeCallbacks(annRepeatRunnable);
        }
        if (seekbarRunnable != null) {
            seekbarHandler.removeCallbacks(seekbarRunnable);
        }
        if (audioVolumeRunnable != null) {
            audioVolumeHandler.removeCallbacks(audioVolumeRunnable);
        }
        if (videoVolumeRunnable != null) {
            videoVolumeHandler.removeCallbacks(videoVolumeRunnable);
        }
        if (volumeHideRunnable != null) {
            volumeHideHandler.removeCallbacks(volumeHideRunnable);
        }
        if (mediaControlRunnable != null) {
            mediaControlHandler.removeCallbacks(mediaControlRunnable);
        }
        if (seekbarHoldRunnable != null) {
            seekbarHoldHandler.removeCallbacks(seekbarHoldRunnable);
        }
        if (fastForwardRunnable != null) {
            fastForwardHandler.removeCallbacks(fastForwardRunnable);
        }

    }

    /**
     * Releases only the player selected by Config.playerType. For Exo it stores l() in
     * resumeAfterRelease, calls q(), and clears the player and its factories so the null checks
     * elsewhere see no player until playExoStream builds a new one.
     */
    private void releasePlayer() {
        if (Config.playerType.equals("IJK")) {
            if (ijkPlayer != null) {
                ijkPlayer.release();
            }
        }
        else {
            if (exoPlayer != null) {
                Log.d("XCIPTV_TAG", "Release Player");
                resumeAfterRelease = exoPlayer.l();
                exoPlayer.q();
                exoPlayer = null;
                trackSelector = null;
                dataSourceFactory = null;
                adaptiveTrackFactory = null;
                timelineWindow = null;
                renderersFactory = null;
            }
        }
    }

    /**
     * Passes false to a(boolean) and then calls j() on the Exo player; it has no IJK branch and
     * needs exoPlayer set.
     */
    private void pausePlayback() {
        exoPlayer.a(false);
        exoPlayer.j();
    }

    /**
     * Counterpart of pausePlayback, passing true.
     */
    private void resumePlayback() {
        exoPlayer.a(true);
        exoPlayer.j();
    }

    /**
     * Reads the side list's visible rectangle to tell its state: a left edge of 0 counts as open
     * and gets closed. Closing slides it 40 percent of the screen width left over 600 ms and hides
     * the transport; opening slides it back to 0, cancels the pending transport hide and shows the
     * transport. sideListOpen changes at once, before the animation ends, and both ways first
     * select the playing channel in the list.
     */
    void toggleSideList(){
        channelListView.setSelection(channelIndex);
        Rect outRect = new Rect();
        sideListLayout.getLocalVisibleRect(outRect);
        Log.d("XCIPTV_TAG", String.valueOf(outRect.left));
        if (outRect.left == 0) {

            sideListOpen = "0";
            sideListLayout.animate()
                    .translationX(-(int) (screenWidth * 0.4))
                    .alpha(1.0f)
                    .setDuration(600)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    });
            channelListView.requestFocus();
            mediaControlLayout.setVisibility(View.GONE);
            player_top_layer.requestFocus();
        }
        else {
            sideListOpen = "1";
            sideListLayout.animate()
                    .translationX(0.0f)
                    .alpha(1.0f)
                    .setDuration(600)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    });

            if (mediaControlRunnable != null) {
                mediaControlHandler.removeCallbacksAndMessages(null);
            }
            channelListView.requestFocus();
            mediaControlLayout.setVisibility(View.VISIBLE);
            adjustControlButtonSize();

            channelListView.requestFocus();
        }
    }

    /**
     * Shows or hides the favourite layer; showing focuses the add button, hiding returns focus to
     * the channel list.
     */
    void toggleFavLayout(){
        if(addFavLayer.isShown()){
            addFavLayer.setVisibility(View.GONE);
            channelListView.requestFocus();
        }
        else {
            addFavLayer.setVisibility(View.VISIBLE);
            btn_add_fav.requestFocus();
        }
    }

    /**
     * The seek bar and time labels are GONE while the buttons are INVISIBLE and keep their layout
     * space.
     */
    private void hideMediaControls() {
        videoSeekBar.setVisibility(View.GONE);
        endTimeText.setVisibility(View.GONE);
        startTimeText.setVisibility(View.GONE);

        playButton.setVisibility(View.INVISIBLE);
        forwardButton.setVisibility(View.INVISIBLE);
        rewindButton.setVisibility(View.INVISIBLE);

    }

    private void showMediaControls() {
        Log.d("XCIPTV_TAG", "showMediaControllerAndSeekBar------called-----.");
        videoSeekBar.setVisibility(View.VISIBLE);
        endTimeText.setVisibility(View.VISIBLE);
        startTimeText.setVisibility(View.VISIBLE);

        playButton.setVisibility(View.VISIBLE);
        forwardButton.setVisibility(View.VISIBLE);
        rewindButton.setVisibility(View.VISIBLE);
    }


    /**
     * Fetches the announcement on a background thread and shows it on the main thread. A success
     * of "1" copies text, status, expiry, interval and disappear time; any other success value
     * sets a two-minute interval and a one-minute disappear time. On a JSON failure, fields not
     * yet reached keep their previous values.
     */
    private class AnnouncementTask extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void[] params)
        {
            announcementJson = new JSONObject();
            // The query sends tag ann and the stored appid and customerid to the URL prefix held
            // in Config.apiKey.
            String urlString = Config.apiKey+"ApiIPTV.php?tag=ann&aid="+prefs.getString("appid", null)+"&cid="+prefs.getString("customerid", null);
            Log.d("XCIPTV_TAG",urlString);
            HttpFetcher fh = new HttpFetcher();
            String jsonStr = fh.fetchText(urlString);
            Log.d("XCIPTV_TAG",jsonStr);
            try {
                announcementJson = null;
                announcementJson = new JSONObject(jsonStr);
                announcementSuccess = announcementJson.getString("success");
                if(announcementSuccess.equals("1")) {
                    announcementText = announcementJson.getString("announcement");
                    announcementStatus = announcementJson.getString("status");
                    announcementExpire = announcementJson.getString("expire");
                    ann_interval = announcementJson.getString("interval");
                    announcementDisappear = announcementJson.getString("disappear");
                }
                else {
                    ann_interval = "2";
                    announcementDisappear = "1";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // "1".equals keeps a null success from throwing; only an "ACTIVE" status puts the text
            // on screen before the next poll and the hide are scheduled.
            if("1".equals(announcementSuccess) && announcementStatus.equals("ACTIVE")){
                txt_ann.setSelected(true);
                txt_ann.setText("");
                txt_ann.setText(announcementText);
                ann_layer.setAlpha(1);
            }
            scheduleAnnouncementRepeat();
            scheduleAnnouncementHide();
        }
    }

    /**
     * Asks once for a pending message for this username. When success is "1" a dialog shows it,
     * and OK closes it and confirms through ConfigMessageTask.
     */
    private class MessageTask extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void[] params) {
            messageJson = new JSONObject();
            String urlString = Config.apiKey+"ApiIPTV.php?tag=msg&aid="+prefs.getString("appid", null)+"&userid="+accountInfo.getUsername();
            Log.d("XCIPTV_TAG",urlString);
            HttpFetcher fh = new HttpFetcher();
            String jsonStr = fh.fetchText(urlString);
            try {
                messageJson = null;
                messageJson = new JSONObject(jsonStr);
                messageSuccess = messageJson.getString("success");
                messageText  = messageJson.getString("message");
                messageId  = messageJson.getString("msgid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            if("1".equals(messageSuccess)){

                LayoutInflater inflater = LayoutInflater.from(context);
                final View dialogView = inflater.inflate(R.layout.xcip_dialog_single_btn, null);
                final AlertDialog.Builder dialogBuilder =
                        new AlertDialog.Builder(context);
                dialogBuilder.setView(dialogView);
                final AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));
                TextView textView = (TextView) dialogView.findViewById(R.id.txt_title_xd);
                textView.setText("Impoartant Message!\n"+messageText);
                Button okButton = (Button) dialogView.findViewById(R.id.button_yes);
                okButton.setText("OK");
                okButton.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        ConfigMessageTask cmTask = new ConfigMessageTask();
                        cmTask.execute();
                    }

                });

                alertDialog.show();
            }
        }
    }

    /**
     * Sends the message id and username with tag msg_conf and ignores the reply; it also replaces
     * messageJson with an empty object.
     */
    private class ConfigMessageTask extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void[] params) {
            messageJson = new JSONObject();
            String urlString = Config.apiKey+"ApiIPTV.php?tag=msg_conf&msgid="+messageId+"&userid="+accountInfo.getUsername();
            Log.d("XCIPTV_TAG",urlString);
            HttpFetcher fh = new HttpFetcher();
            fh.fetchText(urlString);

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

        }
    }

    /**
     * Loads the channels of categoryIds[categoryIndex] off the main thread and shows them in the
     * side list. Id "0" means locally stored favourites, any other id is fetched from the server's
     * live stream list for that category. channelsJson is replaced, so UP, DOWN and list clicks
     * then work on the newly loaded category.
     */
    private class ChannelListTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void[] params) {

            Log.d("XCIPTV_TAG", "-------TvGetChannelsList------------"+categoryIndex);
            Log.d("XCIPTV_TAG", "-------category_id[cat_position]------------"+categoryIds[categoryIndex]);
            channelsJson = null;
            channelsJson = new JSONArray();

            if (categoryIds[categoryIndex].equals("0")) {
                // Category "0" lists the locally stored favourites
                favorites.clear();
                favorites = accountStore.getFavorites();
                mapArray = new ArrayList<>();
                for (int n = 0; n < favorites.size(); n++) {
                    HashMap<String, String> hm = new HashMap<>();
                    hm.put("num", favorites.get(n).getNum());
                    hm.put("name", favorites.get(n).getName());
                    hm.put("stream_type", favorites.get(n).getStreamType());
                    hm.put("stream_id", favorites.get(n).getStreamId());
                    hm.put("stream_icon", favorites.get(n).getStreamIcon());
                    hm.put("epg_channel_id", favorites.get(n).getEpgChannelId());
                    hm.put("added", favorites.get(n).getAdded());
                    hm.put("category_id", favorites.get(n).getCategoryId());
                    hm.put("custom_sid", favorites.get(n).getCustomSid());
                    hm.put("tv_archive", favorites.get(n).getTvArchive());
                    hm.put("direct_source", favorites.get(n).getDirectSource());
                    hm.put("tv_archive_duration", favorites.get(n).getTvArchiveDuration());
                    mapArray.add(hm);
                }
                // The JSONArray collection constructor wraps each map as a JSONObject, so
                // favourites are read with the same getString calls as server data.
                channelsJson = new JSONArray(mapArray);
                Log.d("XCIPTV_TAG", favorites.toString());
                try {
                    channelNameArray = new ArrayList<>();

                    for (int n = 0; n < channelsJson.length(); n++) {
                        JSONObject channel = channelsJson.getJSONObject(n);
                        HashMap<String, String> hm = new HashMap<>();
                        hm.put("name", channel.getString("name"));
                        channelNameArray.add(hm);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            else {


                // Server query with the account's username and password, action get_live_streams
                // and the category id; a reply that is not a JSON array is logged and leaves
                // channelsJson as the empty array set above.
                String apiCall = accountInfo.getServerUrl() + "/player_api.php?username=" + accountInfo.getUsername() + "&password=" + accountInfo.getPassword() + "&action=get_live_streams&category_id=" + categoryIds[categoryIndex];
                Log.d("XCIPTV_TAG", "get_live_streams category_id=" + categoryIds[categoryIndex]);
                HttpFetcher fh = new HttpFetcher();
                String response = fh.fetchText(apiCall);
                try {
                    channelsJson = new JSONArray(response);

                    channelNameArray = new ArrayList<>();

                    for (int n = 0; n < channelsJson.length(); n++) {
                        JSONObject channel = channelsJson.getJSONObject(n);
                        HashMap<String, String> hm = new HashMap<>();

                        hm.put("name", channel.getString("name"));
                        channelNameArray.add(hm);

                    }

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The header shows the category name as stored, without upper-casing.
            categoryNameText.setText(categoryNames[categoryIndex]);

            if (Config.currentSection != "MOVIE") {
                CategoryChannelAdapter adapter = new CategoryChannelAdapter(PlayStreamActivity.this, channelNameArray);
                channelListView.setAdapter(adapter);
                // Highlights channelIndex, which still refers to the previously playing list after
                // a category change.
                channelListView.setSelection(channelIndex);
                channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    // Builds the stream URL for the clicked row the same way as the UP and DOWN
                    // keys, moves channelIndex to it, closes the side list and shows the channel
                    // name.
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                        try {
                            if(channelIndex == position) {
                                if(!addFavLayer.isShown()){
                                    toggleSideList();
                                }
                            }
                            String prevStreamUrl = streamUrl;
                            streamId = channelsJson.getJSONObject(position).getString("stream_id");

                            if (!channelsJson.getJSONObject(position).getString("direct_source").equals("")) {
                                streamUrl = channelsJson.getJSONObject(position).getString("direct_source");
                                directSource = "yes";
                            } else {
                                streamUrl = accountInfo.getServerUrl() + "/live/" + accountInfo.getUsername() + "/" + accountInfo.getPassword() + "/" + streamId + "." + prefs.getString("streamFormat", null);
                                directSource = "no";
                            }
                            channelName = channelsJson.getJSONObject(position).getString("name");
                            channelIndex = position;
                            // Comparing with the previous URL means choosing the playing channel
                            // again does not restart its stream.
                            if(!prevStreamUrl.equals(streamUrl)){
                                if(Config.playerType.equals("IJK")){
                                    playIjkStream(streamUrl);
                                }
                                else {
                                    playExoStream(streamUrl);
                                }
                            }
                            toggleSideList();
                            Context context = getApplicationContext();
                            Toast.makeText(context, channelName, Toast.LENGTH_LONG).show();
                            programNameText.setText(channelName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }
}
