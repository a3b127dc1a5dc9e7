/*
 * Builds the watch screen from a YouTubePlayer added to the layout, a Director that drives it and
 * reports back through the Director.Listener methods here, and a WatchRelatedHelper for the
 * related pane. onStart starts playback from the arguments the first time and reinitializes on
 * later starts, onStop stops the player, and dialogs and key events go straight to the Director.
 * The listener calls keep the title, the error view, the fullscreen layout, system UI dimming and
 * the related list in step with the current video.
 */
package com.google.androzd.youtube.app.tablet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.androzd.youtube.R;
import com.google.androzd.youtube.app.Navigation;
import com.google.androzd.youtube.app.YouTubeApplication;
import com.google.androzd.youtube.app.player.Director;
import com.google.androzd.youtube.app.ui.WatchRelatedHelper;
import com.google.androzd.youtube.core.L;
import com.google.androzd.youtube.core.model.Branding;
import com.google.androzd.youtube.core.model.Video;
import com.google.androzd.youtube.core.player.DefaultControllerOverlay;
import com.google.androzd.youtube.core.player.YouTubePlayer;
import com.google.androzd.youtube.core.ui.PagedView;

/**
 * The watch screen: the player, driven by a Director, beside the pane of related videos. It plays
 * the video or playlist named by its arguments (the WatchActivity extras).
 */
public class WatchController extends YouTubeController implements Director.Listener {
    YouTubePlayer player;
    Director director;
    private View relatedView;
    private View errorView;
    private WatchRelatedHelper relatedHelper;
    private Video video;
    /**
     * Holds the last value from onToggleFullscreen, read when the controls hide.
     */
    private boolean fullscreen;
    /**
     * Set by the first onStart, so later starts reinitialize instead of playing again from the
     * arguments.
     */
    private boolean started;

    public WatchController(YouTubeApplication application, Activity activity,
            Navigation navigation, Bundle arguments) {
        super(application, activity, navigation, arguments);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.watch;
    }

    @Override
    protected void onCreate(View view, Bundle savedInstanceState) {
        super.onCreate(view, savedInstanceState);
        // The player goes in at index 0, ahead of the container's other children, which are then
        // drawn over it.
        player = new YouTubePlayer(activity);
        ((ViewGroup) view.findViewById(R.id.watch_player)).addView(player, 0);
        errorView = view.findViewById(R.id.watch_error);
        relatedView = view.findViewById(R.id.watch_related);
        // The preferences are the private "youtube" file that YouTubeApplication also gives its
        // UserAuthorizer, and this controller is the listener that receives the Director's
        // callbacks.
        director = new Director(player, activity,
                activity.getSharedPreferences("youtube", Context.MODE_PRIVATE),
                application.getRequesters(), application.getUserAuthorizer(),
                application.getAnalytics(), null, this,
                new DefaultControllerOverlay(activity, player, application.getAnalytics()));
        // The related view must be a PagedView for the helper, which is initialized only in
        // onBranding, once the video's ID is known.
        relatedHelper = new WatchRelatedHelper(activity, navigation, (PagedView) relatedView,
                director, application.getRequesters(), application.getAnalytics());
    }

    /**
     * The first start plays what the arguments name (the account dialog needs this controller
     * selected); coming back after a stop shows continue (or replay) for the current item.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (started) {
            director.reinit();
            return;
        }
        // Set before playing, so any later onStart takes the reinit branch above.
        started = true;
        String playlistUri = arguments.getString(WatchActivity.EXTRA_PLAYLIST_URI);
        // A playlist URI wins over a video ID, and a missing authenticate flag reads as false.
        if (playlistUri != null) {
            director.initPlaylist(Uri.parse(playlistUri),
                    arguments.getBoolean(WatchActivity.EXTRA_AUTHENTICATE));
        } else {
            director.initVideo(arguments.getString(WatchActivity.EXTRA_VIDEO_ID));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        director.setStopped();
        player.stopVideo();
    }

    @Override
    protected void onDestroy() {
        director.release();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return director.onCreateDialog(id);
    }

    @Override
    protected boolean onKeyDown(int keyCode, KeyEvent event) {
        return director.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean onKeyUp(int keyCode, KeyEvent event) {
        return director.onKeyUp(keyCode, event);
    }

    @Override
    public void onReset() {
        // Hides the error shown by onError when the Director starts over.
        errorView.setVisibility(View.GONE);
    }

    @Override
    public void onVideo(Video video) {
        // Kept so that onBranding can pass the video's ID to the related pane.
        this.video = video;
        getActionBar().setTitle(video.title);
    }

    /** Fullscreen leaves only the player: the related pane and the action bar hide. */
    @Override
    public void onToggleFullscreen(boolean isFullscreen) {
        fullscreen = isFullscreen;
        relatedView.setVisibility(isFullscreen ? View.GONE : View.VISIBLE);
        if (isFullscreen) {
            getActionBar().hide();
        } else {
            getActionBar().show();
        }
    }

    /** Comes once per video, after onVideo; a null branding means none. */
    @Override
    public void onBranding(Branding branding) {
        if (branding != null && branding.showPlayerLogo) {
            director.showPlayerBranding();
        }
        // Without branding, the related list gets a null featured playlist.
        relatedHelper.init(video.id, branding != null ? branding.featuredPlaylistUri : null);
    }

    @Override
    public void onControllerShown() {
        // Clears any low-profile dimming set in onControllerHidden.
        player.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /** In fullscreen the system bar dims with the controls. */
    @Override
    public void onControllerHidden() {
        if (fullscreen) {
            // Outside fullscreen the system bar is left as it is.
            player.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    @Override
    public void onError(Exception exception) {
        L.e("can't watch", exception);
        // The error view stays visible until the next onReset.
        errorView.setVisibility(View.VISIBLE);
    }
}
