/*
 * Plays one live channel (sections TV and FAV) or one on-demand item (MOVIE, SERIES) through
 * either an IJK-based view or an ExoPlayer view, chosen in onCreate from Config.playerType and the
 * "whichplayer" preference. onCreate reads the stream URL, ids, position and JSON channel and
 * category arrays from the intent, wires the buttons, starts playback and posts timed Handler
 * work: control auto-hide, seek bar refresh, sleep check and announcement polling. Key handlers
 * and PlayerGestureListener share fields such as channelIndex, streamUrl and sideListState, which
 * record what plays and which panel shows. The AsyncTasks and loadEpg fetch channels, messages,
 * announcements and guide data.
 */
package com.synolix.tvstreamingpro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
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
import android.text.Html;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.exoplayer2.aa;
import com.google.android.exoplayer2.ak;
import com.google.android.exoplayer2.e.e_2;
import com.google.android.exoplayer2.f_2;
import com.google.android.exoplayer2.h_2;
import com.google.android.exoplayer2.i.aj;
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
import com.synolix.tvstreamingpro.EPG.EPGActivityXMLTV;
import com.synolix.tvstreamingpro.IJKPlayer.listener.PlayerEventListener;
import com.synolix.tvstreamingpro.IJKPlayer.listener.PlayerSimpleListener;
import com.synolix.tvstreamingpro.IJKPlayer.xciptvPlayer;
import com.synolix.tvstreamingpro.Util.Config;
import com.synolix.tvstreamingpro.Util.HttpFetcher;
import com.synolix.tvstreamingpro.database.AccountStore;
import com.synolix.tvstreamingpro.database.LocalDbWriter;
import com.synolix.tvstreamingpro.model.LiveStream;
import com.synolix.tvstreamingpro.model.ServerAccount;

import java.net.CookieManager;
import java.net.CookiePolicy;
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
 * Each branch that starts, seeks, pauses or releases playback tests Config.playerType ("IJK" or
 * anything else for the Exo path), so that value must not change while the activity is open or the
 * wrong player would be driven.
 */
public class PlayStreamEPGActivity extends Activity {

    /**
     * Static, so every instance of the activity shares one object; createDefaultDataSourceFactory
     * hands it on only when its flag is true and passes null otherwise.
     */
    private static final n bandwidthMeter = new n();
    /**
     * Shared by all instances; its cookie policy is set once in the static initializer below, when
     * the class loads.
     */
    private static final CookieManager cookieManager = new CookieManager();

    /**
     * Pixel density factor from the display, used in layoutForEpg to turn the fixed 10, 20 and 30
     * unit gaps into pixels, e.g. 10 at density 2.0 gives a 20 pixel margin.
     */
    public float density;
    DisplayMetrics displayMetrics;
    ProgressBar bufferingBar;
    TextView announceText;
    TextView categoryNameText;
    TextView fastForwardText;
    JSONObject announcementJson;
    JSONObject messageJson;
    FrameLayout sideListLayout;
    FrameLayout topLayerLayout;
    FrameLayout announceLayout;
    FrameLayout audioVolumeLayout;
    FrameLayout videoVolumeLayout;
    FrameLayout channelInfoLayout;
    FrameLayout epgHolderLayout;
    FrameLayout addFavLayout;
    FrameLayout playerHolderLayout;
    Button cancelFavButton;
    Button addFavButton;
    Button epgButton;
    Button catUpDownButton;
    AccountStore channelDatabase;
    LocalDbWriter playbackDatabase;
    ServerAccount serverCredentials;
    /**
     * Position in channelList of the channel now playing; starts from the intent's "position"
     * extra, moves with DPAD up and down and with side list clicks, and is the row addFavButton
     * saves.
     */
    int channelIndex;
    Handler sleepHandler;
    ImageButton zoomButton;
    ImageButton subtitleButton;
    ImageButton audioTrackButton;
    ImageButton videoTrackButton;
    FrameLayout infoLayout;
    FrameLayout mediaControlLayout;
    TextView startTimeText;
    TextView endTimeText;
    TextView programNameText;
    TextView programDescText;
    SeekBar videoSeekBar;
    Handler seekbarHandler;
    Handler hideControlsHandler;
    Handler leftVolumeHandler;
    Handler volumeHandler;
    Handler overlayHandler;
    Handler longPressHandler;
    Runnable seekbarUpdater;
    Runnable hideControlsRunnable;
    Runnable leftVolumeHideRunnable;
    Runnable volumeHideRunnable;
    Runnable overlayHideRunnable;
    Runnable longPressRunnable;
    /**
     * Initialized with the activity itself, so dialogs, inflaters and Volley queues built from it
     * are tied to this activity.
     */
    Context context = this;
    int StateFlag = 0;
    AudioManager audioManager;
    /**
     * Working level for the Exo volume steps in onKeyUp, changed 0.1 per press and saved as a
     * whole percent under "last_volume", e.g. 0.6 is stored as "60".
     */
    float volumeLevel;
    Handler announceHandler;
    Handler fadeHandler;
    Handler pollHandler;
    Handler holdHandler;
    Runnable sleepCheckRunnable;
    Runnable announceRunnable;
    Runnable fadeRunnable;
    Runnable pollRunnable;
    Runnable holdRunnable;
    /**
     * While false, startSeekbarUpdates still refreshes the time labels but leaves the bar's
     * progress alone, so the user can move through the controls without the bar jumping;
     * resetControlsTimer clears it and holdSeekbarUpdate sets it back after 10 seconds.
     */
    boolean seekbarUpdateEnabled = true;
    /**
     * Pattern used both to write lastCheckTime and to parse it back in checkSleepTime, so both
     * sides must keep this exact pattern.
     */
    SimpleDateFormat dateFormat;
    int screenHeight;
    int screenWidth;
    SeekBar audioVolumeBar;
    SeekBar videoVolumeBar;
    s httpSource;
    com.google.android.exoplayer2.k.g.a_2 trackSelectionFactory;
    h_2 renderersFactory;
    r mediaSource;
    /**
     * Built around mediaSource in playExoStream and kept so the Exo error listener can hand the
     * same source back to the player.
     */
    p loopingSource;
    /**
     * Holds "stopped", "buffering", "playing" or "paused"; the Exo listener writes buffering or
     * playing and the play button writes playing or paused, and the play button reads it to decide
     * which way to toggle.
     */
    public String playerState = "stopped";
    ImageButton playButton;
    ImageButton forwardButton;
    ImageButton rewindButton;
    ImageButton leftCatButton;
    ImageButton rightCatButton;
    /**
     * Sends every touch on topLayerLayout to gestureDetector and returns its answer;
     * gestureDetector is assigned in onCreate before this listener is attached, so it is set by
     * the time a touch arrives.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }
    };
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    /**
     * JSON objects with the keys name, stream_id, direct_source and the other channel fields; set
     * from the intent in onCreate and rebuilt by ChannelLoadTask on every category change, so
     * channelIndex only means something against the current array.
     */
    JSONArray channelList;
    /**
     * Parsed from the "category_list" extra for TV and FAV only; its length bounds
     * categoryPosition in nextCategory.
     */
    JSONArray categoryList;
    ListView channelListView;
    ListView epgListView;
    public String[] seriesTitles;
    /**
     * Parallel to categoryNames, both indexed by categoryPosition; ChannelLoadTask compares the
     * entry with ChannelListActivity.FAVORITES_ID to choose favorites over the local stream table.
     */
    public String[] categoryIds;
    public String[] categoryNames;
    public String channelArrayJson = null;
    /**
     * "yes" while a long-press repeat seek is running; the repeating runnable posts itself again
     * only while this is "yes".
     */
    private String fastForwardActive = "no";
    private com.google.android.exoplayer2.k.c.c_2 currentTrackParams;
    /**
     * Last track group object seen by the Exo track listener, compared by reference so the work
     * there runs once per new set of tracks; playExoStream resets it to null for on-demand
     * playback.
     */
    private aj currentTracks;
    ArrayList<HashMap<String, String>> channelMaps;
    ArrayList<HashMap<String, String>> recordMaps;
    ArrayList<HashMap<String, String>> channelNameMaps;
    ArrayList<HashMap<String, String>> epgMaps;
    EpgAdapter epgAdapter;
    TextView epgChannelNameText;
    TextView epgTitleText;
    TextView epgTimeText;
    private GestureDetector gestureDetector;
    /**
     * "1" while the side channel list and guide layout are showing, "0" while the player is full
     * screen; DPAD up and down switch channels only on "0", and center or a tap closes the list on
     * "1" and opens the controls on "0".
     */
    public String sideListState;
    /**
     * Key for saved positions in the SERIES section; stays "0" unless the intent carries an "id"
     * for a series.
     */
    private String seriesId = "0";
    public String streamId;
    public String channelName;
    public String streamUrl;
    private String programDesc;
    public String directSourceFlag;
    /**
     * Formatted with dateFormat whenever a stream starts or the sleep dialog is cancelled;
     * checkSleepTime measures the time since this moment.
     */
    public String lastCheckTime;
    private com.google.android.exoplayer2.aj exoPlayer;
    private com.google.android.exoplayer2.k.c trackSelector;
    private com.google.android.exoplayer2.l.h.a_2 dataSourceFactory;
    private boolean playWhenReady;
    private xciptvPlayer ijkPlayer;
    private com.google.android.exoplayer2.ui.f playerView;
    /**
     * Minutes, kept as strings and multiplied by 60000 when scheduling; both start at "1" and
     * AnnouncementLoadTask replaces them with the server's values or with "2" and "1".
     */
    public String announcementInterval;
    public String announcementDisappear;
    public String announcementText;
    public String announcementStatus;
    public String announcementExpire;
    public String messageText;
    public String messageId;
    public String announceSuccess;
    public String messageSuccess;
    private ak.b timelineWindow;
    ArrayList<LiveStream> channelRecords = new ArrayList<>();
    /**
     * Current scale index 0 to 5 used by cycleResizeMode; for IJK it starts from
     * Config.resizeMode, for Exo it starts at 0, so the first zoom press there gives index 1.
     */
    int resizeMode = 0;
    /**
     * "yes" only while catUpDownButton holds focus; onKeyUp then turns DPAD left and right into
     * previous and next category.
     */
    private String catButtonFocus = "no";
    ArrayList<LiveStream> channelItems = new ArrayList<>();
    /**
     * Index into categoryIds and categoryNames; onCreate sets it with indexOf on
     * Config.categoryName, which yields -1 when that name is not in the list.
     */
    int categoryPosition = 0;
    /**
     * Saved position in milliseconds read from playbackDatabase when on-demand playback starts; 0
     * or less means no resume prompt.
     */
    int resumePosition = 0;

    static {
        // Runs once when the class loads, before any instance exists.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
    }

