package com.google.androzd.youtube.core.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.google.androzd.youtube.TestSupport;
import com.google.androzd.youtube.app.Requesters;
import com.google.androzd.youtube.app.YouTubeApplication;
import com.google.androzd.youtube.core.model.Video;
import com.google.androzd.youtube.standin.StandInService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SubtitleHelperTest {
    private final Map<String, Object> controls = new HashMap<>();
    private SubtitleOverlay overlay;
    private SubtitleHelper helper;

    private static Video video(String id) {
        return new Video(id, "", "", 0, false, false, false, Video.State.PLAYABLE, false, false,
                Collections.emptySet());
    }

    /** The caption shown at the time, or null when none is. */
    private String captionAt(int ms) {
        overlay.handleMessage(Message.obtain(null, 5, ms, 0));
        TextView text = (TextView) overlay.getChildAt(0);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private void init(String videoId) {
        controls.clear();
        helper.init(video(videoId));
        TestSupport.await("caption tracks of " + videoId, () -> controls.get("calls").equals(3));
    }

    @Test
    public void captionsGoOnAndOffAndOnlyWhenTheyLoad() throws Exception {
        StandInService service = TestSupport.startService();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Requesters requesters = ((YouTubeApplication) activity.getApplication()).getRequesters();
        overlay = new SubtitleOverlay(activity, new YouTubePlayer(activity));
        // Records each controller call's last argument, and the number of calls.
        ControllerOverlay controller = (ControllerOverlay) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {ControllerOverlay.class},
                (proxy, method, args) -> {
                    controls.put(method.getName(), args[0]);
                    controls.merge("calls", 1, (a, b) -> (Integer) a + 1);
                    return null;
                });
        helper = new SubtitleHelper(activity, activity.getSharedPreferences("youtube", 0), overlay,
                controller, requesters.getSubtitleTracksRequester(),
                requesters.getSubtitleRequester());

        init("v12");
        assertEquals(false, controls.get("setShowCC"));
        init("v1");
        assertEquals(true, controls.get("setShowCC"));
        helper.onButtonClick("v1");
        TestSupport.await("captions on", () -> controls.get("setCC") == Boolean.TRUE);
        assertNull(captionAt(999));
        assertEquals("Welcome to the lesson", captionAt(1000));
        assertNull(captionAt(3000));
        assertEquals("Now strum all strings", captionAt(11999));
        assertNull(captionAt(12000));
        helper.onButtonClick("v1");
        assertEquals(false, controls.get("setCC"));
        assertNull(captionAt(1000));

        // The German track of v2 is broken: captions stay off.
        init("v2");
        helper.onButtonClick("v2");
        TestSupport.await("caption request", () -> service.requests().toString().contains("c2?"));
        Thread.sleep(300);
        TestSupport.await("settled", () -> true);
        assertEquals(false, controls.get("setCC"));
        assertNull(overlay.getSubtitle());
        service.stop();
    }
}
