package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Data home for the local transaction history storage.
 * Handles storage of TransactionRecord instances in a local database using SQLite.
 * 
 */
class TransactionHistoryDataHome extends DataHome implements LocalStorageConstants {
	private static final String LOG_TAG = TransactionHistoryDataHome.class.getSimpleName();
	
	/**
	 * Basic constructor. Creates a database helper and binds the db to this data home.
	 * @param context The context for the db.
	 */
	public TransactionHistoryDataHome(Context context) {
		// Only the helper is created here. Every other method uses mDatabase directly, so it must
		// be open before they run.
		mDatabaseHelper = new TransactionHistoryDbHelper(context);
	}
	
	/**
	 * Deletes all transaction records, purchases and adjustment records from the database.
	 */
	public void wipe() {
		// One transaction, so the three tables are cleared together or not at all. On an
		// exception, setTransactionSuccessful is skipped and endTransaction rolls back.
		// purchase_queue is not cleared.
		mDatabase.beginTransaction();
		try {
			mDatabase.delete("transaction_records", null, null);
			mDatabase.delete("purchases", null, null);
			mDatabase.delete("adjustment_records", null, null);
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			EconomyLog.e(LOG_TAG, "Could not wipe transaction records db", e);
		} finally {
			mDatabase.endTransaction();
		}
	}
	
	/**
	 * @return Returns A list with all of the transaction records stored in the local db. 
	 */
	public List<TransactionRecord> getAllTransactionRecords() {
		return getTransactionRecords(null, null);
	}
	
	/**
	 * Gets a list of all the transaction records with a specific status
	 * @param transactionStatus The status to query for.
	 * @return Returns a list of all the records with the corresponding status, or an empty list if none are found.
	 */
	public List<TransactionRecord> getAllTransactionRecords(TransactionRecord.Status transactionStatus) {
		// Build the selection statement.
		String where = "status = ?";
		// A null status throws NullPointerException here.
		String[] whereArgs = {transactionStatus.name()};
		
		// Execute the query and get the results.
		return getTransactionRecords(where, whereArgs);
	}
	
	/**
	 * Adds a transaction record to the local database.
	 * @param transactionRecord The transaction record to add.
	 * @return Returns true if the operation was successful, false otherwise.
	 */
	public boolean addTransactionRecord(TransactionRecord transactionRecord) {		
		// The record, its purchase and its adjustments are written in one transaction, so a
		// failure in any insert leaves none of them stored.
		mDatabase.beginTransaction();
		try {
			// Insert the transaction record.
			ContentValues values = ModelConversionHelper.getContentValues(transactionRecord);
			mDatabase.insert("transaction_records", null, values);
						
			// Insert the purchase
			Purchase purchase = transactionRecord.getPurchase();
			if (purchase != null)
				insertPurchase(purchase);
			
			// Insert the adjustments.
			for(AccountAdjustmentRecord adjustmentRecord : transactionRecord.getAdjustmentRecords()) {
				// Adjustments are keyed by the record's transaction identifier, which the read and
				// delete methods match against transaction_guid. A null list from
				// getAdjustmentRecords throws here, so the whole insert is rolled back and false
				// is returned.
				insertAdjustmentRecord(adjustmentRecord, transactionRecord.getTransactionIdentifier());
			}
			
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			EconomyLog.e(LOG_TAG, "Could not insert transaction record into local db", e);
			// Returning from the catch still runs the finally block, where endTransaction without
			// success rolls back.
			return false;
		} finally {
			mDatabase.endTransaction();
		}
		
		return true;
	}
	
