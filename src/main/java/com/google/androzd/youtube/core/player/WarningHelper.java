/*
 * Asks the user to accept a warning and reports the answer to the listener. If the flag under
 * prefKey is already set, onWarningAccepted is called at once with no dialog. Otherwise a dialog
 * shows the message with a "don't show again" checkbox. Accepting stores the flag only when the
 * box is checked, and both the decline button and cancelling the dialog call onWarningDeclined.
 */
package com.google.androzd.youtube.core.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import com.google.androzd.youtube.R;

/**
 * A warning the user accepts or declines; accepting with "don't show again" checked is
 * remembered under prefKey in the "youtube" preferences, and later warnings are then accepted at
 * once.
 */
public class WarningHelper {
    private final Activity activity;
    private final Listener listener;
    private final String prefKey;
    private final String message;

    public WarningHelper(Activity activity, Listener listener, String prefKey, String message) {
        this.activity = activity;
        this.listener = listener;
        this.prefKey = prefKey;
        this.message = message;
    }

    public void maybeShowWarning() {
        final SharedPreferences preferences = activity.getSharedPreferences("youtube", Context.MODE_PRIVATE);
        // A missing key reads as false, so the dialog keeps appearing until the flag is stored.
        if (preferences.getBoolean(prefKey, false)) {
            listener.onWarningAccepted(this);
            return;
        }
        final CheckBox dontShow = new CheckBox(activity);
        dontShow.setText(R.string.warning_dont_show);
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setView(dontShow)
                .setPositiveButton(R.string.warning_accept, (dialog, which) -> {
                    if (dontShow.isChecked()) {
                        // The flag is written before the listener runs, so a maybeShowWarning call
                        // made from onWarningAccepted already skips the dialog.
                        preferences.edit().putBoolean(prefKey, true).apply();
                    }
                    listener.onWarningAccepted(this);
                })
                .setNegativeButton(R.string.warning_decline,
                        (dialog, which) -> listener.onWarningDeclined(this))
                .setOnCancelListener(dialog -> listener.onWarningDeclined(this))
                .show();
    }

    /** Told the user's answer. */
    public interface Listener {
        void onWarningAccepted(WarningHelper helper);

        void onWarningDeclined(WarningHelper helper);
    }
}
