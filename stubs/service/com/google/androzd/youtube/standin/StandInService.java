/*
 * Stand-in for the remote video, ads and upload service. The app reaches it as its HTTP proxy, so
 * every request line carries the absolute service URI; answers are computed from a JSON catalog
 * (stubs/catalog.json) in the wire format that README.md describes.
 */
package com.google.androzd.youtube.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Local HTTP proxy answering the service's endpoints from a catalog. */
public final class StandInService {
    private static final String GDATA = "http://gdata.youtube.com/feeds/api/";
    private static final String FEEDS = "/feeds/api/";
    private static final String UPLOADS = "/feeds/api/users/default/uploads/";
    /** VAST 2.0 answer: 1 ad id, 2 title, 3 ping URI up to the event name, 4 duration, 5 click, 6 media. */
    private static final String VAST = """
            <?xml version="1.0" encoding="UTF-8"?>
            <VAST version="2.0"><Ad id="%1$s"><InLine><AdSystem>standin</AdSystem><AdTitle>%2$s</AdTitle>
            <Impression>%3$simpression</Impression><Creatives><Creative><Linear><Duration>%4$s</Duration>
            <TrackingEvents><Tracking event="firstQuartile">%3$sfirstQuartile</Tracking>
            <Tracking event="midpoint">%3$smidpoint</Tracking>
            <Tracking event="thirdQuartile">%3$sthirdQuartile</Tracking>
            <Tracking event="complete">%3$scomplete</Tracking>
            <Tracking event="close">%3$sclose</Tracking></TrackingEvents>
            <VideoClicks><ClickThrough>%5$s</ClickThrough>
            <ClickTracking>%3$sclickthrough</ClickTracking></VideoClicks>
            <MediaFiles><MediaFile delivery="progressive" type="video/mp4">%6$s</MediaFile></MediaFiles>
            </Linear></Creative></Creatives></InLine></Ad></VAST>
            """;

    private final HttpServer server;
    private final Map<String, JSONObject> videos = new LinkedHashMap<>();
    private final Map<String, JSONObject> playlists = new HashMap<>();
    private final JSONObject tracks;
    private final JSONObject ads;
    private final JSONObject branding;
    private final JSONArray users;
    private final List<String> requests = new ArrayList<>();
    private final List<String> pings = new ArrayList<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private volatile int uploadStatus = 201;

