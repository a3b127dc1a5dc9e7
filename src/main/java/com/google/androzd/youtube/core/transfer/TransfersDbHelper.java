package com.google.androzd.youtube.core.transfer;

import android.content.Context;
import android.os.Handler;

/** SKELETON: the SQLite store of transfers. */
public class TransfersDbHelper {
    public TransfersDbHelper(Context context, String dbName) {
    }

    public void restore(Handler handler, int what) {
    }

    public void update(Transfer transfer) {
    }

    public void remove(Transfer transfer) {
    }

    public void close() {
    }
}
