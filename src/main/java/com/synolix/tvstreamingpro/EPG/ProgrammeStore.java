/*
 * Keeps one process-wide list of guide programmes, filled by parsing an XMLTV document with a pull
 * parser. getInstance creates the single store lazily, parse replaces its contents, and callers
 * read the public programmes list directly. parse holds the store's lock while it clears and
 * refills the list. Start and stop times are converted to local yyyyMMddHHmmss strings, so callers
 * can compare them as text.
 */
package com.synolix.tvstreamingpro.EPG;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/* The programmes of the XMLTV guide (epg.xml), shared by every EPGActivityXMLTV. */
public class ProgrammeStore {

    /**
     * Created on the first getInstance call; the method is synchronized, so two threads can't each
     * create a store.
     */
    private static ProgrammeStore instance;

    public final List<Programme> programmes = new ArrayList<>();

    public static synchronized ProgrammeStore getInstance() {
        if (instance == null) {
            instance = new ProgrammeStore();
        }
        return instance;
    }

    /**
     * Replaces the programmes with the &lt;programme&gt; entries of the XMLTV stream and closes it. A
     * null stream (no epg.xml) leaves the list as it was.
     */
    public synchronized ProgrammeStore parse(InputStream is) {
        if (is == null) {
            return this;
        }
        // Cleared only after the null check, so a missing file keeps the previous guide. A parse
        // error part-way leaves the programmes read before it.
        programmes.clear();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, null);
            Programme programme = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // A new programme start tag replaces the current entry. Its channel, start and
                // stop attributes are read here while the parser is on that tag.
                if (event == XmlPullParser.START_TAG && parser.getName().equals("programme")) {
                    programme = new Programme();
                    programme.channelId = parser.getAttributeValue(null, "channel");
                    programme.start = localTime(parser.getAttributeValue(null, "start"));
                    programme.end = localTime(parser.getAttributeValue(null, "stop"));
                } else if (event == XmlPullParser.START_TAG && parser.getName().equals("title") && programme != null && programme.title == null) {
                    programme.title = parser.nextText();
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("programme")) {
                    // A programme without a title gets "", so readers never see a null title.
                    if (programme.title == null) {
                        programme.title = "";
                    }
                    programmes.add(programme);
                    programme = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    /**
     * XMLTV times are "yyyyMMddHHmmss +zzzz"; the screen compares local "yyyyMMddHHmmss". A time
     * without an offset is taken as local.
     */
    private static String localTime(String xmltvTime) {
        if (xmltvTime == null) {
            // A missing attribute becomes "".
            return "";
        }
        xmltvTime = xmltvTime.trim();
        // Fourteen characters or fewer is the bare yyyyMMddHHmmss form (or something shorter), and
        // it is returned unchanged.
        if (xmltvTime.length() <= 14) {
            return xmltvTime;
        }
        try {
            // Parses with the offset and formats in the device's zone. With the device one hour
            // east of UTC, a time stamped "+0000" comes out one hour later, and one stamped
            // "+0100" comes out unchanged.
            return new SimpleDateFormat("yyyyMMddHHmmss").format(new SimpleDateFormat("yyyyMMddHHmmss Z").parse(xmltvTime));
        } catch (ParseException e) {
            // An offset that doesn't parse falls back to the first 14 characters, which treats the
            // time as local.
            return xmltvTime.substring(0, 14);
        }
    }

    /**
     * Times are local yyyyMMddHHmmss strings, or "" when absent. channelId is null when the
     * channel attribute is missing.
     */
    public static class Programme {
        public String channelId, start, end, title;
    }
}
