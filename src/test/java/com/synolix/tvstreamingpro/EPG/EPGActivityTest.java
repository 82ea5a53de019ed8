/*
 * Robolectric tests for EPGActivity, the paged channel guide. Each test builds the screen against
 * the stub server, or against an address with no stub, and polls with EPGActivityXMLTVTest's
 * waitFor until the progress bar hides and the channel column matches. rows reads the channel
 * names from the column. pageDrawn builds a poll that also checks the paging buttons stay off
 * while a page is partly drawn. clocks finds the screen's nested-class threads, so the last test
 * can see its clock stop on destroy.
 */
package com.synolix.tvstreamingpro.EPG;

import static com.synolix.tvstreamingpro.EPG.EPGActivityXMLTVTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.synolix.tvstreamingpro.PlayStreamActivity;
import com.synolix.tvstreamingpro.R;
import com.synolix.tvstreamingpro.Util.Config;
import com.synolix.tvstreamingpro.database.AccountStore;
import com.synolix.tvstreamingpro.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class EPGActivityTest {

    /** Names in the channel column, without the "CH" header. */
    static Set<String> rows(ViewGroup channels) {
        Set<String> names = new HashSet<>();
        // Starts at 1 because child 0 is the header; every later child is cast to TextView.
        for (int i = 1; i < channels.getChildCount(); i++) names.add(((TextView) channels.getChildAt(i)).getText().toString());
        return names;
    }

    /** Done once the page shows Music's channels Hits first to Hits last; fails if a partly drawn page has its paging buttons on. */
    static BooleanSupplier pageDrawn(EPGActivity activity, int first, int last) {
        // The expected page, e.g. first 6 and last 10 give Hits 6 to Hits 10.
        Set<String> page = new HashSet<>();
        for (int i = first; i <= last; i++) page.add("Hits " + i);
        return () -> {
            Set<String> shown = rows(activity.findViewById(R.id.layout_channel_list_cu));
            // Asserting inside the poll fails at once on a bad state. Only an empty column, a full
            // page, or a disabled next button is allowed, so a partial page with next enabled
            // fails.
            assertTrue(shown.isEmpty() || shown.size() == page.size() || !activity.findViewById(R.id.btn_epg_next).isEnabled());
            // Done only when loading has ended and the column holds exactly this page.
            return activity.findViewById(R.id.progress_bar_cu).getVisibility() == View.INVISIBLE && shown.equals(page);
        };
    }

    @Test
    public void guideDrawsChannelsWithListingsPagesAndPlays() throws Exception {
        StubServer.start();
        Context ctx = RuntimeEnvironment.getApplication();
        new AccountStore(ctx).saveAccount(StubServer.url(), StubServer.USERNAME, StubServer.PASSWORD);
        // The "ts" format makes the play URL asserted below end in .ts.
        ctx.getSharedPreferences(Config.bundleId, Context.MODE_PRIVATE).edit().putString("streamFormat", "ts").commit();

        EPGActivity activity = Robolectric.buildActivity(EPGActivity.class).setup().get();
        ViewGroup channels = activity.findViewById(R.id.layout_channel_list_cu);
        ViewGroup grid = activity.findViewById(R.id.layout_epg_holder_cu);
        View progress = activity.findViewById(R.id.progress_bar_cu);
        // More than one child means at least one channel row besides the header.
        waitFor(() -> progress.getVisibility() == View.INVISIBLE && channels.getChildCount() > 1);
        // The vendor filter keeps News, Sports, Radio and Music; News is first and both its channels have listings.
        assertEquals(4, ((ListView) activity.findViewById(R.id.listview_cat_cu)).getAdapter().getCount());
        // Categories are taken in filter order, so the first page shows News's two channels.
        assertEquals(new HashSet<>(Arrays.asList("News 24", "World Report")), rows(channels));

        // Next past the last channel keeps the page and the paging buttons.
        Button next = activity.findViewById(R.id.btn_epg_next);
        next.performClick();
        waitFor(() -> progress.getVisibility() == View.INVISIBLE);
        // At the last page, next redraws the same two channels and turns the button back on.
        assertTrue(next.isEnabled());
        assertEquals(2, rows(channels).size());

        // Back reloads the first page with a new time header.
        View header = grid.getChildAt(0);
        activity.findViewById(R.id.btn_epg_back).performClick();
        waitFor(() -> progress.getVisibility() == View.INVISIBLE && grid.getChildAt(0) != header && rows(channels).size() == 2);
        assertNotSame(header, grid.getChildAt(0));

        Button programme = null;
        // Takes the first Button child of the grid as a programme.
        for (int i = 0; programme == null; i++) if (grid.getChildAt(i) instanceof Button) programme = (Button) grid.getChildAt(i);
        programme.performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayStreamActivity.class.getName(), play.getComponent().getClassName());
        // The button's tag holds the channel name; News 24 is stream 101 and the other News
        // channel is 102.
        String id = programme.getTag().equals("News 24") ? "101" : "102";
        assertEquals(StubServer.url() + "/live/" + StubServer.USERNAME + "/" + StubServer.PASSWORD + "/" + id + ".ts",
                play.getStringExtra("streamurl"));

        // Music has eleven channels: a page holds five. Next and back step a page at a time, and
        // while a page is partly drawn the paging buttons are off.
        BooleanSupplier firstPageDrawn = pageDrawn(activity, 1, 5), secondPageDrawn = pageDrawn(activity, 6, 10);
        ((ListView) activity.findViewById(R.id.listview_cat_cu)).performItemClick(null, 3, 3);
        // Position 3 is Music, the fourth filtered category.
        waitFor(firstPageDrawn);
        next.performClick();
        waitFor(secondPageDrawn);
        next.performClick();
        // The third page holds only Hits 11.
        waitFor(pageDrawn(activity, 11, 11));
        Button back = activity.findViewById(R.id.btn_epg_back);
        back.performClick();
        waitFor(secondPageDrawn);
        back.performClick();
        waitFor(firstPageDrawn);

        // Choosing the category again after paging starts it at its first page.
        next.performClick();
        waitFor(secondPageDrawn);
        ((ListView) activity.findViewById(R.id.listview_cat_cu)).performItemClick(null, 3, 3);
        // Choosing Music again resets it to page one instead of keeping page two.
        waitFor(firstPageDrawn);

        // Radio's channels have no listings: paging there gives the buttons back.
        ((ListView) activity.findViewById(R.id.listview_cat_cu)).performItemClick(null, 2, 2);
        // Position 2 is Radio.
        waitFor(() -> progress.getVisibility() == View.INVISIBLE);
        back.performClick();
        waitFor(() -> progress.getVisibility() == View.INVISIBLE);
        // With no listings, paging still ends with both buttons enabled.
        assertTrue(next.isEnabled() && back.isEnabled());
    }

    /** The vendor API answers an app id it can't read with an error page: no filter applies, so every category is listed. */
    @Test
    public void guideWithoutAFilterAnswerListsEveryCategory() throws Exception {
        StubServer.start();
        Context ctx = RuntimeEnvironment.getApplication();
        new AccountStore(ctx).saveAccount(StubServer.url(), StubServer.USERNAME, StubServer.PASSWORD);
        // An app id of "1%" draws the error answer from the stub's vendor API, so no filter is
        // applied.
        ctx.getSharedPreferences(Config.bundleId, Context.MODE_PRIVATE).edit().putString("appid", "1%").commit();
        EPGActivity activity = Robolectric.buildActivity(EPGActivity.class).setup().get();
        ListView categories = activity.findViewById(R.id.listview_cat_cu);
        // Waits for the two channel rows of the first category.
        waitFor(() -> categories.getAdapter() != null && rows(activity.findViewById(R.id.layout_channel_list_cu)).size() == 2);
        // Five categories, one more than the four the filter keeps in the first test.
        assertEquals(5, categories.getAdapter().getCount());
    }

    /** The screen's clock threads that are running. */
    static Set<Thread> clocks() {
        Set<Thread> clocks = new HashSet<>();
        // Matches threads whose class is nested in EPGActivity, whose names begin with its name
        // and a "$".
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getClass().getName().startsWith(EPGActivity.class.getName() + "$")) clocks.add(t);
        return clocks;
    }

    @Test
    public void guideWithoutCategoriesOpensEmptyAndStopsItsClockOnClose() throws Exception {
        StubServer.start();
        // The stub is not on this address, so the screen loads no categories.
        new AccountStore(RuntimeEnvironment.getApplication()).saveAccount("http://127.0.0.1:1", StubServer.USERNAME, StubServer.PASSWORD);
        Set<Thread> before = clocks();
        ActivityController<EPGActivity> guide = Robolectric.buildActivity(EPGActivity.class).setup();
        ListView categories = guide.get().findViewById(R.id.listview_cat_cu);
        waitFor(() -> categories.getAdapter() != null && guide.get().findViewById(R.id.progress_bar_cu).getVisibility() == View.INVISIBLE);
        assertEquals(0, categories.getAdapter().getCount());

        Set<Thread> clock = clocks();
        // Removing the threads that existed before leaves those the screen started; exactly one is
        // expected.
        clock.removeAll(before);
        assertEquals(1, clock.size());
        // Destroying the screen must end its clock; join waits up to 5 s before the check.
        guide.pause().stop().destroy();
        clock.iterator().next().join(5000);
        assertFalse(clock.iterator().next().isAlive());
    }
}
