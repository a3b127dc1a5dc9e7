/*
 * Feeds Tracker messages straight into handleMessage. An Analytics subclass keeps only the action
 * of each event, and a pinger lambda records each URI instead of sending it. send() builds a
 * Message from a what code, arg1 and an object. The codes used here are 1, 5 and 8, and their
 * effects are read only through the pings and events they cause. pinged() drains the recorded
 * pings into a short string, so each check sees only what came since the last one.
 */
package com.google.androzd.youtube.core.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Message;

import com.google.androzd.youtube.core.Analytics;
import com.google.androzd.youtube.core.model.Stream;
import com.google.androzd.youtube.core.model.VastAd;
import com.google.androzd.youtube.core.model.Video;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    private final List<String> pings = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    /**
     * The pinger ignores its callback, so no ping ever gets an answer.
     */
    private final Tracker tracker = new Tracker(RuntimeEnvironment.getApplication(),
            new Analytics() {
                protected void record(String category, String action, String label, int value) {
                    events.add(action);
                }
            }, (uri, callback) -> pings.add(uri.toString()));

    /**
     * Same id and a length of 201 each time; only the claimed flag differs.
     */
    private static Video video(boolean claimed) {
        return new Video("v8", "", "", 201, claimed, false, false, Video.State.PLAYABLE, false,
                false, Collections.emptySet());
    }

    private void send(int what, int arg1, Object obj) {
        tracker.handleMessage(Message.obtain(null, what, arg1, 0, obj));
    }

    /** Pings since the last call, with the cvss pings shortened to their point. */
    private String pinged() {
        StringBuilder all = new StringBuilder();
        for (String ping : pings) {
            Uri uri = Uri.parse(ping);
            // ctp wins over fmt; a ping with neither is kept whole, so "...&ctp=2" reads as
            // "ctp2".
            all.append(uri.getQueryParameter("ctp") != null ? "ctp" + uri.getQueryParameter("ctp")
                    : uri.getQueryParameter("fmt") != null ? "fmt" + uri.getQueryParameter("fmt")
                    : ping).append(' ');
        }
        pings.clear();
        return all.toString().trim();
    }

    @Test
    public void quartilesArePingedOnceEachAndSkippedOnesAreDropped() {
        // The expected values match position × 4 ÷ length, truncated: 2499 gives 0, 2500 gives 1,
        // 9999 gives 3. A length of 0 gives 0 instead of a division by zero.
        assertEquals(0, Tracker.safeGetQuartile(2499, 10000));
        assertEquals(1, Tracker.safeGetQuartile(2500, 10000));
        assertEquals(3, Tracker.safeGetQuartile(9999, 10000));
        assertEquals(0, Tracker.safeGetQuartile(5000, 0));
        VastAd.Builder ad = new VastAd.Builder();
        ad.streamUri = Uri.parse("http://ads/media.mp4");
        ad.impressionUri = Uri.parse("i");
        ad.firstQuartilePingUri = Uri.parse("q1");
        ad.midpointPingUri = Uri.parse("q2");
        ad.thirdQuartilePingUri = Uri.parse("q3");
        ad.completePingUri = Uri.parse("done");
        // This ad has no close or clickthrough URI.
        tracker.doReset(video(false), ad.build(), Stream.Quality.UNKNOWN);
        send(1, 0, null);
        send(5, 1000, 10000);
        assertEquals("i", pinged());
        send(5, 3000, 10000);
        send(5, 4000, 10000);
        // 3000 of 10000 is the first quartile; 4000 is still in it, so q1 is sent only once.
        assertEquals("q1", pinged());
        // A seek past the midpoint and third quartile pings only the latest one.
        send(5, 8000, 10000);
        send(5, 9000, 10000);
        send(8, 0, null);
        assertEquals("q3 done", pinged());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void claimedVideoPingsStatsAndPlaybackPoints() {
        tracker.doReset(video(true), null, Stream.Quality.LOW);
        tracker.trackVideoInit();
        tracker.trackVideoPrepare(Uri.parse("http://v1.cache.youtube.com/videoplayback?id=v8&itag=18"));
        send(1, 0, null);
        for (int ms : new int[] {0, 10000, 20000, 25000, 30000, 40000}) {
            send(5, ms, null);
        }
        send(8, 0, null);
        send(5, 0, null);
        assertTrue(pings.get(0), pings.get(0).matches(".*&rt=\\d+\\.\\d&.*"));
        // The second ping's plid is 16 characters of letters, digits, underscores or hyphens.
        assertTrue(pings.get(1), Uri.parse(pings.get(1)).getQueryParameter("plid").matches("[\\w-]{16}"));
        // The six positions give the format ping and three point pings; position 0 after the code
        // 8 message gives another ctp1.
        assertEquals("fmt18 ctp1 ctp2 ctp3 ctp1", pinged());
        // Only PlayStarted and PlayEnded reach analytics.
        assertEquals("[PlayStarted, PlayEnded]", events.toString());
        // The format comes from an itag in the path first; an unknown itag gives none.
        tracker.doReset(video(false), null, Stream.Quality.HIGH);
        // The itag in the path, 22, wins over the 18 in the query.
        tracker.trackVideoPrepare(Uri.parse("http://host/videoplayback/itag/22/id/v8?itag=18"));
        send(1, 0, null);
        tracker.trackVideoPrepare(Uri.parse("http://host/videoplayback?itag=99"));
        send(1, 0, null);
        // The ping for itag 99 has no fmt or ctp, so it is compared whole against itself.
        assertEquals("fmt22 " + pings.get(1), pinged());
    }
}
