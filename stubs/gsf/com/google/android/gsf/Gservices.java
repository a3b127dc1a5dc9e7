package com.google.android.gsf;

import android.content.ContentResolver;

/** SKELETON */
public final class Gservices {
    public static int getInt(ContentResolver resolver, String key, int defaultValue) {
        return defaultValue;
    }
}
