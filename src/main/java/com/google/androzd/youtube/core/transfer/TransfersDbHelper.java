/*
 * Persists transfers in one SQLite table keyed by file path. update writes a row with the status
 * stored as its enum name, and remove deletes a row by path. restore reads every row back into
 * Transfers on a new thread and hands the list to a Handler.
 */
package com.google.androzd.youtube.core.transfer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/** The SQLite store of transfers, one row per file path. */
public class TransfersDbHelper extends SQLiteOpenHelper {
    private static final String TABLE = "transfers";
    /**
     * restore reads these columns by index 0 to 4, so this order must match the Transfer
     * constructor's arguments.
     */
    private static final String[] COLUMNS =
            {"file_path", "network_uri", "bytes_total", "bytes_transfered", "status"};

    public TransfersDbHelper(Context context, String dbName) {
        // Schema version 1; onUpgrade does nothing, so raising the version keeps the existing
        // table as it is.
        super(context, dbName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (file_path TEXT PRIMARY KEY, network_uri TEXT,"
                + " bytes_total INTEGER, bytes_transfered INTEGER, status TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Reads every transfer on a new thread and sends the List<Transfer> as msg.obj of what. */
    public void restore(final Handler handler, final int what) {
        new Thread(() -> {
            List<Transfer> transfers = new ArrayList<>();
            // try-with-resources closes the cursor even if reading a row throws. A status text
            // that names no Status makes valueOf throw, and the message is then not sent.
            try (Cursor c = getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null, null)) {
                while (c.moveToNext()) {
                    transfers.add(new Transfer(c.getString(0), c.getString(1), c.getLong(2),
                            c.getLong(3), Transfer.Status.valueOf(c.getString(4))));
                }
            }
            // Sending through the handler delivers the list on the handler's thread rather than on
            // this worker thread.
            handler.sendMessage(Message.obtain(handler, what, transfers));
        }, "restore " + getDatabaseName()).start();
    }

    /** Inserts the transfer, or replaces the one with the same file path. */
    public void update(Transfer transfer) {
        ContentValues values = new ContentValues();
        values.put(COLUMNS[0], transfer.filePath);
        values.put(COLUMNS[1], transfer.networkUri);
        values.put(COLUMNS[2], transfer.bytesTotal);
        values.put(COLUMNS[3], transfer.bytesTransfered);
        values.put(COLUMNS[4], transfer.status.name());
        // replace inserts the row, or on a file_path primary-key clash deletes the old row and
        // inserts this one, so new and known transfers are saved the same way.
        getWritableDatabase().replace(TABLE, null, values);
    }

    public void remove(Transfer transfer) {
        // Deleting a path that has no row changes nothing.
        getWritableDatabase().delete(TABLE, "file_path = ?", new String[] {transfer.filePath});
    }
}
