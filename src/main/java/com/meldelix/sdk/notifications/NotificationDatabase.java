/*
 * Wraps a SQLite table of scheduled notifications, one row per caller-chosen id holding title,
 * content, ticker, trigger time, icon and user info. A caller constructs it with a Context, calls
 * open to get a writable database, and then runs inserts, updates, deletes or queries. It finishes
 * by calling close. The query methods return cursors whose columns follow the Columns index order.
 */
package com.meldelix.sdk.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class NotificationDatabase {
    /**
     * _id is an INTEGER PRIMARY KEY, so it holds the notification id that the caller supplies.
     */
    public static final String CREATE_DATABASE = 
        "CREATE TABLE " + NotificationDatabase.NOTIFICATIONS + "(" +
        Columns._ID + " INTEGER PRIMARY KEY," +
        Columns.TITLE + " TEXT, " +
        Columns.CONTENT + " TEXT, " +
        Columns.TICKER + " TEXT, " +
        Columns.TIME_MILLIS + " LONG, " +
        Columns.ICON_ID + " INTEGER, " +
        Columns.USERINFO + " TEXT " + 
        ");";

    private static final String NOTIFICATIONS = "notifications";
    private static final String TAG = "NotificationDatabase";

    private SQLiteOpenHelper mOpenHelper;
    private SQLiteDatabase mDb;
    private final Context mContext;

    /**
     * Each _IDX constant is the position of its column in the projection that every query method
     * uses, from 0 for _id to 6 for userinfo. Reordering that projection makes these indices read
     * the wrong columns.
     */
    public static final class Columns {
        public static final String _ID = "_id";
        public static final int _ID_IDX = 0;
        public static final String TITLE = "title";
        public static final int TITLE_IDX = _ID_IDX + 1;
        public static final String CONTENT = "content";
        public static final int CONTENT_IDX = _ID_IDX + 2;
        public static final String TICKER = "ticker";
        public static final int TICKER_IDX = _ID_IDX + 3;
        public static final String TIME_MILLIS = "time_millis";
        public static final int TIME_MILLIS_IDX = _ID_IDX + 4;
        public static final String ICON_ID = "icon_id";
        public static final int ICON_ID_IDX = _ID_IDX + 5;
        public static final String USERINFO = "userinfo";
        public static final int USERINFO_IDX = _ID_IDX + 6;
    }

    /**
     * Database helper, which lets us be lazy and get a SQLiteDatabase on demand.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private final Context mContext;
        private static final String DATABASE_NAME = "notifications.db";
        /**
         * Raising this number runs onUpgrade on existing installs, which drops the table along
         * with every stored row.
         */
        private static final int DATABASE_VERSION = 2;
        
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_DATABASE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
            Log.v(TAG, "Upgrading notifications database from version " + oldVersion + " to "
                    + currentVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + NOTIFICATIONS);
            onCreate(db);
        }

    }

    public NotificationDatabase(Context context) {
        mContext = context;
    }

    /**
     * Must run before any read or write, because mDb is only assigned here. Each call builds a new
     * helper, and getWritableDatabase runs onCreate to make the table when the database file is
     * new.
     */
    public NotificationDatabase open() throws SQLException {
        mOpenHelper = new DatabaseHelper(mContext);
        mDb = mOpenHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mOpenHelper.close();
    }

    public long insertNotification(int id, String title, String content, String ticker, long timeInMillis, int iconId, String userinfo) {
        return mDb.insert(NOTIFICATIONS, null, 
                          createContentValues(id, title, content, ticker, timeInMillis, iconId, userinfo));
    }

    public int updateNotification(int id, String title, String content, String ticker, long timeInMillis, int iconId, String userinfo) {
        ContentValues cv = createContentValues(id, title, content, ticker, timeInMillis, iconId, userinfo);
        // Every column, _id included, is rewritten with the given values; the return value is zero
        // when no row has this id.
        return mDb.update(NOTIFICATIONS, cv, Columns._ID + "=" + id, null);
    }

    public boolean deleteNotification(long id) {
        return mDb.delete(NOTIFICATIONS, Columns._ID + "=" + id, null) > 0;
    }

    public boolean deleteAllNotifications() {
        return mDb.delete(NOTIFICATIONS, null, null) > 0;
    }

    /**
     * The cursor is moved to its first row, which is its only row when the id exists. An unknown
     * id gives an empty cursor, so callers must check getCount and must close the cursor either
     * way.
     */
    public Cursor getNotification(int id) {
        Cursor c = mDb.query(NOTIFICATIONS,
                        new String[] { Columns._ID, Columns.TITLE, Columns.CONTENT, Columns.TICKER, Columns.TIME_MILLIS,
                                       Columns.ICON_ID, Columns.USERINFO},
                        Columns._ID + "=" + id,
                        null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Rows are sorted by time_millis ascending, so after moveToFirst the cursor is on the earliest
     * scheduled notification, or is empty when the table has no rows.
     */
    public Cursor getNextNotification() {
        Cursor c = mDb.query(NOTIFICATIONS,
                        new String[] { Columns._ID, Columns.TITLE, Columns.CONTENT, Columns.TICKER, Columns.TIME_MILLIS,
                                       Columns.ICON_ID, Columns.USERINFO},
                        null, null, null, null, Columns.TIME_MILLIS);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Unlike the other queries, this cursor is not positioned, so the caller must move it before
     * reading; rows come back in _id order.
     */
    public Cursor getAllNotifications() {
        return mDb.query(NOTIFICATIONS,
                        new String[] { Columns._ID, Columns.TITLE, Columns.CONTENT, Columns.TICKER, Columns.TIME_MILLIS,
                                       Columns.ICON_ID, Columns.USERINFO},
                        null, null, null, null, Columns._ID);
    }

    /**
     * Putting _id into the values makes an insert use the caller's id as the primary key instead
     * of a generated one.
     */
    public ContentValues createContentValues(int id, String title, String content, String ticker, long timeInMillis, int iconId, String userinfo) {
        ContentValues values = new ContentValues();
        values.put(Columns._ID, id);
        values.put(Columns.TITLE, title);
        values.put(Columns.CONTENT, content);
        values.put(Columns.TICKER, ticker);
        values.put(Columns.TIME_MILLIS, timeInMillis);
        values.put(Columns.ICON_ID, iconId);
        values.put(Columns.USERINFO, userinfo);
        return values;
    }
}
