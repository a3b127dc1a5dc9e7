/*
 * Drives the watch screen in playlist mode through helpers imported statically from
 * WatchActivityTest, at a tablet-sized screen configuration. setUp calls start() before each test
 * and tearDown stops the shared service after it. playlist() builds the launch intent from a
 * playlist id and the authenticate flag and returns the opened activity. The tests cover moving
 * between items and onto the feed's second page, which moves skip unplayable items, closing on an
 * empty or missing playlist, and choosing the account once for the user's own playlist.
 */
package com.google.androzd.youtube.app.tablet;

import static com.google.androzd.youtube.app.tablet.WatchActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.google.androzd.youtube.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The watch screen playing a playlist, the user's own included. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class WatchPlaylistTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        start();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /**
     * Appends the id to the fixed playlists path, so "p1" becomes .../playlists/p1. With
     * authenticate true, the screen needs an account before it loads, as
     * theUsersPlaylistAsksForTheAccountOnce shows.
     */
    private WatchActivity playlist(String id, boolean authenticate) {
        return open(WatchActivity.createPlaylistIntent(app,
                Uri.parse("http://gdata.youtube.com/feeds/api/playlists/" + id), authenticate)).get();
    }

    private void awaitTitle(WatchController c, String title) {
        await(title, () -> title.equals(title(c)));
    }

    /**
     * The overlay's controls are brought up before the previous and next arrows' visibility is
     * read.
     */
    private void assertArrows(WatchController c, boolean previous, boolean next) {
        overlay(c).showControls();
        assertEquals(previous, shown(control(c, PREVIOUS)));
        assertEquals(next, shown(control(c, NEXT)));
    }

    @Test
    public void playsThroughThePagesOfAPlaylist() {
        WatchController c = playlist("p1", false).controller;
        awaitPlaying(c, "v1", "18");
        // On the first item, only the next arrow is expected.
        assertArrows(c, false, true);
        control(c, NEXT).performClick();
        awaitPlaying(c, "v2", "18");
        overlay(c).showControls();
        touch(c, 300, 100);
        awaitTitle(c, "Guitar Solo Live");
        overlay(c).showControls();
        touch(c, 100, 300);
        awaitTitle(c, "Guitar Chords for Beginners");
        // Item 10 ends the first page; the next one loads the second.
        for (int i = 0; i < 8; i++) {
            control(c, NEXT).performClick();
        }
        // Ten items in, both arrows show, because a second page follows.
        awaitTitle(c, "Funny Cat Compilation");
        assertArrows(c, true, true);
        control(c, NEXT).performClick();
        awaitPlaying(c, "v14", "18");
        // The second page is asked from index 11 with ten results: ten items already loaded, plus
        // one for the feed's 1-based index.
        assertTrue(service.requests().contains("http://gdata.youtube.com/feeds/api/playlists/p1"
                + "?v=2&alt=json&start-index=11&max-results=10"));
        // A video that ends starts the next; the last one ends on replay.
        overlay(c).onScrubbingEnd(61000);
        awaitPlaying(c, "v15", "18");
        // The last item of the playlist shows no next arrow.
        assertArrows(c, true, false);
        // The scrubbed position is near enough to the end that one idle second finishes the video.
        overlay(c).onScrubbingEnd(19500);
        idle(1000);
        assertTrue(shown(control(c, REPLAY)) && !c.player.isPlaying());
    }

    @Test
    public void onlyAutomaticMovesSkipUnplayableItems() {
        // With a connected Wi-Fi network active, the items are expected in format 22 rather than
        // the 18 seen in the other tests.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WatchController c = playlist("p1", false).controller;
        awaitPlaying(c, "v1", "22");
        for (int i = 0; i < 5; i++) {
            control(c, NEXT).performClick();
        }
        // Five manual moves land on an item whose error text is the video_processing string.
        await("the unplayable item", () -> string(R.string.video_processing).equals(error(c)));
        idle(1000);
        assertEquals("Guitar Fingerstyle Draft", title(c));
        // A manual move stays on the unplayable item, with no toast and no skip.
        assertEquals(0, ShadowToast.shownToastCount());
        control(c, PREVIOUS).performClick();
        awaitPlaying(c, "v5", "22");
        // Ending v5 moves on automatically, and that move passes over the unplayable items to v8.
        overlay(c).onScrubbingEnd(179500);
        awaitPlaying(c, "v8", "22");
        // The toast text is compared with the string of that raw resource id.
        assertEquals(string(2131558584), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyOrMissingPlaylistsCloseTheScreen() {
        // Both screens are opened before the wait, so one await covers the empty feed and the
        // unknown id.
        WatchActivity empty = playlist("p2", false);
        WatchActivity missing = playlist("p9", false);
        await("closed", () -> empty.isFinishing() && missing.isFinishing());
    }

    @Test
    public void theUsersPlaylistAsksForTheAccountOnce() {
        WatchActivity noAccounts = playlist("p3", true);
        // Without any account, the screen closes instead of loading.
        await("closed without accounts", noAccounts::isFinishing);
        AccountManager accounts = AccountManager.get(app);
        Account alice = new Account("alice@example.com", "com.google");
        shadowOf(accounts).addAccount(alice);
        shadowOf(accounts).addAccount(new Account("bob@example.com", "com.google"));
        // Only the first account gets a token of type "youtube".
        accounts.setAuthToken(alice, "youtube", "alice-token");
        WatchActivity cancelled = playlist("p3", true);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling the account choice closes the screen.
        first.cancel();
        await("closed on cancel", cancelled::isFinishing);
        WatchController c = playlist("p3", true).controller;
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        // Every new screen without a stored account shows its own dialog, which lists both
        // accounts.
        assertNotSame(first, second);
        assertEquals(2, shadowOf(second).getItems().length);
        shadowOf(second).clickOnItem(0);
        awaitPlaying(c, "v13", "18");
        // Picking the first item stores that account under user_account in the "youtube"
        // preferences.
        assertEquals("alice@example.com",
                app.getSharedPreferences("youtube", 0).getString("user_account", null));
        // Stored, the account is used with no dialog.
        WatchController again = playlist("p3", true).controller;
        await("playing again", again.player::isPlaying);
        // The latest dialog is still the second one, so the stored account opened no dialog.
        assertSame(second, ShadowAlertDialog.getLatestAlertDialog());
    }
}
