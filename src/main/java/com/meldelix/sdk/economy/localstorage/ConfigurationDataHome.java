/*
 * Keeps the list of currencies in a local SQLite table, with each currency's position in the list
 * stored as its ordinal. setCurrencies compares the new list with the one getCurrencies reads back
 * in ordinal order and either rewrites the table or updates only the changed positions, all inside
 * one transaction.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.List;

class ConfigurationDataHome extends DataHome implements LocalStorageConstants {

    private static final String LOG_TAG = ConfigurationDataHome.class.getSimpleName();

    public ConfigurationDataHome(Context context) {
        mDatabaseHelper = new ConfigurationDbHelper(context);
    }

    /**
     * Returns true when the write succeeded and false when anything threw. A null list fails at
     * size(), is logged and returns false with nothing written.
     */
    public boolean setCurrencies(List<Currency> currencies) {
        mDatabase.beginTransaction();

        try {
            List<Currency> oldCurrencies = getCurrencies();

            // A change in count wipes and reinserts everything with ordinals 0 to n-1. Example: 3
            // stored, 4 given, so all 3 are deleted and 4 are inserted.
            if (oldCurrencies.size() != currencies.size()) {
                mDatabase.delete("config_currencies", null, null);
                for (int i = 0; i < currencies.size(); ++i) {
                    insertCurrency(currencies.get(i), i);
                }
            } else {
                // With equal counts, entries are compared by position, so a currency that only
                // moved to another index counts as changed. Example: 2 stored, the second differs,
                // so only the row with ordinal 1 is updated.
                for (int i = 0; i < currencies.size(); ++i) {
                    Currency oldCurrency = oldCurrencies.get(i);
                    Currency newCurrency = currencies.get(i);

                    if (!oldCurrency.isExactMatch(newCurrency)) {
                        updateCurrency(newCurrency, i);
                    }
                }
            }

            mDatabase.setTransactionSuccessful();
        }
        catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not write currencies to local database", e);
            return false;
        }
        finally {
            // Runs on both paths; without setTransactionSuccessful having been reached, the writes
            // are rolled back.
            mDatabase.endTransaction();
        }

        return true;
    }

    public List<Currency> getCurrencies() {
        List<Currency> currencies = new ArrayList<Currency>(10);

        // Ascending ordinal order restores the list order, which the positional comparison in
        // setCurrencies depends on.
        String orderBy = COLUMN_CURRENCIES_ORDINAL + " ASC";

        Cursor cursor = mDatabase.query(TABLE_CONFIG_CURRENCIES, null, null, null, null, null,
                orderBy);

        try {
            while (cursor.moveToNext()) {
                currencies.add(ModelConversionHelper.getCurrency(cursor));
            }
        }
        finally {
            cursor.close();
        }

        return currencies;
    }

    private void insertCurrency(Currency currency, int index) {
        ContentValues cv = ModelConversionHelper.getContentValues(currency, index);

        mDatabase.insert("config_currencies", null, cv);
    }

    /**
     * The row is found by its ordinal, passed as a string argument, so an index with no stored row
     * updates nothing.
     */
    private void updateCurrency(Currency currency, int index) {
        ContentValues cv = ModelConversionHelper.getContentValues(currency, index);

        String whereClause = COLUMN_CURRENCIES_ORDINAL + " = ?";

        mDatabase.update(TABLE_CONFIG_CURRENCIES, cv, whereClause,
                new String[] { "" + index });
    }

    private static String getCreateCurrenciesTableStatement() {
        return "CREATE TABLE " + TABLE_CONFIG_CURRENCIES + "(" +
                COLUMN_CURRENCIES_PK + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_CURRENCIES_ORDINAL + " INTEGER, " +
                COLUMN_CURRENCIES_IDENTIFIER + " TEXT, " +
                COLUMN_CURRENCIES_SINGULAR_NAME + " TEXT, " +
                COLUMN_CURRENCIES_PLURAL_NAME + " TEXT" +
                ")";
    }

    private static class ConfigurationDbHelper extends SQLiteOpenHelper {

        public ConfigurationDbHelper(Context context) {
            super(context, DATA_HOME_CONFIG, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL(getCreateCurrenciesTableStatement());
            alterTablesOnCreation(database);
        }

        /**
         * Only a database older than DATABASE_VERSION_V13 is touched: its table is dropped and
         * recreated empty. Later version changes leave the table as it is.
         */
        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            if (oldVersion < DATABASE_VERSION_V13) {
                dropTable(database, TABLE_CONFIG_CURRENCIES);
                database.execSQL(getCreateCurrenciesTableStatement());
            }
            
        }
        
        public void alterTablesOnCreation(SQLiteDatabase database) {
        }

    }

}
