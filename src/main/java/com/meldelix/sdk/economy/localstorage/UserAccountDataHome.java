package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Data home that handles persisting and retrieving information related to a users account information.
 *
 * This includes their currency balances and goods inventory.
 */
class UserAccountDataHome extends DataHome implements LocalStorageConstants {
    private static final String LOG_TAG = UserAccountDataHome.class.getSimpleName();

    public UserAccountDataHome(Context applicationContext) {
        // The helper only describes the database; the queries below all go through mDatabase.
        mDatabaseHelper = new UserAccountDbHelper(applicationContext);
    }

    /**
     * Sets balance values from a map. Existing values will be overwritten.
     *
     * @param balanceMap The balance map.
     *
     * @return True if the balances were successfully set, false otherwise.
     */
    public boolean setBalances(Map<String, Long> balanceMap) {
        // adjustBalance opens its own transaction inside this one. On Android, if that inner one
        // ends without being marked successful, this whole outer transaction rolls back as well.
        mDatabase.beginTransaction();

        try {
            // This read runs inside the transaction, so the comparison below and the writes act on
            // one consistent snapshot.
            Map<String, Long> currentBalancesMap = getBalances();
            // Only the counts are compared. When they differ, the table is rebuilt from
            // balanceMap. When they match, a currency missing from currentBalancesMap counts as
            // a stored 0 and is added by adjustBalance.
            if (currentBalancesMap.size() != balanceMap.size()) {
                // First get rid of any existing records.
                mDatabase.delete("account_balances", null /* where clause */, null /* where arguments */);

                // Create new records.
                Iterator<String> currencyIterator = balanceMap.keySet().iterator();
                while (currencyIterator.hasNext()) {
                    String currencyName = currencyIterator.next();

                    // Put the balance value into a content values.
                    ContentValues balanceValues = new ContentValues();
                    balanceValues.put("currency_identifier", currencyName);
                    balanceValues.put("amount", balanceMap.get(currencyName));
                    // Rows were deleted above, so each currency ends up with exactly one row here.
                    mDatabase.insert("account_balances", null /* null column hack */, balanceValues);
                }
            } else {
                // Balances exist, compare each one to see if we need to perform and adjustment.
                Iterator<String> currencyIterator = balanceMap.keySet().iterator();
                while (currencyIterator.hasNext()) {
                    String currencyName = currencyIterator.next();
                    Long stored = currentBalancesMap.get(currencyName);
                    long storedAmount = stored != null ? stored.longValue() : 0;
                    if (storedAmount != balanceMap.get(currencyName).longValue()) {
                        // The delta is new minus stored. For example, stored 100 and server 150
                        // gives +50, and adjustBalance then writes 100 + 50 = 150.
                        adjustBalance(currencyName, balanceMap.get(currencyName) - storedAmount);
                    }
                }
            }

            // This is reached only if nothing threw. endTransaction in the finally block commits
            // only when this flag is set; otherwise it rolls back.
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not sync balances with local database", e);
            // The finally block still runs endTransaction before this value is returned.
            return false;
        } finally {
            mDatabase.endTransaction();
        }

        return true;
    }

