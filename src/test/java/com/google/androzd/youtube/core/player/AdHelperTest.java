/*
 * Runs AdHelper against the local service that TestSupport starts, using the application's own
 * requesters and a clock that returns the now field, so ad spacing is tested by moving time by
 * hand. request() turns the callback into a blocking answer: the ad itself, "no ad" for a null
 * response, or the error's simple class name. The tests check that a VAST ad carries its tracking
 * and media URIs, that an ad pointing at a video is given that video's stream in the preferred
 * quality, and that no ad is fetched until AD_SPACING_MS after one ends.
 */
package com.google.androzd.youtube.core.player;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.google.androzd.youtube.TestSupport;
import com.google.androzd.youtube.app.Requesters;
import com.google.androzd.youtube.app.YouTubeApplication;
import com.google.androzd.youtube.core.async.Callback;
import com.google.androzd.youtube.core.model.VastAd;
import com.google.androzd.youtube.core.utils.SystemClock;
import com.google.androzd.youtube.standin.StandInService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {
    private StandInService service;
    private AdHelper helper;
    /**
     * Fake time in milliseconds; tests move it forward directly.
     */
    private long now = 1000000000L;

    @Before
    public void setUp() throws Exception {
        service = TestSupport.startService();
        YouTubeApplication application = (YouTubeApplication) RuntimeEnvironment.getApplication();
        Requesters requesters = application.getRequesters();
        // The helper reads now on every call, so changing the field moves its clock.
        helper = new AdHelper(new SystemClock() {
            public long currentTimeMillis() {
                return now;
            }
        }, application.getSharedPreferences("youtube", 0), requesters.getAdTagRequester(),
                requesters.getVastAdRequester(), requesters.getVideoRequester(),
                requesters.getStreamsRequester());
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /** The ad for the video, or the error's class name. */
    private Object request(String videoId) throws Exception {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        helper.request(videoId, new Callback<String, VastAd>() {
            public void onResponse(String request, VastAd ad) {
                // A null ad is turned into "no ad", since the future is completed with a value for
                // every answer.
                answer.complete(ad != null ? ad : "no ad");
            }

            public void onError(String request, Exception exception) {
                answer.complete(exception.getClass().getSimpleName());
            }
        });
        // The ten-second bound makes a callback that never comes fail the test with a
        // TimeoutException instead of hanging it.
        return answer.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void vastAdCarriesEveryTrackingEvent() throws Exception {
        VastAd ad = (VastAd) request("v3");
        String ping = "http://ads.youtube.com/ping?ad=a1&event=";
        Uri[] uris = {ad.impressionUri, ad.firstQuartilePingUri, ad.midpointPingUri,
                ad.thirdQuartilePingUri, ad.completePingUri, ad.closePingUri,
                ad.clickthroughPingUri};
        String[] events = {"impression", "firstQuartile", "midpoint", "thirdQuartile", "complete",
                "close", "clickthrough"};
        // uris[i] pairs with events[i]: each tracking URI is the shared ping prefix followed by
        // its event name.
        for (int i = 0; i < events.length; i++) {
            assertEquals(ping + events[i], uris[i].toString());
        }
        assertEquals("http://ads.youtube.com/media/a1.mp4", ad.streamUri.toString());
        assertEquals("http://www.example.com/sale", ad.clickthroughUri.toString());
        assertEquals("no ad", request("v1"));
        // v1 has no ad, while an unknown video id ends in an HttpResponseException.
        assertEquals("HttpResponseException", request("unknown"));
    }

    @Test
    public void videoAdIsResolvedToItsStreamAndAdsAreSpacedOut() throws Exception {
        String stream = "http://v1.cache.youtube.com/videoplayback?id=v15&itag=";
        helper.setPreferHQ(true);
        // The ad for v4 is played from v15's stream, with itag 22 when preferHQ is on and 18 when
        // it is off.
        assertEquals(stream + 22, ((VastAd) request("v4")).streamUri.toString());
        helper.setPreferHQ(false);
        assertEquals(stream + 18, ((VastAd) request("v4")).streamUri.toString());
        helper.onAdEnded();
        // If the ad ended at time T, a request at T + AD_SPACING_MS − 1 gets no ad, and one at T +
        // AD_SPACING_MS gets one.
        now += AdHelper.AD_SPACING_MS - 1;
        int asked = service.requests().size();
        assertEquals("no ad", request("v4"));
        // The request count does not change, so the helper answers "no ad" without any network
        // call.
        assertEquals(asked, service.requests().size());
        now += 1;
        assertEquals(stream + 18, ((VastAd) request("v4")).streamUri.toString());
    }
}
