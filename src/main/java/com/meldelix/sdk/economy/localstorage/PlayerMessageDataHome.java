/*
 * Keeps the player's messages in their own SQLite file. setPlayerMessages replaces the whole table
 * with a given list, getPlayerMessages reads every row back into PlayerMessage objects, and
 * acknowledgePlayerMessage flags rows by code, with rows passing through ModelConversionHelper in
 * both directions. The nested helper creates the table from a single statement builder and, when
 * upgrading from a version before V16, drops and rebuilds it.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PlayerMessageDataHome extends DataHome implements LocalStorageConstants {	
	private static final String LOG_TAG = PlayerMessageDataHome.class.getSimpleName();

	/**
	 * Only the helper is set here; the methods below work on mDatabase, which is inherited from
	 * DataHome.
	 */
	public PlayerMessageDataHome(Context context) {
		mDatabaseHelper = new PlayerMessageDbHelper(context);
	}
	
	//region Player Message
	
	public boolean setPlayerMessages(List<PlayerMessage> playerMessages) {
		// The delete and the inserts share one transaction: if any step throws, endTransaction
		// runs without setTransactionSuccessful, so the old rows remain and false is returned. An
		// empty list clears the table and returns true; a null list throws inside the try and
		// returns false.
		mDatabase.beginTransaction();
		try {
			mDatabase.delete(TABLE_PLAYER_MESSAGES, null, null);

			for(PlayerMessage playerMessage : playerMessages){
				insertPlayerMessage(playerMessage);
			}
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			EconomyLog.e(LOG_TAG, "Could not write player message to local database", e);
			return false;
		} finally {
			mDatabase.endTransaction();
		}
		return true;
	}
	
	public List<PlayerMessage> getPlayerMessages(){
		List<PlayerMessage> acknowledgeables = new ArrayList<PlayerMessage>();
		// Passing all nulls selects every column of every row, with no filter and no ORDER BY.
		Cursor cursor = mDatabase.query(TABLE_PLAYER_MESSAGES, null, null, null, null, null, null);
		try{
			while(cursor.moveToNext()){
				acknowledgeables.add(ModelConversionHelper.getPlayerMessage(cursor));
			}
			return acknowledgeables;
		}
		catch(JSONException e){
			EconomyLog.e(LOG_TAG, "Error parsing JSON for player messages", e);
			// A single unparsable row makes the whole call return null rather than a partial list;
			// the finally block still closes the cursor.
			return null;
		}
		finally{
			cursor.close();
		}
	}
	
	public boolean acknowledgePlayerMessage(String code) {
		mDatabase.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_PLAYER_MESSAGES_ACKNOWLEDGED, 1);
			String whereClause = COLUMN_PLAYER_MESSAGES_CODE + " = ?";
			String[] whereArgs = new String[] { code };	
			// Updates every row with this code, since the schema does not make code unique; an
			// unknown code updates nothing and the method still returns true.
			mDatabase.update(TABLE_PLAYER_MESSAGES, values, whereClause, whereArgs);
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			EconomyLog.e(LOG_TAG, "Could not update acknowledgeable in local db", e);
			return false;
		} finally {
			mDatabase.endTransaction();
		}
		return true;
	}
	
	private void insertPlayerMessage(PlayerMessage acknowledgeable){
		ContentValues values = ModelConversionHelper.getContentValues(acknowledgeable);
		mDatabase.insert(TABLE_PLAYER_MESSAGES, null, values);
	}
	
	private static String getCreatePlayerMessageTableStatement() {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append(LocalStorageConstants.TABLE_PLAYER_MESSAGES).append(" (");
		sb.append("pk").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append(COLUMN_PLAYER_MESSAGES_CODE).append(" TEXT, ");
		sb.append(COLUMN_PLAYER_MESSAGES_TYPE).append(" TEXT, ");
		sb.append(COLUMN_PLAYER_MESSAGES_TITLE).append(" TEXT, ");
		sb.append(COLUMN_PLAYER_MESSAGES_MESSAGE).append(" TEXT, ");	
		sb.append(COLUMN_PLAYER_MESSAGES_DATE).append(" TEXT, ");
		sb.append(COLUMN_PLAYER_MESSAGES_CURRENCY_ADJUSTMENTS).append(" TEXT, ");
		sb.append(COLUMN_PLAYER_MESSAGES_GOOD_ADJUSTMENTS).append(" TEXT, ");
		sb.append(COLUMN_PLAYER_MESSAGES_SENDER_SNID).append(" INTEGER, ");
		sb.append(COLUMN_PLAYER_MESSAGES_SENDER_ZID).append(" LONG, ");
		sb.append(COLUMN_PLAYER_MESSAGES_ACKNOWLEDGED).append(" INTEGER)");
		return sb.toString();
	}
	
	//endregion
	
	/************************************************************************************
	 * INTERNAL DATABASE HELPER
	 ************************************************************************************/
	
	private static class PlayerMessageDbHelper extends SQLiteOpenHelper {

		public PlayerMessageDbHelper(Context context) {
			super(context, DATA_HOME_PLAYER_MESSAGE, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(getCreatePlayerMessageTableStatement());
			alterTablesOnCreation(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only files older than V16 are rebuilt, which loses their rows and acknowledged
			// flags; an upgrade from version 6 or 7 to 8 leaves the table as it is.
			if (oldVersion < LocalStorageConstants.DATABASE_VERSION_V16) {
				dropTable(db, TABLE_PLAYER_MESSAGES);
				db.execSQL(getCreatePlayerMessageTableStatement());
			}
		}
        public void alterTablesOnCreation(SQLiteDatabase db) {
        }
	}
}
