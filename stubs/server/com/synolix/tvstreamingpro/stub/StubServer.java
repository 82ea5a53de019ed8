/*
 * Stand-in for the IPTV server the app talks to (player_api.php, xmltv.php and the media paths
 * /live|movie|series/<user>/<pass>/<id>.<ext> and /timeshift/<user>/<pass>/<minutes>/<start>/<id>.ts)
 * and for the vendor API (ApiIPTV.php: lic, gfilter, msg, msg_conf, ann). Test scope only. It
 * listens on the loopback port of the APIKey environment variable and serves the data in
 * stubs/data (read relative to the working directory, the project root). Credentials are checked,
 * category filters applied, and programme times generated hourly around the current hour from the
 * data's programme titles. The licence answer always refuses; a message a user confirmed is not
 * answered to that user again.
 */
package com.synolix.tvstreamingpro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Answers every request from the JSON files under stubs/data, which are read again on each call,
 * and keeps no other content of its own. The only state shared between requests is the
 * confirmed-message map, which start() clears. The responses only imitate the real server: there
 * are no real streams, and the guide is rebuilt around the current hour on each request.
 */
public final class StubServer {

    public static final String USERNAME = "demo";
    public static final String PASSWORD = "demo1234";
    private static final long HOUR = 3600000L;
    private static HttpServer server;
    /** The message ids each user confirmed with msg_conf. */
    private static final Map<String, Set<String>> confirmed = new ConcurrentHashMap<>();

    private StubServer() {
    }

