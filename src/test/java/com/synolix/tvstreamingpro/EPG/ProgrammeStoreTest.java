/*
 * Checks ProgrammeStore's XMLTV parsing with the default zone set to UTC and restored afterwards.
 * Times with an offset become local, times without one are kept as given, and a second parse
 * replaces the list rather than adding to it.
 */
package com.synolix.tvstreamingpro.EPG;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ProgrammeStoreTest {

    /**
     * Saved before the test changes the default, for restoreZone to put back.
     */
    final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void xmltvTimesBecomeLocalAndEachParseReplacesTheList() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        String xml = "<tv><channel id=\"a.st\"><display-name>A</display-name></channel>"
                + "<programme start=\"20240101120000 +0200\" stop=\"20240101133000 +0200\" channel=\"a.st\">"
                + "<title lang=\"en\">News</title><desc>Desc</desc></programme>"
                + "<programme start=\"20240101133000\" stop=\"20240101140000\" channel=\"a.st\"><title>Talk</title></programme></tv>";
        ProgrammeStore store = ProgrammeStore.getInstance();
        store.parse(new ByteArrayInputStream(xml.getBytes()));
        store.parse(new ByteArrayInputStream(xml.getBytes()));

        // Two programmes parsed twice still give two.
        assertEquals(2, store.programmes.size());
        ProgrammeStore.Programme first = store.programmes.get(0);
        assertEquals("a.st", first.channelId);
        // 12:00 at +0200 is 10:00 UTC, so 20240101120000 +0200 becomes 20240101100000, and the
        // stop 13:30 becomes 11:30.
        assertEquals("20240101100000", first.start);
        assertEquals("20240101113000", first.end);
        assertEquals("News", first.title);
        // No offset, so the start is kept unchanged.
        assertEquals("20240101133000", store.programmes.get(1).start);
    }
}
