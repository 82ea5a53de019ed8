/*
 * Builds a catchup screen for one channel: onCreate reads the channel extras, derives an archive
 * window from the current hour, wires the buttons, seek bars and gestures, and starts EpgLoadTask.
 * The task fetches the channel's listings on a background thread and keeps those inside the
 * window, and on the UI thread either showEpgList or buildFallbackEpg fills two parallel lists,
 * after which showEpgList starts the last entry. Each play request goes through playTimeshift,
 * which turns the chosen start plus currentOffset into a timeshift URL and hands it to
 * playIjkStream or playExoStream; both release the previous player and restart the once-a-second
 * progress loop. The player branch, playback and panel state, offset and slot length live in
 * shared fields that the key handler, lifecycle callbacks and delayed hide runnables read and
 * change, while EpgLoadTask's background step fills the two lists before onPostExecute reads them.
 */
package com.synolix.tvstreamingpro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.exoplayer2.aa;
import com.google.android.exoplayer2.aj;
import com.google.android.exoplayer2.ak;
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
import com.google.android.exoplayer2.y;
import com.google.android.exoplayer2.z;
import com.synolix.tvstreamingpro.IJKPlayer.listener.PlayerEventListener;
import com.synolix.tvstreamingpro.IJKPlayer.listener.PlayerSimpleListener;
import com.synolix.tvstreamingpro.IJKPlayer.xciptvPlayer;
import com.synolix.tvstreamingpro.Util.Config;
import com.synolix.tvstreamingpro.Util.HttpFetcher;
import com.synolix.tvstreamingpro.model.ServerAccount;
import com.synolix.tvstreamingpro.database.AccountStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays catchup for one channel through either player, chosen by Config.playerType ("IJK", or
 * anything else for EXO). It lists EPG entries, or hourly fallback slots, that restart playback at
 * their start time.
 */
public class CatchupDetailsActivity extends Activity implements View.OnClickListener,com.google.android.exoplayer2.ui.c.b,z {
    /**
     * Created once in the static block and shared by every instance; playExoStream hands it to
     * each new player build, while buildDataSourceFactory passes it on only when its flag is true,
     * which neither call in buildMediaSource sets.
     */
    private static final n bandwidthMeter;

    Context context;
    public float density;
    public String streamId;
    DisplayMetrics displayMetrics;
    ListView epgListView;
    ProgressBar progressBar;
    public String[] epgTitles;
    FrameLayout listLayout;
    FrameLayout mediaControlLayout;
    FrameLayout volumeLayout;
    FrameLayout topLayer;
    TextView titleView;
    TextView startTimeView;
    TextView endTimeView;
    JSONArray epgListings;
    /**
     * displayItems and epgItems are filled in step, so one index names the same entry in both:
     * displayItems holds the row texts the list adapter shows, epgItems the full start and end
     * strings that the click handler parses with dateFormat and turns into a playback start.
     * Adding to one without the other would make a click play a different entry than the row
     * shows.
     */
    ArrayList<HashMap<String, String>> displayItems;
    ArrayList<HashMap<String, String>> epgItems;
    JSONObject epgResponse;
    public String epgUrl;
    /**
     * startTime holds two forms over its life: a dateFormat string from getArchiveStartTime, and
     * later a value from Config.formatDateForPath, which playTimeshift turns back with
     * Config.parseDateForPath before adding currentOffset. EpgLoadTask reads the first form for
     * its window filter before showEpgList overwrites it.
     */
    public String startTime;
    public String endTime;
    /**
     * Count of archive days, parsed with Integer.valueOf in getArchiveStartTime; a missing or
     * non-numeric extra makes onCreate throw there.
     */
    public String archiveDuration;
    ImageButton playButton;
    ImageButton forwardButton;
    ImageButton rewindButton;
    ImageButton menuButton;
    SeekBar videoSeekBar;
    SeekBar volumeSeekBar;
    /**
     * Seek bar position p maps to currentOffset = minProgress + seekStep * p seconds from the slot
     * start. With both at 1 and a 3600-second slot the bar max is 3599, so offsets run from 1 to
     * 3600, and 3600 equals durationSeconds, the value the progress loop treats as the slot end.
     */
    int seekStep;
    int durationSeconds;
    int minProgress;
    int currentOffset;
    /**
     * Player position seen at the previous progress tick; a change in it is what makes a tick
     * refresh the bar and start label.
     */
    int lastPosition;
    /**
     * Holds "stopped", "playing", "paused" or "buffering"; only the EXO paths read it, since the
     * IJK branches ask ijkPlayer.isPlaying() instead.
     */
    public String playbackState;
    public String channelName;
    public String streamUrl;
    public String epgAvailable;
    /**
     * "1" means the EPG panel is treated as open and "0" as closed; only toggleListPanel writes
     * it.
     */
    public String listPanelState;
    /**
     * Minutes requested from the server; playTimeshift recomputes it before each URL as the whole
     * minutes left in the slot after currentOffset.
     */
    public String durationMinutes="60";
    /**
     * Each hide scheduler creates a fresh Handler and Runnable and stores both here, and
     * cancellation only reaches the pair currently stored; scheduleControlsHide removes the stored
     * callback before replacing it, and the volume bar listener does the same before calling
     * scheduleVolumeHide.
     */
    Handler volumeHandler;
    private boolean playWhenReady;
    Runnable hideVolumeRunnable;
    Handler controlsHandler;
    Runnable hideControlsRunnable;
    Handler progressHandler;
    Runnable progressRunnable;
    /**
     * Kept after each EXO start so the player error listener can hand the same source to the
     * player again.
     */
    p mediaSource;
    private aj player;
    private com.google.android.exoplayer2.ui.f playerView;
    private xciptvPlayer ijkPlayer;
    private ak.b timelineWindow;
    com.google.android.exoplayer2.k.g.a_2 trackSelectionFactory;
    private com.google.android.exoplayer2.k.c trackSelector;
    h_2 renderersFactory;
    private com.google.android.exoplayer2.l.h.a_2 mediaDataSourceFactory;
    /**
     * Built once by initHttpFactory for the EXO branch and reused by every playExoStream call;
     * releasePlayers leaves it in place while it clears the other EXO objects.
     */
    s httpDataSourceFactory;
    AudioManager audioManager;
    /**
     * EXO volume on a 0.0 to 1.0 scale; the volume bar and the "last_volume" preference hold the
     * same value times 100.
     */
    float currentVolume;
    private GestureDetector gestureDetector;
    SimpleDateFormat dateFormat;
    SharedPreferences.Editor prefsEditor;
    /**
     * Preferences under Config.bundleId; this class reads "whichplayer", "timezone" and
     * "last_volume" and writes only "last_volume".
     */
    SharedPreferences prefs;
    /**
     * Index into both item lists of the entry playing now; toggleListPanel scrolls the list to it
     * before sliding the panel.
     */
    int selectedIndex;
    ServerAccount account;
    AccountStore accountStore;
    private SimpleAdapter epgAdapter;
    View.OnTouchListener touchListener;

