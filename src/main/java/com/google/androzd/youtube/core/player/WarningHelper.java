package com.google.androzd.youtube.core.player;

import android.app.Activity;

/** SKELETON: a warning the user accepts or declines, unless told not to show it again. */
public class WarningHelper {
    public WarningHelper(Activity activity, Listener listener, String prefKey, String message) {
    }

    public void maybeShowWarning() {
    }

    /** Told the user's answer. */
    public interface Listener {
        void onWarningAccepted(WarningHelper helper);

        void onWarningDeclined(WarningHelper helper);
    }
}
