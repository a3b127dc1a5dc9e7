/*
 * Stand-in for the remote video, ads and upload service. The app reaches it as its HTTP proxy, so
 * every request line carries the absolute service URI; answers are computed from a JSON catalog
 * (stubs/catalog.json) in the wire format of notes/wire.md.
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
    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";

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
        JSONArray list = catalog.getJSONArray("videos");
        for (int i = 0; i < list.length(); i++) {
            videos.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        }
        list = catalog.optJSONArray("playlists");
        for (int i = 0; list != null && i < list.length(); i++) {
            playlists.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        }
        tracks = obj(catalog, "tracks");
        ads = obj(catalog, "ads");
        branding = obj(catalog, "branding");
        users = catalog.optJSONArray("users") != null ? catalog.getJSONArray("users") : new JSONArray();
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
            send(ex, 500, TEXT, e.toString());
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String host, String path, Map<String, String> q, String full)
            throws IOException, JSONException {
        boolean adHost = host.equals("ads.youtube.com");
        boolean statsHost = host.equals("video.google.com") || host.equals("s2.youtube.com");
        if (adHost && path.equals("/ping") || statsHost && path.equals("/s")) {
            synchronized (requests) {
                pings.add(full);
            }
            send(ex, 204, null, null);
        } else if (adHost && path.equals("/adtag")) {
            adTag(ex, q.get("video_id"));
        } else if (adHost && path.equals("/vast")) {
            vast(ex, q.get("ad"));
        } else if (host.equals("www.youtube.com") && path.equals("/get_video_info")) {
            streams(ex, q.get("video_id"));
        } else if (host.equals("uploads.gdata.youtube.com") && path.startsWith(UPLOADS)) {
            upload(ex, path.substring(UPLOADS.length()));
        } else if (host.equals("gdata.youtube.com") && path.startsWith(FEEDS)) {
            feeds(ex, path.substring(FEEDS.length()).split("/"), q, full);
        } else {
            send(ex, 404, TEXT, "Unknown " + full);
        }
    }

    /** The gdata feeds; p is the path after /feeds/api/ split at slashes. */
    private void feeds(HttpExchange ex, String[] p, Map<String, String> q, String full)
            throws IOException, JSONException {
        String kind = p[0];
        JSONObject video = p.length > 1 ? videos.get(p[1]) : null;
        if (kind.equals("videos") && p.length == 1) {
            String[] terms = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT).split("\\s+");
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject v : videos.values()) {
                String title = v.getString("title").toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String term : terms) {
                    all &= title.contains(term);
                }
                if (all) {
                    found.add(v);
                }
            }
            feed(ex, found, q, full);
        } else if (kind.equals("videos") && video != null && p.length == 2) {
            json(ex, 200, new JSONObject().put("entry", entry(video)));
        } else if (kind.equals("videos") && video != null && p.length == 3 && p[2].equals("related")) {
            feed(ex, byIds(video.optJSONArray("related")), q, full);
        } else if (kind.equals("videos") && video != null && p.length == 3 && p[2].equals("captions")) {
            JSONArray ids = video.optJSONArray("captions");
            JSONArray entries = new JSONArray();
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject t = tracks.getJSONObject(ids.getString(i));
                entries.put(new JSONObject().put("lang", t.getString("lang")).put("title", t.getString("title"))
                        .put("uri", GDATA + "captiondata/" + ids.getString(i) + "?v=2&alt=json"));
            }
            json(ex, 200, new JSONObject().put("feed", new JSONObject().put("entry", entries)));
        } else if (kind.equals("captiondata") && p.length == 2 && tracks.has(p[1])) {
            JSONObject t = tracks.getJSONObject(p[1]);
            if (t.optBoolean("broken")) {
                send(ex, 500, TEXT, "Track " + p[1] + " failed");
            } else {
                json(ex, 200, new JSONObject().put("captions", t.getJSONArray("lines")));
            }
        } else if (kind.equals("playlists") && p.length == 2 && playlists.containsKey(p[1])) {
            JSONObject list = playlists.get(p[1]);
            JSONObject user = user(ex);
            String account = list.optString("account", null);
            if (account != null && (user == null || !account.equals(user.getString("account")))) {
                send(ex, 401, TEXT, "Playlist " + p[1] + " needs its owner's token");
            } else {
                feed(ex, byIds(list.optJSONArray("videos")), q, full);
            }
        } else if (kind.equals("users") && p.length == 2 && p[1].equals("default")) {
            JSONObject user = user(ex);
            if (user == null) {
                send(ex, 401, TEXT, "Missing or wrong token");
            } else {
                json(ex, 200, new JSONObject().put("entry", new JSONObject()
                        .put("username", user.getString("username")).put("age", user.getInt("age"))));
            }
        } else if (kind.equals("users") && p.length == 3 && p[2].equals("branding") && branding.has(p[1])) {
            JSONObject b = branding.getJSONObject(p[1]);
            JSONObject entry = new JSONObject().put("showPlayerLogo", b.optBoolean("showPlayerLogo"));
            if (b.has("featuredPlaylist")) {
                entry.put("featuredPlaylist", GDATA + "playlists/" + b.getString("featuredPlaylist"));
            }
            json(ex, 200, new JSONObject().put("entry", entry));
        } else {
            send(ex, 404, TEXT, "Unknown " + full);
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
        json(ex, 200, new JSONObject().put("feed", feed.put("entry", entries)));
    }

    private void streams(HttpExchange ex, String id) throws IOException, JSONException {
        JSONObject v = id == null ? null : videos.get(id);
        if (v == null) {
            send(ex, 404, TEXT, "Unknown video " + id);
        } else if (v.optString("streams").equals("broken")) {
            send(ex, 500, TEXT, "Streams of " + id + " failed");
        } else if (v.optString("streams").equals("none") || !state(v).equals("PLAYABLE")) {
            json(ex, 200, new JSONObject());
        } else {
            String uri = "http://v1.cache.youtube.com/videoplayback?id=" + id + "&itag=";
            json(ex, 200, new JSONObject()
                    .put("hi", new JSONObject().put("uri", uri + 22).put("quality", "HIGH"))
                    .put("lo", new JSONObject().put("uri", uri + 18).put("quality", "LOW"))
                    .put("supportsQualityToggle", true));
        }
    }

    private void adTag(HttpExchange ex, String id) throws IOException, JSONException {
        JSONObject v = id == null ? null : videos.get(id);
        if (v == null) {
            send(ex, 404, TEXT, "Unknown video " + id);
            return;
        }
        String ad = v.optString("ad", null);
        JSONArray countries = v.optJSONArray("monetizedCountries");
        JSONObject answer = new JSONObject();
        if (ad != null && ads.has(ad) && countries != null && countries.length() > 0) {
            answer.put("vast", "http://ads.youtube.com/vast?ad=" + ad);
        }
        json(ex, 200, answer);
    }

    private void vast(HttpExchange ex, String id) throws IOException, JSONException {
        JSONObject ad = id == null ? null : ads.optJSONObject(id);
        if (ad == null) {
            send(ex, 404, TEXT, "Unknown ad " + id);
            return;
        }
        JSONObject video = videos.get(ad.optString("video"));
        String media = video != null ? "http://www.youtube.com/watch?v=" + video.getString("id")
                : "http://ads.youtube.com/media/" + id + ".mp4";
        int secs = video != null ? video.getInt("duration") : ad.optInt("duration", 15);
        String ping = "http://ads.youtube.com/ping?ad=" + id + "&event=";
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        x.append("<VAST version=\"2.0\"><Ad id=\"").append(xml(id)).append("\"><InLine>")
                .append("<AdSystem>standin</AdSystem><AdTitle>").append(xml(ad.optString("title"))).append("</AdTitle>")
                .append("<Impression>").append(xml(ping + "impression")).append("</Impression>")
                .append("<Creatives><Creative><Linear><Duration>")
                .append(String.format(Locale.ROOT, "%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60))
                .append("</Duration><TrackingEvents>");
        for (String event : new String[] {"firstQuartile", "midpoint", "thirdQuartile", "complete", "close"}) {
            x.append("<Tracking event=\"").append(event).append("\">").append(xml(ping + event)).append("</Tracking>");
        }
        x.append("</TrackingEvents><VideoClicks><ClickThrough>").append(xml(ad.optString("clickthrough")))
                .append("</ClickThrough><ClickTracking>").append(xml(ping + "clickthrough"))
                .append("</ClickTracking></VideoClicks><MediaFiles>")
                .append("<MediaFile delivery=\"progressive\" type=\"video/mp4\">").append(xml(media))
                .append("</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>\n");
        send(ex, 200, "text/xml; charset=utf-8", x.toString());
    }

    private void upload(HttpExchange ex, String name) throws IOException, JSONException {
        String method = ex.getRequestMethod();
        byte[] body = ex.getRequestBody().readAllBytes();
        int status = uploadStatus;
        if (!method.equals("PUT") && !method.equals("POST")) {
            send(ex, 405, TEXT, "Upload needs PUT or POST");
        } else if (name.isEmpty()) {
            send(ex, 404, TEXT, "Upload needs a name");
        } else if (status != 201) {
            send(ex, status, TEXT, "Upload refused with " + status);
        } else {
            uploads.put(name, body);
            json(ex, 201, new JSONObject().put("entry",
                    new JSONObject().put("name", name).put("size", body.length)));
        }
    }

    /** The user whose token is in the Authorization header, or null. */
    private JSONObject user(HttpExchange ex) throws JSONException {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String prefix = "GoogleLogin auth=";
        if (header == null || !header.startsWith(prefix)) {
            return null;
        }
        String token = header.substring(prefix.length()).trim();
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("token").equals(token)) {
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

    private static JSONObject obj(JSONObject catalog, String name) {
        JSONObject o = catalog.optJSONObject(name);
        return o != null ? o : new JSONObject();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            map.put(decode(key), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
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

    private static void json(HttpExchange ex, int status, JSONObject body) throws IOException {
        send(ex, status, JSON, body.toString());
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
