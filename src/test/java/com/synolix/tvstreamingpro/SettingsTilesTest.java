/*
 * Drives each tile of the settings grid under Robolectric and checks the dialog it opens, what it
 * stores and what other screens then do with it. Setup fills the app's preferences, the account
 * store and the local database as a start and login would, and only then builds the settings
 * screen. tap clicks a tile by its label and returns the newest dialog. press clicks a button in a
 * dialog and returns the newest dialog, which may be a message shown in its place. Only the tests
 * that reach the network start the stub server.
 */
package com.synolix.tvstreamingpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.synolix.tvstreamingpro.UpdateContents.UpdateContents;
import com.synolix.tvstreamingpro.UpdateContents.UpdateTvVodSeries;
import com.synolix.tvstreamingpro.Util.Config;
import com.synolix.tvstreamingpro.database.AccountStore;
import com.synolix.tvstreamingpro.database.LocalDbWriter;
import com.synolix.tvstreamingpro.stub.StubServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTilesTest {
    /**
     * The app's preference file under Config.bundleId, the same one the activities read, so tests
     * both seed it and inspect what the tiles wrote.
     */
    SharedPreferences prefs;
    /**
     * Every tap in a test goes to this one instance, built in setup.
     */
    SettingsMenuActivity settings;

    /** The Config statics the tiles change, as a fresh start has them (other test classes share them). */
    @Before
    @After
    public void resetConfig() {
        Config.defaultPin = "0000";
        Config.lockState = "locked";
        Config.playerType = "EXO";
        Config.resizeMode = 0;
    }

    @Before
    public void storeAsStartAndLoginWould() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        prefs = ctx.getSharedPreferences(Config.bundleId, Context.MODE_PRIVATE);
        // SplashActivity's app fields, then LoginActivity's user fields and account.
        String[] kv = {"appname", "Tv Pro", "appkey", "abcd-1234-efgh-5678", "customerid", "c42",
                "expire", "2030-01-01", "status_app", "Active", "support_email", "help@tv.example",
                "support_phone", "+1 555 0100", "portal", StubServer.url(), "appid", "7",
                "message", "", "is_trial", "0", "max_connections", "0", "exp_date", "null",
                "status_acc", "Active", "timezone", "UTC", "streamFormat", "ts"};
        // commit writes synchronously, so every pair is in place before the settings screen is
        // built.
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < kv.length; i += 2) {
            editor.putString(kv[i], kv[i + 1]);
        }
        editor.commit();
        // The account holds the same stub server address as the portal preference; the sign-out
        // tests check that it is deleted or kept.
        new AccountStore(ctx).saveAccount(StubServer.url(), StubServer.USERNAME, StubServer.PASSWORD);
        LocalDbWriter db = new LocalDbWriter(ctx);
        // org.json accepts these unquoted names and single-quoted values; the one News category
        // with its one stream 101 is what home(1) and playFirstNewsChannel select and what
        // sign-out must empty.
        db.addLiveCategories(new JSONArray("[{category_id:'1',category_name:'News'}]"));
        db.addLiveStreams(new JSONArray("[{stream_id:'101',category_id:'1',name:'News 24',stream_type:'live'}]"));
        // Built last, after every store has been filled.
        settings = Robolectric.buildActivity(SettingsMenuActivity.class).setup().get();
    }

    /**
     * Looks the tile up by its label in the activity's menuItems, so an unknown label gives index
     * -1. The dialog returned is only the newest one, which is an earlier dialog if the tile
     * opened none.
     */
    private AlertDialog tap(String tile) {
        int i = Arrays.asList(settings.menuItems).indexOf(tile);
        click(settings.gridView, i);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * performItemClick needs a view, so one is built fresh from the adapter. Idling the main
     * looper then runs whatever the click posted, such as showing a dialog or starting an
     * activity.
     */
    private static void click(AbsListView list, int i) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The newest dialog is returned, so a button that replaces its dialog with a message gives
     * that message, while the caller's own reference still points at the original dialog.
     */
    private static AlertDialog press(AlertDialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Home as after a start, with the category at that index (1: News) chosen. */
    private ChannelListActivity home(int category) {
        // Picasso takes its context from this provider, so it is registered before the home screen
        // is built.
        Robolectric.setupContentProvider(PicassoProvider.class);
        ChannelListActivity home = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
        // Only one category is stored, yet News sits at index 1, so the list holds another entry
        // ahead of it.
        click((AbsListView) home.findViewById(R.id.listview_category_list), category);
        return home;
    }

    /**
     * Clicks the first channel of News, the only stored stream 101, and returns the intent the
     * home screen starts for the player.
     */
    private Intent playFirstNewsChannel() {
        ChannelListActivity home = home(1);
        click(ChannelListActivity.channelListView, 0);
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * Stored values appear upper-cased except expiry and status: Tv Pro becomes TV PRO and c42
     * becomes C42.
     */
    @Test
    public void appShowsTheStartsFieldsWithTheKeyMaskedAndTheVersion() {
        AlertDialog d = tap("APP");
        assertEquals("TV PRO", text(d, R.id.txt_appname_d));
        // In the key abcd-1234-efgh-5678 the first seven characters, ABCD-12, give way to four
        // stars and the rest is upper-cased.
        assertEquals("****34-EFGH-5678", text(d, R.id.txt_license_d));
        assertEquals("C42", text(d, R.id.txt_cid_d));
        assertEquals("2030-01-01", text(d, R.id.txt_expire_d));
        assertEquals("Active", text(d, R.id.txt_status_d));
        assertEquals(Config.userAgent + " (2.0.2)", text(d, R.id.txt_ver_d));
    }

    /**
     * Each stored login value maps to a readable text: the empty message gives No Messages,
     * is_trial 0 the not-trial line, max_connections 0 Unlimited Connections, the string null in
     * exp_date No Expiration, and status Active becomes ACTIVE.
     */
    @Test
    public void accountShowsTheLoginsFieldsReadably() {
        AlertDialog d = tap("ACCOUNT");
        assertEquals(StubServer.USERNAME.toUpperCase(), text(d, R.id.txt_username_d));
        assertEquals("No Messages", text(d, R.id.txt_message_d));
        assertEquals("This is not Trial Account.", text(d, R.id.txt_trail_d));
        assertEquals("Unlimited Connections", text(d, R.id.txt_maxcon_d));
        assertEquals("No Expiration", text(d, R.id.txt_expire_d));
        assertEquals("ACTIVE", text(d, R.id.txt_status_d));
    }

    @Test
    public void supportShowsEmailAndPhone() {
        // Email and phone share one text view and are joined by a newline.
        assertEquals("help@tv.example\n+1 555 0100", text(tap("SUPPORT"), R.id.txt_title_xd));
    }

    @Test
    public void videoSizeStoresAndMarksTheChoice() {
        AlertDialog d = tap("VIDEO SIZE");
        // A leading star marks the current mode, and FILL is marked when nothing is stored.
        assertEquals("* FILL", text(d, R.id.btn_fill_set));
        // The FIT button replaces the dialog with a message, which press returns.
        d = press(d, R.id.btn_fit_set);
        assertEquals("Video Resize mode has been set to FIT", text(d, R.id.txt_title_xd));
        assertEquals("RESIZE_MODE_FIT", prefs.getString("video_resize", null));
        // Config.resizeMode is expected to stay 0, so the tile records the choice only in the
        // preferences.
        assertEquals(0, Config.resizeMode);
        d = tap("VIDEO SIZE");
        // Reopening the dialog moves the star to FIT and drops it from FILL.
        assertEquals("* FIT", text(d, R.id.btn_fit_set));
        assertEquals("FILL", text(d, R.id.btn_fill_set));
    }

    @Test
    public void playerChoiceIsStoredMarkedAndTakenByThePlayer() {
        AlertDialog d = tap("PLAYER");
        assertEquals("Player One is your Default Player", text(d, R.id.txt_player_selected));
        // The player-two button stores IJK under whichplayer.
        press(d, R.id.btn_player_two);
        assertEquals("IJK", prefs.getString("whichplayer", null));
        assertEquals("Player Two is your Default Player", text(tap("PLAYER"), R.id.txt_player_selected));
        // A new run starts with the default player until a player reads the stored choice.
        Config.playerType = "EXO";
        // The player built below requests the stream, so the stub server must be running.
        StubServer.start();
        // The player is built from the intent the home screen starts. It is expected to read
        // whichplayer itself, set Config.playerType to IJK and hide player_view.
        PlayStreamEPGActivity player = Robolectric.buildActivity(PlayStreamEPGActivity.class, playFirstNewsChannel()).setup().get();
        assertEquals("IJK", Config.playerType);
        assertEquals(View.GONE, player.findViewById(R.id.player_view).getVisibility());
    }

    @Test
    public void startRestoresTheStoredPlayerForThePlayerTile() {
        // Only the preference holds IJK here. Splash, run against the stub server, is expected to
        // bring that choice back, so the tile then shows player two.
        prefs.edit().putString("whichplayer", "IJK").commit();
        StubServer.start();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals("Player Two is your Default Player", text(tap("PLAYER"), R.id.txt_player_selected));
    }

    @Test
    public void streamTypeIsStoredMarkedAndUsedForTheChannelUrl() {
        AlertDialog d = tap("STREAM TYPE");
        // The ts format stored in setup is shown as MPEGTS.
        assertEquals("MPEGTS (ts) is Selected", text(d, R.id.txt_player_selected));
        // The second button stores m3u8 under streamFormat.
        press(d, R.id.btn_player_two);
        assertEquals("m3u8", prefs.getString("streamFormat", null));
        assertEquals("HLS (m3u8) is Selected", text(tap("STREAM TYPE"), R.id.txt_player_selected));
        // The channel URL is the portal, live, user name, password and stream id 101, with the
        // stored format as its extension.
        assertEquals(StubServer.url() + "/live/" + StubServer.USERNAME + "/" + StubServer.PASSWORD + "/101.m3u8",
                playFirstNewsChannel().getStringExtra("streamurl"));
    }

    @Test
    public void updateContentOpensEitherUpdate() {
        // Button one opens UpdateTvVodSeries and button two UpdateContents; each press follows a
        // fresh tap because the first press closes that dialog's path.
        press(tap("UPDATE CONTENT"), R.id.btn_player_one);
        assertEquals(UpdateTvVodSeries.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        press(tap("UPDATE CONTENT"), R.id.btn_player_two);
        assertEquals(UpdateContents.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void parentalRulesEmptyWrongAndRightPin() {
        AlertDialog d = tap("PARENTAL");
        EditText oldPin = d.findViewById(R.id.ed_old_password);
        EditText newPin = d.findViewById(R.id.ed_new_password);
        // The checks run in order: an empty old pin is flagged first, on the field itself.
        press(d, R.id.btn_change);
        assertEquals("Old Password is Empty", oldPin.getError().toString());
        oldPin.setText("1111");
        // With an old pin given, the empty new pin is flagged next.
        press(d, R.id.btn_change);
        assertEquals("New Password is Empty", newPin.getError().toString());
        newPin.setText("4321");
        // With both fields filled, a wrong old pin (1111 against Config.defaultPin 0000) brings a
        // message dialog instead of a field error.
        assertEquals("Old password is incorrect!", text(press(d, R.id.btn_change), R.id.txt_title_xd));
        // After a wrong pin, neither the preference nor the in-memory pin has changed.
        assertFalse(prefs.contains("parental_contorl"));
        assertEquals("0000", Config.defaultPin);
        oldPin.setText("0000");
        // The fields keep their text between presses, so only the old pin needs correcting here.
        assertEquals("Password has been changed successfully!", text(press(d, R.id.btn_change), R.id.txt_title_xd));
        assertEquals("4321", prefs.getString("parental_contorl", null));
        assertEquals("4321", Config.defaultPin);
        // Success stores the new pin under parental_contorl, updates Config.defaultPin and closes
        // the parental dialog itself.
        assertFalse(d.isShowing());
    }

    @Test
    public void signOutYesClearsPrefsAccountAndContentAndReturnsToSplash() {
        // whichplayer is set so the test can show that sign-out keeps it.
        prefs.edit().putString("whichplayer", "IJK").commit();
        AlertDialog d = tap("SIGN OUT");
        // The positive button is the Yes answer, and the looper is idled so that everything it
        // posted runs before the checks.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // These start and login fields must all be gone, while whichplayer below must survive.
        for (String key : new String[]{"appname", "portal", "message", "exp_date", "streamFormat", "timezone"}) {
            assertFalse(key, prefs.contains(key));
        }
        assertEquals("IJK", prefs.getString("whichplayer", null));
        assertNull(new AccountStore(settings).getAccount());
        assertTrue(new LocalDbWriter(settings).getCategories().isEmpty());
        // Sign-out ends by starting splash and finishing the settings screen.
        assertEquals(SplashActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void signOutNoChangesNothing() {
        AlertDialog d = tap("SIGN OUT");
        // The negative button only dismisses the dialog: the preferences, the account and the one
        // stored category all stay, and nothing is started.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
        assertEquals("Tv Pro", prefs.getString("appname", null));
        assertEquals(StubServer.USERNAME, new AccountStore(settings).getAccount().getUsername());
        assertEquals(1, new LocalDbWriter(settings).getCategories().size());
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertFalse(settings.isFinishing());
    }
}
