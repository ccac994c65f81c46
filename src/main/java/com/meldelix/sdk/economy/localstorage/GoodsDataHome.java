/*
 * Stores the game's goods in one SQLite table and reads them back. The connection inherited from
 * DataHome must be opened before setGoods or getGoods is called. setGoods replaces every row
 * inside one transaction, and getGoods orders by the autoincrement key, so goods come back in the
 * order of the list last written. The nested helper drops and recreates the table on any version
 * change, so stored goods do not survive a schema upgrade and are refilled by the next server
 * update.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the game's goods in goods.db.
 */
class GoodsDataHome extends DataHome implements LocalStorageConstants {
    private static final String LOG_TAG = GoodsDataHome.class.getSimpleName();

    GoodsDataHome(Context context) {
        mDatabaseHelper = new GoodsDbHelper(context);
    }

    /** Replaces the stored goods; false, with the old ones kept, when a write fails. */
    boolean setGoods(List<Good> goods) {
        mDatabase.beginTransaction();
        try {
            // The delete and the inserts share one transaction: an exception anywhere before
            // setTransactionSuccessful makes endTransaction roll back the delete too, so the
            // previous rows remain.
            mDatabase.delete(TABLE_GOODS, null, null);
            for (Good good : goods) {
                mDatabase.insert(TABLE_GOODS, null, ModelConversionHelper.getContentValues(good));
            }
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not write goods to local database", e);
            return false;
        } finally {
            // Runs on the return-false path as well, which is what ends the open transaction and
            // rolls it back.
            mDatabase.endTransaction();
        }
        return true;
    }

    List<Good> getGoods() {
        List<Good> goods = new ArrayList<Good>();
        // Sorting by the autoincrement key reproduces insert order: a list written as [b, a] reads
        // back as [b, a].
        Cursor cursor = mDatabase.query(TABLE_GOODS, null, null, null, null, null, COLUMN_GOODS_PK);
        try {
            while (cursor.moveToNext()) {
                goods.add(ModelConversionHelper.getGood(cursor));
            }
        } finally {
            cursor.close();
        }
        return goods;
    }

    private static class GoodsDbHelper extends SQLiteOpenHelper {
        GoodsDbHelper(Context context) {
            super(context, DATA_HOME_GOODS, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The code column is UNIQUE, so one list should not carry two goods with the same
            // code.
            db.execSQL("CREATE TABLE " + TABLE_GOODS + " (" + COLUMN_GOODS_PK + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_GOODS_CODE + " TEXT UNIQUE, " + COLUMN_GOODS_NAME + " TEXT, " + COLUMN_GOODS_TYPE + " TEXT, "
                    + COLUMN_GOODS_DURABLE + " INTEGER, " + COLUMN_GOODS_XDATA + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change discards the stored goods rather than migrating them.
            dropTable(db, TABLE_GOODS);
            onCreate(db);
        }
    }
}