    /**
     * Asks whether to continue where the viewer stopped; both buttons seek, start playback and
     * dismiss, so playback resumes whichever is chosen.
     */
    private void showResumeDialog() {
        // custom dialog
        LayoutInflater factory = LayoutInflater.from(context);
        final View updateDialogView = factory.inflate(R.layout.xciptv_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));
        dialog.setView(updateDialogView);
        TextView txtTitle = (TextView) updateDialogView.findViewById(R.id.txt_title_xd);
        txtTitle.setText("Do you want to Resume Playback?");
        final Button btnYes = (Button) updateDialogView.findViewById(R.id.button_yes);
        btnYes.setText("Resume");
        // IJK seeks straight to the saved milliseconds and starts; the Exo branch passes the same
        // value to exoPlayer.a and then calls resumeExoPlayer, which undoes the pauseExoPlayer
        // done before this dialog was shown.
        btnYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Config.playerType.equals("IJK")) {
                    Log.d("XCIPTV_TAG", "----Resume Position-----" + String.valueOf(resumePosition));
                    ijkPlayer.seekTo(resumePosition);
                    ijkPlayer.start();
                } else {
                    Log.d("XCIPTV_TAG", "----Resume Position-----" + String.valueOf(resumePosition));
                    exoPlayer.a((long) resumePosition);
                    resumeExoPlayer();
                }
                dialog.dismiss();
            }
        });
        final Button btnNo = (Button) updateDialogView.findViewById(R.id.button_no);
        btnNo.setText("From Start");
        // Restarts at position 1 rather than 0, the same value seekBackward uses when a jump would
        // pass the start.
        btnNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Config.playerType.equals("IJK")) {
                    ijkPlayer.seekTo(1);
                    ijkPlayer.start();
                } else {
                    exoPlayer.a(1L);
                    resumeExoPlayer();
                }

                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Copies the selector's current parameters into currentTrackParams; does nothing after
     * releasePlayer has set trackSelector to null.
     */
    private void refreshTrackParams() {
        if (trackSelector != null) {
            currentTrackParams = trackSelector.a();
        }
    }

    /**
     * Called from the three track buttons just before they read their tags, so the tags always
     * match the tracks of the stream playing at that moment.
     */
    private void setupTrackButtons() {
        if (exoPlayer == null) {
            return;
        }
        com.google.android.exoplayer2.k.e.a_2 trackInfo = trackSelector.c();
        if (trackInfo == null) {
            return;
        }
        // Tags the track buttons with the renderer indexes of the available tracks.
        for (int i = 0; i < trackInfo.a(); i++) {
            // Renderers whose group count field b is 0 are skipped, so a button keeps its previous
            // tag, or none, when that kind of track is absent.
            if (trackInfo.b(i).b != 0) {
                Button trackButton = new Button(this);
                // Type 1 tags the audio button and type 3 the subtitle button; type 2 tags the
                // video button and also resets the subtitle tag to 0, so a subtitle tag survives
                // only when its renderer index comes after the video renderer's.
                switch (exoPlayer.b(i)) {
                    case 1:
                        audioTrackButton.setTag(i);
                        break;
                    case 2:
                        videoTrackButton.setTag(i);
                        subtitleButton.setTag(0);
                        break;
                    case 3:
                        subtitleButton.setTag(i);
                        break;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Chooses a source builder from the result of ah.k on the URL's last path segment; the log
     * lines label which value leads to which builder, and any other value throws
     * IllegalStateException, which playExoStream does not catch.
     */
    private r createMediaSource(Uri uri) {
        e_2 defaultExtractorsFactory = new e_2();
        defaultExtractorsFactory.a(1);
        defaultExtractorsFactory.b(8);
        defaultExtractorsFactory.b(1);
        com.google.android.exoplayer2.i.d.c hlsExtractorFactory = new com.google.android.exoplayer2.i.d.c(1);
        int type = ah.k(uri.getLastPathSegment());
        switch (type) {
            case 3:
                Log.d("XCIPTV_TAG", "------------------------TYPE_OTHER");
                // Source is an ExtractorMediaSource
                return new com.google.android.exoplayer2.i.n.a_2(dataSourceFactory).a(defaultExtractorsFactory).a(uri);
            case 0:
                Log.d("XCIPTV_TAG", "------------------------TYPE_DASH");
                // Source is a DashMediaSource
                return new com.google.android.exoplayer2.i.c.d.c(new i.a_2(dataSourceFactory),
                        createDefaultDataSourceFactory(false)).a(uri);
            case 2:
                Log.d("XCIPTV_TAG", "------------------------TYPE_HLS");
                // Source is an HlsMediaSource
                return new j.a_2(dataSourceFactory).a(hlsExtractorFactory).a(uri);
            case 1:
                Log.d("XCIPTV_TAG", "------------------------TYPE_SS");
                // Source is a SsMediaSource
                return new com.google.android.exoplayer2.i.e.d.a_2(
                        new com.google.android.exoplayer2.i.e.a_2.a_3(dataSourceFactory),
                        createDefaultDataSourceFactory(false)).a(uri);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    /**
     * Wraps the HTTP factory from createHttpDataSourceFactory together with the context; the meter
     * passed in may be null.
     */
    private com.google.android.exoplayer2.l.h.a_2 createDataSourceFactory(n bandwidthMeter) {
        return new q(context, bandwidthMeter, createHttpDataSourceFactory(bandwidthMeter));
    }

    /**
     * true hands on the static bandwidthMeter, false passes null; the DASH and SmoothStreaming
     * branches of createMediaSource pass false.
     */
    private com.google.android.exoplayer2.l.h.a_2 createDefaultDataSourceFactory(boolean defaultBandwidthMeter) {
        return createDataSourceFactory(defaultBandwidthMeter ? bandwidthMeter : null);
    }

    /**
     * Jumps ahead by seekMs milliseconds; resetControlsTimer runs first so the controls stay up
     * and the periodic bar update does not overwrite the new progress.
     */
    private void seekForward(int seekMs) {
        resetControlsTimer();
        if (Config.playerType.equals("IJK")) {
            // Example: position 100000, duration 120000, seekMs 30000 gives 130000, past the end,
            // so the else branch seeks to 118000 and stops any repeating fast forward.
            if (ijkPlayer.getCurrentPosition() + seekMs <= ijkPlayer.getDuration()) {
                int seekval = ijkPlayer.getCurrentPosition() + seekMs;
                ijkPlayer.seekTo(seekval);
                videoSeekBar.setProgress(ijkPlayer.getCurrentPosition() / 1000);
            } else {
                // Landing 2 seconds before the end rather than on it; the bar keeps its old value
                // here and the updater refreshes it later.
                ijkPlayer.seekTo(ijkPlayer.getDuration() - 2000);
                hideFastForwardText();
                videoSeekBar.setProgress(videoSeekBar.getProgress());
            }
        } else {
            // Same rule as the IJK branch, with exoPlayer.t() where the IJK branch reads
            // getCurrentPosition and exoPlayer.s() where it reads getDuration.
            if (exoPlayer.t() + seekMs <= exoPlayer.s()) {
                int seekval = (int) (exoPlayer.t() + seekMs);
                exoPlayer.a((long) seekval);
                videoSeekBar.setProgress((int) (exoPlayer.t() / 1000));
            } else {
                exoPlayer.a(exoPlayer.s() - 2000L);
                hideFastForwardText();
                videoSeekBar.setProgress(videoSeekBar.getProgress());
            }
        }
    }

    /**
     * Builds the HTTP source factory with the user agent string from ah.a and the meter given,
     * which may be null.
     */
    private v.b createHttpDataSourceFactory(n bandwidthMeter) {
        return new s(ah.a(context, Config.userAgent), bandwidthMeter);
    }

    /**
     * Steps the side list to the next category; it acts only in TV and FAV, only while the list is
     * showing, and stops at the last category, e.g. with 5 categories position 4 stays 4.
     */
    private void nextCategory() {
        if (Config.currentSection.equals("TV") || Config.currentSection.equals("FAV")) {
            channelListView.requestFocus();
            if (sideListState.equals("1") && categoryPosition < categoryList.length() - 1) {
                categoryPosition++;
                // A name containing "ADULT" in any letter case while Config.lockState is "locked"
                // empties the list and shows "Parental (Lock)" instead of loading channels;
                // categoryPosition still moves, so the next press continues from there.
                if (categoryNames[categoryPosition].toUpperCase().contains("ADULT") && Config.lockState.equals("locked")) {
                    Log.d("XCIPTV_TAG", "---- Adult Category");
                    categoryNameText.setText("Parental (Lock)");
                    channelListView.setAdapter(null);
                } else {
                    new PlayStreamEPGActivity.ChannelLoadTask().execute();
                }
                // Focus goes back to catUpDownButton so that further left and right presses keep
                // switching categories.
                catUpDownButton.requestFocus();
            }
        }
    }

    /**
     * Jumps back by seekMs milliseconds, resetting the controls timer first like seekForward.
     */
    private void seekBackward(int seekMs) {
        resetControlsTimer();
        if (Config.playerType.equals("IJK")) {
            // Example: position 20000 with seekMs 30000 gives -10000, so playback goes to 1 and
            // any repeating fast rewind stops.
            if (ijkPlayer.getCurrentPosition() - seekMs < 0) {
                ijkPlayer.seekTo(1);
                hideFastForwardText();
            } else {
                int seekval = ijkPlayer.getCurrentPosition() - seekMs;
                ijkPlayer.seekTo(seekval);
                videoSeekBar.setProgress(ijkPlayer.getCurrentPosition() / 1000);
            }
        } else {
            // Same rule with exoPlayer.t() in the place of getCurrentPosition.
            if (exoPlayer.t() - seekMs < 0) {
                exoPlayer.a(1L);
                hideFastForwardText();
            } else {
                int seekval = (int) (exoPlayer.t() - seekMs);
                exoPlayer.a((long) seekval);
                videoSeekBar.setProgress((int) (exoPlayer.t() / 1000));
            }
        }
    }

    /**
     * Mirror of nextCategory that stops at index 0, with the same parental lock and focus
     * handling.
     */
    private void previousCategory() {
        if (Config.currentSection.equals("TV") || Config.currentSection.equals("FAV")) {
            channelListView.requestFocus();
            if (sideListState.equals("1") && categoryPosition > 0) {
                categoryPosition--;
                if (categoryNames[categoryPosition].toUpperCase().contains("ADULT") && Config.lockState.equals("locked")) {
                    Log.d("XCIPTV_TAG", "---- Adult Category");
                    categoryNameText.setText("Parental (Lock)");
                    channelListView.setAdapter(null);
                } else {
                    new PlayStreamEPGActivity.ChannelLoadTask().execute();
                }
                catUpDownButton.requestFocus();
            }
        }
    }

    /**
     * Advances the scale index by one and wraps 5 back to 0, e.g. 2 becomes 3 and 5 becomes 0; an
     * index outside 0 to 5 changes nothing and saves nothing.
     */
    private void cycleResizeMode(int resizeMode) {
        if (Config.playerType.equals("IJK")) {
            if (resizeMode >= 0 && resizeMode <= 5) {
                if (resizeMode == 5) {
                    resizeMode = 0;
                } else {
                    resizeMode = resizeMode + 1;
                }
                this.resizeMode = resizeMode;
                ijkPlayer.setScaleType(resizeMode);
            }
        } else {
            if (resizeMode >= 0 && resizeMode <= 5) {
                if (resizeMode == 5) {
                    resizeMode = 0;
                } else {
                    resizeMode = resizeMode + 1;
                }
                this.resizeMode = resizeMode;
                playerView.setResizeMode(resizeMode);
            }
        }
        // Saves the new index both in Config.resizeMode, which onCreate reads for IJK, and as a
        // string under "video_resize", which onCreate reads for Exo; indexes 2 and 3 both store
        // RESIZE_MODE_ZOOM, and onCreate maps the strings with its own table, e.g. index 1 is
        // stored as RESIZE_MODE_FILL, which onCreate applies as mode 3.
        if (resizeMode == 0) {
            Config.resizeMode = 0;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("video_resize", "RESIZE_MODE_FIT");
            editor.apply();
            editor.commit();

        } else if (resizeMode == 1) {
            Config.resizeMode = 1;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("video_resize", "RESIZE_MODE_FILL");
            editor.apply();
            editor.commit();
        } else if (resizeMode == 2) {
            Config.resizeMode = 2;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("video_resize", "RESIZE_MODE_ZOOM");
            editor.apply();
            editor.commit();
        } else if (resizeMode == 3) {
            Config.resizeMode = 3;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("video_resize", "RESIZE_MODE_ZOOM");
            editor.apply();
            editor.commit();
        } else if (resizeMode == 4) {
            Config.resizeMode = 4;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("video_resize", "RESIZE_MODE_FIXED_WIDTH");
            editor.apply();
            editor.commit();
        } else if (resizeMode == 5) {
            Config.resizeMode = 5;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("video_resize", "RESIZE_MODE_FIXED_HEIGHT");
            editor.apply();
            editor.commit();
        }

    }

    // Private methods
    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Stores or clears the resume point for the item playing, called when BACK leaves an on-demand
     * item.
     */
    private void savePlaybackPosition() {
        String streamId = "";
        // MOVIE items are keyed by streamId; every other section reaching here, which is SERIES in
        // practice, is keyed by seriesId.
        if (Config.currentSection.equals("MOVIE")) {
            streamId = this.streamId;
        } else {
            streamId = this.seriesId;
        }
        if (Config.playerType.equals("IJK")) {
            String position = String.valueOf(ijkPlayer.getCurrentPosition());
            // A position is kept only when more than 15 seconds in and more than 15 seconds before
            // the end; otherwise the saved row is deleted so the next start does not ask, e.g.
            // 10000 in a 3600000 item is deleted and 3590000 is deleted too because it is not
            // below 3585000.
            if (Integer.parseInt(position) > 15000 && ijkPlayer.getCurrentPosition() < ijkPlayer.getDuration() - 15000) {
                playbackDatabase.savePosition("IJK", streamId, position);
            } else {
                playbackDatabase.deletePosition(streamId);
            }
        } else {
            String position = String.valueOf(exoPlayer.t());
            if (Integer.parseInt(position) > 15000 && exoPlayer.t() < exoPlayer.s() - 15000) {
                playbackDatabase.savePosition("EXO", streamId, position);
            } else {
                playbackDatabase.deletePosition(streamId);
            }
        }
    }

    /**
     * Creates a fresh source object with the configured user agent for every playExoStream call,
     * so nothing carries over from the previous stream.
     */
    public void createHttpSource() {
        httpSource = null;
        httpSource = new s(Config.userAgent, null, 8000, 8000, true);

    }

    /**
     * One-button notice dialog with the same custom layout and dimmed background as the resume
     * dialog; OK only dismisses it.
     */
    private void showSingleButtonDialog(String msg) {

        // custom dialog
        LayoutInflater factory = LayoutInflater.from(context);
        final View updateDialogView = factory.inflate(R.layout.xcip_dialog_single_btn, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));
        dialog.setView(updateDialogView);
        TextView txtTitle = (TextView) updateDialogView.findViewById(R.id.txt_title_xd);
        txtTitle.setText(msg);
        final Button btnYes = (Button) updateDialogView.findViewById(R.id.button_yes);
        btnYes.setText("OK");
        btnYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Ends a long-press repeat seek and hides its banner.
     */
    private void hideFastForwardText() {
        fastForwardActive = "no";
        fastForwardText.setVisibility(View.GONE);
        // Removing the pending runnable is what stops the repeat: when it runs it sets
        // fastForwardActive back to "yes", so clearing the flag alone would let it continue.
        if (longPressRunnable != null) {
            longPressHandler.removeCallbacks(longPressRunnable);
        }
    }

    /**
     * Forces the configuration's font scale to 1.0 and sets scaledDensity equal to density, so
     * text sizes ignore the system font size setting; onCreate calls it before setContentView so
     * the layout is inflated with these metrics.
     */
    public void adjustFontScale(Configuration newConfig) {
        newConfig.fontScale = 1.0f; // Refers to standard font size
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // Example: density 2.0 gives scaledDensity 2.0 whatever the user chose as font size.
        metrics.scaledDensity = newConfig.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(newConfig, metrics);
    }

    /**
     * Catches a long press of DPAD center before normal dispatch to open the favorites panel; all
     * other keys and short presses take the normal path to onKeyUp.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // TV shows the add button so the panel offers adding the channel; the event is
                // consumed by returning true.
                if (event.isLongPress() && action == KeyEvent.ACTION_DOWN) {
                    Log.d("XCIPTV_TAG", "LOng pres Down time is" + event.getDownTime());
                    Log.d("XCIPTV_TAG", "Inside long press of Dpad center event");
                    if (Config.currentSection.equals("TV")) {
                        addFavButton.setVisibility(View.VISIBLE);
                        toggleFavPanel();
                    }
                    // In FAV the add button is hidden and focus goes to cancel, since the channel
                    // is already a favorite.
                    if (Config.currentSection.equals("FAV")) {
                        cancelFavButton.requestFocus();
                        addFavButton.setVisibility(View.GONE);
                        toggleFavPanel();
                    }
                    return true;
                } else {
                    return super.dispatchKeyEvent(event);
                }
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Starts an IJK stream and then does the section-specific setup: the guide for live channels,
     * or the description, resume prompt and seek bar loop for on-demand items.
     */
    public void playIjkStream(String url) {
        Log.d("XCIPTV_TAG", "IJKPlayerPlayStream");
        // Resets the sleep timer, so every channel change counts as activity for checkSleepTime.
        lastCheckTime = dateFormat.format(new Date());
        ijkPlayer.stopPlayback();
        ijkPlayer.play(url);
        if (Config.currentSection.equals("TV") || Config.currentSection.equals("FAV")) {
            loadEpg();
        } else if (Config.currentSection.equals("MOVIE")) {
            programDescText.setText(programDesc);
            // Saved position for this movie under the "IJK" player key; positions saved by the Exo
            // path use "EXO" and are not found here.
            resumePosition = playbackDatabase.getPosition(streamId, "IJK");
            if (resumePosition > 0) {
                showResumeDialog();
            }
            startSeekbarUpdates();
        } else if (Config.currentSection.equals("SERIES")) {
            programDescText.setText(programDesc);
            resumePosition = playbackDatabase.getPosition(seriesId, "IJK");
            if (resumePosition > 0) {
                showResumeDialog();
            }
            startSeekbarUpdates();
        }
    }

    /**
     * Opens or closes the side channel list; restoreFullLayout runs first, and only the opening
     * branch shrinks the player again through layoutForEpg.
     */
    private void toggleSideList() {
        restoreFullLayout();
        channelListView.setSelection(channelIndex);
        Rect visibilityCheckRect = new Rect();
        sideListLayout.getLocalVisibleRect(visibilityCheckRect);
        Log.d("XCIPTV_TAG", String.valueOf(visibilityCheckRect.left));
        // The list counts as on screen when its local visible rectangle starts at 0; once slid off
        // by the animation below its left edge is no longer 0.
        if (visibilityCheckRect.left == 0) {
            sideListState = "0";
            // Slides the list left by 40% of the width while it is 30% wide, so it ends fully off
            // screen, e.g. width 1920 gives a 576 pixel list moved by -768.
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
            topLayerLayout.requestFocus();
            // With the guide panel gone and the player restored to full size, focus ends on
            // topLayerLayout.
            epgHolderLayout.setVisibility(View.GONE);
        } else {
            // Shrinks the player before sliding the list back, so the guide layout is in place
            // when the list arrives.
            layoutForEpg();
            sideListState = "1";
            sideListLayout.animate()
                    .translationX(0)
                    .alpha(1.0f)
                    .setDuration(600)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    });
            channelListView.requestFocus();
        }
    }

    /**
     * Lays out the guide screen beside the 30% side list: a small player, a channel info box to
     * its right and the guide list below.
     */
    private void layoutForEpg() {
        epgHolderLayout.setVisibility(View.VISIBLE);
        // Setup player layout
        FrameLayout.LayoutParams playerParams = (FrameLayout.LayoutParams) playerHolderLayout.getLayoutParams();
        // Example with width 1920 and density 2.0: the player is 768 by 430 (1920 x 0.4 x 0.56),
        // placed at x 596 (576 plus 20) and y 20; 0.56 keeps about a 16:9 shape.
        playerParams.width = (int) (screenWidth * 0.4);
        playerParams.height = (int) (screenWidth * 0.4 * 0.56);
        playerParams.setMargins((int) (screenWidth * 0.3) + (int) (10 * density), (int) (10 * density), 0, 0);
        playerHolderLayout.setLayoutParams(playerParams);
        playerHolderLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        // Setup Player Info Layout
        LinearLayout.LayoutParams channelInfoParams = (LinearLayout.LayoutParams) channelInfoLayout.getLayoutParams();
        // Fills what is left right of 70% of the width, minus 30 units of gaps; with width 1920
        // and density 2.0 it is 1920 - (1344 + 60) = 516 wide, starts at x 1384 and leaves a 20
        // pixel right margin.
        channelInfoParams.width = (int) (screenWidth - ((screenWidth * 0.7) + (int) (30 * density)));
        channelInfoParams.height = (int) (screenWidth * 0.4 * 0.56);
        channelInfoParams.setMargins((int) (screenWidth * 0.7) + (int) (20 * density), (int) (10 * density), (int) (10 * density), 0);
        channelInfoLayout.setLayoutParams(channelInfoParams);
        // Setup EPG listview layout
        LinearLayout.LayoutParams listviewParams = (LinearLayout.LayoutParams) epgListView.getLayoutParams();
        // Same left edge as the player, so the guide list lines up under it.
        listviewParams.setMargins((int) (screenWidth * 0.3) + (int) (10 * density), (int) (10 * density), (int) (10 * density), 0);
        epgListView.setLayoutParams(listviewParams);
    }

    /**
     * Returns the player holder to the full screen size with no margins, as used while the side
     * list is hidden.
     */
    private void restoreFullLayout() {
        FrameLayout.LayoutParams defaultParams = (FrameLayout.LayoutParams) playerHolderLayout.getLayoutParams();
        defaultParams.width = screenWidth;
        defaultParams.height = screenHeight;
        defaultParams.setMargins(0, 0, 0, 0);
        playerHolderLayout.setLayoutParams(defaultParams);
        playerHolderLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
    }

    /**
     * Shows or hides the add-favorite panel and moves focus to its add button or back to the
     * channel list.
     */
    private void toggleFavPanel() {
        if (addFavLayout.isShown()) {
            addFavLayout.setVisibility(View.GONE);
            channelListView.requestFocus();
        } else {
            addFavLayout.setVisibility(View.VISIBLE);
            addFavButton.requestFocus();
        }
    }

    /**
     * Live streams have no seek bar, times or play, forward and rewind buttons; INVISIBLE keeps
     * the buttons' space in the layout while GONE removes the bar and labels.
     */
    private void hideLiveControls() {
        videoSeekBar.setVisibility(View.GONE);
        endTimeText.setVisibility(View.GONE);
        startTimeText.setVisibility(View.GONE);
        playButton.setVisibility(View.INVISIBLE);
        forwardButton.setVisibility(View.INVISIBLE);
        rewindButton.setVisibility(View.INVISIBLE);
    }

    private void showVodControls() {
        videoSeekBar.setVisibility(View.VISIBLE);
        endTimeText.setVisibility(View.VISIBLE);
        startTimeText.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        forwardButton.setVisibility(View.VISIBLE);
        rewindButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the control bar and starts its 10-second hide timer.
     */
    private void showMediaControls() {
        mediaControlLayout.setVisibility(View.VISIBLE);
        setupButtonSizes();
        resetControlsTimer();
        // Set focus on a specific button
        if (Config.currentSection.equals("TV") && !addFavLayout.isShown()) {
            zoomButton.requestFocus();
        } else if (Config.currentSection.equals("MOVIE") || Config.currentSection.equals("SERIES")) {
            playButton.requestFocus();
        }
    }

    /**
     * Called on every control action so the controls stay up for 10 seconds after the last action,
     * and the seek bar stops moving on its own meanwhile.
     */
    private void resetControlsTimer() {
        Log.d("XCIPTV_TAG", "hideMediaControlview------called-----.");
        // Disable Video Seekbar Update
        seekbarUpdateEnabled = false;
        holdSeekbarUpdate();
        // Removes the hide still pending from the previous call, so only the newest 10-second
        // timer can hide the controls.
        if (hideControlsRunnable != null) {
            hideControlsHandler.removeCallbacks(hideControlsRunnable);
            hideControlsHandler.removeCallbacksAndMessages(null);
        }
        hideControlsHandler = new android.os.Handler();
        hideControlsRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("XCIPTV_TAG", "Disapear Media Control View.");
                mediaControlLayout.setVisibility(View.GONE);
            }
        };
        hideControlsHandler.postDelayed(hideControlsRunnable, 10000);
    }


    /**
     * Waits for the next layout pass, when the play button has a width, then makes it square and
     * gives the same layout params to all control buttons so they share one size.
     */
    private void setupButtonSizes() {
        final int[] buttonSize = {0};
        // The listener removes itself first, so it runs once per call of this method.
        playButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                playButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                FrameLayout.LayoutParams Params = (FrameLayout.LayoutParams) playButton.getLayoutParams();
                // Example: a play button laid out 96 pixels wide gets height 96, and all seven
                // buttons get those same params.
                Params.height = playButton.getWidth();
                playButton.setLayoutParams(Params);
                playButton.setLayoutParams(Params);
                forwardButton.setLayoutParams(Params);
                rewindButton.setLayoutParams(Params);
                subtitleButton.setLayoutParams(Params);
                audioTrackButton.setLayoutParams(Params);
                videoTrackButton.setLayoutParams(Params);
                zoomButton.setLayoutParams(Params);
                Log.d("XCIPTV_TAG", "-----Button Width" + String.valueOf(playButton.getWidth()));
            }
        });
    }

    /**
     * Schedules the next announcement fetch after announcementInterval minutes;
     * AnnouncementLoadTask calls this after every fetch, so the polling keeps going as a chain of
     * single posts.
     */
    private void scheduleAnnouncementPoll() {
        pollHandler = new android.os.Handler();
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                new AnnouncementLoadTask().execute();
            }
        };
        // Example: interval "2" posts after 120000 ms; a value that is not an integer makes
        // parseInt throw on the main thread.
        pollHandler.postDelayed(pollRunnable, 60000 * Integer.parseInt(announcementInterval));
    }

    /**
     * Hides the announcement strip after announcementDisappear minutes by setting its alpha to 0;
     * it runs after every fetch, whether or not an announcement was shown.
     */
    private void scheduleAnnouncementFade() {
        fadeHandler = new android.os.Handler();
        fadeRunnable = new Runnable() {
            @Override
            public void run() {
                announceLayout.setAlpha(0f);
            }
        };
        // Example: "1" fades the strip 60000 ms after the fetch.
        fadeHandler.postDelayed(fadeRunnable, 60000 * Integer.parseInt(announcementDisappear));
    }

    /**
     * Builds a new Exo player for url and starts it; it releases the previous player first, so it
     * is also how channel changes and onResume restart playback.
     */
    public void playExoStream(String url) {
        Log.d("XCIPTV_TAG", "EXOPlayerPlayStream");
        // Must come first: it stops the old player and clears trackSelector and the other fields
        // that the code below rebuilds.
        releasePlayer();
        createHttpSource();
        lastCheckTime = dateFormat.format(new Date());
        if (Config.currentSection.equals("MOVIE") || Config.currentSection.equals("SERIES")) {
            programDescText.setText(programDesc);
        }
        playWhenReady = true;
        // A new data source factory around the fresh httpSource, so each stream uses its own
        // source.
        dataSourceFactory = new q(context, httpSource);
        timelineWindow = new ak.b();
        com.google.android.exoplayer2.k.g.a_2 abrFactory;
        // The "abr_algorithm" extra picks the adaptive factory: absent or "default" and "random"
        // each have a factory, anything else shows a toast and closes the activity.
        String abrAlgorithm = getIntent().getStringExtra("abr_algorithm");
        if (abrAlgorithm == null || "default".equals(abrAlgorithm)) {
            abrFactory = new com.google.android.exoplayer2.k.a_2.a_3();
        } else if ("random".equals(abrAlgorithm)) {
            abrFactory = new com.google.android.exoplayer2.k.f.a_2();
        } else {
            showToast("Unrecognized ABR algorithm");
            finish();
            return;
        }
        // On-demand items get a selector built from the adaptive factory with fresh parameters and
        // a cleared currentTracks; live channels get a selector built from a new
        // trackSelectionFactory instead.
        if (Config.currentSection.equals("MOVIE") || Config.currentSection.equals("SERIES")) {
            currentTrackParams = new com.google.android.exoplayer2.k.c.d().a();
            trackSelector = new com.google.android.exoplayer2.k.c(abrFactory);
            trackSelector.a(currentTrackParams);
            currentTracks = null;
        } else {
            trackSelectionFactory = new com.google.android.exoplayer2.k.a_2.a_3();
            trackSelector = new com.google.android.exoplayer2.k.c(trackSelectionFactory);
        }
        // Buffer settings for the load control; the four numbers go straight to the builder.
        f_2 loadControl = new f_2.a_2()
                .a(32768, 65536, 1024, 1024)
                .a();
        renderersFactory = new h_2(this, 1);
        exoPlayer = k_2.a(context, renderersFactory, trackSelector, loadControl);
        // Listener attached before the source is set, so it sees the first state changes of this
        // stream.
        exoPlayer.a(new aa.a_2() {
            @Override
            public void a() {
            }

            @Override
            public void a(ak timeline, Object manifest, int reason) {
                Log.v("XCIPTV_TAG", "Listener-onTimelineChanged...");
            }

            @Override
            public void a(aj trackGroups, com.google.android.exoplayer2.k.i trackSelections) {
                Log.v("XCIPTV_TAG", "Listener-onTracksChanged...");
                // Runs only for a track group object different from the last one seen, then
                // remembers it.
                if (trackGroups != currentTracks) {
                    com.google.android.exoplayer2.k.e.a_2 trackInfo = trackSelector.c();
                    if (trackInfo != null) {
                        trackInfo.d(2);
                        trackInfo.d(1);
                    }
                    currentTracks = trackGroups;
                }
            }

            @Override
            public void a(boolean isLoading) {
                Log.v("XCIPTV_TAG", "Listener-onLoadingChanged...isLoading:" + isLoading);
            }

            @Override
            public void a(boolean playWhenReady, int playbackState) {
                // State 2 shows the buffering spinner and sets "buffering"; every other state
                // hides it and writes "playing", replacing a "paused" set by the play button.
                if (playbackState == 2) {
                    bufferingBar.setVisibility(View.VISIBLE);
                    playerState = "buffering";
                } else {
                    bufferingBar.setVisibility(View.INVISIBLE);
                    playerState = "playing";
                }
                Log.v("XCIPTV_TAG", "Listener-onPlayerStateChanged..." + playbackState);
            }

            @Override
            public void b(int reason) {
            }

            // On any player error it calls exoPlayer.c() and hands the same loopingSource back
            // with a(true), so the stream is tried again with nothing rebuilt.
            @Override
            public void a(i_2 error) {
                Log.v("XCIPTV_TAG", "Listener-onPlayerError...");
                exoPlayer.c();
                exoPlayer.a(loopingSource);
                exoPlayer.a(true);
            }

            @Override
            public void b(boolean enabled) {
            }

            @Override
            public void a(y playbackParameters) {
                Log.v("XCIPTV_TAG", "Listener-onPlaybackParametersChanged...");
            }

            @Override
            public void b_(int repeatMode) {
                Log.v("XCIPTV_TAG", "Listener-onRepeatModeChanged...");
            }
        });
        // The view is given the player before the source is set, which is what makes the video
        // appear in playerView.
        playerView.setPlayer(exoPlayer);
        mediaSource = createMediaSource(Uri.parse(url));
        // loopingSource wraps mediaSource and is the source given to the player, here and in the
        // error listener.
        loopingSource = new p(mediaSource);
        exoPlayer.a(loopingSource);
        exoPlayer.a(true);
        // Volume start
        String lastVolume = preferences.getString("last_volume", null);
        int nowVolume;
        float playerVolume;
        if (preferences.getString("last_volume", null) == null) {
            nowVolume = 50;
            playerVolume = 0.5f;
        } else {
            nowVolume = Integer.parseInt(lastVolume);
            playerVolume = nowVolume / 100.0f;
        }
        exoPlayer.a(playerVolume);
        audioVolumeBar.setProgress(nowVolume);
        // Volume end
        exoPlayer.a(playWhenReady);
        // TV and FAV load the short guide for streamId; MOVIE and SERIES look up a saved "EXO"
        // position under streamId or seriesId.
        if (Config.currentSection.equals("TV") || Config.currentSection.equals("FAV")) {
            loadEpg();
        } else if (Config.currentSection.equals("MOVIE")) {
            programDescText.setText(programDesc);
            resumePosition = playbackDatabase.getPosition(streamId, "EXO");
            // Playback is paused before the resume dialog is shown, so nothing plays until a
            // button is chosen; both buttons start it again.
            if (resumePosition > 0) {
                pauseExoPlayer();
                showResumeDialog();
            }
            startSeekbarUpdates();
        } else if (Config.currentSection.equals("SERIES")) {
            programDescText.setText(programDesc);
            resumePosition = playbackDatabase.getPosition(seriesId, "EXO");
            if (resumePosition > 0) {
                pauseExoPlayer();
                showResumeDialog();
            }
            startSeekbarUpdates();
        }
    }

    /**
     * Handles remote keys on release: up and down zap or change volume, left and right switch
     * categories or change volume, center opens lists or controls, and BACK closes the top panel
     * before it leaves. Handled keys return true; others go to the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.i("XCIPTV_TAG", "Keycode: " + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                Log.d("XCIPTV_TAG", String.valueOf(channelIndex));
                // Channels change only while the side list is hidden ("0"); the first channel
                // stops the upward step at index 0.
                if (Config.currentSection.equals("TV") || Config.currentSection.equals("FAV")) {
                    if (channelIndex > 0 && sideListState.equals("0")) {
                        channelIndex--;
                        try {
                            channelName = channelList.getJSONObject(channelIndex).getString("name");
                            streamId = channelList.getJSONObject(channelIndex).getString("stream_id");
                            // An empty direct_source builds the server URL
                            // serverUrl/live/username/password/streamId.format, with format from
                            // the "streamFormat" preference, e.g. stream_id 1234 and format ts end
                            // in /1234.ts; a non-empty direct_source is played as given.
                            if (channelList.getJSONObject(channelIndex).getString("direct_source").equals("")) {
                                directSourceFlag = "no";
                                streamUrl = serverCredentials.getServerUrl() + "/live/" + serverCredentials.getUsername() + "/" + serverCredentials.getPassword() + "/" + streamId + "." + preferences.getString("streamFormat", null);
                            } else {
                                directSourceFlag = "yes";
                                streamUrl = channelList.getJSONObject(channelIndex).getString("direct_source");
                            }
                            if (Config.playerType.equals("IJK")) {
                                playIjkStream(streamUrl);
                            } else {
                                playExoStream(streamUrl);
                            }
                            Toast.makeText(getApplicationContext(), channelName, -1).show();
                            programNameText.setText(channelName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (Config.currentSection.equals("MOVIE") || Config.currentSection.equals("SERIES")) {
                    // On-demand items use up for volume: IJK raises the device music stream by one
                    // step; the Exo branch steps its own level below.
                    if (Config.playerType.equals("IJK")) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                    } else {
                        // volumeLevel starts from exoPlayer.p() on every press, and the bar is
                        // shown even when already at the top.
                        volumeLevel = exoPlayer.p();
                        videoVolumeBar.setProgress((int) (volumeLevel * 100));
                        videoVolumeLayout.setVisibility(View.VISIBLE);
                        // Steps only while below 1.0, e.g. 0.5 becomes 0.6, which is stored as
                        // "60"; the check is before the add, so a level of 0.95 would reach 1.05.
                        if (volumeLevel < 1.0f) {
                            if (volumeHideRunnable != null) {
                                volumeHandler.removeCallbacks(volumeHideRunnable);
                            }
                            showVolumeOverlay();
                            volumeLevel = volumeLevel + 0.1f;
                            exoPlayer.a(volumeLevel);
                            videoVolumeBar.setProgress((int) (volumeLevel * 100));
                            // Saved right away, so the next playExoStream, which reads
                            // "last_volume", starts at this level.
                            preferencesEditor.putString("last_volume", String.valueOf((int) (volumeLevel * 100)));
                            preferencesEditor.commit();
                        }
                        Log.d("XCIPTV_TAG", String.valueOf(volumeLevel));
                    }
                }
                Log.d("XCIPTV_TAG", "UP button pressed");
                return true;
            // Mirror of DPAD up: the next channel in live sections, stopping at the last index,
            // and a volume step down for on-demand items.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                Log.d("Current Position: ", String.valueOf(channelIndex));
                if (Config.currentSection.equals("TV") || Config.currentSection.equals("FAV")) {
                    // Example: with 10 channels channelIndex 9 stays 9; an index of 4 moves to 5
                    // and plays that channel.
                    if (channelIndex < channelList.length() - 1 && sideListState.equals("0")) {
                        channelIndex++;
                        try {
                            channelName = channelList.getJSONObject(channelIndex).getString("name");
                            streamId = channelList.getJSONObject(channelIndex).getString("stream_id");
                            if (channelList.getJSONObject(channelIndex).getString("direct_source").equals("")) {
                                directSourceFlag = "no";
                                streamUrl = serverCredentials.getServerUrl() + "/live/" + serverCredentials.getUsername() + "/" + serverCredentials.getPassword() + "/" + streamId + "." + preferences.getString("streamFormat", null);
                            } else {
                                directSourceFlag = "yes";
                                streamUrl = channelList.getJSONObject(channelIndex).getString("direct_source");
                            }
                            if (Config.playerType.equals("IJK")) {
                                playIjkStream(streamUrl);
                            } else {
                                playExoStream(streamUrl);
                            }
                            Toast.makeText(getApplicationContext(), channelName, -1).show();
                            programNameText.setText(channelName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (Config.currentSection.equals("MOVIE") || Config.currentSection.equals("SERIES")) {
                    if (Config.playerType.equals("IJK")) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                    } else {
                        volumeLevel = exoPlayer.p();
                        videoVolumeBar.setProgress((int) (volumeLevel * 100));
                        videoVolumeLayout.setVisibility(View.VISIBLE);
                        if (volumeLevel > 0.0f) {
                            if (volumeHideRunnable != null) {
                                volumeHandler.removeCallbacks(volumeHideRunnable);
                            }
                            showVolumeOverlay();
                            volumeLevel = volumeLevel - 0.1f;
                            exoPlayer.a(volumeLevel);
                            videoVolumeBar.setProgress((int) (volumeLevel * 100));
                            preferencesEditor.putString("last_volume", String.valueOf((int) (volumeLevel * 100)));
                            preferencesEditor.commit();
                        }
                        Log.d("XCIPTV_TAG", String.valueOf(volumeLevel));
                    }
                }
                Log.d("XCIPTV_TAG", "DOWN button pressed");
                return true;

            // Switches to the previous category when catUpDownButton holds focus, and lowers
            // volume when the control bar is hidden; one press can do both.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                Log.d("XCIPTV_TAG", "LEFT button pressed");
                Log.d("XCIPTV_TAG", "------CAT_UP_DOWN_BUTTON_FOCUSED-" + catButtonFocus);
                // catButtonFocus is kept up to date by the focus listener set in onCreate.
                if (catButtonFocus.equals("yes")) {
                    Log.d("XCIPTV_TAG", "------btn_cat_up_down is focused-");
                    previousCategory();
                } else {
                    Log.d("XCIPTV_TAG", "---LEFT--btn_cat_up_down is not focused-");
                }
                // While the control bar is showing, left and right are left to move focus between
                // its buttons, so no volume change happens.
                if (mediaControlLayout.isShown()) {
                } else {
                    // The IJK branch lowers the device music stream in any section; the Exo branch
                    // acts only in TV and FAV with the favorites panel and side list both closed.
                    if (Config.playerType.equals("IJK")) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                    } else if ((Config.currentSection.equals("TV") || Config.currentSection.equals("FAV")) && !addFavLayout.isShown() && sideListState.equals("0")) {
                        // Same 0.1 step as DPAD down but shown on audioVolumeBar, the live-stream
                        // volume panel.
                        volumeLevel = exoPlayer.p();
                        audioVolumeBar.setProgress((int) (volumeLevel * 100));
                        audioVolumeLayout.setVisibility(View.VISIBLE);
                        // Steps only while above 0.0, e.g. 0.1 becomes 0.0 and is stored as "0".
                        if (volumeLevel > 0.0f) {
                            if (leftVolumeHideRunnable != null) {
                                leftVolumeHandler.removeCallbacks(leftVolumeHideRunnable);
                            }
                            showVolumeOverlay();
                            volumeLevel = volumeLevel - 0.1f;
                            exoPlayer.a(volumeLevel);
                            audioVolumeBar.setProgress((int) (volumeLevel * 100));
                            preferencesEditor.putString("last_volume", String.valueOf((int) (volumeLevel * 100)));
                            preferencesEditor.commit();
                        }
                        Log.d("XCIPTV_TAG", String.valueOf(volumeLevel));
                    }
                }
                return true;
            // Mirror of DPAD left: next category when catUpDownButton is focused, and a volume
            // step up when the control bar is hidden.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                Log.d("XCIPTV_TAG", "RIGHT button pressed");
                Log.d("XCIPTV_TAG", "------CAT_UP_DOWN_BUTTON_FOCUSED-" + catButtonFocus);
                if (catButtonFocus.equals("yes")) {
                    Log.d("XCIPTV_TAG", "------btn_cat_up_down is focused-");
                    nextCategory();
                } else {
                    Log.d("XCIPTV_TAG", "---RIGHT--btn_cat_up_down is not focused-");
                }
                if (mediaControlLayout.isShown()) {

                } else {
                    // Same conditions as DPAD left, raising instead of lowering and stopping once
                    // the level reaches 1.0.
                    if (Config.playerType.equals("IJK")) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                    } else if ((Config.currentSection.equals("TV") || Config.currentSection.equals("FAV")) && !addFavLayout.isShown() && sideListState.equals("0")) {
                        volumeLevel = exoPlayer.p();
                        audioVolumeBar.setProgress((int) (volumeLevel * 100));
                        audioVolumeLayout.setVisibility(View.VISIBLE);
                        if (volumeLevel < 1.0f) {
                            if (leftVolumeHideRunnable != null) {
                                leftVolumeHandler.removeCallbacks(leftVolumeHideRunnable);
                            }
                            showVolumeOverlay();
                            volumeLevel = volumeLevel + 0.1f;
                            exoPlayer.a(volumeLevel);
                            audioVolumeBar.setProgress((int) (volumeLevel * 100));
                            preferencesEditor.putString("last_volume", String.valueOf((int) (volumeLevel * 100)));
                            preferencesEditor.commit();
                        }
                        Log.d("XCIPTV_TAG", String.valueOf(volumeLevel));
                    }
                }
                return true;
            // Same choice as a single tap in PlayerGestureListener: close the side list when it
            // shows, otherwise open the controls; nothing happens while the favorites panel is
            // open.
            case KeyEvent.KEYCODE_DPAD_CENTER:
                Log.i("XCIPTV_TAG", "KEYCODE_DPAD_CENTER Pressed ---  ");
                if (!addFavLayout.isShown()) {
                    if (sideListState.equals("1")) {
                        toggleSideList();
                    } else {
                        showMediaControls();
                    }
                }
                return true;
            // Closes the top layer first: an open control bar, then in TV and FAV the favorites
            // panel, then a hidden side list is brought back; only when none of these applies does
            // the activity finish.
            case KeyEvent.KEYCODE_BACK:
                Log.d("XCIPTV_TAG", "BACK button pressed");
                // Example in TV with the controls open: the first BACK hides them, a second opens
                // the side list, a third finishes.
                if (mediaControlLayout.isShown()) {
                    mediaControlLayout.setVisibility(View.GONE);
                    return true;
                }
                if (Config.currentSection.equals("TV") || Config.currentSection.equals("FAV")) {
                    if (addFavLayout.isShown()) {
                        toggleFavPanel();
                        return true;
                    }
                    // With the list hidden ("0"), BACK opens it instead of leaving; the exit
                    // happens on a later BACK while it shows.
                    if (sideListState.equals("0")) {
                        mediaControlLayout.setVisibility(View.GONE);
                        toggleSideList();
                        return true;
                    }
                } else {
                    // Only on-demand sections reach this, so the resume point is saved before the
                    // player is released below.
                    savePlaybackPosition();
                }
                // Timers are cancelled before the player is released so no pending runnable
                // reaches a released player.
                cancelCallbacks();
                releasePlayer();
                finish();
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * A new intent releases the current player and replaces the stored intent; later getIntent
     * calls, such as the "abr_algorithm" lookup in playExoStream, read the new one.
     */
    @Override
    public void onNewIntent(Intent intent) {
        releasePlayer();
        setIntent(intent);
    }

    // Activity lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the intent, builds the views and listeners, picks the player, starts IJK playback
        // at once and schedules the timers; for Exo playback starts in onResume, which always
        // follows onCreate.
        super.onCreate(savedInstanceState);
        adjustFontScale(getResources().getConfiguration());
        setContentView(R.layout.activity_play_stream_epg);
        // All settings used here, such as "last_volume", "video_resize", "whichplayer",
        // "streamFormat" and "appid", live in the preferences file named by Config.bundleId.
        preferences = context.getSharedPreferences(Config.bundleId, Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        channelDatabase = new AccountStore(this);
        playbackDatabase = new LocalDbWriter(this);
        // Server URL, username and password for live stream URLs and the guide request come from
        // this account object.
        serverCredentials = channelDatabase.getAccount();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        channelIndex = 0;
        announcementInterval = "1";
        announcementDisappear = "1";
        // Built before any touch can reach topLayerLayout's listener, which uses this field.
        gestureDetector = new GestureDetector(this, new PlayerGestureListener());
        // Same pattern is parsed back in checkSleepTime.
        dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        density = getResources().getDisplayMetrics().density;
        epgChannelNameText = (TextView) findViewById(R.id.txt_epg_channel_name);
        epgTitleText = (TextView) findViewById(R.id.txt_epg_programe_title);
        epgTimeText = (TextView) findViewById(R.id.txt_epg_programe_time);
        categoryNameText = (TextView) findViewById(R.id.txt_cat_name_player);
        categoryNameText.setText(Config.categoryName.toUpperCase());

        fastForwardText = (TextView) findViewById(R.id.txt_fastforward);
        fastForwardText.setVisibility(View.GONE);
        bufferingBar = (ProgressBar) findViewById(R.id.progress_bar);
        bufferingBar.setVisibility(View.INVISIBLE);
        audioVolumeBar = (SeekBar) findViewById(R.id.seekBar_audio_volume);
        audioVolumeBar.setMax(100);
        videoVolumeBar = (SeekBar) findViewById(R.id.seekBar_video_volume);
        videoVolumeBar.setMax(100);
        addFavButton = (Button) findViewById(R.id.btn_add_fav_player);
        epgButton = (Button) findViewById(R.id.btn_epg_player);
        addFavButton.setFocusable(true);
        cancelFavButton = (Button) findViewById(R.id.btn_cancel_fav_player);
        addFavLayout = (FrameLayout) findViewById(R.id.layout_add_fav_player);
        addFavLayout.setVisibility(View.GONE);
        playerHolderLayout = (FrameLayout) findViewById(R.id.layout_playerview_holder);
        channelInfoLayout = (FrameLayout) findViewById(R.id.layout_tv_channel_info);
        // "#99" is put in front of Config.themeColor to make an alpha-plus-color string for
        // Color.parseColor, which throws if the result is not a valid color.
        channelInfoLayout.setBackgroundColor(Color.parseColor("#99" + Config.themeColor));
        epgHolderLayout = (FrameLayout) findViewById(R.id.layout_epg_holder);
        epgHolderLayout.setVisibility(View.GONE);
        sideListLayout = (FrameLayout) findViewById(R.id.layout_side_list_player);
        topLayerLayout = (FrameLayout) findViewById(R.id.layout_player_top_layer);
        topLayerLayout.setOnTouchListener(touchListener);
        topLayerLayout.setFocusable(true);
        announceLayout = (FrameLayout) findViewById(R.id.layout_ann_player);
        audioVolumeLayout = (FrameLayout) findViewById(R.id.layout_seekbar_holder);
        audioVolumeLayout.setVisibility(View.GONE);
        videoVolumeLayout = (FrameLayout) findViewById(R.id.layout_seekbar_holder_video);
        videoVolumeLayout.setVisibility(View.GONE);
        announceText = (TextView) findViewById(R.id.txt_announce_player);
        // A marquee TextView scrolls only while selected, so the announcement text is selected
        // from the start.
        announceText.setSelected(true);
        channelListView = (ListView) findViewById(R.id.listview_ch);
        channelListView.setBackgroundColor(Color.parseColor("#99" + Config.themeColor));
        epgListView = (ListView) findViewById(R.id.listview_epg);
        epgListView.setBackgroundColor(Color.parseColor("#99" + Config.themeColor));
        catUpDownButton = (Button) findViewById(R.id.btn_cat_up_down);
        playButton = (ImageButton) findViewById(R.id.btn_p_play);
        forwardButton = (ImageButton) findViewById(R.id.btn_p_forward);
        rewindButton = (ImageButton) findViewById(R.id.btn_p_rewind);
        zoomButton = (ImageButton) findViewById(R.id.btn_p_zoom);
        subtitleButton = (ImageButton) findViewById(R.id.btn_p_sub);
        audioTrackButton = (ImageButton) findViewById(R.id.btn_p_audio);
        videoTrackButton = (ImageButton) findViewById(R.id.btn_p_video);
        leftCatButton = (ImageButton) findViewById(R.id.btn_left_cat);
        rightCatButton = (ImageButton) findViewById(R.id.btn_right_cat);
        catUpDownButton.setFocusable(true);
        leftCatButton.setFocusable(false);
        rightCatButton.setFocusable(false);
        // Keeps catButtonFocus in step with the button's focus, which onKeyUp reads for left and
        // right.
        catUpDownButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    catButtonFocus = "yes";
                    Log.e("XCIPTV_TAG", "btn_cat_up_down focused");
                } else {
                    catButtonFocus = "no";
                    Log.e("XCIPTV_TAG", "btn_cat_up_down not focused");
                }
            }
        });
        infoLayout = (FrameLayout) findViewById(R.id.layout_info);
        mediaControlLayout = (FrameLayout) findViewById(R.id.layout_mediacontrol);
        startTimeText = (TextView) findViewById(R.id.txt_start_time);
        endTimeText = (TextView) findViewById(R.id.txt_end_time);
        programNameText = (TextView) findViewById(R.id.txt_program_name);
        programDescText = (TextView) findViewById(R.id.txt_program_desc);
        videoSeekBar = (SeekBar) findViewById(R.id.seekbar_video);
        playButton.setBackgroundResource(R.drawable.btn_player_pause);
        mediaControlLayout.setVisibility(View.GONE);
        // The side list takes 30% of the screen width, which layoutForEpg and toggleSideList build
        // their offsets on.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sideListLayout.getLayoutParams();
        params.width = (int) (screenWidth * 0.3);
        sideListLayout.setLayoutParams(params);
        // The intent must carry these extras: name, streamurl, stream_id and direct_source, plus
        // program_desc for on-demand items and id for SERIES.
        Bundle bundle = getIntent().getExtras();
        channelName = bundle.getString("name");
        streamUrl = bundle.getString("streamurl");
        streamId = bundle.getString("stream_id");
        directSourceFlag = bundle.getString("direct_source");
        // On-demand items hide the side list and show the seek controls; live sections hide the
        // seek controls.
        if (Config.currentSection.equals("MOVIE") || Config.currentSection.equals("SERIES")) {
            programDesc = bundle.getString("program_desc");
            // Read before the IJK player starts below: it asks for the episode's saved position at once.
            if (Config.currentSection.equals("SERIES")) {
                seriesId = bundle.getString("id");
            }
            sideListLayout.setVisibility(View.GONE);
            showVodControls();
        } else {
            hideLiveControls();
        }
        programNameText.setText(channelName);
        String channelPosition = bundle.getString("position");
        // Starting channel index; a missing or non-numeric "position" extra makes parseInt throw
        // and the activity fails to start.
        channelIndex = Integer.parseInt(channelPosition);
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // A saved "whichplayer" of "IJK" selects IJK and any other saved value selects EXO; with
        // no saved value Config.playerType is left as it was.
        if (preferences.contains("whichplayer")) {
            Config.playerType = preferences.getString("whichplayer", null).equals("IJK") ? "IJK" : "EXO";
        }
        ijkPlayer = (xciptvPlayer) findViewById(R.id.player);
        playerView = (com.google.android.exoplayer2.ui.f) findViewById(R.id.player_view);
        // IJK path: its saved scale index is taken from Config, the Exo view is hidden, listeners
        // are set and playback starts now. Exo path: its view hides its own controller and only
        // the scale mode is set here.
        if (Config.playerType.equals("IJK")) {
            resizeMode = Config.resizeMode;
            playerView.setVisibility(View.GONE);
            ijkPlayer.getControl().setIMediaPlayerControl(null);
            setupIjkPlayer();
            playIjkStream(streamUrl);
        } else {
            ijkPlayer.setVisibility(View.GONE);
            playerView.setUseController(false);
            String resize_preference = "RESIZE_MODE_FILL";
            if (preferences.contains("video_resize")) {
                resize_preference = preferences.getString("video_resize", null);
            }
            // Maps the saved string to a playerView mode: FILL 3, FIT 0, FIXED_WIDTH 1,
            // FIXED_HEIGHT 2, ZOOM 4; a missing preference or an unknown string also gives 3.
            if (resize_preference.equals("RESIZE_MODE_FILL")) {
                playerView.setResizeMode(3);
            } else if (resize_preference.equals("RESIZE_MODE_FIT")) {
                playerView.setResizeMode(0);
            } else if (resize_preference.equals("RESIZE_MODE_FIXED_WIDTH")) {
                playerView.setResizeMode(1);
            } else if (resize_preference.equals("RESIZE_MODE_FIXED_HEIGHT")) {
                playerView.setResizeMode(2);
            } else if (resize_preference.equals("RESIZE_MODE_ZOOM")) {
                playerView.setResizeMode(4);
            } else {
                playerView.setResizeMode(3);
            }
        }
        Intent intent = getIntent();
        // TV and FAV read the filtered channel array; RADIO, CATCHUP and SERIES read "c_array";
        // MOVIE reads none, so channelList stays null there.
        if (Config.currentSection.equals("TV") || Config.currentSection.equals("FAV")) {
            channelArrayJson = intent.getStringExtra("c_array_filtered");
            try {
                channelList = new JSONArray(channelArrayJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (Config.currentSection.equals("RADIO") || Config.currentSection.equals("CATCHUP")) {
            channelArrayJson = intent.getStringExtra("c_array");
            try {
                channelList = new JSONArray(channelArrayJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (Config.currentSection.equals("SERIES")) {
            channelArrayJson = intent.getStringExtra("c_array");
            try {
                channelList = new JSONArray(channelArrayJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // For SERIES the titles of all entries are kept upper-cased, in channelList order.
            seriesTitles = new String[channelList.length()];
            for (int i = 0; i < channelList.length(); i++) {
                try {
                    JSONObject season = channelList.getJSONObject(i);
                    seriesTitles[i] = season.getString("title").toUpperCase();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Live sections only: start the sleep check and read the category list used by left, right
        // and ChannelLoadTask.
        if (Config.currentSection.equals("TV") || Config.currentSection.equals("FAV")) {
            // Periodic sleep check
            sleepHandler = new android.os.Handler();
            // The runnable posts itself again before checking, so checks continue every 300000 ms
            // (5 minutes) after the first one at 60000 ms.
            sleepCheckRunnable = new Runnable() {
                @Override
                public void run() {
                    sleepHandler.postDelayed(sleepCheckRunnable, 300000);
                    Log.d("XCIPTV_TAG", "CheckPlayerHander Checking...");
                    checkSleepTime();
                }
            };
            sleepHandler.postDelayed(sleepCheckRunnable, 60000);
            // categoryNames and categoryIds are filled entry by entry; an entry missing a key
            // leaves null at its index and the loop continues.
            String categoryListJson = intent.getStringExtra("category_list");
            try {
                categoryList = new JSONArray(categoryListJson);
                categoryIds = new String[categoryList.length()];
                categoryNames = new String[categoryList.length()];
                for (int i = 0; i < categoryList.length(); i++) {
                    try {
                        JSONObject category = categoryList.getJSONObject(i);
                        categoryNames[i] = category.getString("category_name");
                        categoryIds[i] = category.getString("category_id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Position of the current category by exact name; -1 when Config.categoryName is not
            // among the names.
            categoryPosition = Arrays.asList(categoryNames).indexOf(Config.categoryName);
            Log.d("XCIPTV_TAG", "---------cat_position----------" + String.valueOf(categoryPosition));
            Log.d("XCIPTV_TAG", "----------Config.CAT_NAME--------" + Config.categoryName);
        }
        // Always starts in the guide layout; for on-demand items toggleSideList at the end of
        // onCreate runs restoreFullLayout before deciding whether to open the list.
        layoutForEpg();
        // The announcement strip stays hidden until a fetch returns an ACTIVE announcement; the
        // first fetch runs after announcementInterval, which is "1" minute here.
        announceLayout.setAlpha(0f);
        announceHandler = new android.os.Handler();
        announceRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("XCIPTV_TAG", "Announcement Checking...");
                new AnnouncementLoadTask().execute();
            }
        };
        announceHandler.postDelayed(announceRunnable, 60000 * Integer.parseInt(announcementInterval));
        // Adds the channel at channelIndex to favorites, copying twelve fields of its JSON object;
        // a missing field throws JSONException, which is logged, and the panel is closed either
        // way.
        addFavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    channelName = channelList.getJSONObject(channelIndex).getString("name");
                    channelDatabase.addFavorite(channelList.getJSONObject(channelIndex).getString("num"), channelList.getJSONObject(channelIndex).getString("name"),
                            channelList.getJSONObject(channelIndex).getString("stream_type"), channelList.getJSONObject(channelIndex).getString("stream_id"),
                            channelList.getJSONObject(channelIndex).getString("stream_icon"), channelList.getJSONObject(channelIndex).getString("epg_channel_id"),
                            channelList.getJSONObject(channelIndex).getString("added"), channelList.getJSONObject(channelIndex).getString("category_id"),
                            channelList.getJSONObject(channelIndex).getString("custom_sid"), channelList.getJSONObject(channelIndex).getString("tv_archive"),
                            channelList.getJSONObject(channelIndex).getString("direct_source"), channelList.getJSONObject(channelIndex).getString("tv_archive_duration"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                toggleFavPanel();
            }
        });
        // Perform item click handling
        epgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The section is set to TV before leaving, whatever it was.
                Config.currentSection = "TV";
                Intent epgIntent = new Intent(PlayStreamEPGActivity.this, EPGActivityXMLTV.class);
                epgIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(epgIntent);
                finish();
            }
        });
        // Perform item click handling
        cancelFavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavPanel();
            }
        });
        // Track buttons only work with the Exo player, so they are hidden for IJK.
        if (Config.playerType.equals("EXO")) {
            subtitleButton.setVisibility(View.VISIBLE);
            videoTrackButton.setVisibility(View.VISIBLE);
            audioTrackButton.setVisibility(View.VISIBLE);
        } else {
            subtitleButton.setVisibility(View.GONE);
            videoTrackButton.setVisibility(View.GONE);
            audioTrackButton.setVisibility(View.GONE);
        }
        // Perform item click handling
        subtitleButton.setOnClickListener(new View.OnClickListener() {
            // Opens the Exo track dialog for the subtitle renderer; resetControlsTimer keeps the
            // controls up while it is used.
            @Override
            public void onClick(View v) {
                resetControlsTimer();
                if (Config.playerType.equals("EXO")) {
                    if (exoPlayer == null) {
                        return;
                    }
                    // The tags are refreshed right before use, so they describe the stream playing
                    // now.
                    refreshTrackParams();
                    setupTrackButtons();
                    com.google.android.exoplayer2.k.e.a_2 etrackInfo = trackSelector.c();
                    if (etrackInfo != null) {
                        // A missing tag counts as 0, and 0 means no subtitle renderer was found,
                        // so a notice is shown instead of a dialog.
                        int rendererIndex = v.getTag() == null ? 0 : (Integer) v.getTag();
                        if (rendererIndex == 0) {
                            showSingleButtonDialog("No Subtitles Available.");
                            return;
                        }
                        // Adaptive choices are allowed when the renderer's type from etrackInfo.a
                        // is 2, or when it is 1 and etrackInfo.d(2) returns 0.
                        int rendererType = etrackInfo.a(rendererIndex);
                        boolean allowAdaptiveSelections =
                                rendererType == 2
                                        || (rendererType == 1
                                        && etrackInfo.d(2) == 0);
                        // TrackSelectionView.a returns a Pair whose first is the AlertDialog and
                        // second the TrackSelectionView inside it; the view is configured before
                        // the dialog is shown.
                        Pair dialogPair =
                                TrackSelectionView.a(PlayStreamEPGActivity.this, channelName, trackSelector, rendererIndex);
                        ((TrackSelectionView) dialogPair.second).setShowDisableOption(true);
                        ((TrackSelectionView) dialogPair.second).setAllowAdaptiveSelections(allowAdaptiveSelections);
                        ((AlertDialog) dialogPair.first).show();
                    }
                }
            }
        });

        // Perform item click handling
        videoTrackButton.setOnClickListener(new View.OnClickListener() {
            // Same flow as the subtitle button, but it does nothing when the tag is null, and a
            // tag of 0 is used as a real renderer index here.
            @Override
            public void onClick(View v) {
                resetControlsTimer();
                if (Config.playerType.equals("EXO")) {
                    if (exoPlayer == null) {
                        return;
                    }
                    refreshTrackParams();
                    setupTrackButtons();
                    com.google.android.exoplayer2.k.e.a_2 etrackInfo = trackSelector.c();
                    if (etrackInfo != null && v.getTag() != null) {
                        int rendererIndex = (Integer) v.getTag();
                        int rendererType = etrackInfo.a(rendererIndex);
                        boolean allowAdaptiveSelections =
                                rendererType == 2
                                        || (rendererType == 1
                                        && etrackInfo.d(2) == 0);
                        Pair dialogPair =
                                TrackSelectionView.a(PlayStreamEPGActivity.this, channelName, trackSelector, rendererIndex);
                        ((TrackSelectionView) dialogPair.second).setShowDisableOption(true);
                        ((TrackSelectionView) dialogPair.second).setAllowAdaptiveSelections(allowAdaptiveSelections);
                        ((AlertDialog) dialogPair.first).show();
                    }
                }
            }
        });
        // Perform item click handling
        audioTrackButton.setOnClickListener(new View.OnClickListener() {
            // Same flow as the video button for the renderer tagged as audio by setupTrackButtons.
            @Override
            public void onClick(View v) {
                resetControlsTimer();
                if (Config.playerType.equals("EXO")) {
                    if (exoPlayer == null) {
                        return;
                    }
                    refreshTrackParams();
                    setupTrackButtons();
                    com.google.android.exoplayer2.k.e.a_2 etrackInfo = trackSelector.c();
                    if (etrackInfo != null && v.getTag() != null) {
                        int rendererIndex = (Integer) v.getTag();
                        int rendererType = etrackInfo.a(rendererIndex);
                        boolean allowAdaptiveSelections =
                                rendererType == 2
                                        || (rendererType == 1
                                        && etrackInfo.d(2) == 0);
                        Pair dialogPair
                                = TrackSelectionView.a(PlayStreamEPGActivity.this, channelName, trackSelector, rendererIndex);
                        ((TrackSelectionView) dialogPair.second).setShowDisableOption(true);
                        ((TrackSelectionView) dialogPair.second).setAllowAdaptiveSelections(allowAdaptiveSelections);
                        ((AlertDialog) dialogPair.first).show();
                    }
                }
            }
        });
        // Perform item click handling
        zoomButton.setOnClickListener(new View.OnClickListener() {
            // Keeps the controls up and moves to the next scale index.
            @Override
            public void onClick(View v) {
                resetControlsTimer();
                cycleResizeMode(resizeMode);
            }
        });
        // Perform item click handling
        forwardButton.setOnClickListener(new View.OnClickListener() {
            // A plain click jumps 30 seconds forward through seekForward's end-of-media rule.
            @Override
            public void onClick(View v) {
                seekForward(30000);
            }
        });
        // Perform item click handling
        rewindButton.setOnClickListener(new View.OnClickListener() {
            // A plain click jumps 30 seconds back through seekBackward's start-of-media rule.
            @Override
            public void onClick(View v) {
                seekBackward(30000);
            }
        });
        // Perform item click handling
        forwardButton.setOnLongClickListener(new View.OnLongClickListener() {
            // Holding forward starts a repeat: after 1 second it jumps 60 seconds, then again
            // every second, until play is pressed or a jump reaches the end, where seekForward
            // calls hideFastForwardText.
            @Override
            public boolean onLongClick(View v) {
                hideFastForwardText();
                // hideFastForwardText first removes any repeat still running, so only one runs at
                // a time.
                longPressHandler = new Handler();
                longPressHandler.postDelayed(longPressRunnable = new Runnable() {
                    public void run() {
                        fastForwardActive = "yes";
                        Log.d("XCIPTV_TAG", "Long Press......");
                        fastForwardText.setText(">> Fast Forward is Active Press Play/Pause to Stop");
                        fastForwardText.setVisibility(View.VISIBLE);
                        seekForward(60000);
                        // Example: held for 5 seconds the repeat has made about four 60-second
                        // jumps, moving 4 minutes into the item.
                        if (fastForwardActive.equals("yes")) {
                            longPressHandler.postDelayed(this, 1000);
                        }
                    }
                }, 1000);
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
        // Perform item click handling
        rewindButton.setOnLongClickListener(new View.OnLongClickListener() {
            // Mirror of the forward long press with 60-second backward jumps, ended by play or by
            // a jump that would pass the start.
            @Override
            public boolean onLongClick(View v) {
                hideFastForwardText();
                longPressHandler = new Handler();
                longPressHandler.postDelayed(longPressRunnable = new Runnable() {
                    public void run() {
                        fastForwardActive = "yes";
                        Log.d("XCIPTV_TAG", "Long Press......");
                        fastForwardText.setText("<< Fast Rewind is Active Press Play/Pause to Stop");
                        fastForwardText.setVisibility(View.VISIBLE);
                        seekBackward(60000);
                        if (fastForwardActive.equals("yes")) {
                            longPressHandler.postDelayed(this, 1000);
                        }
                    }
                }, 1000);
                return false;
            }
        });
        // Perform item click handling
        playButton.setOnClickListener(new View.OnClickListener() {
            // While a repeat seek runs, play only ends it; otherwise it toggles playback and swaps
            // the icon.
            @Override
            public void onClick(View v) {
                if (fastForwardActive.equals("yes")) {
                    hideFastForwardText();
                } else {
                    resetControlsTimer();
                    if (Config.playerType.equals("IJK")) {
                        if (ijkPlayer.isPlaying()) {
                            ijkPlayer.pause();
                            playButton.setBackgroundResource(R.drawable.btn_player_play);
                        } else {
                            ijkPlayer.start();
                            playButton.setBackgroundResource(R.drawable.btn_player_pause);
                        }
                    } else {
                        // The Exo branch trusts playerState rather than asking the player:
                        // "paused" resumes, any other value pauses.
                        if (playerState.equals("paused")) {
                            resumeExoPlayer();
                            playerState = "playing";
                            playButton.setBackgroundResource(R.drawable.btn_player_pause);
                        } else {
                            pauseExoPlayer();
                            playerState = "paused";
                            playButton.setBackgroundResource(R.drawable.btn_player_play);
                        }
                    }
                    playButton.requestFocus();
                }
            }
        });
        // Perform item click handling
        leftCatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousCategory();
            }
        });
        // Perform item click handling
        rightCatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextCategory();
            }
        });
        // Progress is in seconds; when the user lets go of the bar the player seeks to progress
        // times 1000, e.g. 754 seeks to 754000 ms.
        videoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (Config.playerType.equals("IJK")) {
                    ijkPlayer.seekTo(videoSeekBar.getProgress() * 1000);
                } else {
                    exoPlayer.a((long) (videoSeekBar.getProgress() * 1000));
                }
                Log.d("XCIPTV_TAG", "----seekbar_video.getProgress()-----" + String.valueOf(videoSeekBar.getProgress() * 1000));
                resetControlsTimer();
            }
        });
        // These two bars only display levels set in onKeyUp; their listeners just log.
        audioVolumeBar.setFocusable(true);
        audioVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d("XCIPTV_TAG", "----onStopTrackingTouch-onProgressChanged");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("XCIPTV_TAG", "----onStopTrackingTouch");
            }
        });
        videoVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d("XCIPTV_TAG", "----onStopTrackingTouch-onProgressChanged");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("XCIPTV_TAG", "----onStopTrackingTouch");
            }
        });
        // The message check runs once on every start of the activity.
        new MessageLoadTask().execute();
        // Live sections load the current category's channels and mark the list as showing;
        // on-demand items set "0" and let toggleSideList decide the final layout.
        if (Config.currentSection.equals("TV") || Config.currentSection.equals("FAV")) {
            new ChannelLoadTask().execute();
            sideListState = "1";
        } else {
            programNameText.setText(channelName);
            sideListState = "0";
            toggleSideList();
        }
    }

    /**
     * Requests up to 12 guide entries for streamId and fills the info box and guide list from the
     * reply; it runs after every live stream start, so the guide follows each channel change.
     */
    private void loadEpg() {
        String apiCall = serverCredentials.getServerUrl() + "/player_api.php?username=" + serverCredentials.getUsername() + "&password=" + serverCredentials.getPassword() + "&action=get_short_epg&stream_id=" + streamId + "&limit=12";
        Log.d("XCIPTV_TAG", "get_short_epg stream_id=" + streamId);
        // Failures reach an empty error listener, so a failed request leaves the previous guide on
        // screen.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET, apiCall, null,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray epgListings;
                            // Rebuilt from scratch on each reply, so the adapter never mixes
                            // entries of two channels.
                            epgMaps = new ArrayList<HashMap<String, String>>();
                            epgListings = response.getJSONArray("epg_listings");
                            // An empty listing shows one placeholder row and a notice in place of
                            // the program title.
                            if (epgListings.length() == 0) {
                                epgChannelNameText.setText(channelName);
                                epgTitleText.setText("TV Guide not available fo this channel.");
                                epgTimeText.setText("");
                                HashMap<String, String> maps = new HashMap<String, String>();
                                maps.put("title", "No Programe Data");
                                maps.put("description", "TV Guide data not available fo this Channel");
                                maps.put("start", "Unavailable");
                                maps.put("end", "");
                                epgMaps.add(maps);
                            } else {
                                // The first two entries become coloured HTML lines in
                                // programDescText; titles and descriptions are decoded with
                                // Config.decodeBase64 and times formatted with
                                // Config.formatTimeOfDay.
                                String programeTime1 = Config.formatTimeOfDay(epgListings.getJSONObject(0).getString("start")) + " - " + Config.formatTimeOfDay(epgListings.getJSONObject(0).getString("end"));
                                String programeTitle1 = Config.decodeBase64(epgListings.getJSONObject(0).getString("title"));
                                String epgDetails = programeTime1 + "<font color=\"#08BF61\"> " + programeTitle1 + "</font>" + "<br>";
                                if (epgListings.length() > 1) {
                                    String programeTime2 = Config.formatTimeOfDay(epgListings.getJSONObject(1).getString("start")) + " - " + Config.formatTimeOfDay(epgListings.getJSONObject(1).getString("end"));
                                    String programeTitle2 = Config.decodeBase64(epgListings.getJSONObject(1).getString("title"));
                                    epgDetails += programeTime2 + "<font color=\"#F6A607\"> " + programeTitle2 + "</font>" + "<br>";
                                }
                                programDescText.setText(Html.fromHtml(epgDetails));
                                String programeTitle = epgListings.getJSONObject(0).getString("title");
                                String programeStart = epgListings.getJSONObject(0).getString("start");
                                String programeEnd = epgListings.getJSONObject(0).getString("end");
                                epgChannelNameText.setText(channelName);
                                epgTitleText.setText(Config.decodeBase64(programeTitle));
                                String programeTime = Config.formatTimeOfDay(programeStart) + " - " + Config.formatTimeOfDay(programeEnd);
                                epgTimeText.setText(programeTime);
                                for (int i = 0; i < epgListings.length(); i++) {
                                    JSONObject epgData = epgListings.getJSONObject(i);
                                    HashMap<String, String> maps = new HashMap<String, String>();
                                    maps.put("title", Config.decodeBase64(epgData.getString("title")));
                                    maps.put("description", Config.decodeBase64(epgData.getString("description")));
                                    maps.put("start", Config.formatTimeOfDay(epgData.getString("start")));
                                    maps.put("end", Config.formatTimeOfDay(epgData.getString("end")));
                                    epgMaps.add(maps);
                                }
                            }
                            epgAdapter = new EpgAdapter(PlayStreamEPGActivity.this, epgMaps);
                            epgListView.setAdapter(epgAdapter);
                            // Choosing any guide row closes the side list.
                            epgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    toggleSideList();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Each call creates its own Volley request queue.
        com.android.volley.toolbox.Volley.newRequestQueue(context).add(jsonObjectRequest);
    }

    /**
     * For Exo this is where playback starts, and every resume rebuilds the player through
     * playExoStream; for IJK the view is told to resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Config.playerType.equals("IJK")) {
            if (ijkPlayer != null) {
                ijkPlayer.onActivityResume();
            }
        } else {
            playExoStream(streamUrl);
        }
        playButton.setBackgroundResource(R.drawable.btn_player_pause);
    }

    /**
     * Both players are paused: IJK through its view if present, Exo through pauseExoPlayer, which
     * checks for null itself.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (ijkPlayer != null) {
            ijkPlayer.onActivityPause();
        }
        pauseExoPlayer();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v("XCIPTV_TAG", "onStart()...");
    }

    /**
     * Shows the play icon while stopped; onResume sets the pause icon again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.v("XCIPTV_TAG", "onStop()...");
        playButton.setBackgroundResource(R.drawable.btn_player_play);
    }

    /**
     * Marks the IJK view as live and maps its events to control states; an error stops playback
     * and calls playIjkStream for the same streamUrl.
     */
    private void setupIjkPlayer() {
        ijkPlayer.setLive(true);
        ijkPlayer.setSimpleListener(new PlayerSimpleListener() {
            @Override
            public void onEvent() {
            }
        }).setEventListener(new PlayerEventListener() {
            @Override
            public void onPreparing() {
                ijkPlayer.getControl().setState(0);
            }

            @Override
            public void onPrepared(tv.danmaku.ijk.media.player.c mp) {
                ijkPlayer.getControl().setState(3);
            }

            @Override
            public void onVideoSizeChanged(tv.danmaku.ijk.media.player.c mp, int width, int height, int sarNum, int sarDen) {
            }

            // Restarting through playIjkStream also resets lastCheckTime and, for on-demand items,
            // shows the resume prompt again when a saved position exists.
            @Override
            public boolean onError(tv.danmaku.ijk.media.player.c mp, int what, int extra) {
                ijkPlayer.getControl().setState(4);
                ijkPlayer.stopPlayback();
                playIjkStream(streamUrl);
                return false;
            }

            @Override
            public void onCompletion(tv.danmaku.ijk.media.player.c mp) {
                ijkPlayer.getControl().setState(1);
            }

            @Override
            public boolean onInfo(tv.danmaku.ijk.media.player.c mp, int what, int extra) {
                return false;
            }
        });
    }

    /**
     * Releases the player, then removes every pending timer so none runs after the activity is
     * gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v("XCIPTV_TAG", "onDestroy()...");
        releasePlayer();
        cancelCallbacks();
    }

    /**
     * Releases only the player chosen by Config.playerType; the Exo branch also clears the related
     * fields so the next playExoStream builds them anew and the null checks elsewhere see no
     * player.
     */
    private void releasePlayer() {
        if (Config.playerType.equals("IJK")) {
            if (ijkPlayer != null) {
                ijkPlayer.release();
            }
        } else {
            if (exoPlayer != null) {
                Log.d("XCIPTV_TAG", "Release Player");
                exoPlayer.a(false);
                exoPlayer.q();
                exoPlayer = null;
                trackSelector = null;
                dataSourceFactory = null;
                trackSelectionFactory = null;
                timelineWindow = null;
                renderersFactory = null;
            }
        }
    }

    /**
     * Each Handler is created in the same step as its runnable, so a non-null runnable means its
     * handler exists; only the latest runnable of each handler is removed.
     */
    private void cancelCallbacks() {
        if (sleepCheckRunnable != null) {
            sleepHandler.removeCallbacks(sleepCheckRunnable);
        }
        if (announceRunnable != null) {
            announceHandler.removeCallbacks(announceRunnable);
        }
        if (fadeRunnable != null) {
            fadeHandler.removeCallbacks(fadeRunnable);
        }
        if (pollRunnable != null) {
            pollHandler.removeCallbacks(pollRunnable);
        }
        if (seekbarUpdater != null) {
            seekbarHandler.removeCallbacks(seekbarUpdater);
        }
        if (leftVolumeHideRunnable != null) {
            leftVolumeHandler.removeCallbacks(leftVolumeHideRunnable);
        }
        if (volumeHideRunnable != null) {
            volumeHandler.removeCallbacks(volumeHideRunnable);
        }
        if (overlayHideRunnable != null) {
            overlayHandler.removeCallbacks(overlayHideRunnable);
        }
        if (hideControlsRunnable != null) {
            hideControlsHandler.removeCallbacks(hideControlsRunnable);
        }
        if (holdRunnable != null) {
            holdHandler.removeCallbacks(holdRunnable);
        }
        if (longPressRunnable != null) {
            longPressHandler.removeCallbacks(longPressRunnable);
        }
    }

    /**
     * Schedules both volume panels to hide 6 seconds from now and gives focus back to
     * topLayerLayout; each call makes a new handler and runnable.
     */
    private void showVolumeOverlay() {
        overlayHandler = new android.os.Handler();
        overlayHideRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("XCIPTV_TAG", "Disapear Volume Seekbar.....");
                audioVolumeLayout.setVisibility(View.GONE);
                videoVolumeLayout.setVisibility(View.GONE);
            }
        };
        overlayHandler.postDelayed(overlayHideRunnable, 6000);
        topLayerLayout.requestFocus();
    }

    /**
     * Does nothing when no Exo player exists, which lets onPause call it whichever player is in
     * use.
     */
    private void pauseExoPlayer() {
        if (exoPlayer != null) {
            exoPlayer.a(false);
            exoPlayer.j();
        }
    }

    /**
     * Unlike pauseExoPlayer it does not check for null; its callers are the resume dialog and the
     * play button on the Exo path.
     */
    private void resumeExoPlayer() {
        exoPlayer.a(true);
        exoPlayer.j();
    }

    /**
     * Shows a sleep prompt after 3 hours without a stream start, and finishes the activity if
     * nobody answers within 10 seconds.
     */
    private void checkSleepTime() {
        String currentTime = dateFormat.format(new Date());
        try {
            Date date1 = dateFormat.parse(lastCheckTime);
            Date date2 = dateFormat.parse(currentTime);
            long difference = date2.getTime() - date1.getTime();
            if (difference < 0) {
                Date dateMax = dateFormat.parse("24:00");
                Date dateMin = dateFormat.parse("00:00");
                difference = (dateMax.getTime() - date1.getTime()) + (date2.getTime() - dateMin.getTime());
            }
            // The milliseconds are split into whole days, hours and minutes, e.g. 10:00:00 to
            // 13:05:00 is 11100000 ms, giving 0 days, 3 hours, 5 minutes, which shows the prompt.
            int days = (int) (difference / (1000 * 60 * 60 * 24));
            int hours = (int) ((difference - (1000 * 60 * 60 * 24 * days)) / (1000 * 60 * 60));
            int mins = (int) (difference - (1000 * 60 * 60 * 24 * days) - (1000 * 60 * 60 * hours)) / (1000 * 60);
            Log.i("XCIPTV_TAG", "Hours: " + hours + ", Mins: " + mins);
            // Only the hours left after whole days count, so 27 hours (1 day, 3 hours) prompts
            // while 24.5 hours (1 day, 0 hours) does not.
            if (hours >= 3) {
                // present a dialog to stop playing
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(PlayStreamEPGActivity.this);
                // Not cancelable, so the prompt can only be closed with CANCEL, which resets
                // lastCheckTime, or by the 10-second timeout below.
                alertDialog.setTitle("Sleep").setMessage(Config.agentKey + "going to sleep. Press CANCEL to continue.").setCancelable(false)
                        .setCancelable(false).setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        lastCheckTime = dateFormat.format(new Date());
                        dialog.cancel();
                    }
                });
                final AlertDialog dialog = alertDialog.create();
                dialog.show();
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                // If the prompt is still up after 10 seconds it is dismissed, the
                                // sleep checks stop and the activity finishes.
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                    sleepHandler.removeCallbacks(sleepCheckRunnable);
                                    finish();
                                }
                            }
                        },
                        10000);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the seek bar and time labels now and then every second until cancelCallbacks
     * removes the runnable.
     */
    private void startSeekbarUpdates() {
        Log.d("XCIPTV_TAG", "Updating Seekbar");
        seekbarHandler = new android.os.Handler();
        seekbarUpdater = new Runnable() {
            @Override
            public void run() {
                if (Config.playerType.equals("IJK")) {
                    // Updates only while the position is before the end; bar max and progress are
                    // in seconds, e.g. a 5400000 ms item gives max 5400.
                    if (ijkPlayer.getCurrentPosition() < ijkPlayer.getDuration()) {
                        videoSeekBar.setMax(ijkPlayer.getDuration() / 1000);
                        if (seekbarUpdateEnabled) {
                            videoSeekBar.setProgress(ijkPlayer.getCurrentPosition() / 1000);
                        }
                        startTimeText.setText(Config.formatDuration(ijkPlayer.getCurrentPosition() / 1000));
                        endTimeText.setText(Config.formatDuration(ijkPlayer.getDuration() / 1000));
                    }
                } else {
                    // Same rule with exoPlayer.t() and exoPlayer.s() in the places of
                    // getCurrentPosition and getDuration.
                    if (exoPlayer.t() < exoPlayer.s()) {
                        int videoMax = (int) (exoPlayer.s() / 1000);
                        int videoProgress = (int) (exoPlayer.t() / 1000);
                        videoSeekBar.setMax(videoMax);
                        if (seekbarUpdateEnabled) {
                            videoSeekBar.setProgress(videoProgress);
                        }
                        startTimeText.setText(Config.formatDuration((int) (exoPlayer.t() / 1000)));
                        endTimeText.setText(Config.formatDuration((int) (exoPlayer.s() / 1000)));
                    }
                }
                seekbarHandler.postDelayed(seekbarUpdater, 1000);
            }
        };
        seekbarHandler.postDelayed(seekbarUpdater, 0);
    }

    /**
     * Turns automatic seek bar progress back on 10 seconds after the last control action.
     */
    private void holdSeekbarUpdate() {
        holdHandler = new android.os.Handler();
        holdRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("XCIPTV_TAG", "Hold Video Seekbar Update.....");
                seekbarUpdateEnabled = true;
            }
        };
        holdHandler.postDelayed(holdRunnable, 10000);
    }

    // AsyncTask
    private class ChannelLoadTask extends AsyncTask<Void, Void, Void> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Reloads channelList for the category at categoryPosition, from favorites or from the
         * local stream table, turning each record into the same twelve keys the JSON channels from
         * the intent have, so zapping and adding favorites read one format.
         */
        protected Void doInBackground(Void... arg0) {
            channelList = null;
            channelList = new JSONArray();
            // The favorites category is recognised by its id matching
            // ChannelListActivity.FAVORITES_ID; any other id is looked up with
            // getLiveStreams("all", id).
            if (categoryIds[categoryPosition].equals(ChannelListActivity.FAVORITES_ID)) {
                channelItems.clear();
                channelItems = channelDatabase.getFavorites();
                channelMaps = new ArrayList<HashMap<String, String>>();
                for (int i = 0; i < channelItems.size(); i++) {
                    HashMap<String, String> maps = new HashMap<String, String>();
                    maps.put("num", channelItems.get(i).getNum());
                    maps.put("name", channelItems.get(i).getName());
                    maps.put("stream_type", channelItems.get(i).getStreamType());
                    maps.put("stream_id", channelItems.get(i).getStreamId());
                    maps.put("stream_icon", channelItems.get(i).getStreamIcon());
                    maps.put("epg_channel_id", channelItems.get(i).getEpgChannelId());
                    maps.put("added", channelItems.get(i).getAdded());
                    maps.put("category_id", channelItems.get(i).getCategoryId());
                    maps.put("custom_sid", channelItems.get(i).getCustomSid());
                    maps.put("tv_archive", channelItems.get(i).getTvArchive());
                    maps.put("direct_source", channelItems.get(i).getDirectSource());
                    maps.put("tv_archive_duration", channelItems.get(i).getTvArchiveDuration());
                    channelMaps.add(maps);
                }
                // JSONArray built from a list of maps gives one JSONObject per map, so
                // getJSONObject and getString work on it as on the intent's array.
                channelList = new JSONArray(channelMaps);
                Log.d("XCIPTV_TAG", channelItems.toString());
                try {
                    // Only the names go to the list adapter; their order matches channelList, so a
                    // clicked position is also a channelList index.
                    channelNameMaps = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < channelList.length(); i++) {
                        JSONObject channel = channelList.getJSONObject(i);
                        HashMap<String, String> maps = new HashMap<String, String>();
                        maps.put("name", channel.getString("name"));
                        channelNameMaps.add(maps);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                channelRecords.clear();
                channelRecords = playbackDatabase.getLiveStreams("all", categoryIds[categoryPosition]);
                recordMaps = new ArrayList<HashMap<String, String>>();
                for (int i = 0; i < channelRecords.size(); i++) {
                    HashMap<String, String> maps = new HashMap<String, String>();
                    maps.put("num", channelRecords.get(i).getNum());
                    maps.put("name", channelRecords.get(i).getName());
                    maps.put("stream_type", channelRecords.get(i).getStreamType());
                    maps.put("stream_id", channelRecords.get(i).getStreamId());
                    maps.put("stream_icon", channelRecords.get(i).getStreamIcon());
                    maps.put("epg_channel_id", channelRecords.get(i).getEpgChannelId());
                    maps.put("added", channelRecords.get(i).getAdded());
                    maps.put("category_id", channelRecords.get(i).getCategoryId());
                    maps.put("custom_sid", channelRecords.get(i).getCustomSid());
                    maps.put("tv_archive", channelRecords.get(i).getTvArchive());
                    maps.put("direct_source", channelRecords.get(i).getDirectSource());
                    maps.put("tv_archive_duration", channelRecords.get(i).getTvArchiveDuration());
                    recordMaps.add(maps);
                }
                channelList = new JSONArray(recordMaps);
                try {
                    channelNameMaps = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < channelList.length(); i++) {
                        JSONObject channel = channelList.getJSONObject(i);
                        HashMap<String, String> maps = new HashMap<String, String>();
                        maps.put("name", channel.getString("name"));
                        channelNameMaps.add(maps);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * Runs on the UI thread after the load: shows the category name, fills the side list and
         * restores the highlight at channelIndex.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            categoryNameText.setText(categoryNames[categoryPosition]);
            if (Config.currentSection != "MOVIE") {
                final CategoryChannelAdapter adapter;
                adapter = new CategoryChannelAdapter(PlayStreamEPGActivity.this, channelNameMaps);
                channelListView.setAdapter(adapter);
                // channelIndex is not reset when the category changes, so the highlight stays at
                // the same row number in the new list.
                channelListView.setSelection(channelIndex);
                catUpDownButton.requestFocus();
                channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            // Clicking the row at channelIndex with the favorites panel closed
                            // first closes the side list.
                            if (channelIndex == position & !addFavLayout.isShown()) {
                                toggleSideList();
                            }
                            // The new stream plays only when its URL differs from the one before,
                            // so clicking the current channel just closes the list.
                            String oldStreamUrl = streamUrl;
                            streamId = channelList.getJSONObject(position).getString("stream_id");
                            if (channelList.getJSONObject(position).getString("direct_source").equals("")) {
                                streamUrl = serverCredentials.getServerUrl() + "/live/" + serverCredentials.getUsername() + "/" + serverCredentials.getPassword() + "/" + streamId + "." + preferences.getString("streamFormat", null);
                                directSourceFlag = "no";
                            } else {
                                streamUrl = channelList.getJSONObject(position).getString("direct_source");
                                directSourceFlag = "yes";
                            }
                            channelName = channelList.getJSONObject(position).getString("name");
                            channelIndex = position;
                            if (!oldStreamUrl.equals(streamUrl)) {
                                if (Config.playerType.equals("IJK")) {
                                    playIjkStream(streamUrl);
                                } else {
                                    playExoStream(streamUrl);
                                }
                            }
                            Toast.makeText(getApplicationContext(), channelName, Toast.LENGTH_LONG).show();
                            programNameText.setText(channelName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Sends the confirmation for the message in messageId with the username; the reply is not
     * read, and the task runs when the message dialog's OK is pressed.
     */
    private class ConfigLoadTask extends AsyncTask<Void, Void, Void> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Void doInBackground(Void... arg0) {
            messageJson = new JSONObject();
            HttpFetcher sh = new HttpFetcher();
            String messageConfirmUrl = Config.apiKey + "ApiIPTV.php?tag=msg_conf&msgid=" + messageId + "&userid=" + serverCredentials.getUsername();
            Log.d("XCIPTV_TAG", messageConfirmUrl);
            // Making a request to url and getting response
            sh.fetchText(messageConfirmUrl);
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Fetches a pending message for the "appid" preference and the username; when the reply's
     * success is "1" it shows the text and confirms it on OK.
     */
    private class MessageLoadTask extends AsyncTask<Void, Void, Void> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Void doInBackground(Void... arg0) {
            messageJson = new JSONObject();
            HttpFetcher sh = new HttpFetcher();
            String messageUrl = Config.apiKey + "ApiIPTV.php?tag=msg&aid=" + preferences.getString("appid", null) + "&userid=" + serverCredentials.getUsername();
            Log.d("XCIPTV_TAG", messageUrl);
            // Making a request to url and getting response
            String jsonStr = sh.fetchText(messageUrl);
            // Any missing key throws JSONException, which is logged, so messageSuccess keeps its
            // earlier value, null on the first run, and no dialog appears.
            try {
                messageJson = null;
                messageJson = new JSONObject(jsonStr);
                messageSuccess = messageJson.getString("success");
                messageText = messageJson.getString("message");
                messageId = messageJson.getString("msgid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if ("1".equals(messageSuccess)) {
                // custom dialog
                LayoutInflater factory = LayoutInflater.from(context);
                final View updateDialogView = factory.inflate(R.layout.xcip_dialog_single_btn, null);
                final AlertDialog dialog = new AlertDialog.Builder(context).create();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));
                dialog.setView(updateDialogView);
                TextView txtTitle = (TextView) updateDialogView.findViewById(R.id.txt_title_xd);
                txtTitle.setText("Impoartant Message!\n" + messageText);
                final Button btnOK = (Button) updateDialogView.findViewById(R.id.button_yes);
                btnOK.setText("OK");
                btnOK.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        dialog.dismiss();
                        new PlayStreamEPGActivity.ConfigLoadTask().execute();
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Fetches the announcement for the "appid" and "customerid" preferences, shows it when success
     * is "1" and status is ACTIVE, and always schedules the next fetch and the fade.
     */
    private class AnnouncementLoadTask extends AsyncTask<Void, Void, Void> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Void doInBackground(Void... arg0) {
            announcementJson = new JSONObject();
            HttpFetcher sh = new HttpFetcher();
            String announcementUrl = Config.apiKey + "ApiIPTV.php?tag=ann&aid=" + preferences.getString("appid", null) + "&cid=" + preferences.getString("customerid", null);
            Log.d("XCIPTV_TAG", announcementUrl);
            // Making a request to url and getting response
            String jsonStr = sh.fetchText(announcementUrl);
            Log.d("XCIPTV_TAG", jsonStr);
            try {
                announcementJson = null;
                announcementJson = new JSONObject(jsonStr);
                announceSuccess = announcementJson.getString("success");
                // A successful reply also brings the poll and fade minutes; any other success
                // value falls back to 2 minutes between polls and 1 minute before fading.
                if (announceSuccess.equals("1")) {
                    announcementText = announcementJson.getString("announcement");
                    announcementStatus = announcementJson.getString("status");
                    announcementExpire = announcementJson.getString("expire");
                    announcementInterval = announcementJson.getString("interval");
                    announcementDisappear = announcementJson.getString("disappear");
                } else {
                    announcementInterval = "2";
                    announcementDisappear = "1";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Clearing the text before setting the new one makes the marquee start again from the
            // beginning.
            if ("1".equals(announceSuccess) && announcementStatus.equals("ACTIVE")) {
                announceText.setSelected(true);
                announceText.setText("");
                announceText.setText(announcementText);
                announceLayout.setAlpha(1f);
            }
            scheduleAnnouncementPoll();
            scheduleAnnouncementFade();
        }
    }

    /**
     * Turns touches on topLayerLayout into the same actions as the remote keys: a single tap acts
     * like DPAD center and a long press in TV opens the favorites panel.
     */
    class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {

        // event when double tap occurs
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("XCIPTV_TAG", "onDoubleTap: ");
            return true;
        }

        /**
         * Returning true for the first touch keeps the rest of the touch reaching the detector,
         * which it needs to report taps and long presses.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            Log.d("XCIPTV_TAG", "onDown: ");
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.d("XCIPTV_TAG", "onFling: ");
            return true;
        }

        /**
         * Only the TV section opens the panel; the long press on the remote in dispatchKeyEvent
         * also covers FAV.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            Log.i("XCIPTV_TAG", "onLongPress-----: ");
            if (Config.currentSection.equals("TV")) {
                toggleFavPanel();
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.i("XCIPTV_TAG", "onScroll: ");
            return true;
        }

        /**
         * Same choice as DPAD center: close an open side list, otherwise show the controls, and
         * nothing while the favorites panel is open.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("XCIPTV_TAG", "onSingleTapConfirmed: ");
            if (!addFavLayout.isShown()) {
                if (sideListState.equals("1")) {
                    toggleSideList();
                } else {
                    showMediaControls();
                }
            }
            return true;
        }
    }
}
