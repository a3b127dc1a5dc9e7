/*
 * Robolectric tests of the tablet WatchActivity with a StandInService; each opens the activity and
 * drives its WatchController's player. The choreographer is paused and the clock moves only in 15
 * ms steps, so frames, animations and media time advance only when the test says. Helpers open a
 * video, reach the overlay's children by fixed index, send touches and keys, and wait for
 * conditions. awaitPlaying also depends on the playback pings the service records.
 */
package com.google.androzd.youtube.app.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.androzd.youtube.R;
import com.google.androzd.youtube.TestSupport;
import com.google.androzd.youtube.core.player.BrandingOverlay;
import com.google.androzd.youtube.core.player.DefaultControllerOverlay;
import com.google.androzd.youtube.core.player.TimeBar;
import com.google.androzd.youtube.standin.StandInService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The tablet's watch screen with the stand-in service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class WatchActivityTest {
    /** The overlay's children, in the order it adds them. */
    static final int TIME_BAR = 0, REPLAY = 2, CONTINUE = 3, HQ = 4, FULLSCREEN = 6, ERROR = 8,
            NEXT = 9, PREVIOUS = 10;

    /**
     * One frame's length in ms; idle and await move the clock in steps of this size.
     */
    static final int FRAME = 15;

    /**
     * Static so that static helpers such as awaitPlaying can read its pings; start() replaces it
     * before each test and stopService stops it after.
     */
    static StandInService service;

    @Before
    public void setUp() throws Exception {
        start();
    }

    /** Frames only when the test moves the clock, so that only the test moves the media's time. */
    static void start() throws Exception {
        ShadowChoreographer.setPaused(true);
        service = TestSupport.startService();
    }

    @After
    public void stopService() {
        service.stop();
    }

    static ActivityController<WatchActivity> open(Intent intent) {
        // setup takes the activity through create, start, resume and visible, so the controller
        // and its player exist on return.
        return Robolectric.buildActivity(WatchActivity.class, intent).setup();
    }

    static WatchController watch(String videoId) {
        return open(WatchActivity.createIntent(RuntimeEnvironment.getApplication(), videoId)).get()
                .controller;
    }

    static WatchActivity activity(WatchController c) {
        return (WatchActivity) c.player.getContext();
    }

    /** Over the surface: the logo, captions, these controls, the ad bar. */
    static DefaultControllerOverlay overlay(WatchController c) {
        return (DefaultControllerOverlay) c.player.getChildAt(3);
    }

    static View control(WatchController c, int index) {
        // Indexes are the constants above; for example ERROR is child 8 of the overlay.
        return overlay(c).getChildAt(index);
    }

    static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /** The overlay's error text, or null when none shows. */
    static String error(WatchController c) {
        TextView error = (TextView) control(c, ERROR);
        // Hidden error text returns null, so the equals checks in await keep waiting until the
        // message shows.
        return shown(error) ? error.getText().toString() : null;
    }

    /**
     * A touch on the overlay from x0 to x1, a frame long; then a pause, as the overlay tells a
     * double tap by the wall clock.
     */
    static void touch(WatchController c, int x0, int x1) {
        press(c, MotionEvent.ACTION_DOWN, x0);
        press(c, MotionEvent.ACTION_UP, x1);
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void press(WatchController c, int action, int x) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, y is fixed at 10 and metaState is 0; only x
        // varies between calls.
        overlay(c).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
        // A frame passes after each event so that the overlay's reaction runs before the next
        // event.
        idle(FRAME);
    }

    static void key(WatchController c, int keyCode) {
        activity(c).onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        idle(FRAME);
    }

    /** Moves the clock a frame at a time: frames run only as the clock passes them. */
    static void idle(int ms) {
        // Rounds up to whole frames: idle(1000) runs 67 steps of 15 ms, 1005 ms in all, and
        // idle(6000) exactly 400 steps.
        for (int t = 0; t < ms; t += FRAME) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME));
        }
    }

    /**
     * Waits with the clock moving a frame per check, so that the traversal each layout request
     * schedules runs and lets the main looper's other messages through.
     */
    static void await(String what, BooleanSupplier condition) {
        TestSupport.await(what, () -> {
            // Each check first moves the clock one frame; TestSupport.await then idles the looper
            // and sleeps 10 ms between checks until its 20 s limit.
            idle(FRAME);
            return condition.getAsBoolean();
        });
    }

    /** Waits until the player plays the stream of the video with that itag. */
    static void awaitPlaying(WatchController c, String videoId, String itag) {
        await("playing", () -> c.player.isPlaying());
        // The "&" after the id keeps "v1" from matching a ping for "v12".
        String stats = "http://video.google.com/s?docid=" + videoId + "&";
        // Playing alone is not enough: the wait ends only when a ping for this video ends with the
        // wanted fmt, so a switch from itag 18 to 22 is observed.
        await(videoId + " played", () -> service.pings().stream()
                .anyMatch(p -> p.startsWith(stats) && p.endsWith("&fmt=" + itag)));
    }

    static String title(WatchController c) {
        // String.valueOf turns a null title into "null" instead of throwing.
        return String.valueOf(activity(c).getActionBar().getTitle());
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void watchesAVideoThenARelatedOne() {
        WatchController c = watch("v1");
        List<Message> messages = new ArrayList<>();
        // The handler runs on the main looper, so messages arrive as the looper is idled.
        c.player.addListener(new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                // Message.obtain copies each message, since Android recycles a message after it is
                // handled.
                messages.add(Message.obtain(msg));
            }
        });
        awaitPlaying(c, "v1", "18");
        // Distinct whats in first-seen order, so a change in the order of the player's events
        // fails here.
        assertEquals(List.of(6, 7, 1, 2, 5), messages.stream().map(m -> m.what).distinct().toList());
        assertTrue(c.player.getKeepScreenOn());
        // 3.5 s of frames is 234 steps or 3510 ms, after which the latest message must be what 5
        // with arg1 of at least 3000 and obj 212000.
        idle(3500);
        Message time = messages.get(messages.size() - 1);
        assertEquals(5, time.what);
        assertTrue(time.arg1 >= 3000);
        assertEquals(212000, time.obj);
        // The branded owner's logo, related videos, then its featured playlist's first page.
        View logo = c.player.getChildAt(1);
        assertTrue(shown(logo) && logo instanceof BrandingOverlay);
        // A click on the logo must start a view intent, which Robolectric records rather than
        // launches.
        logo.performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity(c)).getNextStartedActivity().getAction());
        ListView related = activity(c).findViewById(android.R.id.list);
        await("related pane", () -> related.getCount() == 13);
        assertEquals("Guitar Chords for Beginners", title(related, 0));
        assertEquals("Guitar Cover of a Hit Song", title(related, 9));
        // Row 9 must play v8, whose related list then holds only 2 rows.
        related.performItemClick(null, 9, 0);
        awaitPlaying(c, "v8", "18");
        await("its related videos", () -> related.getCount() == 2);
        related.performItemClick(null, 0, 0);
        awaitPlaying(c, "v12", "18");
        // Each of the two clicks must have logged its source, first Featured and then the related
        // source string.
        assertTrue(logged("analytics UI VideoClicked Featured"));
        assertTrue(logged("analytics UI VideoClicked " + string(R.string.analytics_source_related)));
    }

    private static String title(ListView list, int position) {
        return ((com.google.androzd.youtube.core.model.Video) list.getItemAtPosition(position)).title;
    }

    private static boolean logged(String prefix) {
        // Matches by prefix, so whatever the log message adds after it is ignored.
        return ShadowLog.getLogsForTag("YouTube").stream().anyMatch(l -> l.msg.startsWith(prefix));
    }

    @Test
    public void playerMessagesDriveTheControls() {
        WatchController c = watch("v2");
        awaitPlaying(c, "v2", "18");
        View timeBar = control(c, TIME_BAR);
        assertTrue(shown(timeBar));
        // Robolectric waits out the fade's start offset twice: 2.5 + 2.5 + 0.5 s.
        idle(6000);
        assertFalse(shown(timeBar));
        // Paused by the headset, the controls stay; media play resumes.
        key(c, KeyEvent.KEYCODE_HEADSETHOOK);
        idle(6000);
        // Six seconds after the headset pause, the paused controls must still show and the screen
        // may turn off.
        assertTrue(shown(timeBar) && !c.player.isPlaying() && !c.player.getKeepScreenOn());
        key(c, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(c.player.isPlaying() && c.player.getKeepScreenOn());
        idle(6000);
        // A tap on hidden controls only shows them, the next pauses, another resumes.
        touch(c, 100, 100);
        assertTrue(shown(timeBar) && c.player.isPlaying());
        touch(c, 100, 100);
        // The second tap pauses, releasing keepScreenOn along with playback.
        assertFalse(c.player.isPlaying() || c.player.getKeepScreenOn());
        touch(c, 100, 100);
        assertTrue(c.player.isPlaying());
        // Scrubbing seeks, also when a parent takes the drag over.
        ((TimeBar) timeBar).setTime(152000, 304000, 0);
        // x is the midpoint between the bar's left and right padding, half of the 304000 ms set
        // just above.
        int x = (timeBar.getPaddingLeft() + timeBar.getWidth() - timeBar.getPaddingRight()) / 2;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL}) {
            timeBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, timeBar.getHeight() / 2, 0));
        }
        idle(1000);
        // After only a down and a cancel at that x, the player must be playing at 150000 ms or
        // later, so the cancel still commits the seek.
        assertTrue(c.player.isPlaying() && c.player.getCurrentPosition() >= 150000);
        // Fullscreen by button, back by double tap.
        View relatedPane = activity(c).findViewById(R.id.watch_related);
        control(c, FULLSCREEN).performClick();
        assertTrue(!shown(relatedPane) && !activity(c).getActionBar().isShowing());
        overlay(c).showControls();
        // Four presses with no pause between them, unlike touch's 300 ms sleep, count as a double
        // tap.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP,
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            press(c, action, 100);
        }
        assertTrue(shown(relatedPane) && activity(c).getActionBar().isShowing());
        // The end shows replay, which plays again from the start.
        overlay(c).onScrubbingEnd(304000);
        // Two seconds of frames let playback reach the end before the replay control is checked.
        idle(2000);
        assertTrue(shown(control(c, REPLAY)) && !c.player.getKeepScreenOn());
        control(c, REPLAY).performClick();
        idle(FRAME);
        assertTrue(c.player.isPlaying() && c.player.getCurrentPosition() < 1000);
    }

    @Test
    public void mediaErrorCodesChooseTheMessageAndRetry() {
        String retry = "\n\n" + string(R.string.error_recoverable);
        // Each row holds a video id, the scheduled error's what and extra codes, and the text the
        // overlay must show; rows 0 and 2 end with the recoverable-error suffix.
        Object[][] cases = {{"v2", 1, -1004, string(R.string.error_video) + retry},
                {"v12", 1, -1010, string(R.string.error_unplayable)},
                {"v14", 100, 0, string(R.string.error) + retry}};
        for (Object[] error : cases) {
            // 300 s of media with the error at the 1 s offset replaces what startService
            // registered for that stream.
            ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(300000, 0);
            media.scheduleErrorAtOffset(1000, (Integer) error[1], (Integer) error[2]);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                    "http://v1.cache.youtube.com/videoplayback?id=" + error[0] + "&itag=18"), media);
        }
        WatchController c = watch("v1");
        awaitPlaying(c, "v1", "18");
        for (Object[] error : cases) {
            // Each video is started in the same controller, replacing the one before it.
            c.director.initVideo((String) error[0]);
            await(error[0] + " error", () -> error[3].equals(error(c)));
            assertFalse(c.player.isPlaying() || c.player.getKeepScreenOn());
            // A tap on the error retries; only the rows with the suffix must be playing again
            // afterwards.
            touch(c, 100, 100);
            idle(FRAME);
            // The != compares references, so it is false only for row 1's own string: the
            // unplayable video stays stopped and the others resume.
            assertEquals(error[3] != cases[1][3], c.player.isPlaying());
        }
    }

    @Test
    public void lateResponsesAreIgnored() {
        WatchController c = watch("v1");
        awaitPlaying(c, "v1", "18");
        // The cached video asks for its branding at once; the answer comes after the user left.
        c.director.initVideo("v1");
        // No time passes between the three calls, so v14 is current before any answer for v1 or
        // v12 arrives.
        c.director.initVideo("v12");
        c.director.initVideo("v14");
        awaitPlaying(c, "v14", "18");
        idle(1000);
        // The title and the hidden logo show that no late answer for v1 or v12 was applied.
        assertEquals("Cat Plays Piano", title(c));
        assertFalse(shown(c.player.getChildAt(1)));
        // v12's video feed was requested, but no request with its video_id followed.
        assertTrue(service.requests().contains("http://gdata.youtube.com/feeds/api/videos/v12?v=2&alt=json"));
        assertFalse(service.requests().stream().anyMatch(r -> r.contains("video_id=v12")));
    }

    @Test
    public void hqFollowsThePreferenceTheNetworkAndTheButton() {
        WatchController c = watch("v2");
        awaitPlaying(c, "v2", "18");
        // Five seconds in, the HQ button switches to itag 22, and playback must go on from there
        // rather than from zero.
        idle(5000);
        control(c, HQ).performClick();
        awaitPlaying(c, "v2", "22");
        idle(FRAME);
        assertTrue(c.player.getCurrentPosition() >= 5000);
        Context app = RuntimeEnvironment.getApplication();
        // commit writes at once, so the preference is in place before the next activity opens.
        app.getSharedPreferences("youtube", 0).edit().putBoolean("default_hq", true).commit();
        awaitPlaying(watch("v12"), "v12", "22");
        // Clearing the preference leaves the connected Wi-Fi network below as the only reason to
        // expect itag 22.
        app.getSharedPreferences("youtube", 0).edit().clear().commit();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        awaitPlaying(watch("v14"), "v14", "22");
    }

    @Test
    public void leavingAndComingBackOffersContinueOrReplay() {
        ActivityController<WatchActivity> activity = open(
                WatchActivity.createIntent(RuntimeEnvironment.getApplication(), "v2"));
        WatchController c = activity.get().controller;
        awaitPlaying(c, "v2", "18");
        idle(5000);
        activity.pause().stop();
        idle(FRAME);
        // Pausing and stopping must halt playback and release keepScreenOn.
        assertFalse(c.player.isPlaying() || c.player.getKeepScreenOn());
        activity.restart().resume();
        idle(FRAME);
        // On return the continue control shows, and nothing plays until it is clicked.
        assertTrue(shown(control(c, CONTINUE)) && !c.player.isPlaying());
        control(c, CONTINUE).performClick();
        await("continued", () -> c.player.isPlaying());
        idle(FRAME);
        assertTrue(c.player.getCurrentPosition() >= 5000);
        // Scrubbing to 304000 ms, the end this file uses for v2, finishes the video, so the next
        // return offers replay instead of continue.
        overlay(c).onScrubbingEnd(304000);
        idle(2000);
        activity.pause().stop().restart().resume();
        idle(FRAME);
        assertTrue(shown(control(c, REPLAY)));
        control(c, REPLAY).performClick();
        await("replayed", () -> c.player.isPlaying());
        assertTrue(c.player.getCurrentPosition() < 1000);
    }

    @Test
    public void videosThatCannotPlayExplainWhy() {
        WatchController c = watch("v7");
        // v7 never plays; its explanation appears as the overlay's error text.
        await("explanation", () -> string(R.string.video_processing).equals(error(c)));
        View watchError = activity(c).findViewById(R.id.watch_error);
        c.director.initVideo("nope");
        // An unknown id shows the screen's own watch_error view instead.
        await("unknown id", () -> shown(watchError));
        c.director.initVideo("v10");
        await("broken streams", () -> string(2131558542).equals(error(c)));
        // The overlay message for v10 must replace watch_error, which is hidden again.
        assertFalse(shown(watchError));
        c.director.initVideo("v9");
        // v9 must show a message other than v10's, each checked by its raw resource id.
        await("no stream", () -> string(2131558538).equals(error(c)));
    }
}
