package com.meldelix.sdk.economy.localstorage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One of the economy's SQLite databases: the helper that describes it, and the connection the
 * data home works on between open and close.
 */
abstract class DataHome {
    protected SQLiteOpenHelper mDatabaseHelper;
    protected SQLiteDatabase mDatabase;

    protected static void dropTable(SQLiteDatabase db, String table) {
        db.execSQL("DROP TABLE IF EXISTS " + table);
    }

    void open() {
        mDatabase = mDatabaseHelper.getWritableDatabase();
    }

    void close() {
        mDatabaseHelper.close();
        mDatabase = null;
    }
}
