/*
 * Keeps adapter items in a backing list and tells attached views to refresh after every change.
 * getCount caps what views see at maxItems when that is positive, but the full list is kept, so
 * raising the cap later shows items already added.
 */
package com.google.androzd.youtube.core.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A BaseAdapter over a list; with a positive maximum it shows at most that many items.
 */
public abstract class ArrayListAdapter<T> extends BaseAdapter {
    private final List<T> items = new ArrayList<T>();
    private int maxItems;

    public void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
        notifyDataSetChanged();
    }

    public void add(T item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void addAll(Collection<? extends T> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With maxItems 5 and 8 items views see 5; with maxItems 0 or negative they see all 8.
        return maxItems > 0 ? Math.min(maxItems, items.size()) : items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