    private StandInService(JSONObject catalog, int port) throws IOException, JSONException {
        byId(catalog.getJSONArray("videos"), videos);
        byId(catalog.getJSONArray("playlists"), playlists);
        tracks = catalog.getJSONObject("tracks");
        ads = catalog.getJSONObject("ads");
        branding = catalog.getJSONObject("branding");
        users = catalog.getJSONArray("users");
        // Unlike the real service, which is reached by its public hosts, this one listens only on
        // the loopback address. The app reaches it by using it as an HTTP proxy.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the service on an ephemeral port with the given catalog. */
    public static StandInService start(File catalog) throws IOException {
        return start(catalog, 0);
    }

    private static StandInService start(File catalog, int port) throws IOException {
        try {
            String text = new String(Files.readAllBytes(catalog.toPath()), StandardCharsets.UTF_8);
            return new StandInService(new JSONObject(text), port);
        } catch (JSONException e) {
            throw new IOException("Bad catalog " + catalog + ": " + e.getMessage(), e);
        }
    }

    /** The port the service listens on. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Stops the service at once. */
    public void stop() {
        server.stop(0);
    }

    /** Makes this process send its HTTP requests through the service. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    /** The catalog token of the user with that device account, or null. */
    public String token(String account) {
        for (int i = 0; i < users.length(); i++) {
            if (users.optJSONObject(i).optString("account").equals(account)) {
                return users.optJSONObject(i).optString("token");
            }
        }
        return null;
    }

    /** Every URI requested so far, in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The statistics and ad ping URIs requested so far, in order. */
    public List<String> pings() {
        synchronized (requests) {
            return new ArrayList<>(pings);
        }
    }

    /** The bytes uploaded under the given name, or null. */
    public byte[] upload(String name) {
        return uploads.get(name);
    }

    /** Sets the status the upload endpoint answers from now on; only 201 stores the upload. */
    public void setUploadStatus(int status) {
        uploadStatus = status;
    }

    /** Runs the service: args[0] the port (0 = ephemeral), args[1] the catalog. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File catalog = new File(args.length > 1 ? args[1] : "stubs/catalog.json");
        System.out.println(start(catalog, port).port());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                String header = ex.getRequestHeaders().getFirst("Host");
                host = header == null ? "" : header.replaceFirst(":\\d+$", "");
            }
            String full = uri.getHost() != null ? uri.toString() : "http://" + host + uri;
            synchronized (requests) {
                requests.add(full);
            }
            route(ex, host.toLowerCase(Locale.ROOT), uri.getPath(), query(uri.getRawQuery()), full);
        } catch (JSONException | RuntimeException e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String host, String path, Map<String, String> q, String full)
            throws IOException, JSONException {
        boolean adHost = host.equals("ads.youtube.com");
        boolean statsHost = host.equals("video.google.com") || host.equals("s2.youtube.com");
        JSONObject video = videos.get(String.valueOf(q.get("video_id")));
        // Ad and statistics pings are only recorded and answered with 204 and no body. Nothing is
        // counted, and no later answer changes because of them.
        if (adHost && path.equals("/ping") || statsHost && path.equals("/s")) {
            synchronized (requests) {
                pings.add(full);
            }
            ex.sendResponseHeaders(204, -1);
        } else if (adHost && path.equals("/vast") && ads.has(String.valueOf(q.get("ad")))) {
            vast(ex, q.get("ad"));
        } else if (adHost && path.equals("/adtag") && video != null) {
            String ad = video.optString("ad", null);
            JSONArray countries = video.optJSONArray("monetizedCountries");
            JSONObject answer = new JSONObject();
            if (ad != null && ads.has(ad) && countries != null && countries.length() > 0) {
                answer.put("vast", "http://ads.youtube.com/vast?ad=" + ad);
            }
            json(ex, answer);
        } else if (host.equals("www.youtube.com") && path.equals("/get_video_info") && video != null) {
            streams(ex, video);
        } else if (host.equals("uploads.gdata.youtube.com") && path.startsWith(UPLOADS)) {
            upload(ex, path.substring(UPLOADS.length()));
        } else if (host.equals("gdata.youtube.com") && path.startsWith(FEEDS)) {
            feeds(ex, path.substring(FEEDS.length()).split("/"), q, full);
        } else {
            ex.sendResponseHeaders(404, -1);
        }
    }

    /** The gdata feeds; p is the path after /feeds/api/ split at slashes. */
    private void feeds(HttpExchange ex, String[] p, Map<String, String> q, String full)
            throws IOException, JSONException {
        String kind = p[0];
        String sub = p.length == 3 ? p[2] : "";
        JSONObject video = p.length > 1 ? videos.get(p[1]) : null;
        if (kind.equals("videos") && p.length == 1) {
            // Search looks only at titles. It keeps a video when every whitespace-separated term
            // appears in its title, ignoring case, and returns matches in catalog order with no
            // relevance ranking as real search has.
            String[] terms = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT).split("\\s+");
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject v : videos.values()) {
                String title = v.getString("title").toLowerCase(Locale.ROOT);
                if (Arrays.stream(terms).allMatch(title::contains)) {
                    found.add(v);
                }
            }
            feed(ex, found, q, full);
        } else if (kind.equals("videos") && video != null && p.length == 2) {
            json(ex, new JSONObject().put("entry", entry(video)));
        } else if (kind.equals("videos") && video != null && sub.equals("related")) {
            feed(ex, byIds(video.optJSONArray("related")), q, full);
        } else if (kind.equals("videos") && video != null && sub.equals("captions")) {
            JSONArray ids = video.optJSONArray("captions");
            JSONArray entries = new JSONArray();
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject t = tracks.getJSONObject(ids.getString(i));
                entries.put(new JSONObject().put("lang", t.getString("lang")).put("title", t.getString("title"))
                        .put("uri", GDATA + "captiondata/" + ids.getString(i) + "?v=2&alt=json"));
            }
            json(ex, new JSONObject().put("feed", new JSONObject().put("entry", entries)));
        } else if (kind.equals("captiondata") && p.length == 2 && tracks.has(p[1])) {
            JSONObject t = tracks.getJSONObject(p[1]);
            if (t.optBoolean("broken")) {
                ex.sendResponseHeaders(500, -1);
            } else {
                json(ex, new JSONObject().put("captions", t.getJSONArray("lines")));
            }
        } else if (kind.equals("playlists") && p.length == 2 && playlists.containsKey(p[1])) {
            JSONObject list = playlists.get(p[1]);
            JSONObject user = user(ex);
            String account = list.optString("account", null);
            if (account != null && (user == null || !account.equals(user.getString("account")))) {
                ex.sendResponseHeaders(401, -1);
            } else {
                feed(ex, byIds(list.optJSONArray("videos")), q, full);
            }
        } else if (kind.equals("users") && p.length == 2 && p[1].equals("default")) {
            JSONObject user = user(ex);
            if (user == null) {
                ex.sendResponseHeaders(401, -1);
            } else {
                json(ex, new JSONObject().put("entry", new JSONObject()
                        .put("username", user.getString("username")).put("age", user.getInt("age"))));
            }
        } else if (kind.equals("users") && sub.equals("branding") && branding.has(p[1])) {
            JSONObject b = branding.getJSONObject(p[1]);
            JSONObject entry = new JSONObject().put("showPlayerLogo", b.optBoolean("showPlayerLogo"));
            if (b.has("featuredPlaylist")) {
                entry.put("featuredPlaylist", GDATA + "playlists/" + b.getString("featuredPlaylist"));
            }
            json(ex, new JSONObject().put("entry", entry));
        } else {
            ex.sendResponseHeaders(404, -1);
        }
    }

    /** Answers one page of items, with a next link when more items follow. */
    private void feed(HttpExchange ex, List<JSONObject> items, Map<String, String> q, String full)
            throws IOException, JSONException {
        int start = Math.max(1, number(q.get("start-index"), 1));
        int max = Math.max(1, number(q.get("max-results"), 10));
        JSONArray entries = new JSONArray();
        for (int i = start - 1; i < items.size() && i < start - 1 + max; i++) {
            entries.put(entry(items.get(i)));
        }
        JSONObject feed = new JSONObject().put("totalResults", items.size()).put("startIndex", start);
        if (start - 1 + max < items.size()) {
            String next = full.replaceFirst("([?&])start-index=[^&]*", "$1start-index=" + (start + max));
            if (next.equals(full)) {
                next = full + (full.contains("?") ? "&" : "?") + "start-index=" + (start + max);
            }
            feed.put("next", next);
        }
        json(ex, new JSONObject().put("feed", feed.put("entry", entries)));
    }

    private void streams(HttpExchange ex, JSONObject v) throws IOException, JSONException {
        String streams = v.optString("streams");
        if (streams.equals("broken")) {
            ex.sendResponseHeaders(500, -1);
        } else if (streams.equals("none") || !state(v).equals("PLAYABLE")) {
            json(ex, new JSONObject());
        } else {
            String uri = "http://v1.cache.youtube.com/videoplayback?id=" + v.getString("id") + "&itag=";
            json(ex, new JSONObject()
                    .put("hi", new JSONObject().put("uri", uri + 22).put("quality", "HIGH"))
                    .put("lo", new JSONObject().put("uri", uri + 18).put("quality", "LOW"))
                    .put("supportsQualityToggle", true));
        }
    }

    private void vast(HttpExchange ex, String id) throws IOException, JSONException {
        JSONObject ad = ads.getJSONObject(id);
        JSONObject video = videos.get(ad.optString("video"));
        String media = video != null ? "http://www.youtube.com/watch?v=" + video.getString("id")
                : "http://ads.youtube.com/media/" + id + ".mp4";
        int secs = video != null ? video.getInt("duration") : ad.optInt("duration", 15);
        String duration = String.format(Locale.ROOT, "%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
        String ping = "http://ads.youtube.com/ping?ad=" + id + "&event=";
        String xml = String.format(VAST, xml(id), xml(ad.optString("title")), xml(ping), duration,
                xml(ad.optString("clickthrough")), xml(media));
        send(ex, 200, "text/xml; charset=utf-8", xml);
    }

    private void upload(HttpExchange ex, String name) throws IOException, JSONException {
        String method = ex.getRequestMethod();
        byte[] body = ex.getRequestBody().readAllBytes();
        int status = uploadStatus;
        if (!method.equals("PUT") && !method.equals("POST")) {
            ex.sendResponseHeaders(405, -1);
        } else if (name.isEmpty()) {
            ex.sendResponseHeaders(404, -1);
        } else if (status != 201) {
            // The upload status comes from setUploadStatus, not from the request. Any value other
            // than 201 is sent back as is and nothing is stored.
            ex.sendResponseHeaders(status, -1);
        } else {
            // Uploads are kept only in this process's memory, keyed by the last path part. A
            // second upload under the same name replaces the first.
            uploads.put(name, body);
            JSONObject entry = new JSONObject().put("name", name).put("size", body.length);
            send(ex, 201, "application/json; charset=utf-8", new JSONObject().put("entry", entry).toString());
        }
    }

    /** The user whose token is in the Authorization header, or null. */
    private JSONObject user(HttpExchange ex) throws JSONException {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String prefix = "GoogleLogin auth=";
        // Tokens are checked only against the catalog's users list. They never expire and are
        // never refreshed, unlike real sign-in tokens.
        for (int i = 0; header != null && header.startsWith(prefix) && i < users.length(); i++) {
            if (users.getJSONObject(i).getString("token").equals(header.substring(prefix.length()).trim())) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /** The wire form of a catalog video. */
    private static JSONObject entry(JSONObject v) throws JSONException {
        JSONArray countries = v.optJSONArray("monetizedCountries");
        return new JSONObject()
                .put("id", v.getString("id"))
                .put("title", v.getString("title"))
                .put("owner", v.getString("owner"))
                .put("duration", v.getInt("duration"))
                .put("claimed", v.optBoolean("claimed"))
                .put("is3d", v.optBoolean("is3d"))
                .put("adult", v.optBoolean("adult"))
                .put("state", state(v))
                .put("monetizedCountries", countries != null ? countries : new JSONArray())
                .put("movie", v.optBoolean("movie"))
                .put("partner", v.optBoolean("partner"));
    }

    /** The video's state, PLAYABLE unless the catalog says otherwise. */
    private static String state(JSONObject v) {
        return v.optString("state", "PLAYABLE");
    }

    private List<JSONObject> byIds(JSONArray ids) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (videos.containsKey(ids.getString(i))) {
                list.add(videos.get(ids.getString(i)));
            }
        }
        return list;
    }

    private static void byId(JSONArray list, Map<String, JSONObject> map) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            map.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static int number(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void json(HttpExchange ex, JSONObject body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body.toString());
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
