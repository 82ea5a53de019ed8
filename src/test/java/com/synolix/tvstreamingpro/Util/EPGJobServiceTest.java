/*
 * Runs the guide download job against the stub server under Robolectric and checks when it writes
 * the guide file and stores epg_dl_time. setUp starts the server, stores an account pointing at it
 * and deletes the guide. runJob creates the service, starts the job and waits until the service
 * reports it finished, so every test also requires the job to finish. The cases are no earlier
 * download, a recent one, older ones, an unreachable server and no stored account.
 */
package com.synolix.tvstreamingpro.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.synolix.tvstreamingpro.database.AccountStore;
import com.synolix.tvstreamingpro.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EPGJobServiceTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The same guide path the update screens write, so a file there can only come from the job.
     */
    private final File epg = new File("/data/data/" + Config.bundleId + "/epg.xml");
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        StubServer.start();
        new AccountStore(ctx).saveAccount(StubServer.url(), StubServer.USERNAME, StubServer.PASSWORD);
        prefs = ctx.getSharedPreferences(Config.bundleId, Context.MODE_PRIVATE);
        epg.delete();
    }

    /** Starts the job the way the scheduler does (the service is created, then onStartJob) and waits until it finishes. */
    private void runJob() throws InterruptedException {
        EPGJobService service = Robolectric.buildService(EPGJobService.class).create().get();
        // true means the work goes on in the background, so completion is known only from
        // jobFinished, which the shadow records.
        assertTrue(service.onStartJob(null));
        // Up to 200 rounds of 50 ms, about 10 seconds, idling the main looper so work posted back
        // to it can run.
        for (int i = 0; i < 200 && !shadowOf(service).getIsJobFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    @Test
    public void downloadsTheGuideWhenNoneWasDownloaded() throws Exception {
        runJob();
        assertTrue(epg.length() > 0);
        assertTrue(prefs.contains("epg_dl_time"));
    }

    @Test
    public void skipsWhenTheLastDownloadIsRecent() throws Exception {
        // The time is written in the job's stored format and the default zone, and a download made
        // just now must be skipped.
        String recent = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date());
        prefs.edit().putString("epg_dl_time", recent).commit();
        runJob();
        // The job may finish before a late write lands, so the test waits and idles once more
        // before checking that nothing was written.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(epg.exists());
        assertEquals(recent, prefs.getString("epg_dl_time", null));
    }

    @Test
    public void downloadsWhenTheLastDownloadIsMoreThanSixHoursOld() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // a zone where it is now 11 pm: downloads this afternoon (8 h ago) and two days and an hour ago are both due
        long hour = 3600000L, late = (23 * hour - System.currentTimeMillis() % (24 * hour) + 36 * hour) % (24 * hour) - 12 * hour;
        TimeZone.setDefault(new SimpleTimeZone((int) late, "late"));
        try {
            for (long hoursAgo : new long[] {8, 49}) {
                // Each round deletes the guide, so a file found afterwards comes from that round's
                // run.
                epg.delete();
                prefs.edit().putString("epg_dl_time", new SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
                        .format(new Date(System.currentTimeMillis() - hoursAgo * hour))).commit();
                runJob();
                assertTrue(epg.length() > 0);
            }
        } finally {
            // The default zone is shared by the whole process, so it is restored even when an
            // assert fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void storesNoTimeWhenTheDownloadFails() throws Exception {
        // With the account at port 1 on the loopback address the download is expected to fail, and
        // no time is stored.
        new AccountStore(ctx).saveAccount("http://127.0.0.1:1", StubServer.USERNAME, StubServer.PASSWORD);
        runJob();
        assertFalse(prefs.contains("epg_dl_time"));
    }

    @Test
    public void finishesWithoutDownloadingWhenNoAccountIsStored() throws Exception {
        // With no account the job must still finish, which runJob asserts, and no guide is
        // written.
        new AccountStore(ctx).deleteAccount();
        runJob();
        assertFalse(epg.exists());
    }
}
