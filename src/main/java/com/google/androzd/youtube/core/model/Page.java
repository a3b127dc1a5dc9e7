/*
 * Holds one page of feed results, with the total count and the next page URI, and iterates over
 * its entries through an unmodifiable view.
 */
package com.google.androzd.youtube.core.model;

import android.net.Uri;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * One page of a feed; nextUri is null on the last page.
 */
public final class Page<T> implements Iterable<T> {
    public final List<T> entries;
    public final int totalResults;
    public final Uri nextUri;

    public Page(List<T> entries, int totalResults, Uri nextUri) {
        // The view blocks changes made through the page, but the caller's list is not copied, so
        // later changes to that list still show through.
        this.entries = Collections.unmodifiableList(entries);
        this.totalResults = totalResults;
        this.nextUri = nextUri;
    }

    @Override
    public Iterator<T> iterator() {
        return entries.iterator();
    }
}
