package com.google.androzd.youtube.core.utils;

/**
 * The wall clock, behind a class so that tests can set the time.
 */
public class SystemClock {
    /**
     * Not final, so a test can override it and fix the time.
     */
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
