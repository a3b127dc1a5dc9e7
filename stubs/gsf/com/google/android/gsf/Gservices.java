/*
 * Stand-in for the device's settings service (Gservices), which is not served on this host: it
 * reads a setting from that service's content provider when one answers, else gives the default.
 */
package com.google.android.gsf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/** Reads remotely set values by key from the settings provider. */
public final class Gservices {
    public static final Uri CONTENT_URI = Uri.parse("content://com.google.android.gsf.gservices");

    private Gservices() {
    }

    /** The key's value from the provider's first row, column 1; the default when none answers. */
    public static int getInt(ContentResolver resolver, String key, int defaultValue) {
        try (Cursor cursor = resolver.query(CONTENT_URI, null, null, new String[] {key}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return Integer.parseInt(cursor.getString(1));
            }
        } catch (NumberFormatException e) {
            // An unset or non-numeric value falls back to the default.
        }
        return defaultValue;
    }
}