    /**
     * The touch listener looks up gestureDetector only when a touch arrives, which works because
     * onCreate assigns the detector before attaching the listener to topLayer.
     */
    public CatchupDetailsActivity() {
        this.context = this;
        this.displayItems = new ArrayList<HashMap<String, String>>();
        this.epgItems = new ArrayList<HashMap<String, String>>();
        this.seekStep =  1;
        // One hour until showEpgList measures the chosen slot.
        this.durationSeconds = 1 * 60 * 60;
        this.minProgress =  1;
        this.currentOffset = minProgress;
        this.lastPosition = 0;
        this.playbackState = "stopped";
        this.epgAvailable = "NO";
        this.listPanelState = "0";
        this.selectedIndex = 0;
        this.touchListener = new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
    }
    
    static {
        bandwidthMeter = new n();
    }

    /**
     * Empty body required by View.OnClickListener; each button gets its own anonymous listener in
     * onCreate.
     */
    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v("XCIPTV_TAG", "onStart()...");
    }

    /**
     * Also runs right after onCreate, before EpgLoadTask has started any stream; resumeExoPlayer
     * returns at once while no EXO player exists.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.v("XCIPTV_TAG", "onResume()...");
        playButton.setBackgroundResource(R.drawable.btn_player_pause);
        // Plays again what onStop paused.
        if (Config.playerType.equals("IJK")) {
            ijkPlayer.start();
        } else {
            resumeExoPlayer();
            playbackState = "playing";
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v("XCIPTV_TAG", "onPause()...");
    }

    /**
     * Counterpart of onResume: the button shows the play icon and the active player is paused, so
     * a later onResume restarts it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.v("XCIPTV_TAG", "onStop()...");
        playButton.setBackgroundResource(R.drawable.btn_player_play);
        if (Config.playerType.equals("IJK")) {
            ijkPlayer.pause();
        } else {
            pauseExoPlayer();
            playbackState = "paused";
        }
    }

    /**
     * releasePlayers here also removes the pending hide and progress callbacks, so none of them
     * runs against the views after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v("XCIPTV_TAG", "onDestroy()...");
        this.releasePlayers();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_catchup_details);



        // The shared formatter for every full timestamp in this class; addSeconds and addOneHour
        // reset its time zone from the "timezone" preference on each call, so later parses and
        // formats through it use that zone too.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        prefs = context.getSharedPreferences(Config.bundleId,Context.MODE_PRIVATE);
        accountStore = new AccountStore(this);
        account = accountStore.getAccount();
        prefsEditor = prefs.edit();

        this.gestureDetector = new GestureDetector(this, new PlayerGestureListener());

        // Reads three string extras; tv_archive_duration must hold a whole number for
        // getArchiveStartTime.
        Bundle extras = getIntent().getExtras();
        this.channelName = extras.getString("name");
        this.streamId = extras.getString("stream_id");
        this.archiveDuration = extras.getString("tv_archive_duration");
        // Order matters: both helpers read the "timezone" preference and getArchiveStartTime reads
        // archiveDuration, so prefs and the extras must be loaded first.
        this.startTime = getArchiveStartTime();
        this.endTime = getArchiveEndTime();

        this.progressBar = (ProgressBar)this.findViewById(R.id.progressBar_cud);
        // Hidden until the EXO listener reports the buffering state; the IJK path never shows it.
        this.progressBar.setVisibility(View.INVISIBLE);
        this.epgListView = (ListView)this.findViewById(R.id.listview_cud);
        this.listLayout = (FrameLayout)this.findViewById(R.id.layout_list_cud);
        this.volumeLayout = (FrameLayout)this.findViewById(R.id.layout_seekbar_holder);
        this.volumeLayout.setVisibility(View.GONE);
        this.mediaControlLayout = (FrameLayout)this.findViewById(R.id.layout_media_control);
        this.mediaControlLayout.setVisibility(View.GONE);
        this.topLayer = (FrameLayout)this.findViewById(R.id.layout_player_top_layer);
        // topLayer feeds touches to the gesture detector, and being focusable it can take focus
        // back whenever the controls or the panel close.
        this.topLayer.setOnTouchListener(this.touchListener);
        this.topLayer.setFocusable(true);

        this.titleView = (TextView)this.findViewById(R.id.txt_desc_title);
        this.startTimeView = (TextView)this.findViewById(R.id.txt_start_time);
        this.endTimeView = (TextView)this.findViewById(R.id.txt_end_time);
        this.playButton = (ImageButton)this.findViewById(R.id.btn_p_play);
        this.forwardButton = (ImageButton)this.findViewById(R.id.btn_p_forward);
        this.rewindButton = (ImageButton)this.findViewById(R.id.btn_p_rewind);
        this.menuButton = (ImageButton)this.findViewById(R.id.btn_p_menu);
        this.volumeSeekBar = (SeekBar)this.findViewById(R.id.seekbar_audio);
        // 0 to 100 matches currentVolume times 100 and the stored "last_volume" value.
        this.volumeSeekBar.setMax(100);
        this.videoSeekBar = (SeekBar)this.findViewById(R.id.seekbar_video);
        // (3600 - 1) / 1 gives a max of 3599 for the default hour; showEpgList recomputes it for
        // the chosen slot.
        this.videoSeekBar.setMax((this.durationSeconds - this.minProgress) / this.seekStep);
        this.videoSeekBar.setFocusable(false);
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Without a stored "whichplayer", Config.playerType keeps its current value. Any stored
        // value other than "IJK" selects EXO.
        boolean hasType = prefs.contains("whichplayer");
        if (hasType) {
            String playerType = prefs.getString("whichplayer",null);
            if (playerType.equals("IJK")) {
                Config.playerType = "IJK";
            } else {
                Config.playerType = "EXO";
            }
        }

        this.playerView = (com.google.android.exoplayer2.ui.f) this.findViewById(R.id.player_view);
        this.ijkPlayer = (xciptvPlayer) this.findViewById(R.id.player);
        // Only the chosen player view stays visible. The IJK branch installs its listeners now,
        // while the EXO branch only prepares the HTTP factory, since the EXO player itself is
        // built per stream in playExoStream.
        if (Config.playerType.equals("IJK")) {
            playerView.setVisibility(View.GONE);
            ijkPlayer.getControl().setIMediaPlayerControl(null);
            ijkPlayer.setScaleType(3);
            this.setupIjkPlayer();
        } else {
            this.ijkPlayer.setVisibility(View.GONE);
            this.playerView.setResizeMode(3);
            initHttpFactory();
            playerView.setUseController(false);
        }


        this.displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
        // density converts the 450 dp panel slide in toggleListPanel to pixels.
        this.density = this.getResources().getDisplayMetrics().density;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;
        int screenWidth = dm.widthPixels;
        float screenDensityX = dm.xdpi;
        float screenDensityY = dm.ydpi;

        // The list takes a third of the screen width, e.g. 640 px on a 1920 px wide display, with
        // 20 px left and 30 px top margins.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)this.epgListView.getLayoutParams();
        lp.width = screenWidth / 3;
        lp.setMargins(20,30,0,0);
        this.epgListView.setLayoutParams(lp);



        // The auto-hide is decided differently per player: in the IJK branch a pause cancels the
        // hide and returns, so the controls stay up, and a resume falls through to
        // scheduleControlsHide; in the EXO branch a resume cancels and returns, and a pause
        // schedules the hide. The EXO branch treats any state other than "paused", including
        // "buffering", as playing, so a press then pauses.
        this.playButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(final View v){
                if (Config.playerType.equals("IJK")) {
                    if (ijkPlayer.isPlaying()) {
                        ijkPlayer.pause();
                        playButton.setBackgroundResource(R.drawable.btn_player_play);
                        if (hideControlsRunnable != null) {
                            controlsHandler.removeCallbacks(hideControlsRunnable);
                        }
                        cancelControlsHide();
                        return;
                    } else {
                        ijkPlayer.start();
                        playButton.setBackgroundResource(R.drawable.btn_player_pause);
                    }
                } else {
                    if (playbackState.equals("paused")) {
                        resumeExoPlayer();
                        playbackState = "playing";
                        playButton.setBackgroundResource(R.drawable.btn_player_pause);
                        cancelControlsHide();
                        return;
                    } else {
                        pauseExoPlayer();
                        playbackState = "paused";
                        playButton.setBackgroundResource(R.drawable.btn_player_play);
                    }
                }
                scheduleControlsHide();
            }
        });


        // Worked example from currentOffset 1: it becomes 61, setProgress(61) fires the seek bar
        // listener, which sets currentOffset to 1 + 61 = 62, and playTimeshift restarts the stream
        // 62 seconds into the slot with position 0, keeping selectedIndex. The bar clamps
        // positions above its max.
        this.forwardButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(final View v){
                currentOffset = currentOffset + 60;
                videoSeekBar.setProgress(currentOffset);
                playTimeshift(startTime,0);
                scheduleControlsHide();
            }
        });

        // Worked example from currentOffset 30: it becomes -30, the bar clamps setProgress(-30) to
        // 0, the listener sets currentOffset to 1 and pushes the bar to 1, whose own change sets
        // currentOffset to 2, so playback restarts two seconds in.
        this.rewindButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(final View v){
                currentOffset = currentOffset - 60;
                videoSeekBar.setProgress(currentOffset);
                playTimeshift(startTime,0);
                scheduleControlsHide();
            }
        });

        // While the panel is open the auto-hide is cancelled, so the controls stay with it;
        // closing the panel restarts the six-second hide.
        this.menuButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(final View v){
                if (listPanelState.equals("1")) {
                    toggleListPanel();
                    scheduleControlsHide();
                } else {
                    cancelControlsHide();
                    toggleListPanel();
                }
            }
        });

        // onProgressChanged also fires for setProgress calls from code, and fromUser is not
        // checked, so every programmatic setProgress in this class rewrites currentOffset and the
        // start label. Dragging only moves the label; the stream restarts from the new offset when
        // the touch ends.
        this.videoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            public void onProgressChanged(final SeekBar seekBar, final int seekPosition, final boolean fromUser){
                int progress = minProgress + seekStep * seekPosition;
                currentOffset = progress;
                startTimeView.setText(Config.formatDuration(progress));
                // A position of 0 is pushed to 1, whose own change runs this listener again, so
                // the lowest offset left after it settles is 2.
                if (seekPosition < minProgress) {
                    seekBar.setProgress(minProgress);
                }
            }
            
            public void onStartTrackingTouch(final SeekBar seekBar){
            }

            public void onStopTrackingTouch(final SeekBar seekBar){
                playTimeshift(startTime,0);
            }
        });

        // Each change restarts the three-second timer that hides the volume layout; lifting the
        // finger hides it at once.
        this.volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            public void onProgressChanged(final SeekBar seekBar, final int seekPosition, final boolean fromUser){
                Log.d("XCIPTV_TAG", "----onStopTrackingTouch-onProgressChanged");
                if (hideVolumeRunnable != null) {
                    volumeHandler.removeCallbacks(hideVolumeRunnable);
                }
                scheduleVolumeHide();
            }

            public void onStartTrackingTouch(final SeekBar seekBar){
            }

            public void onStopTrackingTouch(final SeekBar seekBar){
                Log.d("XCIPTV_TAG", "----onStopTrackingTouch");
                volumeLayout.setVisibility(View.GONE);
            }
        });

        // Started last, after every view is bound, because its onPostExecute fills the list, sets
        // the seek bar and starts playback.
        new EpgLoadTask().execute(new Void[0]);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        Log.i("XCIPTV_TAG","Keycode: "+keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                Log.d("XCIPTV_TAG","RIGHT button pressed");
                // IJK changes the device stream volume. EXO changes the player volume in 0.1
                // steps, and only while a player exists and the media controls are hidden;
                // otherwise the key is consumed with no change.
                if (Config.playerType.equals("IJK")) {
                    this.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                    return true;
                } else if (this.player != null && !this.mediaControlLayout.isShown()) {
                    this.currentVolume = this.player.p();
                    this.volumeSeekBar.setProgress((int) (this.currentVolume * 100.0f));
                    this.volumeLayout.setVisibility(View.VISIBLE);
                    if (this.currentVolume < 1.0f) {
                        // Worked example: 0.5 becomes 0.6, the bar shows 60 and "last_volume" is
                        // stored as "60", which playExoStream reads back as 0.6 for the next
                        // stream. commit writes synchronously before the key returns.
                        this.currentVolume += 0.1f;
                        this.player.a(this.currentVolume);
                        this.volumeSeekBar.setProgress((int) (this.currentVolume * 100.0f));
                        this.prefsEditor.putString("last_volume", String.valueOf((int) (this.currentVolume * 100.0f)));
                        this.prefsEditor.commit();
                    }
                }
                Log.d("XCIPTV_TAG",String.valueOf(this.currentVolume));
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                Log.i("XCIPTV_TAG","KEYCODE_DPAD_CENTER Pressed ---  ");
                // Only opens the controls, focuses play and starts the six-second hide; a press
                // while they are shown changes nothing here.
                if (!this.mediaControlLayout.isShown()) {
                    this.toggleMediaControls();
                    this.playButton.requestFocus();
                    this.scheduleControlsHide();
                }
                return true;
            // UP and DOWN are consumed with nothing but a log line.
            case KeyEvent.KEYCODE_DPAD_UP:
                Log.d("XCIPTV_TAG","UP button pressed");
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                Log.d("XCIPTV_TAG","DOWN button pressed");
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                Log.d("XCIPTV_TAG","LEFT button pressed");
                if (Config.playerType.equals("IJK")) {
                    this.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                    return true;
                } else if (this.player != null && !this.mediaControlLayout.isShown()) {
                    this.currentVolume = this.player.p();
                    this.volumeSeekBar.setProgress((int) (this.currentVolume * 100.0f));
                    this.volumeLayout.setVisibility(View.VISIBLE);
                    if (this.currentVolume > 0.0f) {
                        this.currentVolume -= 0.1f;
                        this.player.a(this.currentVolume);
                        this.volumeSeekBar.setProgress((int) (this.currentVolume * 100.0f));
                        this.prefsEditor.putString("last_volume", String.valueOf((int) (this.currentVolume * 100.0f)));
                        this.prefsEditor.commit();
                    }
                }
                Log.d("XCIPTV_TAG",String.valueOf(this.currentVolume));
                return true;
            // BACK unwinds one layer per press: an open panel closes first, then visible controls
            // hide and focus returns to topLayer, and only then are the players released and the
            // activity finished.
            case KeyEvent.KEYCODE_BACK:
                Log.d("XCIPTV_TAG","BACK button pressed");

                if (this.listPanelState.equals("1")) {
                    this.toggleListPanel();
                    return true;
                }

                if (this.mediaControlLayout.isShown()) {
                    this.mediaControlLayout.setVisibility(View.GONE);
                    this.topLayer.requestFocus();
                    return true;
                }
                this.releasePlayers();
                this.finish();
                return true;
            default:
                return super.onKeyUp(keyCode,keyEvent);
        }
    }

    /**
     * Only a confirmed single tap acts, and the other gestures are just logged. onDown returns
     * true so the touch listener claims the down event and topLayer keeps receiving the rest of
     * the gesture, which the tap detection needs.
     */
    class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {

        public boolean onDoubleTap(final MotionEvent e) {
            Log.i("XCIPTV_TAG","onDoubleTap: ");
            return true;
        }

        public boolean onDown(final MotionEvent e) {
            Log.d("XCIPTV_TAG","onDown: ");
            return true;
        }

        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            Log.d("XCIPTV_TAG","onFling: ");
            return true;
        }

        public void onLongPress(final MotionEvent e) {
            Log.i("XCIPTV_TAG","onLongPress-----: ");
        }

        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
            Log.i("XCIPTV_TAG","onScroll: ");
            return true;
        }

        /**
         * Fires only after the double-tap timeout passes without a second tap, so the controls
         * appear slightly after the tap.
         */
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            Log.i("XCIPTV_TAG","onSingleTapConfirmed: ");
            if (!mediaControlLayout.isShown()) {
                toggleMediaControls();
                playButton.requestFocus();
                scheduleControlsHide();
            }
            return true;
        }
    }

    /**
     * Switches on the value ah.k returns for the URI's last path segment: the branches logged as
     * TYPE_DASH and TYPE_OTHER return their own sources, codes 1 and 2 both end at the HLS-logged
     * source after the switch, and any other code throws IllegalStateException, which reaches the
     * caller uncaught.
     */
    private r buildMediaSource(final Uri uri) {
        final int type = ah.k(uri.getLastPathSegment());
        switch (type) {
            case 0: {
                Log.d("XCIPTV_TAG", "------------------------TYPE_DASH");
                return new com.google.android.exoplayer2.i.c.d.c(new i.a_2(mediaDataSourceFactory), buildDataSourceFactory(false)).a(uri);
            }
            case 1: {
                Log.d("XCIPTV_TAG", "------------------------TYPE_SS");
                // The built source is discarded; playback continues with the HLS source below.
                new com.google.android.exoplayer2.i.e.d.a_2(new com.google.android.exoplayer2.i.e.a_2.a_3(mediaDataSourceFactory), this.buildDataSourceFactory(false)).a(uri);
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                Log.d("XCIPTV_TAG", "------------------------TYPE_OTHER");
                return new com.google.android.exoplayer2.i.n.a_2(mediaDataSourceFactory).a(uri);
            }
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
        Log.d("XCIPTV_TAG", "------------------------TYPE_HLS");
        return new j.a_2(mediaDataSourceFactory).a(uri);
    }


    /**
     * Wraps the HTTP factory from buildHttpDataSourceFactory, built with the same meter, together
     * with the context; both callers in buildMediaSource pass false to buildDataSourceFactory, so
     * the meter arriving here is null.
     */
    private com.google.android.exoplayer2.l.h.a_2 buildMeteredDataSourceFactory(final n meter) {
        return new q(this.context, meter, this.buildHttpDataSourceFactory(meter));
    }

    private com.google.android.exoplayer2.l.h.a_2 buildDataSourceFactory(final boolean useBandwidthMeter) {
        n bandwidthMeter;
        if (useBandwidthMeter) {
            bandwidthMeter = CatchupDetailsActivity.bandwidthMeter;
        }
        else {
            bandwidthMeter = null;
        }
        return this.buildMeteredDataSourceFactory(bandwidthMeter);
    }

    /**
     * Builds on Config.userAgent and the meter handed down from buildMeteredDataSourceFactory.
     */
    private v.b buildHttpDataSourceFactory(final n meter) {
        return new s(ah.a(CatchupDetailsActivity.this.context, Config.userAgent), meter);
    }

    /**
     * Parses in the preference time zone, adds the seconds through Calendar and formats back in
     * the same zone: 10:00:00 plus 62 gives 10:01:02, and a negative count such as -3600 goes back
     * an hour, changing the date across midnight. An unparsable input leaves stringDate null, and
     * Calendar.setTime then throws NullPointerException.
     */
    private String addSeconds(String inputString,int seconds) {
        dateFormat.setTimeZone(TimeZone.getTimeZone(prefs.getString("timezone",null)));
        Date stringDate = null;
        try {
            stringDate = dateFormat.parse(inputString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar start = Calendar.getInstance();
        start.setTime(stringDate);
        start.add(Calendar.SECOND, seconds);

        return dateFormat.format(start.getTime());
    }

    /**
     * Same round trip as addSeconds with one hour added; 23:00:00 rolls over to 00:00:00 on the
     * next day.
     */
    private String addOneHour(final String inputString) {
        dateFormat.setTimeZone(TimeZone.getTimeZone(prefs.getString("timezone",null)));
        Date stringDate = null;
        try {
            stringDate = dateFormat.parse(inputString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar start = Calendar.getInstance();
        start.setTime(stringDate);
        start.add(Calendar.HOUR, 1);
        return dateFormat.format(start.getTime());
    }

    /**
     * Called once from onCreate in the IJK branch, before any stream is played; the event
     * callbacks only write numeric states to the player's control object, and onError and onInfo
     * return false.
     */
    private void setupIjkPlayer() {
        ijkPlayer.setLive(true);
        ijkPlayer.setSimpleListener(new PlayerSimpleListener() {
            @Override
            public void onEvent() {
            }
        }).setEventListener(new PlayerEventListener() {
            @Override
            public void onCompletion(tv.danmaku.ijk.media.player.c mp) {
                ijkPlayer.getControl().setState(0);
            }

            @Override
            public boolean onError(tv.danmaku.ijk.media.player.c mp, int what, int extra) {
                ijkPlayer.getControl().setState(4);
                return false;
            }

            @Override
            public boolean onInfo(tv.danmaku.ijk.media.player.c mp, int what, int extra) {
                return false;
            }


            @Override
            public void onVideoSizeChanged(tv.danmaku.ijk.media.player.c mp, int width, int height, int sarNum, int sarDen) {
            }

            @Override
            public void onPrepared(tv.danmaku.ijk.media.player.c mp) {
                ijkPlayer.getControl().setState(1);
            }

            @Override
            public void onRenderingStart(tv.danmaku.ijk.media.player.c mp) {
                ijkPlayer.getControl().setState(3);
            }
        });
    }

    /**
     * The Handler is created on the UI thread, so the runnable hides the volume layout on that
     * thread three seconds later. A pending runnable is not removed here; the volume bar listener
     * does that first.
     */
    private void scheduleVolumeHide() {
        volumeHandler = new Handler();
        hideVolumeRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("XCIPTV_TAG","Disapear Volume Seekbar.....");
                volumeLayout.setVisibility(View.GONE);
            }
        };
        volumeHandler.postDelayed(hideVolumeRunnable, 3000);
    }

    /**
     * Cancels any pending hide first, so at most one is queued through this method; after six
     * seconds the runnable hides the controls, closes the panel if listPanelState says it is open,
     * and hands focus back to topLayer.
     */
    private void scheduleControlsHide() {
        cancelControlsHide();
        controlsHandler = new Handler();
        hideControlsRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("XCIPTV_TAG","Disapear Media Conrol view.....");
                mediaControlLayout.setVisibility(View.GONE);
                if (listPanelState.equals("1")) {
                    toggleListPanel();
                }
                topLayer.requestFocus();
            }
        };
        controlsHandler.postDelayed(hideControlsRunnable, 6000);
    }

    /**
     * controlsHandler is set in the same call that first sets hideControlsRunnable, so a non-null
     * runnable means the handler exists too.
     */
    private void cancelControlsHide() {
        if (hideControlsRunnable != null) {
            controlsHandler.removeCallbacks(hideControlsRunnable);
        }
    }

    /**
     * isShown also needs every ancestor visible, so with a hidden parent this takes the branch
     * that makes the layout visible.
     */
    private void toggleMediaControls() {
        if (mediaControlLayout.isShown()) {
            mediaControlLayout.setVisibility(View.GONE);
        } else {
            mediaControlLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scrolls to selectedIndex first so the panel opens on the entry playing now.
     */
    private void toggleListPanel() {
        this.epgListView.setSelection(this.selectedIndex);
        Rect visRect = new Rect();
        listLayout.getLocalVisibleRect(visRect);
        Log.d("XCIPTV_TAG",String.valueOf(visRect.left));

        // A visible-rect left of 0 is read as the panel being in place. It then slides off by 450
        // dp (900 px at density 2.0) and listPanelState becomes "0". Otherwise it slides back and
        // listPanelState becomes "1", which the BACK, menu and auto-hide code read as "panel open".
        if (visRect.left == 0) {
            listPanelState = "0";
            listLayout.animate()
                    .translationX(-450f * density)
                    .alpha(1.0f)
                    .setDuration(600)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    });
        } else {
            listPanelState = "1";
            listLayout.animate()
                    .translationX(0)
                    .alpha(1.0f)
                    .setDuration(600)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    });
        }

    }

    /**
     * Both callers run releasePlayers first, which removes the previous runnable, so only one loop
     * ticks at a time. The bar and start label show currentOffset, not the player position; the
     * position only decides whether a tick refreshes them.
     */
    private void startProgressUpdates() {
        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            private int count = 0;

            @Override
            public void run() {
                if (Config.playerType.equals("IJK")) {
                    int position = ijkPlayer.getCurrentPosition();
                    if (position != lastPosition) {
                        videoSeekBar.setProgress(currentOffset);
                        startTimeView.setText(Config.formatDuration(currentOffset));
                        lastPosition = position;
                    }
                    if (ijkPlayer.isPlaying()) {
                        // Reaching the slot end here releases the IJK player, and this branch
                        // still posts the next tick.
                        if (currentOffset == durationSeconds) {
                            releasePlayers();
                        }
                    }
                } else {
                    int position = (int) player.t();
                    if (position != lastPosition) {
                        videoSeekBar.setProgress(currentOffset);
                        startTimeView.setText(Config.formatDuration(currentOffset));
                        lastPosition = position;
                    }
                    if (playbackState.equals("playing")) {
                        if (currentOffset == durationSeconds) {
                            releasePlayers();
                            return;
                        }
                    }
                }
                // Update again after 1 second
                progressHandler.postDelayed(progressRunnable, 1000);
            }
        };
        // The first tick runs immediately, and later ticks follow every second through the re-post
        // at the end of run(), until the EXO slot end releases the player.
        progressHandler.postDelayed(progressRunnable, 0);
    }

    // Both do nothing while no player exists: before the listings load, or after the slot end
    // released it.
    private void pauseExoPlayer() {
        if (this.player == null) {
            return;
        }
        this.player.a(false);
        this.player.j();
    }

    private void resumeExoPlayer() {
        if (this.player == null) {
            return;
        }
        this.player.a(true);
        this.player.j();
    }

    /**
     * Worked example with a one-day archive: the window runs from 23 hours before the current hour
     * to 2 hours before it, 21 hours apart, so if Config.minutesBetween gives 1260 the loop adds
     * 21 one-hour entry pairs; minutes left over after whole hours add no entry.
     */
    private void buildFallbackEpg() {
        this.startTime = getArchiveStartTime();
        this.endTime = getArchiveEndTime();
        int diffInMins = 0;
        try {
            diffInMins = Config.minutesBetween(dateFormat.parse(this.startTime),dateFormat.parse(this.endTime),dateFormat);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int diffInHours = diffInMins / 60;
        Log.d("XCIPTV_TAG","Number of hours----- "+String.valueOf(diffInHours));
        String newStartTime = "0";
        for(int i = 0; i < diffInHours; i++) {
            HashMap<String, String> map1 = new HashMap<String, String>();
            map1.put("title", "No Title");
            // "0" marks the first pass, which starts at the window start; each later pass starts
            // where the previous epgItems entry ended.
            if (newStartTime.equals("0")) {
                map1.put("start", Config.formatMonthDay(this.startTime));
                this.startTime = addOneHour(this.startTime);
            } else {
                map1.put("start", Config.formatMonthDay(newStartTime));
                this.startTime = addOneHour(newStartTime);
            }

            map1.put("end", Config.formatMonthDay(this.startTime));
            this.displayItems.add(map1);

            HashMap<String, String> map2 = new HashMap<String, String>();
            map2.put("title", "No Title");

            if (newStartTime.equals("0")) {
                // The slot shown above starts one hour before the advanced startTime.
                newStartTime = addSeconds(this.startTime, -3600);
                map2.put("start", newStartTime);
            } else {
                map2.put("start", newStartTime);
            }

            // Worked example from a 10:00:00 window start: the first pass adds a 10:00 to 11:00
            // entry to both lists and leaves newStartTime at 11:00:00, and the second starts there
            // and ends at 12:00:00. After the loop startTime holds the end of the last slot, which
            // showEpgList then replaces.
            this.startTime = newStartTime;
            this.startTime = addOneHour(this.startTime);
            map2.put("end", this.startTime);
            newStartTime = this.startTime;

            this.epgItems.add(map2);
        }
        this.showEpgList();
    }

    /**
     * Needs at least one entry in epgItems, because it starts the last one; with an empty list,
     * epgItems.get(-1) throws IndexOutOfBoundsException, as happens when the fallback window is
     * under an hour.
     */
    private void showEpgList() {

        this.epgAdapter = new SimpleAdapter(this, this.displayItems,R.layout.activity_catchup_details_item,
                new String[]{"title","start","end"},
                new int[] {R.id.txt_title_cud,R.id.txt_time_start,R.id.txt_time_stop});
        this.epgListView.setAdapter(epgAdapter);
        // A click rebuilds the title, converts the entry's start to path form and restarts
        // playback from the top of that entry, then starts the auto-hide; durationSeconds keeps
        // the value measured below in this method.
        this.epgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {
                try {
                    durationMinutes = String.valueOf(Config.minutesBetween(dateFormat.parse(epgItems.get(position).get("start")), dateFormat.parse(epgItems.get(position).get("end")), dateFormat));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Reads the title from displayItems and the times from epgItems at the same index,
                // so the two lists must stay aligned.
                titleView.setText(displayItems.get(position).get("title") + " (" + Config.formatMonthDay(epgItems.get(position).get("start"))+ " - " + Config.formatMonthDay(epgItems.get(position).get("end")) + ")");
                if (epgAvailable.equals("YES")) {
                    startTime = Config.formatDateForPath(epgItems.get(position).get("start"));
                } else {
                    startTime = Config.formatDateForPath(epgItems.get(position).get("start"));
                }

                // The bar reset sets currentOffset to 2, through position 1, before playTimeshift
                // reads it, so the chosen programme starts at its beginning.
                videoSeekBar.setProgress(minProgress);
                selectedIndex = position;
                playTimeshift(startTime, position);
                scheduleControlsHide();
            }
        });

        // The last entry becomes the default: its start is turned into path form, and
        // selectedIndex points at it for the panel.
        this.startTime = Config.formatDateForPath(this.epgItems.get(this.epgItems.size() - 1).get("start"));
        this.selectedIndex = this.epgItems.size() - 1;
        String slotStart = Config.parseDateForPath(this.startTime);
        // slotStart round-trips through Config.parseDateForPath and slotEnd adds one hour to it,
        // so the measured span is that hour, e.g. 60 minutes giving durationSeconds 3600 and a bar
        // max of 3599, whatever the entry's own end.
        String slotEnd = addOneHour(Config.parseDateForPath(this.startTime));

        try {
            this.durationSeconds =  Config.minutesBetween(dateFormat.parse(slotStart),dateFormat.parse(slotEnd),dateFormat) * 60;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        this.videoSeekBar.setMax((this.durationSeconds - this.minProgress)/this.seekStep);
        this.videoSeekBar.setProgress(this.minProgress);
        this.playTimeshift(this.startTime,this.selectedIndex);
        // toggleListPanel picks its direction from the panel's visible rect, not from
        // listPanelState, so this call's effect depends on where the layout sits when the list is
        // first shown.
        this.toggleListPanel();
    }

    /**
     * Truncates now to the hour in the preference time zone by formatting only up to the hour and
     * appending ":00:00", then steps back archiveDuration * 24 - 1 hours: 3 days give 71 hours.
     */
    private String getArchiveStartTime() {
        Calendar now = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH");
        df.setTimeZone(TimeZone.getTimeZone(prefs.getString("timezone",null)));
        String formattedDate = df.format(now.getTime());
        String fromDate = formattedDate + ":00:00";
        Date stringDate = null;
        try {
            stringDate = dateFormat.parse(fromDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar start = Calendar.getInstance();
        start.setTime(stringDate);
        start.add(Calendar.HOUR, -((Integer.valueOf(archiveDuration) * 24) - 1));
        Log.d("XCIPTV_TAG", "--------Start Time for Archive-------------" + dateFormat.format(start.getTime()));

        return dateFormat.format(start.getTime());
    }

    /**
     * Same truncation to the current hour, then two hours back, so the window ends two hours
     * before the current hour. A local formatter with the field's pattern shadows dateFormat here.
     */
    private String getArchiveEndTime() {
        Calendar now = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH");
        df.setTimeZone(TimeZone.getTimeZone(prefs.getString("timezone",null)));
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedDate = df.format(now.getTime());
        String fromDate = formattedDate + ":00:00";
        Date stringDate = null;
        try {
            stringDate = dateFormat.parse(fromDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar start = Calendar.getInstance();
        start.setTime(stringDate);
        start.add(Calendar.HOUR, -2);
        Log.d("XCIPTV_TAG", "--------End Time for Archive-------------" + dateFormat.format(start.getTime()));

        return dateFormat.format(start.getTime());
    }

    /**
     * Runs before every new stream, at the slot end, on BACK and in onDestroy. The EXO branch
     * checks for a player and clears the per-stream objects that playExoStream rebuilds, while
     * httpDataSourceFactory stays; both branches then remove the pending volume hide, controls
     * hide and progress tick, so no delayed callback from the old stream fires after a new one
     * starts.
     */
    private void releasePlayers() {
        if (Config.playerType.equals("IJK")){
            if ((this.ijkPlayer) != null) {
                this.ijkPlayer.release();
            }
        } else {
            if (this.player != null) {
                Log.d("XCIPTV_TAG","Release Player");
                this.playWhenReady = this.player.l();
                this.player.q();
                this.player = null;
                this.trackSelector = null;
                this.mediaDataSourceFactory = null;
                this.trackSelectionFactory = null;
                this.timelineWindow = null;
                this.renderersFactory = null;

            }
        }
        if (this.hideVolumeRunnable != null) {
            volumeHandler.removeCallbacks(hideVolumeRunnable);
        }
        if (this.hideControlsRunnable != null) {
            controlsHandler.removeCallbacks(hideControlsRunnable);
        }
        if (this.progressRunnable != null) {
            progressHandler.removeCallbacks(progressRunnable);
        }
    }

    /**
     * Empty implementations of interface methods declared on the class; neither changes any state
     * here.
     */
    @Override
    public void a() {
    }

    @Override
    public void a(final int bufferPercentage) {
    }

    /**
     * doInBackground fills displayItems and epgItems off the UI thread, and onPostExecute reads
     * them only after it returns, so the list adapter is created over finished lists.
     */
    private class EpgLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            epgListings = null;
            epgListings = new JSONArray();
            // Builds the player_api request with action get_simple_data_table for this stream; the
            // account from AccountStore must exist, since its getters are called here.
            epgUrl = account.getServerUrl() + "/player_api.php?username=" + account.getUsername()+"&password="+account.getPassword()+"&action=get_simple_data_table&stream_id="+streamId;
            Log.d("XCIPTV_TAG", account.getServerUrl() + "/player_api.php?action=get_simple_data_table&stream_id=" + streamId);
            String result = new HttpFetcher().fetchText(epgUrl);
            try {
                epgResponse = new JSONObject(result);
                epgListings = new JSONArray(epgResponse.getString("epg_listings"));
                epgTitles = new String[epgListings.length()];
                for(int i=0; i<epgListings.length();i++) {
                    try {
                        JSONObject jb;
                        jb = epgListings.getJSONObject(i);
                        String lStart = jb.getString("start");
                        String lEnd = jb.getString("end");
                        // Keeps a listing only when Config.compareDates returns "smaller" for the
                        // window start against its start and "larger" for the window end against
                        // its end; any other result drops it.
                        if (Config.compareDates(startTime,lStart,dateFormat).equals("smaller") && Config.compareDates(endTime,lEnd,dateFormat).equals("larger")) {
                            HashMap<String, String> map1 = new HashMap<String, String>();
                            map1.put("title", Config.decodeBase64(jb.getString("title")));
                            // Display rows get month-day text, while the epgItems copy below keeps
                            // the server strings, which the click handler parses with dateFormat,
                            // so they must match its pattern.
                            map1.put("start", Config.formatMonthDay(jb.getString("start")));
                            map1.put("end", Config.formatMonthDay(jb.getString("end")));
                            displayItems.add(map1);

                            HashMap<String, String> map2 = new HashMap<String, String>();
                            map2.put("title", Config.decodeBase64(jb.getString("title")));
                            map2.put("start",jb.getString("start"));
                            map2.put("end",jb.getString("end"));
                            map2.put("description",Config.decodeBase64(jb.getString("description")));

                            epgItems.add(map2);
                        }

                    } catch (JSONException e) {
                        // A listing missing a field is skipped without stopping the loop over the
                        // rest.
                        e.printStackTrace();
                    }


                }
            } catch (JSONException e) {
                // If the response is not a JSON object or has no epg_listings, epgItems stays
                // empty, and onPostExecute builds the hourly fallback list.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            // A screen left while the listings loaded starts no player.
            if (isDestroyed()) {
                return;
            }
            // The test counts the listings that passed the window filter; without any, the
            // hourly fallback list is built.
            if (!epgItems.isEmpty()) {
                Log.d("XCIPTV_TAG","EPG Length not empty");
                showEpgList();
                epgAvailable = "YES";
            } else {
                Log.d("XCIPTV_TAG","EPG Length  empty");
                buildFallbackEpg();
                epgAvailable = "NO";
            }
        }
    }

    /**
     * Release comes first so the old IJK stream and the old progress loop stop before the new URL
     * plays; the end label shows the slot length from durationSeconds.
     */
    public void playIjkStream(String videoUrl) {
        Log.d("XCIPTV_TAG", "IJKPlayerPlayStream stream_id="+this.streamId);
        this.releasePlayers();
        this.endTimeView.setText(Config.formatDuration(this.durationSeconds));
        this.ijkPlayer.play(videoUrl);
        // With a zero or negative slot length no progress loop starts.
        if (this.durationSeconds > 0) {
            startProgressUpdates();
        }
    }

    /**
     * Worked example: a start of 10:00:00 in path form and currentOffset 62 give 10:01:02,
     * converted back to path form for the URL; with durationSeconds 3600 the minutes segment is
     * (3600 - 62) / 60 = 58, as integer division drops the remainder. The URL joins the server
     * URL, "timeshift", the account username and password, those minutes, the start and the stream
     * id with ".ts".
     */
    public void playTimeshift(String dateTime,int position) {
        dateTime = addSeconds(Config.parseDateForPath(dateTime),this.currentOffset);
        dateTime = Config.formatDateForPath(dateTime);
        this.durationMinutes = String.valueOf((this.durationSeconds - this.currentOffset) / 60);
        this.streamUrl = account.getServerUrl()+"/timeshift/"+account.getUsername()+"/"+account.getPassword()+"/"+this.durationMinutes+"/"+dateTime+"/"+this.streamId+".ts";
        // Position 0 leaves selectedIndex alone. Forward, rewind and the seek bar pass 0 to keep
        // the current entry; a click on the first list entry sets it before the call.
        if (position != 0) {
            this.selectedIndex = position;
        }
        if (Config.playerType.equals("IJK")) {
            this.playIjkStream(this.streamUrl);
        } else {
            this.playExoStream(this.streamUrl);
        }
    }

    /**
     * Built once from onCreate in the EXO branch; playExoStream wraps it for each stream.
     */
    public void initHttpFactory(){
        httpDataSourceFactory = null;
        httpDataSourceFactory = new s(Config.userAgent, null,   8000, 8000, true);
    }

    /**
     * Every call tears down the previous player through releasePlayers and builds a new one with
     * fresh factories, so one EXO player exists at a time; only httpDataSourceFactory and the
     * static meter carry over.
     */
    public void playExoStream(String videoUrl) {

        Log.d("XCIPTV_TAG", "PlayTVChannelsEXOPlayer stream_id="+this.streamId);
        playButton.setBackgroundResource(R.drawable.btn_player_pause);
        Log.d("XCIPTV_TAG", "Total Time------------------"+ Config.formatDuration(this.durationSeconds));
        this.endTimeView.setText(Config.formatDuration(this.durationSeconds));


        this.releasePlayers();
        this.playWhenReady = true;
        mediaDataSourceFactory = new q(this, httpDataSourceFactory);
        timelineWindow = new ak.b();
        trackSelectionFactory = new com.google.android.exoplayer2.k.a_2.a_3(bandwidthMeter);
        trackSelector = new com.google.android.exoplayer2.k.c(trackSelectionFactory);
        renderersFactory = new h_2(this,2);
        this.player = k_2.a(this.context, this.renderersFactory, this.trackSelector);
        // The listener keeps playbackState and the spinner in step with state reports: 2 shows the
        // spinner and sets "buffering", anything else hides it and sets "playing".
        this.player.a(new aa.a_2(){
            public void a() {
            }

            public void b(final boolean b) {
            }

            public void b(final int i) {
            }

            public void b_(final int i) {
                Log.v("XCIPTV_TAG", "Listener-onRepeatModeChanged...");
            }

            public void a(final ak timeline, final Object manifest, final int reason) {
                Log.v("XCIPTV_TAG", "Listener-onTimelineChanged...");
            }

            public void a(final com.google.android.exoplayer2.i.aj trackGroups, final com.google.android.exoplayer2.k.i trackSelections) {
                Log.v("XCIPTV_TAG", "Listener-onTracksChanged...");
            }

            public void a(final boolean b) {
                Log.v("XCIPTV_TAG", "Listener-onLoadingChanged...isLoading:" + b);
            }

            public void a(final boolean playWhenReady, final int state) {
                if (state == 2) {
                    progressBar.setVisibility(View.VISIBLE);
                    CatchupDetailsActivity.this.playbackState = "buffering";
                }
                else {
                    progressBar.setVisibility(View.INVISIBLE);
                    CatchupDetailsActivity.this.playbackState = "playing";
                }
                Log.v("XCIPTV_TAG", "Listener-onPlayerStateChanged..." + state);
            }

            // After player.c(), the saved mediaSource is handed to the player again and
            // play-when-ready is set; each further error repeats this.
            public void a(final i_2 error) {
                Log.v("XCIPTV_TAG", "Listener-onPlayerError...");
                player.c();
                player.a(mediaSource);
                player.a(true);
            }

            public void a(final y parameters) {
                Log.v("XCIPTV_TAG", "Listener-onPlaybackParametersChanged...");
            }
        });
        this.playerView.setPlayer(player);
        final Uri uri = Uri.parse(videoUrl);
        r source = this.buildMediaSource(uri);
        this.mediaSource = new p(source);


        this.player.a(this.mediaSource);
        // "last_volume" holds a whole percent written by the DPAD volume keys; when absent,
        // playback starts at 50 (0.5), and "60" gives 0.6. A stored value that isn't an integer
        // makes Integer.parseInt throw.
        String lastVol = prefs.getString("last_volume",null);
        float v = 0.5f;
        int vol = 50;
        if (prefs.getString("last_volume",null) == null) {
            vol = 50;
            v = 0.5f;
        } else {
            vol = Integer.parseInt(lastVol);
            v = vol / 100.0f;
        }
        this.player.a(v);
        this.volumeSeekBar.setProgress(vol);
        this.player.a(this.playWhenReady);
        // The progress loop starts only for a positive slot length, after the source has been
        // handed to the player.
        if (this.durationSeconds > 0) {
            startProgressUpdates();
        }
    }
}
