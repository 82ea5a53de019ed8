/*
 * Robolectric tests for EPGActivityXMLTV, the guide drawn from a stored XMLTV file. setUp starts
 * the stub, stores the account and deletes epg.xml. storeContent then writes the live streams, the
 * categories and the stub's xmltv.php reply to the places where UpdateLiveTVEPG keeps them. Tests
 * build the screen and poll with waitFor, which EPGActivityTest also uses, until programmes finds
 * programme Buttons in the grid. waitForGuideOf additionally requires every shown button to belong
 * to a channel of the given category.
 */
package com.synolix.tvstreamingpro.EPG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.squareup.picasso.PicassoProvider;
import com.synolix.tvstreamingpro.PlayStreamEPGActivity;
import com.synolix.tvstreamingpro.R;
import com.synolix.tvstreamingpro.UpdateContents.UpdateLiveTVEPG;
import com.synolix.tvstreamingpro.Util.Config;
import com.synolix.tvstreamingpro.Util.HttpFetcher;
import com.synolix.tvstreamingpro.database.AccountStore;
import com.synolix.tvstreamingpro.database.LocalDbWriter;
import com.synolix.tvstreamingpro.model.Category;
import com.synolix.tvstreamingpro.model.LiveStream;
import com.synolix.tvstreamingpro.stub.StubServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class EPGActivityXMLTVTest {

    /**
     * Fixed path under the app's data directory, where the screen reads the guide.
     */
    static final File EPG_FILE = new File("/data/data/" + Config.bundleId + "/epg.xml");
    final Context ctx = RuntimeEnvironment.getApplication();
    final String login = "username=" + StubServer.USERNAME + "&password=" + StubServer.PASSWORD;

    @Before
    public void setUp() {
        StubServer.start();
        Robolectric.setupContentProvider(PicassoProvider.class);
        new AccountStore(ctx).saveAccount(StubServer.url(), StubServer.USERNAME, StubServer.PASSWORD);
        ctx.getSharedPreferences(Config.bundleId, Context.MODE_PRIVATE).edit().putString("streamFormat", "ts").commit();
        // Every test starts with no guide file: the first-run test needs it absent, and the others
        // write their own.
        EPG_FILE.delete();
    }

    /** Live channels, categories and epg.xml stored as UpdateLiveTVEPG stores them. */
    void storeContent() throws Exception {
        LocalDbWriter db = new LocalDbWriter(ctx);
        // Action name is appended per call.
        String api = StubServer.url() + "/player_api.php?" + login + "&action=";
        db.addLiveStreams(new JSONArray(new HttpFetcher().fetchText(api + "get_live_streams")));
        db.addLiveCategories(new JSONArray(new HttpFetcher().fetchText(api + "get_live_categories")));
        // mkdir creates only the last directory; its parent must already exist.
        EPG_FILE.getParentFile().mkdir();
        try (InputStream in = new URL(StubServer.url() + "/xmltv.php?" + login).openStream()) {
            // REPLACE_EXISTING keeps the copy from throwing if a file is already there.
            Files.copy(in, EPG_FILE.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of draining the main looper and sleeping 50 ms, about 15 s, then
        // asserts the condition.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The programme buttons of the grid (the hour labels are TextViews). */
    static List<Button> programmes(EPGActivityXMLTV activity) {
        ViewGroup holder = activity.findViewById(R.id.layout_epg_holder_cu);
        List<Button> buttons = new ArrayList<>();
        for (int i = 0; i < holder.getChildCount(); i++) {
            if (holder.getChildAt(i) instanceof Button) buttons.add((Button) holder.getChildAt(i));
        }
        return buttons;
    }

    /** Waits until the grid shows programmes, all of channels of the category. */
    void waitForGuideOf(EPGActivityXMLTV activity, Category category) throws InterruptedException {
        Set<String> names = new HashSet<>();
        // Names of every stream stored in the category, the tags its programmes may carry.
        for (LiveStream s : new LocalDbWriter(ctx).getLiveStreams("all", category.getCategoryId())) names.add(s.getName());
        waitFor(() -> {
            List<Button> shown = programmes(activity);
            // Tags hold channel names, so a programme of another channel means the previous
            // category is still drawn.
            for (Button b : shown) if (!names.contains(b.getTag())) return false;
            // An empty grid is not yet done, so a grid cleared between categories does not pass.
            return !shown.isEmpty();
        });
    }

    @Test
    public void guideDrawsProgrammesForTwoCategoriesInARow() throws Exception {
        storeContent();
        List<Category> categories = new LocalDbWriter(ctx).getCategories();
        EPGActivityXMLTV activity = Robolectric.buildActivity(EPGActivityXMLTV.class).setup().get();
        waitForGuideOf(activity, categories.get(0));

        ViewGroup bar = activity.findViewById(R.id.layout_cat_button);
        // One button per stored category.
        assertEquals(categories.size(), bar.getChildCount());
        bar.getChildAt(1).performClick();
        waitForGuideOf(activity, categories.get(1));
        // Choosing a category records its name in Config.categoryName.
        assertEquals(categories.get(1).getCategoryName(), Config.categoryName);
    }

    @Test
    public void guideSkipsAProgrammeWithoutStopAndClosesItsDialogForAnEmptyCategory() throws Exception {
        storeContent();
        // A category with no channels.
        new LocalDbWriter(ctx).addLiveCategories(new JSONArray("[{\"category_id\":\"9\",\"category_name\":\"Empty\",\"parent_id\":\"0\"}]"));
        SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss");
        // One hour before and after now, without an offset, so "On now" falls in the shown window.
        String start = time.format(new Date(System.currentTimeMillis() - 3600000)), stop = time.format(new Date(System.currentTimeMillis() + 3600000));
        // The programme without a stop time is skipped, and the one with both times is the only
        // one drawn.
        Files.write(EPG_FILE.toPath(), ("<tv><programme start=\"" + start + "\" channel=\"news24.st\"><title>No stop</title></programme>"
                + "<programme start=\"" + start + "\" stop=\"" + stop + "\" channel=\"news24.st\"><title>On now</title></programme></tv>").getBytes());
        EPGActivityXMLTV activity = Robolectric.buildActivity(EPGActivityXMLTV.class).setup().get();
        waitFor(() -> !programmes(activity).isEmpty());
        assertEquals("On now", programmes(activity).get(0).getText().toString());
        assertEquals(1, programmes(activity).size());

        ViewGroup bar = activity.findViewById(R.id.layout_cat_button);
        // The test takes the last category button to be Empty.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        // Choosing it shows a loading dialog that must close even though nothing is drawn.
        waitFor(() -> !loading.isShowing());
    }

    @Test
    public void clickOnProgrammePlaysItsChannel() throws Exception {
        storeContent();
        EPGActivityXMLTV activity = Robolectric.buildActivity(EPGActivityXMLTV.class).setup().get();
        waitFor(() -> !programmes(activity).isEmpty());
        Button programme = programmes(activity).get(0);
        String streamId = null;
        // Finds the stream id by matching the button's tag against the names of the shown
        // category's channels.
        for (LiveStream s : new LocalDbWriter(ctx).getLiveStreams("all", activity.categoryId)) {
            if (s.getName().equals(programme.getTag())) streamId = s.getStreamId();
        }

        programme.performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayStreamEPGActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(StubServer.url() + "/live/" + StubServer.USERNAME + "/" + StubServer.PASSWORD + "/" + streamId + ".ts",
                play.getStringExtra("streamurl"));
        assertEquals(programme.getTag(), play.getStringExtra("name"));
    }

    @Test
    public void firstRunFetchesTheGuideThenDrawsIt() throws Exception {
        ActivityController<EPGActivityXMLTV> guide = Robolectric.buildActivity(EPGActivityXMLTV.class).setup();
        // With no epg.xml, building the screen starts UpdateLiveTVEPG.
        Intent update = shadowOf(guide.get()).getNextStartedActivity();
        assertEquals(UpdateLiveTVEPG.class.getName(), update.getComponent().getClassName());
        // Paused and stopped as if covered by the updater; the file does not exist yet.
        guide.pause().stop();
        assertFalse(EPG_FILE.exists());

        UpdateLiveTVEPG updater = Robolectric.buildActivity(UpdateLiveTVEPG.class, update).setup().get();
        // The updater finishes itself once the guide is stored.
        waitFor(updater::isFinishing);
        assertTrue(EPG_FILE.exists());

        // Restarting and resuming makes the guide read the new file and draw the first category.
        guide.restart().resume();
        waitForGuideOf(guide.get(), new LocalDbWriter(ctx).getCategories().get(0));
    }
}