    /**
     * Sets inventory values from a map.  Existing values will be overwritten.
     *
     * @param inventoryMap The inventory map.
     *
     * @return True if the inventory was successfully set, false otherwise.
     */
    public boolean setInventory(Map<String, Integer> inventoryMap) {
        // Like setBalances, this nests the adjustGoodQuantity transactions inside one outer
        // transaction, so a failure in any of them rolls back the whole sync.
        mDatabase.beginTransaction();

        try {
            // Get current inventory.
            Map<String, Integer> existingInventoryMap = getInventory();

            // Compare each good and update it accordingly.
            Iterator<String> goodsIterator = inventoryMap.keySet().iterator();
            while (goodsIterator.hasNext()) {
                String goodName = goodsIterator.next();

                // If existing inventory doesn't contain this good, add it to db.
                if (existingInventoryMap.get(goodName) == null) {
                    // Put the inventory value into a content values.
                    ContentValues inventoryValues = new ContentValues();
                    inventoryValues.put("good_identifier", goodName);
                    inventoryValues.put("quantity", inventoryMap.get(goodName));
                    // Goods with no stored row are inserted with their full quantity.
                    mDatabase.insert("account_inventory", null /* null column hack */, inventoryValues);
                } else {
                    // Otherwise, update the quantity of the good.
                    adjustGoodQuantity(goodName, inventoryMap.get(goodName) - existingInventoryMap.get(goodName));
                    // Dropping handled goods leaves existingInventoryMap holding only goods that
                    // are absent from inventoryMap. The loop below depends on this.
                    existingInventoryMap.remove(goodName);
                }
            }

            // Anything remaining in the local inventory was not from the server inventory.
            // Set the quantity of any remaining goods to 0.
            goodsIterator = existingInventoryMap.keySet().iterator();
            while (goodsIterator.hasNext()) {
                String goodName = goodsIterator.next();
                // This subtracts the full stored quantity, so the result is exactly 0. The row is
                // kept with quantity 0 rather than deleted.
                adjustGoodQuantity(goodName, -existingInventoryMap.get(goodName));
            }

            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not sync inventory with local database", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }

        return true;
    }

    /**
     * Returns the balances currently stored in the database.
     *
     * @return The balances stored in the database.
     */
    public Map<String, Long> getBalances() {
        // 10 is only an initial capacity hint; the map grows as needed.
        Map<String, Long> balanceMap = new HashMap<String, Long>(10);
        Cursor cursor = mDatabase.query(
                "account_balances" /* table name*/,
                null /* columns */,
                null /* where */,
                null /* where arguments */,
                null /* group by */,
                null /* having */,
                null /* order by */);

        try {
            while (cursor.moveToNext()) {
                // Retrieve the currency and amount and insert it in the map.
                String currencyIdentifier = cursor.getString(cursor.getColumnIndex("currency_identifier"));
                long amount = cursor.getLong(cursor.getColumnIndex("amount"));
                // Duplicate currency rows collapse here, and the last row read wins.
                balanceMap.put(currencyIdentifier, amount);
            }
        } finally {
            // Always close the cursor.
            cursor.close();
        }

        return balanceMap;
    }

    /**
     * Returns the inventory currently stored in the database.
     *
     * @return The inventory stored in the database.
     */
    public Map<String, Integer> getInventory() {
        Map<String, Integer> inventoryMap = new HashMap<String, Integer>();
        Cursor cursor = mDatabase.query(
                "account_inventory" /* table name*/,
                null /* columns */,
                null /* where */,
                null /* where arguments */,
                null /* group by */,
                null /* having */,
                null /* order by */);

        try {
            while (cursor.moveToNext()) {
                // Retrieve the inventory and amount and insert it in the map.
                String goodIdentifier = cursor.getString(cursor.getColumnIndex("good_identifier"));
                int quantity = cursor.getInt(cursor.getColumnIndex("quantity"));
                // As with balances, duplicate good rows collapse to the last one read.
                inventoryMap.put(goodIdentifier, quantity);
            }
        } finally {
            // Always close the cursor.
            cursor.close();
        }

        return inventoryMap;
    }

    /**
     * Process and account adjustment and updates the account's balance/inventory accordingly.
     *
     * @param accountAdjustmentRecord The account adjustment to process.
     *
     * @return true if the account was updated successfully.
     */
    public boolean processAccountAdjustment(AccountAdjustmentRecord accountAdjustmentRecord) {
        // The sign comes from the record's type. Goods quantities are int, so the amount is
        // narrowed by the cast.
        return (accountAdjustmentRecord.isCurrencyAdjustment())
                ? adjustBalance(accountAdjustmentRecord.getCode(), accountAdjustmentRecord.getAmountPlusOrMinus())
                : adjustGoodQuantity(accountAdjustmentRecord.getCode(), (int) accountAdjustmentRecord.getAmountPlusOrMinus());
    }

    /**
     * Adjusts the amount of a balance entry by a given amount.
     *
     * @param currencyIdentifier Identifier of the currency to adjust.
     * @param adjustment Amount to increment or decrement the balance by.
     *
     * @return True if balance was successfully adjusted, false otherwise.
     */
    private boolean adjustBalance(String currencyIdentifier, long adjustment) {
        // Retrieve the existing balance.
        long modifiedAmount = getBalance(currencyIdentifier) + adjustment;

        // The read above happens before this transaction begins. When called from setBalances,
        // both run inside the caller's transaction.
        mDatabase.beginTransaction();
        try {
            // Construct and placed the modified amount in a content values.
            ContentValues modifiedValue = new ContentValues();
            modifiedValue.put("amount", modifiedAmount);

            // Create a where clause.
            String whereClause = "currency_identifier = ?";

            // Update the table, or add the row of a currency that has none yet.
            if (mDatabase.update(
                    "account_balances",
                    modifiedValue,
                    whereClause,
                    new String[] {
                            currencyIdentifier
                    }) == 0) {
                modifiedValue.put("currency_identifier", currencyIdentifier);
                mDatabase.insert("account_balances", null /* null column hack */, modifiedValue);
            }

            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not update balance in local db", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }

        return true;
    }

    /**
     * Adjusts the amount of an inventory entry by a given amount.
     *
     * @param goodIdentifier Identifier of the good to adjust.
     * @param adjustment Amount to increment or decrement the inventory by.
     *
     * @return True if inventory was successfully adjusted, false otherwise.
     */
    private boolean adjustGoodQuantity(String goodIdentifier, int adjustment) {
        // Retrieve the existing good quantity.
        long modifiedAmount = getGoodQuantity(goodIdentifier) + adjustment;

        // As with adjustBalance, the read above is outside this transaction but inside any
        // caller's transaction.
        mDatabase.beginTransaction();

        try {
            // Construct and placed the modified amount in a content values.
            ContentValues modifiedValue = new ContentValues();
            modifiedValue.put("quantity", modifiedAmount);

            // Create a where clause.
            String whereClause = "good_identifier = ?";

            // Update the table, or add the row of a good that has none yet.
            if (mDatabase.update(
                    "account_inventory",
                    modifiedValue,
                    whereClause,
                    new String[] {
                            goodIdentifier
                    }) == 0) {
                modifiedValue.put("good_identifier", goodIdentifier);
                mDatabase.insert("account_inventory", null /* null column hack */, modifiedValue);
            }

            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not update inventory in local db", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }

        return true;
    }

    /**
     * Retrieves a balance from the database.  If no balance found for that currency,
     * assume there is none. Returning 0 balance.
     *
     * @param currencyIdentifier Identifier of the currency to adjust.
     *
     * @return The balance associated with the identifier, 0 otherwise.
     */
    private long getBalance(String currencyIdentifier) {
        // 0 is returned when no row matches, so an adjustment on an unknown currency starts from
        // 0.
        long balance = 0;

        // Create a where clause.
        String whereClause =  "currency_identifier = ?";

        // Query the currency.
        Cursor cursor = mDatabase.query(
                "account_balances" /* table */,
                null /* columns */,
                whereClause /* where */,
                new String[] {
                        currencyIdentifier
                } /* where arguments */,
                null /* group by */,
                null /* having */,
                null /* order by */);

        try {
            // Assumes unique currency names and that only one row is returned.
            if (cursor.moveToFirst()) {
                balance = cursor.getLong(cursor.getColumnIndex("amount"));
            }
        } finally {
            // Always close the cursor.
            cursor.close();
        }

        return balance;
    }

    /**
     * Retrieves a good quantity from the database.  If no quantity for that good, assume there is none.
     *
     * @param goodIdentifier Identifier of the good to adjust.
     *
     * @return The quantity associated with the identifier, 0 otherwise.
     */
    private int getGoodQuantity(String goodIdentifier) {
        int quantity = 0;

        // Create a where clause.
        String whereClause =  "good_identifier = ?";

        // Query the good.
        Cursor cursor = mDatabase.query(
                "account_inventory" /* table */,
                null /* columns */,
                whereClause /* where */,
                new String[] {
                        goodIdentifier
                } /* where arguments */,
                null /* group by */,
                null /* having */,
                null /* order by */);

        try {
            // Assumes unique good names and that only one row is returned.
            if (cursor.moveToFirst()) {
                // 0 stays the result when the good has no row.
                quantity = cursor.getInt(cursor.getColumnIndex("quantity"));
            }
        } finally {
            // Always close the cursor.
            cursor.close();
        }

        return quantity;
    }

    /**
     * Gets the create statement.
     *
     * @return The create statement.
     */
    private static String getCreateBalancesTableStatement() {
        // Nothing in the schema makes currency_identifier unique; uniqueness depends on the
        // writers in this class. The NUMERIC column holds the long amounts.
        return (new StringBuilder()).append("CREATE TABLE ").append(TABLE_ACCOUNT_BALANCES)
                .append("(").append(COLUMN_BALANCES_PK).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append(COLUMN_BALANCES_CURRENCY_CODE).append(" TEXT, ")
                .append(COLUMN_BALANCES_AMOUNT).append(" NUMERIC")
                .append(")").toString();
    }

    private static String getCreateInventoryTableStatement() {
        return (new StringBuilder()).append("CREATE TABLE ").append(TABLE_ACCOUNT_INVENTORY)
                .append("(").append(COLUMN_INVENTORY_PK).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append(COLUMN_INVENTORY_GOOD_CODE).append(" TEXT, ")
                .append(COLUMN_INVENTORY_QUANTITY).append(" NUMERIC")
                .append(")").toString();
    }

    /**
     * Database helper for managing this data home's database.
     */
    private static class UserAccountDbHelper extends SQLiteOpenHelper {
        public UserAccountDbHelper(Context applicationContext) {
            // This is database version 8. Raising it calls onUpgrade with the old version.
            super(applicationContext, DATA_HOME_ACCOUNT, null /* cursor factory */, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(getCreateBalancesTableStatement());
            db.execSQL(getCreateInventoryTableStatement());

            // This runs after both tables exist, and only on a fresh create, not on the rebuild in
            // onUpgrade.
            alterTablesOnCreation(db);
        }

        /**
         * Override this method to alter tables on table creation.
         *
         * @param db The database.
         */
        public void alterTablesOnCreation(SQLiteDatabase db) {

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Clear all data from versions before 4.
            if (oldVersion < DATABASE_VERSION_V13) {
                // Stored balances and inventory are discarded and the tables are recreated empty.
                dropTable(db, TABLE_ACCOUNT_BALANCES);
                dropTable(db, TABLE_ACCOUNT_INVENTORY);

                db.execSQL(UserAccountDataHome.getCreateBalancesTableStatement());
                db.execSQL(UserAccountDataHome.getCreateInventoryTableStatement());
            }
        }
    }
}
