package com.google.androzd.youtube.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents that leave the app.
 */
public final class ExternalIntents {
    private ExternalIntents() {
    }

    public static void viewUri(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Android requires FLAG_ACTIVITY_NEW_TASK when starting from a context that is not an
        // activity, because there is no task to join. Without it, startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Results of the external activities started for a result. No screen starts one, so there is
     * nothing to act on.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode,
            Intent data, String account) {
    }
}