	/**
	 * Used for updating specific transaction record status. Will not do a full data sync, use alternative
	 * methods for more complete data syncing, as this will only update the status field.
	 * @param transactionIdentifier The transaction identifier to update.
	 * @param newStatus The new status of the transaction.
	 * @return Returns true if the operation was successful, false otherwise.
	 */
	public boolean updateTransactionStatus(String transactionIdentifier, TransactionRecord.Status newStatus) {
		mDatabase.beginTransaction();
		try {
			// Update the status field.
			ContentValues values = new ContentValues();
			// Stored as the enum constant name, which is what the status query compares against.
			// Rows written under a renamed constant no longer match.
			values.put("status", newStatus.name());
			
			String whereClause = "guid = ?";
			String[] whereArgs = {transactionIdentifier};
			
			// The row count is ignored, so true means no exception was thrown, not that a row with
			// this guid existed.
			mDatabase.update("transaction_records", values, whereClause, whereArgs);
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			EconomyLog.e(LOG_TAG, "Could not update transaction record status in local db", e);
			return false;
		} finally {
			mDatabase.endTransaction();
		}
		
		return true;
	}
	
	/**
	 * Used for updating specific transaction record economy digest. Will not do a full data sync, use 
	 * alternative methods for more complete data syncing, as this will only update the economy_digest field.
	 * @param transactionIdentifier The transaction identifier to update.
	 * @param economyDigest The new economy digest of the transaction.
	 * @return Returns true if the operation was successful, false otherwise.
	 */
	public boolean updateTransactionEconomyDigest(String transactionIdentifier, String economyDigest) {
		mDatabase.beginTransaction();
		try {
			// Update the economy digest field.
			ContentValues values = new ContentValues();
			values.put("economy_digest", economyDigest);
			
			String whereClause = "guid = ?";
			String[] whereArgs = {transactionIdentifier};
			
			// As in updateTransactionStatus, true is returned even when no row matches the guid.
			mDatabase.update("transaction_records", values, whereClause, whereArgs);
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			EconomyLog.e(LOG_TAG, "Could not update transaction record status in local db", e);
			return false;
		} finally {
			mDatabase.endTransaction();
		}
		
		return true;
	}
	
	/**
	 * This adds an adjustment to an existing transaction record.
	 * @param adjustment The adjustment record to add.
	 * @param transactionGuid The transaction to add the adjustment to.
	 * @return Returns true if the adjustment was successfully saved.
	 */
	public boolean addAdjustmentToTransaction(AccountAdjustmentRecord adjustment, String transactionGuid) {
		// Whether a transaction record with this guid exists is not checked; the adjustment is
		// stored either way.
		mDatabase.beginTransaction();
		try {
			// Insert the adjustment record.
			insertAdjustmentRecord(adjustment, transactionGuid);
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			EconomyLog.e(LOG_TAG, "Could not insert adjustment record into local db", e);
			return false;
		} finally {
			mDatabase.endTransaction();
		}
		
		return true;
	}
	
	/**
	 * Saves item information to the local purchase queue before purchasing, so the
	 * variant code can be retrieved later.
	 * @return Returns true if the operation was successful, false otherwise.
	 */
	public boolean addItemPurchaseToQueueTable(String sku, String variantCode, String id) {
		mDatabase.beginTransaction();
		try {			
			// Insert the item
			ContentValues values = new ContentValues();
			values.put("id", id);
			values.put("sku", sku);
			values.put("variant_code", variantCode);
			// id has no unique constraint, so repeated calls with the same id add further rows.
			mDatabase.insert("purchase_queue", null, values);
			
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			EconomyLog.e(LOG_TAG, "Could not insert purchased item into queue. Real purchase will possibly be ambiguous as variant code won't be retrieved", e);
			return false;
		} finally {
			mDatabase.endTransaction();
		}
		
		return true;
	}
	
