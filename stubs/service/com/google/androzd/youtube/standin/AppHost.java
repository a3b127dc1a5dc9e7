package com.google.androzd.youtube.standin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.androzd.youtube.R;
import com.google.androzd.youtube.TestSupport;
import com.google.androzd.youtube.app.tablet.HomeActivity;
import com.google.androzd.youtube.app.tablet.WatchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric, its host here, with the stand-in service as its HTTP proxy:
 * the home screen (searching for -Dquery when given), then the watch screen playing -Dvideo, then
 * the catalog playlist -Dplaylist when given (as -Daccount's own when given). Saves a screenshot
 * of each under target/ and prints the text each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        StandInService service = TestSupport.startService();
        try {
            ActivityController<HomeActivity> controller = Robolectric.buildActivity(
                    HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
            Activity home = controller.get();
            String query = System.getProperty("query", "");
            if (!query.isEmpty()) {
                SearchView box = home.getActionBar().getCustomView().findViewById(R.id.search_box);
                box.setQuery(query, true);
                // The host delivers the search intent that the box started.
                controller.newIntent(shadowOf(home).getNextStartedActivity());
            }
            show("home", home);
            String videoId = System.getProperty("video", "v1");
            Activity watch = Robolectric.buildActivity(WatchActivity.class,
                    WatchActivity.createIntent(RuntimeEnvironment.getApplication(), videoId))
                    .setup().get();
            show("watch", watch);
            String playlist = System.getProperty("playlist", "");
            if (!playlist.isEmpty()) {
                String account = System.getProperty("account", "");
                if (!account.isEmpty()) {
                    AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
                    Account user = new Account(account, "com.google");
                    // Robolectric's shadow adds the account directly and setAuthToken stores the
                    // catalog's token for it, so no authenticator or real sign-in runs, unlike on
                    // a device.
                    shadowOf(accounts).addAccount(user);
                    accounts.setAuthToken(user, "youtube", service.token(account));
                }
                Activity playlistWatch = Robolectric.buildActivity(WatchActivity.class,
                        WatchActivity.createPlaylistIntent(RuntimeEnvironment.getApplication(),
                                Uri.parse("http://gdata.youtube.com/feeds/api/playlists/" + playlist),
                                !account.isEmpty())).setup().get();
                if (!account.isEmpty()) {
                    // The user chooses the device's one account in the sign-in dialog.
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
                }
                show("playlist", playlistWatch);
            }
        } finally {
            service.stop();
        }
    }

    /** Lets the screen load and play for two seconds, before the controls fade, then saves it. */
    private static void show(String name, Activity activity) throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<String>();
        collectTexts(root, texts);
        System.out.println(name + " screen (" + file + "): " + activity.getTitle() + " " + texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
