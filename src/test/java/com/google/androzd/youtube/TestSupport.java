package com.google.androzd.youtube;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.androzd.youtube.standin.StandInService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.function.BooleanSupplier;

/**
 * Test plumbing: the stand-in service as the app's proxy, media durations for Robolectric's
 * MediaPlayer, and waiting for asynchronous results on the main looper.
 */
public final class TestSupport {
    private static final File CATALOG = new File("stubs/catalog.json");

    private TestSupport() {
    }

    /** Starts the stand-in service, makes it the app's HTTP proxy and registers the media. */
    public static StandInService startService() throws Exception {
        StandInService service = StandInService.start(CATALOG);
        service.useAsProxy();
        registerMedia();
        return service;
    }

    /** Gives every catalog stream and direct ad medium its duration. */
    public static void registerMedia() throws Exception {
        JSONObject catalog = new JSONObject(new String(Files.readAllBytes(CATALOG.toPath()), "UTF-8"));
        JSONArray videos = catalog.getJSONArray("videos");
        for (int i = 0; i < videos.length(); i++) {
            JSONObject video = videos.getJSONObject(i);
            // Both itags, 18 and 22, get media, so a test can switch quality on any catalog video.
            for (String itag : new String[] {"18", "22"}) {
                media("http://v1.cache.youtube.com/videoplayback?id=" + video.getString("id")
                        + "&itag=" + itag, video.getInt("duration"));
            }
        }
        JSONObject ads = catalog.getJSONObject("ads");
        for (Iterator<String> ids = ads.keys(); ids.hasNext();) {
            String id = ids.next();
            // optInt gives 0 for an ad without a duration, and such an ad gets no direct medium.
            int duration = ads.getJSONObject(id).optInt("duration");
            if (duration > 0) {
                media("http://ads.youtube.com/media/" + id + ".mp4", duration);
            }
        }
    }

    private static void media(String uri, int seconds) {
        // Robolectric takes milliseconds, so a 212 s video becomes 212000. The second argument is
        // a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri),
                new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Pending main-looper messages run before every check, so results posted there are
            // visible to the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so one met at the last moment still
            // passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // A real sleep lets work on other threads, such as the service's responses,
                // arrive.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