	/**
	 * Reads the item variant code saved before purchasing, used to resolve ambiguous variant code
	 * @param id The queue entry id to resolve the variant code for
	 * @return Returns the variant code if the operation was successful, null otherwise.
	 */
	public String getItemVariantCodeFromQueueTable(String id) {
		Cursor cursor = null;
		try {
			// Query to retrieve item
			String selection = "id = ?";
			String[] selectionArgs = { id };
			// null is returned both when no row has this id and when the query fails. When several
			// rows share the id, only the first one returned is read.
			cursor = mDatabase.query("purchase_queue", null, selection, selectionArgs, null, null, null);
			
			// Get the first row only, otherwise, this will return ambiguous item variant codes
			if (cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndex("variant_code"));
			}
			else
			{
				return null;
			}
			
		} catch (Exception e) {
			EconomyLog.e(LOG_TAG, "Could not get purchased item's variant code from local db", e);
		} finally {
			// Close the query results.
			if (cursor != null) {
				// Runs even after the returns inside the try, so the cursor is always closed once
				// it was opened.
				cursor.close();
			}
		}
		
		return null;
	}
	
	/**
	 * Deletes item information from the local purchase queue.
	 * @return Returns true if a row was deleted, false otherwise.
	 */
	public boolean deleteItemPurchaseFromQueueTable(String id) {
		mDatabase.beginTransaction();
		try {			
			// Delete the item
			String selection = "id = ?";
			String[] selectionArgs = { id };
			
			// setTransactionSuccessful runs before the return, so the delete commits when the
			// finally block ends the transaction.
			int rowsAffected = mDatabase.delete("purchase_queue", selection, selectionArgs);
			mDatabase.setTransactionSuccessful();
			
			return rowsAffected > 0;
		} catch (Exception e) {
			EconomyLog.e(LOG_TAG, "Could not delete item purchase info from local db", e);
			return false;
		} finally {
			mDatabase.endTransaction();
		}
	}
	
	/**
	 * Retrieves and returns a transaction record from the local db based on an id.
	 * @param transactionIdentifier The transaction id.
	 * @return Returns the transaction record for the transaction id, or null if it was not found.
	 */
	public TransactionRecord getTransactionRecord(String transactionIdentifier) {
		TransactionRecord transactionRecord = null;
		
		// Select by transaction guid.
		String selection = "guid = ?";
		String[] selectionArgs = {transactionIdentifier};
		
		// Get the transaction records.
		Cursor transactionCursor = mDatabase.query("transaction_records", null, selection, selectionArgs, null, null, null);
		Cursor purchaseCursor = null;
		Cursor adjustmentCursor = null;
		
		// Selection for sub-queries.
		String recordGuidSelection = "transaction_guid = ?";
		String adjustmentSelection = "transaction_guid = ?";
		
		try {
			// Only the first record is used for a get by guid.
			if (transactionCursor.moveToNext()) {
				transactionRecord = ModelConversionHelper.getTransactionRecord(transactionCursor);
				
				// Get the purchase.
				purchaseCursor = mDatabase.query("purchases", null, recordGuidSelection, new String[] {transactionRecord.getTransactionIdentifier()}, null, null, null);
				
				// Should only be one.
				if (purchaseCursor.moveToFirst()) {
					Purchase purchase = ModelConversionHelper.getPurchase(purchaseCursor);
					transactionRecord.setPurchase(purchase);
				}
				
				// Get the adjustment records
				adjustmentCursor = mDatabase.query("adjustment_records", null, adjustmentSelection, new String[] {transactionRecord.getTransactionIdentifier()}, null, null, null);
				while(adjustmentCursor.moveToNext()) {
					AccountAdjustmentRecord adjustmentRecord = ModelConversionHelper.getAdjustmentRecord(adjustmentCursor);
					transactionRecord.addAdjustment(adjustmentRecord);
				}
			}
		} finally {
			// Close all the result cursors.
			if (purchaseCursor != null) {
				purchaseCursor.close();
			}
			if (adjustmentCursor != null) {
				adjustmentCursor.close();
			}
			transactionCursor.close();
		}
		
		return transactionRecord;
	}
	
	/**
	 * Deletes a transaction record from the local db. This also removes the purchase and adjustments.
	 * @param transactionIdentifier The transaction to delete.
	 * @return Returns true if the operation was successful, false otherwise.
	 */
	public boolean deleteTransactionRecord(String transactionIdentifier) {
		mDatabase.beginTransaction();
		try {
			// Delete the transaction record, purchase, and adjustments.
			String whereClause = "guid = ?";
			String[] whereArgs = {transactionIdentifier};
			// Only the count from transaction_records decides the result. Purchases and
			// adjustments with this guid are removed even when no record row matched.
			int rowsAffected = mDatabase.delete("transaction_records", whereClause, whereArgs);
			
			whereClause = "transaction_guid = ?";
			// whereArgs is reused because the record's guid and the children's transaction_guid
			// hold the same value.
			mDatabase.delete("purchases", whereClause, whereArgs);
			
			whereClause = "transaction_guid = ?";
			mDatabase.delete("adjustment_records", whereClause, whereArgs);
			
			mDatabase.setTransactionSuccessful();
			
			return rowsAffected > 0;
		} catch (Exception e) {
			EconomyLog.e(LOG_TAG, "Could not delete transaction record from local db", e);
			return false;
		} finally {
			mDatabase.endTransaction();
		}
	}

	// Helper methods.
	
	/**
	 * Executes a transaction records query based on given parameters.
	 * @param where The where clause for the query. Can be null.
	 * @param whereArgs The arguments for the where clause. Can be null.
	 * @return Returns a list of transaction records based on the query params. This list will be empty if nothing was found, but won't be null.
	 */
	private List<TransactionRecord> getTransactionRecords(String where, String[] whereArgs) {
		// Create the results list.
		List<TransactionRecord> transactionRecords = new ArrayList<TransactionRecord>();
		
		// A null where and null whereArgs select every row.
		Cursor transactionCursor = mDatabase.query("transaction_records", null, where, whereArgs, null, null, null);
		
		Cursor purchaseCursor = null;
		Cursor adjustmentCursor = null;
		
		String recordGuidSelection = "transaction_guid = ?";
		String adjustmentSelection = "transaction_guid = ?";
		
		try {
			// Iterate through and build the records list.
			while (transactionCursor.moveToNext()) {
				TransactionRecord transactionRecord = ModelConversionHelper.getTransactionRecord(transactionCursor);
				
				// See if there's a purchase
				if (purchaseCursor != null){
					// Each record gets its own purchase and adjustment queries, so n records cost
					// 1 + 2n queries; for example, 10 records take 21 queries. The previous cursor
					// is closed before the next query, so at most one of each kind is open.
					purchaseCursor.close();
				}
				purchaseCursor = mDatabase.query("purchases", null, recordGuidSelection, new String[] {transactionRecord.getTransactionIdentifier()}, null, null, null);
				
				// There should be only a single purchase.
				if (purchaseCursor.moveToFirst()) {
					Purchase purchase = ModelConversionHelper.getPurchase(purchaseCursor);
					
					// Add the purchase
					transactionRecord.setPurchase(purchase);
				}
				
				// See if there are any adjustments.
				if (adjustmentCursor != null){
					adjustmentCursor.close();
				}
				adjustmentCursor = mDatabase.query("adjustment_records", null, adjustmentSelection, new String[] {transactionRecord.getTransactionIdentifier()}, null, null, null);
				
				while(adjustmentCursor.moveToNext()) {
					AccountAdjustmentRecord adjustmentRecord = ModelConversionHelper.getAdjustmentRecord(adjustmentCursor);
					
					// Add the adjustment
					transactionRecord.addAdjustment(adjustmentRecord);
				}
				transactionRecords.add(transactionRecord);
			}
		} finally {
			// Make sure to close all the result cursors.
			if (purchaseCursor != null){
				// Closes the cursors from the last loop pass; earlier ones were closed inside the
				// loop.
				purchaseCursor.close();
			}
			if (adjustmentCursor != null) {
				adjustmentCursor.close();
			}
			transactionCursor.close();
		}
		
		return transactionRecords;
	}
	
	/**
	 * Helper for inserting a purchase into the local db.
	 * @param purchase The purchase to insert.
	 */
	private void insertPurchase(Purchase purchase) {
		ContentValues values = ModelConversionHelper.getContentValues(purchase);
		mDatabase.insert("purchases", null, values);
	}
	
	/**
	 * Helper for inserting an adjustment into the local db.
	 * @param adjustment The adjustment to insert.
	 * @param transactionGuid The associated transaction record.
	 */
	private void insertAdjustmentRecord(AccountAdjustmentRecord adjustment, String transactionGuid) {
		ContentValues values = ModelConversionHelper.getContentValues(adjustment, transactionGuid);
		mDatabase.insert("adjustment_records", null, values);
	}
	
	/**
	 * @return Returns the string for creating the transaction_records table.
	 */
	private static String getCreateTransactionRecordsTableStatement() {
		StringBuilder stringBuilder = new StringBuilder();
		
		// These column lists apply only to fresh databases. An existing database keeps its
		// columns, so adding or renaming a column also needs an upgrade step.
		stringBuilder.append("CREATE TABLE ")
				.append(TABLE_HISTORY_TRANSACTION_RECORDS)
				.append("(")
				.append(COLUMN_TRANSACTION_RECORDS_PK)
				.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
				.append(COLUMN_TRANSACTION_RECORDS_TRANSACTION_IDENTIFIER)
				.append(" TEXT, ")
				.append(COLUMN_TRANSACTION_RECORDS_DATE)
				.append(" TEXT, ")
				.append(COLUMN_TRANSACTION_RECORDS_STATUS)
				.append(" TEXT, ")
				.append(COLUMN_TRANSACTION_RECORDS_REASON)
				.append(" TEXT, ")
				.append(COLUMN_TRANSACTION_RECORDS_CHECKPOINT)
				.append(" TEXT")
				.append(")");
		
		return stringBuilder.toString();
	}
	
	/**
	 * @return Returns the string for creating the purchases table.
	 */
	private static String getCreatePurchasesTableStatement() {
		StringBuilder stringBuilder = new StringBuilder();
		
		stringBuilder.append("CREATE TABLE ")
				.append(TABLE_HISTORY_PURCHASES)
				.append("(")
				.append(COLUMN_PURCHASES_PK)
				.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
				.append(COLUMN_PURCHASES_TRANSACTION_IDENTIFIER)
				.append(" TEXT, ")
				.append(COLUMN_PURCHASES_ITEM_CODE)
				.append(" TEXT, ")
				.append(COLUMN_PURCHASES_ITEM_NAME)
				.append(" TEXT, ")
				.append(COLUMN_PURCHASES_ITEM_DESCRIPTION)
				.append(" TEXT, ")
				.append(COLUMN_PURCHASES_QUANTITY)
				.append(" INTEGER, ")
				.append(COLUMN_PURCHASES_TIMESTAMP)
				.append(" TEXT, ")
				.append(COLUMN_PURCHASES_ITEM_XDATA)
				.append(" TEXT, ")
				.append(COLUMN_PURCHASES_IS_RESTORE)
				.append(" INTEGER, ")
				.append(COLUMN_PURCHASES_ITEM_SKU)
				.append(" TEXT, ")
				.append(COLUMN_PURCHASES_ITEM_PRICE)
				.append(" TEXT, ")
				.append(COLUMN_PURCHASES_ITEM_LOCALIZED_PRICE)
				.append(" TEXT, ")
				.append(COLUMN_PURCHASES_RECEIPT_DATA)
				.append(" TEXT, ")
				.append(COLUMN_PURCHASES_RECEIPT_SIGNATURE)
				.append(" TEXT, ")
				.append(COLUMN_PURCHASES_DEVELOPER_PAYLOAD)
				.append(" TEXT, ")
				.append(COLUMN_PURCHASES_NOTIFICATION_ID)
				.append(" TEXT, ")
				.append(COLUMN_PURCHASES_PURCHASE_STATE)
				.append(" TEXT, ")
				.append(COLUMN_PURCHASES_RECEIPT_USER)
				.append(" TEXT, ")
				.append(COLUMN_PURCHASES_VIRTUAL_PRICE)
				.append(" TEXT")
				.append(")");
		
		return stringBuilder.toString();
	}
	
	/**
	 * @return Returns the string for creating the adjustment_records table.
	 */
	private static String getCreateAdjustmentRecordsTableStatement() {
		StringBuilder stringBuilder = new StringBuilder();
		
		stringBuilder.append("CREATE TABLE ")
				.append(TABLE_HISTORY_ADJUSTMENT_RECORDS)
				.append("(")
				.append(COLUMN_ADJUSTMENT_RECORDS_PK)
				.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
				.append(COLUMN_ADJUSTMENT_RECORDS_TRANSACTION_GUID)
				.append(" TEXT, ")
				.append(COLUMN_ADJUSTMENT_RECORDS_TYPE)
				.append(" TEXT, ")
				.append(COLUMN_ADJUSTMENT_RECORDS_IDENTIFIER)
				.append(" TEXT, ")
				.append(COLUMN_ADJUSTMENT_RECORDS_AMOUNT)
				.append(" NUMERIC")
				.append(")");
		
		return stringBuilder.toString();
	}
	
	/**
	 * @return Returns the string for creating the purchase_queue table.
	 */
	private static String getCreatePurchaseQueueTableStatement() {
		// variant_code is declared without a type, so SQLite gives it no type affinity and keeps
		// values as they are inserted.
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("CREATE TABLE ")
			.append(TABLE_HISTORY_PURCHASE_QUEUE)
			.append("(")
			.append(COLUMN_PURCHASE_QUEUE_PK)
			.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
			.append(COLUMN_PURCHASE_QUEUE_IDENTIFIER)
			.append(" TEXT, ")
			.append(COLUMN_PURCHASE_QUEUE_SKU)
			.append(" TEXT, ")
			.append(COLUMN_PURCHASE_QUEUE_VARIANT_CODE)
			.append(")");

		return stringBuilder.toString();
	}
	
	/**
	 * Statement for adding the variant code column to the 'purchases' table.
	 * @return String for adding the column to the table.
	 */
	private static String getAlterPurchasesTableStatement16() {
		// Used both by onUpgrade for databases below version 6 and by alterTablesOnCreation.
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("ALTER TABLE ")
			.append(TABLE_HISTORY_PURCHASES)
			.append(" ADD COLUMN ")
			.append(COLUMN_PURCHASES_VARIANT_CODE)
			.append(" TEXT");
		return stringBuilder.toString();
	}

	/**
	 * Adds the receiver and transfer columns to the transaction_records table
	 * @param db SQLiteDatabase instance to execute the table alteration statements
	 */
	private static void execAlterPurchasesTableStatement17(SQLiteDatabase db) {
		// Alters transaction_records. Existing rows get NULL in each added column.
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("ALTER TABLE ")
			.append(TABLE_HISTORY_TRANSACTION_RECORDS)
			.append(" ADD COLUMN ")
			.append(COLUMN_TRANSACTION_RECORDS_RECEIVER_SNID)
			.append(" INTEGER");
		db.execSQL(stringBuilder.toString());

		// The type name LONG contains no "INT", so SQLite gives receiver_zid NUMERIC affinity
		// rather than INTEGER affinity.
		stringBuilder = new StringBuilder();
		stringBuilder.append("ALTER TABLE ")
			.append(TABLE_HISTORY_TRANSACTION_RECORDS)
			.append(" ADD COLUMN ")
			.append(COLUMN_TRANSACTION_RECORDS_RECEIVER_ZID)
			.append(" LONG");
		db.execSQL(stringBuilder.toString());

		stringBuilder = new StringBuilder();
		stringBuilder.append("ALTER TABLE ")
			.append(TABLE_HISTORY_TRANSACTION_RECORDS)
			.append(" ADD COLUMN ")
			.append(COLUMN_TRANSACTION_RECORDS_TRANSFER)
			.append(" INTEGER");
		db.execSQL(stringBuilder.toString());
	}
	
	/**
	 * Adds economy_digest to the transaction_records table
	 * @param db SQLiteDatabase instance to execute the table alteration statements
	 */
	private static void execAlterTransactionRecordsTableStatement17(SQLiteDatabase db) {
		// SQLite gives VARCHAR(64) TEXT affinity and does not enforce the length of 64.
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("ALTER TABLE ")
			.append(TABLE_HISTORY_TRANSACTION_RECORDS)
			.append(" ADD COLUMN ")
			.append(COLUMN_TRANSACTION_RECORDS_ECONOMY_DIGEST)
			.append(" VARCHAR(64)");
		db.execSQL(stringBuilder.toString());
	}

	/**
	 * Basic database helper to manage the db.
	 */
	private static class TransactionHistoryDbHelper extends SQLiteOpenHelper {
		public TransactionHistoryDbHelper(Context context) {
			// Raising this version number is what makes SQLiteOpenHelper call onUpgrade on
			// existing databases.
			super(context, DATA_HOME_HISTORY, null, DATABASE_VERSION);
		}
		
		/**
		 * The base tables must exist before alterTablesOnCreation adds columns to them.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Create the tables.
			db.execSQL(getCreateTransactionRecordsTableStatement());
			db.execSQL(getCreatePurchasesTableStatement());
			db.execSQL(getCreateAdjustmentRecordsTableStatement());
			db.execSQL(getCreatePurchaseQueueTableStatement());
			
			// Alter newly created tables to reflect latest db version
			alterTablesOnCreation(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Upgrade steps add up and run in order. A version 3 database goes through all three
			// blocks, a version 5 one through the last two, and a version 6 or 7 one only through
			// the last. A new schema change needs a new block here, a matching call in
			// alterTablesOnCreation and a higher version in the constructor.
			if (oldVersion < DATABASE_VERSION_V13) 
			{
				// Delete the tables.
				dropTable(db, TABLE_HISTORY_TRANSACTION_RECORDS);
				// Databases older than version 4 lose all stored history here. purchase_queue is
				// not dropped in this block; it is created in the next one.
				dropTable(db, TABLE_HISTORY_PURCHASES);
				dropTable(db, TABLE_HISTORY_ADJUSTMENT_RECORDS);
				
				// Recreate the base tables; later columns are added by the steps below.
				db.execSQL(getCreateTransactionRecordsTableStatement());
				db.execSQL(getCreatePurchasesTableStatement());
				db.execSQL(getCreateAdjustmentRecordsTableStatement());
			}

			// Creates the purchase_queue table and adds the variant code column to purchases
			if (oldVersion < DATABASE_VERSION_V16) 
			{
				db.execSQL(getCreatePurchaseQueueTableStatement());
				db.execSQL(getAlterPurchasesTableStatement16());
			}

			// Adds the receiver, transfer and economy digest columns to transaction_records
			if (oldVersion < DATABASE_VERSION_V17)
			{
				// SQLite rejects ADD COLUMN for a name that already exists, so each of these steps
				// must run only once per database.
				execAlterPurchasesTableStatement17(db);
				execAlterTransactionRecordsTableStatement17(db);
			}
		}

		/**
		 * Must apply the same column additions as the onUpgrade steps, so a fresh database and an
		 * upgraded one end with the same columns.
		 */
		public void alterTablesOnCreation(SQLiteDatabase db) {
			db.execSQL(getAlterPurchasesTableStatement16());
			execAlterPurchasesTableStatement17(db);
			execAlterTransactionRecordsTableStatement17(db);
		}
	}
}
