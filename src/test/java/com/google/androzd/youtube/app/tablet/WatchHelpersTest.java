package com.google.androzd.youtube.app.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.androzd.youtube.R;
import com.google.androzd.youtube.TestSupport;
import com.google.androzd.youtube.core.player.AdOverlay;
import com.google.androzd.youtube.core.player.DefaultControllerOverlay;
import com.google.androzd.youtube.core.player.SubtitleOverlay;
import com.google.androzd.youtube.standin.StandInService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** The watch screen's ads, captions and content checks, over the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class WatchHelpersTest {
    /**
     * Every tracking ping of ad a1 starts with this prefix and ends with the event name. The ad
     * test strips the prefix off and compares the sorted names.
     */
    private static final String AD = "http://ads.youtube.com/ping?ad=a1&event=";
    private StandInService service;
    private WatchActivity activity;

    @Before
    public void setUp() throws Exception {
        service = TestSupport.startService();
        // Frames then leave the clock alone, so only the test moves the media's time.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    private void watch(String videoId) {
        activity = Robolectric.buildActivity(WatchActivity.class,
                WatchActivity.createIntent(RuntimeEnvironment.getApplication(), videoId)).setup().get();
    }

    /**
     * Counts the entries that contain part anywhere: pings when pings is true, requests otherwise.
     * This is a substring match, so a part found inside a longer URI is counted too.
     */
    private int count(String part, boolean pings) {
        int n = 0;
        for (String uri : pings ? service.pings() : service.requests()) {
            n += uri.contains(part) ? 1 : 0;
        }
        return n;
    }

    /** Plays on, a tenth of a second at a time, until the condition holds. */
    private static void until(String what, BooleanSupplier condition) throws Exception {
        // This allows at most 2000 steps of 100 ms, about 200 seconds of looper time. The short
        // real sleep gives work off the main looper time to finish between steps.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        // The condition is checked once more after the loop, so one that becomes true on the last
        // step still passes.
        if (!condition.getAsBoolean()) {
            fail("timed out waiting for " + what);
        }
    }

    /** Waits for the statistics ping of the video's n-th playback. */
    private void untilPlaying(String videoId, int n) throws Exception {
        // The wait is for exactly n pings, not at least n. A playback that pings more than n times
        // makes this time out.
        until(videoId + " playing", () -> count("/s?docid=" + videoId, true) == n);
    }

    /**
     * Depth-first search that checks a view before its children. It returns the first match, or
     * null when nothing matches.
     */
    private static View find(View view, Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View find(Predicate<View> test) {
        return find(activity.controller.player, test);
    }

    /**
     * Matches on the resource the drawable was created from. If a button's drawable is replaced,
     * this id no longer finds it.
     */
    private View button(int drawable) {
        return find(v -> v instanceof ImageButton && shadowOf(((ImageButton) v).getDrawable())
                .getCreatedFromResId() == drawable);
    }

    @Test
    public void adPlaysBeforeTheMonetizedVideoAndNotRightAgain() throws Exception {
        watch("v3");
        // The overlay is read only once the impression has been pinged.
        until("impression", () -> count(AD + "impression", true) == 1);
        AdOverlay overlay = (AdOverlay) find(v -> v instanceof AdOverlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Relies on the overlay's child at index 1 holding this text, so reordering the overlay's
        // children breaks the check.
        assertEquals("www.example.com", ((TextView) overlay.getChildAt(1)).getText().toString());
        ((DefaultControllerOverlay) find(v -> v instanceof DefaultControllerOverlay)).showControls();
        // The HQ button stays hidden while the ad plays, even with the controls shown.
        assertEquals(View.GONE, button(R.drawable.ic_hq).getVisibility());
        overlay.performClick();
        assertEquals("http://www.example.com/sale",
                shadowOf(activity).getNextStartedActivity().getDataString());
        untilPlaying("v3", 1);
        List<String> events = new ArrayList<>();
        for (String ping : service.pings()) {
            if (ping.startsWith(AD)) {
                events.add(ping.substring(AD.length()));
            }
        }
        // Ping order is not checked, only which events were sent, so the names are sorted before
        // comparing.
        events.sort(null);
        assertEquals("[clickthrough, complete, firstQuartile, impression, midpoint, thirdQuartile]",
                events.toString());
        assertTrue(service.pings().toString().contains("fmt=18"));
        assertEquals(View.GONE, overlay.getVisibility());

        // Right after, the same video plays with no ad; past the spacing it gets one again.
        activity.controller.director.initVideo("v3");
        untilPlaying("v3", 2);
        // One ad request over two playbacks shows the second playback asked for no ad.
        assertEquals(1, count("adtag", false));
        // A last_ad_ended of 0 puts the previous ad outside the spacing, so the next start
        // requests an ad again.
        activity.getSharedPreferences("youtube", 0).edit().putLong("last_ad_ended", 0).commit();
        activity.controller.director.initVideo("v3");
        until("second ad", () -> count(AD + "impression", true) == 2);

        // No ad in a country the video is not monetized in, nor from an answer come too late.
        TelephonyManager telephony =
                (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The final count of three ad requests shows this playback made none.
        shadowOf(telephony).setSimCountryIso("fr");
        activity.controller.director.initVideo("v4");
        untilPlaying("v4", 1);
        shadowOf(telephony).setSimCountryIso("gb");
        // The ad answer for this start is still pending when v1 starts right after. The overlay
        // must stay gone and ad a2's impression must never be pinged.
        activity.controller.director.initVideo("v4");
        activity.controller.director.initVideo("v1");
        until("late ad", () -> count("video_id=v15", false) == 1);
        untilPlaying("v1", 1);
        until("a second more", () -> true);
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(0, count("ad=a2&event=impression", true));
        // The three ad requests are the two v3 ads and the one v4 start under "gb".
        assertEquals(3, count("adtag", false));
    }

    /** The captions shown from the start of the video on, each change once, "-" for none. */
    private String captions(ViewGroup overlay, int untilMs) throws Exception {
        // Seeking to 0 makes each call read from the start. The leading "-" records that no
        // caption shows then.
        activity.controller.player.seekTo(0);
        StringBuilder shown = new StringBuilder("-");
        until("the time", () -> {
            // The overlay makes a new caption view when the text shrinks, so it is read each time.
            TextView caption = (TextView) overlay.getChildAt(0);
            String now = caption.getVisibility() == View.VISIBLE ? caption.getText() + "" : "-";
            if (!shown.toString().endsWith(now)) {
                shown.append('|').append(now);
            }
            // The caption is recorded before the time is checked, so the last one before untilMs
            // is kept.
            return activity.controller.player.getCurrentPosition() > untilMs;
        });
        return shown.toString();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-xhdpi")
    public void captionsShowWhileTheirLinesPlay() throws Exception {
        watch("v1");
        View cc = button(R.drawable.ic_cc_off);
        until("CC button", () -> cc.getVisibility() == View.VISIBLE);
        ViewGroup overlay = (ViewGroup) find(v -> v instanceof SubtitleOverlay);
        cc.performClick();
        AlertDialog tracks = ShadowAlertDialog.getLatestAlertDialog();
        // The tracks are offered in this order, so item 1 is the French track.
        assertEquals("[English, Français]", Arrays.toString(shadowOf(tracks).getItems()));
        shadowOf(tracks).clickOnItem(1);
        until("captions on", cc::isSelected);
        assertEquals("-|Bienvenue à la leçon|-|Placez vos doigts ici|-", captions(overlay, 9000));
        // The text size is a fixed share of the overlay width. For example, a 1280 px wide overlay
        // gives 36 px.
        assertEquals(0.028125f * overlay.getWidth(),
                ((TextView) overlay.getChildAt(0)).getTextSize(), 0.01f);
        cc.performClick();
        assertFalse(cc.isSelected());
        assertEquals("-", captions(overlay, 6000));
        // The next video with the chosen language offers it marked.
        activity.controller.director.initVideo("v13");
        until("CC button", () -> cc.getVisibility() == View.VISIBLE);
        cc.performClick();
        // The language chosen for v1 stays picked for v13, so its item 1 is checked.
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void captionsStayOffWithoutTracksOrWhenTheyFailToLoad() throws Exception {
        watch("v12");
        untilPlaying("v12", 1);
        // The track list has been fetched by now, so a still-hidden button means v13 offered no
        // tracks.
        until("tracks", () -> count("v12/captions", false) == 1);
        assertEquals(View.GONE, button(R.drawable.ic_cc_off).getVisibility());
        watch("v2");
        View cc = button(R.drawable.ic_cc_off);
        until("CC button", () -> cc.getVisibility() == View.VISIBLE);
        cc.performClick();
        // The chosen track fails to load. Playback must still pass 2 seconds, with the CC button
        // left unselected.
        until("broken track", () -> count("captiondata/c2", false) == 1);
        until("a second more", () -> activity.controller.player.getCurrentPosition() > 2000);
        assertFalse(cc.isSelected());
        assertTrue(activity.controller.player.isPlaying());
    }

    /** Shows the latest dialog's message id and presses its button. */
    private void answer(int messageId, int button) throws Exception {
        // Waits for a dialog showing exactly this message, then resets before pressing. The next
        // call therefore sees only a later dialog.
        until("dialog " + messageId, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                        .equals(activity.getString(messageId)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        dialog.getButton(button).performClick();
        // Lets the work posted by the click run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Adds the device account, whose token the service may not know. */
    private static void addAccount(String name, String token) {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accounts).addAccount(new Account(name, "com.google"));
        // The token is stored under the "youtube" token type.
        accounts.setAuthToken(new Account(name, "com.google"), "youtube", token);
    }

    private void watchAs(String account, String token, String videoId) {
        addAccount(account, token);
        // With the account stored, the app uses it instead of asking which account to use.
        RuntimeEnvironment.getApplication().getSharedPreferences("youtube", 0).edit()
                .putString("user_account", account).commit();
        watch(videoId);
    }

    @Test
    public void declinedWarningsAndUncheckedAgesLeaveTheScreen() throws Exception {
        watch("v5");
        answer(2131558419, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        watch("v6");
        answer(R.string.adult_sign_in, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        watchAs("bob@example.com", "bob-token", "v6");
        answer(R.string.adult_not_allowed, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        // With a token the service does not accept, confirming brings the same question back, and
        // declining it then finishes.
        watchAs("carol@example.com", "stale-token", "v6");
        answer(R.string.adult_confirm, AlertDialog.BUTTON_POSITIVE);
        answer(R.string.adult_confirm, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals(3, count("users/default", false));
        // v6 is never requested in any of the four declined cases.
        assertEquals(0, count("video_id=v6", false));
    }

    @Test
    public void warningAndAgeCheckComeBeforeTheirVideos() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The mobile network is kept so it can be put back after the wifi case.
        NetworkInfo mobile = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        // On wifi, v5 plays with no dialog at all.
        watch("v5");
        untilPlaying("v5", 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(connectivity).setActiveNetworkInfo(mobile);
        watch("v5");
        until("warning", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(2131558419), shadowOf(warning).getMessage().toString());
        ((CheckBox) shadowOf(warning).getView()).setChecked(true);
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        untilPlaying("v5", 2);
        watch("v5");
        untilPlaying("v5", 3);
        assertEquals(warning, ShadowAlertDialog.getLatestAlertDialog());

        // With no user signed in, signing in comes first; then an adult's choice plays it.
        addAccount("alice@example.com", "alice-token");
        watch("v6");
        // Compared against the warning because ShadowAlertDialog still reports the warning as the
        // latest dialog.
        until("sign-in", () -> ShadowAlertDialog.getLatestAlertDialog() != warning);
        AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.adult_sign_in),
                shadowOf(signIn).getMessage().toString());
        signIn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("accounts", () -> ShadowAlertDialog.getLatestAlertDialog() != signIn);
        // Item 0 is the only account added, alice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        untilPlaying("v6", 1);
    }
}