    /**
     * Starts the server once; a port already bound (by an earlier start in this JVM) counts as started.
     * Every call forgets the confirmed messages, so each test begins as a new install.
     */
    public static synchronized void start() {
        confirmed.clear();
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 50);
        } catch (BindException e) {
            return;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** The server (portal) URL of the account, without a trailing slash. */
    public static String url() {
        return "http://127.0.0.1:" + port();
    }

    private static int port() {
        return URI.create(System.getenv("APIKey")).getPort();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.equals("/player_api.php")) {
                send(ex, 200, "application/json", playerApi(q), null);
            } else if (path.equals("/xmltv.php")) {
                if (authorized(q.get("username"), q.get("password"))) {
                    send(ex, 200, "application/xml", xmltv(), null);
                } else {
                    send(ex, 401, "text/plain", "", null);
                }
            } else if (path.equals("/")) {
                // The server's front page: what the speed test downloads.
                send(ex, 200, "text/html", "<html><body><pre>" + xmltv() + "</pre></body></html>", null);
            } else if (path.equals("/ApiIPTV.php")) {
                send(ex, 200, "application/json", vendorApi(q), null);
            } else {
                media(ex, path.substring(1).split("/"));
            }
        } catch (JSONException | RuntimeException e) {
            send(ex, 500, "text/plain", e.toString(), null);
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static boolean authorized(String user, String pass) {
        return USERNAME.equals(user) && PASSWORD.equals(pass);
    }

    private static void send(HttpExchange ex, int code, String type, String body, String duration) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        if (duration != null) {
            ex.getResponseHeaders().set("X-Content-Duration", duration);
        }
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
    }

    private static JSONObject data(String name) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "data", name + ".json")), StandardCharsets.UTF_8));
    }

    /** The entries of the array whose field equals value (all of them when value is null), without the dropped fields. */
    private static JSONArray select(JSONArray items, String field, String value, String... drop) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (value == null || value.equals(item.optString(field))) {
                JSONObject copy = new JSONObject(item.toString());
                for (String d : drop) {
                    copy.remove(d);
                }
                out.put(copy);
            }
        }
        return out;
    }

    private static JSONObject find(JSONArray items, String field, String value) throws JSONException {
        JSONArray found = value == null ? new JSONArray() : select(items, field, value);
        return found.length() > 0 ? found.getJSONObject(0) : null;
    }

    private static String playerApi(Map<String, String> q) throws IOException, JSONException {
        if (!authorized(q.get("username"), q.get("password"))) {
            return new JSONObject().put("user_info", new JSONObject().put("auth", 0)).toString();
        }
        String action = q.get("action");
        String cat = q.get("category_id");
        if (action == null) {
            return login().toString();
        }
        switch (action) {
            case "get_live_categories":
                return data("live").getJSONArray("categories").toString();
            case "get_live_streams":
                return select(data("live").getJSONArray("streams"), "category_id", cat).toString();
            case "get_vod_categories":
                return data("vod").getJSONArray("categories").toString();
            case "get_vod_streams":
                return select(data("vod").getJSONArray("streams"), "category_id", cat, "info").toString();
            case "get_vod_info": {
                JSONObject vod = find(data("vod").getJSONArray("streams"), "stream_id", q.get("vod_id"));
                if (vod == null) {
                    return "[]";
                }
                return new JSONObject().put("info", vod.get("info")).toString();
            }
            case "get_series_categories":
                return data("series").getJSONArray("categories").toString();
            case "get_series":
                return select(data("series").getJSONArray("series"), "category_id", cat, "seasons", "episodes").toString();
            case "get_series_info": {
                JSONObject s = find(data("series").getJSONArray("series"), "series_id", q.get("series_id"));
                if (s == null) {
                    return "[]";
                }
                JSONObject out = new JSONObject().put("seasons", s.remove("seasons")).put("episodes", s.remove("episodes"));
                s.remove("num");
                s.remove("series_id");
                return out.put("info", s).toString();
            }
            case "get_short_epg":
                return epg(q.get("stream_id"), false, q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 4).toString();
            case "get_simple_data_table":
                return epg(q.get("stream_id"), true, 0).toString();
            default:
                return "[]";
        }
    }

    private static JSONObject login() throws JSONException {
        JSONObject user = new JSONObject().put("message", "Welcome to the stand-in server").put("auth", 1)
                .put("status", "Active").put("exp_date", "1924905600").put("is_trial", "0").put("max_connections", "1");
        JSONObject srv = new JSONObject().put("timezone", TimeZone.getDefault().getID());
        return new JSONObject().put("user_info", user).put("server_info", srv);
    }

    private static String fmt(String pattern, long time) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    private static long currentHour() {
        long now = System.currentTimeMillis();
        return now - (now + TimeZone.getDefault().getOffset(now)) % HOUR;
    }

    /**
     * Hourly programmes of a live channel with an epg_channel_id: get_short_epg gives `limit`
     * from the one on now; get_simple_data_table gives the archive days back to three hours ahead.
     */
    private static JSONObject epg(String streamId, boolean table, int limit) throws IOException, JSONException {
        JSONObject live = data("live");
        JSONObject stream = find(live.getJSONArray("streams"), "stream_id", streamId);
        JSONArray listings = new JSONArray();
        if (stream != null && !stream.optString("epg_channel_id").isEmpty()) {
            int from = table ? -24 * stream.optInt("tv_archive_duration") : 0;
            int to = table ? 3 : limit;
            Base64.Encoder b64 = Base64.getEncoder();
            for (int h = from; h < to; h++) {
                long start = currentHour() + h * HOUR, end = start + HOUR;
                JSONObject p = programme(live, stream, start);
                listings.put(new JSONObject()
                        .put("title", b64.encodeToString(p.getString("title").getBytes(StandardCharsets.UTF_8)))
                        .put("description", b64.encodeToString(p.getString("description").getBytes(StandardCharsets.UTF_8)))
                        .put("start", fmt("yyyy-MM-dd HH:mm:ss", start)).put("end", fmt("yyyy-MM-dd HH:mm:ss", end)));
            }
        }
        return new JSONObject().put("epg_listings", listings);
    }

    /** The data's programme for the channel at that hour; the same hour always gives the same title. */
    private static JSONObject programme(JSONObject live, JSONObject stream, long start) throws JSONException {
        JSONArray titles = live.getJSONArray("programmes");
        return titles.getJSONObject((int) ((start / HOUR + stream.optLong("num")) % titles.length()));
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** XMLTV guide: every live channel with an epg_channel_id, hourly from two hours ago for a day. */
    private static String xmltv() throws IOException, JSONException {
        JSONObject live = data("live");
        JSONArray streams = live.getJSONArray("streams");
        StringBuilder channels = new StringBuilder(), programmes = new StringBuilder();
        for (int i = 0; i < streams.length(); i++) {
            JSONObject s = streams.getJSONObject(i);
            String id = xml(s.optString("epg_channel_id"));
            if (id.isEmpty()) {
                continue;
            }
            channels.append("<channel id=\"").append(id).append("\"><display-name>").append(xml(s.getString("name")))
                    .append("</display-name><icon src=\"").append(xml(s.optString("stream_icon"))).append("\"/></channel>\n");
            for (int h = -2; h < 24; h++) {
                long start = currentHour() + h * HOUR;
                JSONObject p = programme(live, s, start);
                programmes.append("<programme start=\"").append(fmt("yyyyMMddHHmmss Z", start))
                        .append("\" stop=\"").append(fmt("yyyyMMddHHmmss Z", start + HOUR))
                        .append("\" channel=\"").append(id).append("\"><title>").append(xml(p.getString("title")))
                        .append("</title><desc>").append(xml(p.getString("description"))).append("</desc></programme>\n");
            }
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"StubServer\">\n"
                + channels + programmes + "</tv>\n";
    }

    /** Media: a few MPEG-TS bytes for a known id (audio for a radio stream), with X-Content-Duration except for live. */
    private static void media(HttpExchange ex, String[] p) throws IOException, JSONException {
        boolean timeshift = p.length == 6 && p[0].equals("timeshift");
        if (!(p.length == 4 || timeshift) || !p[0].matches("live|movie|series|timeshift")) {
            send(ex, 404, "text/plain", "", null);
            return;
        }
        if (!authorized(p[1], p[2])) {
            send(ex, 401, "text/plain", "", null);
            return;
        }
        String last = p[p.length - 1];
        String id = last.contains(".") ? last.substring(0, last.lastIndexOf('.')) : last;
        String duration = null;
        String type = "video/mp2t";
        boolean known = false;
        if (p[0].equals("live") || timeshift) {
            JSONObject s = find(data("live").getJSONArray("streams"), "stream_id", id);
            known = s != null && (!timeshift || s.optInt("tv_archive") == 1);
            type = known && s.optString("stream_type").equals("radio_streams") ? "audio/mpeg" : type;
            if (timeshift) {
                duration = String.valueOf(Integer.parseInt(p[3]) * 60);
            }
        } else if (p[0].equals("movie")) {
            JSONObject v = find(data("vod").getJSONArray("streams"), "stream_id", id);
            known = v != null;
            // A movie without details ("info": []) is served without a duration.
            duration = known && v.optJSONObject("info") != null ? v.getJSONObject("info").optString("duration_secs") : null;
        } else {
            JSONArray series = data("series").getJSONArray("series");
            for (int i = 0; i < series.length() && !known; i++) {
                JSONObject episodes = series.getJSONObject(i).getJSONObject("episodes");
                for (Iterator<String> it = episodes.keys(); it.hasNext() && !known; ) {
                    JSONObject e = find(episodes.getJSONArray(it.next()), "id", id);
                    known = e != null;
                    duration = known ? e.getJSONObject("info").optString("duration_secs") : null;
                }
            }
        }
        if (!known) {
            send(ex, 404, "text/plain", "", null);
            return;
        }
        // Every known id gets the same single 188-byte MPEG-TS packet: the 'G' (0x47) sync byte
        // followed by NUL characters. These encode to one byte each in UTF-8, so the body stays at
        // 188 bytes. It carries no audio or video, unlike a real server, which streams the content
        // itself.
        char[] packet = new char[188];
        packet[0] = 'G';
        send(ex, 200, type, new String(packet), duration);
    }

    /** ApiIPTV.php: the licence always refuses; filters, message and announcement come from the data. */
    private static String vendorApi(Map<String, String> q) throws IOException, JSONException {
        JSONObject vendor = data("vendor");
        String tag = String.valueOf(q.get("tag"));
        switch (tag) {
            case "lic":
                return new JSONObject().put("success", "0").put("message", "License is not active")
                        .put("app", new JSONObject().put("status", "Inactive")).toString();
            case "gfilter": {
                JSONArray names = vendor.getJSONObject("gfilter").optJSONArray(String.valueOf(q.get("t")));
                JSONArray filter = new JSONArray();
                for (int i = 0; names != null && i < names.length(); i++) {
                    filter.put(new JSONObject().put("category", names.getString(i)));
                }
                return new JSONObject().put("status", names != null ? "Yes" : "No").put("filter", filter).toString();
            }
            case "msg": {
                JSONObject m = vendor.getJSONObject("message");
                if (confirmed.getOrDefault(String.valueOf(q.get("userid")), Set.of()).contains(m.getString("msgid"))) {
                    return new JSONObject().put("success", "0").toString();
                }
                return new JSONObject().put("success", "1").put("message", m.getString("message"))
                        .put("msgid", m.getString("msgid")).toString();
            }
            case "msg_conf": {
                boolean known = vendor.getJSONObject("message").getString("msgid").equals(q.get("msgid"));
                if (known) {
                    confirmed.computeIfAbsent(String.valueOf(q.get("userid")), u -> ConcurrentHashMap.newKeySet()).add(q.get("msgid"));
                }
                return new JSONObject().put("success", known ? "1" : "0").toString();
            }
            case "ann":
                return new JSONObject(vendor.getJSONObject("announcement").toString()).put("success", "1").toString();
            default:
                return new JSONObject().put("success", "0").toString();
        }
    }
}
