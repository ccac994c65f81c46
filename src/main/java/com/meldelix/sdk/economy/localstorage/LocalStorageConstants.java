/*
 * Collects the fixed names for the economy SDK's local SQLite storage: the schema version handed
 * to the open helpers, the database file names, the table names and the column names. Classes in
 * this package implement the interface so they can use these names unqualified when building
 * CREATE TABLE statements, queries and ContentValues, as PlayerMessageDataHome does. Each string
 * is the literal SQL identifier, so changing one changes the schema that gets created and the
 * columns that are read and written. Database files already on a device keep their old names
 * unless an upgrade rebuilds the table.
 */
package com.meldelix.sdk.economy.localstorage;

/**
 * Package-private, so only types in this package can implement it; every field of an interface is
 * implicitly public, static and final, whatever modifiers are written.
 */
interface LocalStorageConstants {
	
	/**
	 * The constants named after releases map to the integer version numbers that onUpgrade
	 * compares against; for example PlayerMessageDataHome rebuilds its table when the stored
	 * version is below DATABASE_VERSION_V16, which is 6.
	 */
	public final static int DATABASE_VERSION_V12 = 3;

	public final static int DATABASE_VERSION_V13 = 4;
	
    public final static int DATABASE_VERSION_V14 = 5;
    
    public final static int DATABASE_VERSION_V16 = 6;
    
    /**
     * V17 is 8 rather than 7, so no named constant equals 7; a file stored at version 7 still
     * counts as below V17 and at or above V16 in comparisons.
     */
    public final static int DATABASE_VERSION_V17 = 8;
    
	/**
	 * The version PlayerMessageDbHelper passes to SQLiteOpenHelper; raising it makes the helper
	 * call onUpgrade on the next open with the stored version as oldVersion. For example, a file
	 * last written at V14 (5) is opened with onUpgrade(db, 5, 8).
	 */
	public final static int DATABASE_VERSION = DATABASE_VERSION_V17;
	
	/* DB FILENAMES --------------------------------------------------------- */
	
	public final static String DATA_HOME_CONFIG = "config.db";
	
	/**
	 * Each name is a separate SQLite file, so each file carries its own stored version and goes
	 * through its own upgrade path; the player message helper opens DATA_HOME_PLAYER_MESSAGE.
	 */
	public final static String DATA_HOME_CATALOG = "catalog.db";
	
	public final static String DATA_HOME_GOODS = "goods.db";
	
	public final static String DATA_HOME_ACCOUNT = "account.db";
	
	public final static String DATA_HOME_HISTORY = "history.db";
	
	public final static String DATA_HOME_PLAYER_MESSAGE = "player_message.db";
	
	/* TABLE NAMES ---------------------------------------------------------- */
	
	public final static String TABLE_CONFIG_CURRENCIES = "config_currencies";
	
	public final static String TABLE_CATALOG_CAMPAIGNS = "catalog_campaigns";
							  
	public final static String TABLE_CATALOG_CATEGORIES = "catalog_categories";
	
	public final static String TABLE_CATALOG_ITEMS = "catalog_items";

	public final static String TABLE_ACCOUNT_BALANCES = "account_balances";
	
	public final static String TABLE_ACCOUNT_INVENTORY = "account_inventory";
	
	public final static String TABLE_GOODS = "goods";

	public final static String TABLE_HISTORY_ADJUSTMENT_RECORDS = "adjustment_records";

	public final static String TABLE_HISTORY_TRANSACTION_RECORDS = "transaction_records";

	public final static String TABLE_HISTORY_PURCHASES = "purchases";

	public final static String TABLE_HISTORY_PURCHASE_QUEUE = "purchase_queue";

	public final static String TABLE_PLAYER_MESSAGES = "player_message";
	
	/* TABLE COLUMNS -------------------------------------------------------- */

	public final static String COLUMN_BALANCES_PK = "pk";

	public final static String COLUMN_BALANCES_AMOUNT = "amount";
	
	public final static String COLUMN_BALANCES_CURRENCY_CODE = "currency_identifier";

	/**
	 * Several tables use the same primary-key name "pk", so constants with different prefixes hold
	 * identical strings; the prefix says which table a constant belongs to, not that the column
	 * name differs.
	 */
	public final static String COLUMN_INVENTORY_PK = "pk";
	
	public final static String COLUMN_INVENTORY_QUANTITY = "quantity";

	/**
	 * As with currency_identifier for balances, the stored SQL name differs from the constant's
	 * name, so queries must go through the constant.
	 */
	public final static String COLUMN_INVENTORY_GOOD_CODE = "good_identifier";

	public final static String COLUMN_GOODS_PK = "pk";

	public final static String COLUMN_GOODS_CODE = "code";

	public final static String COLUMN_GOODS_NAME = "name";

	public final static String COLUMN_GOODS_TYPE = "type";

	public final static String COLUMN_GOODS_DURABLE = "durable";

	public final static String COLUMN_GOODS_XDATA = "x_data";

	public final static String COLUMN_ITEMS_PK = "pk";

	public final static String COLUMN_ITEMS_SKU = "sku";

	public final static String COLUMN_ITEMS_CODE = "code";

	public final static String COLUMN_ITEMS_NAME = "name";

	public final static String COLUMN_ITEMS_DESCRIPTION = "description";

	public final static String COLUMN_ITEMS_PRICE = "real_price";

	public final static String COLUMN_ITEMS_LOCALIZED_PRICE = "localized_real_price";

	public final static String COLUMN_ITEMS_VIRTUAL_PRICES = "virtual_prices";

	public final static String COLUMN_ITEMS_XDATA = "user_meta_data";

	public final static String COLUMN_ITEMS_STEREOTYPE = "stereotype";

	public final static String COLUMN_ITEMS_REAL_PURCHASE_AVAILABLE = "real_purchase_available";

	public final static String COLUMN_ITEMS_VIRTUAL_PURCHASE_AVAILABLE = "virtual_purchase_available";

	public final static String COLUMN_ITEMS_REAL_PURCHASE_REQUIRED = "real_purchase_required";

	public final static String COLUMN_ITEMS_VIRTUAL_PURCHASE_REQUIRED = "virtual_purchase_required";

	public final static String COLUMN_ITEMS_ORIGINAL_PRICE = "default_real_price";

	public final static String COLUMN_ITEMS_ORIGINAL_LOCALIZED_PRICE = "default_localized_real_price";

	public final static String COLUMN_ITEMS_ORIGINAL_VIRTUAL_PRICES = "default_virtual_prices";

	public final static String COLUMN_ITEMS_ORIGINAL_SKU = "original_sku";

	public final static String COLUMN_ITEMS_FREE = "free";

	public final static String COLUMN_ITEMS_PRIORITY = "priority";

	public final static String COLUMN_ITEMS_TAGS = "tags";

	public final static String COLUMN_ITEMS_CATEGORY_CODE = "category_code";

	public final static String COLUMN_ITEMS_CAMPAIGN_CODE = "campaign_code";

	/**
	 * Written in camel case, unlike most columns; SQLite matches identifiers case-insensitively,
	 * so the case only matters for code that compares column names as Java strings.
	 */
	public final static String COLUMN_ITEMS_UPDATED_AT = "updatedAt";

	public final static String COLUMN_ITEMS_ADJUSTMENTS = "adjustments";

	public final static String COLUMN_ITEMS_VARIANT_CODE = "variant_code";

	public final static String COLUMN_CURRENCIES_PK = "pk";

	public final static String COLUMN_CURRENCIES_IDENTIFIER = "identifier";

	public final static String COLUMN_CURRENCIES_SINGULAR_NAME = "singular_name";

	public final static String COLUMN_CURRENCIES_PLURAL_NAME = "plural_name";

	public final static String COLUMN_CURRENCIES_ORDINAL = "ordinal";

	public final static String COLUMN_CATEGORIES_PK = "pk";

	/**
	 * Categories and campaigns store their code under the column identifier and extra data under
	 * meta_data, while items use code and user_meta_data.
	 */
	public final static String COLUMN_CATEGORIES_CODE = "identifier";

	public final static String COLUMN_CATEGORIES_NAME = "name";

	public final static String COLUMN_CATEGORIES_DESCRIPTION = "description";

	public final static String COLUMN_CATEGORIES_XDATA = "meta_data";

	public final static String COLUMN_CAMPAIGNS_PK = "pk";

	public final static String COLUMN_CAMPAIGNS_CODE = "identifier";

	public final static String COLUMN_CAMPAIGNS_NAME = "name";

	public final static String COLUMN_CAMPAIGNS_DESCRIPTION = "description";

	public final static String COLUMN_CAMPAIGNS_EXPIRES_AT = "expiresAt";

	public final static String COLUMN_CAMPAIGNS_RELEASES_AT = "releasesAt";

	public final static String COLUMN_CAMPAIGNS_XDATA = "meta_data";

	public final static String COLUMN_ADJUSTMENT_RECORDS_PK = "pk";
	
	/**
	 * The purchases table uses the same string for COLUMN_PURCHASES_TRANSACTION_IDENTIFIER, while
	 * the transaction records table names its identifier guid, so a join across these tables needs
	 * different constants on each side.
	 */
	public final static String COLUMN_ADJUSTMENT_RECORDS_TRANSACTION_GUID = "transaction_guid";
	
	public final static String COLUMN_ADJUSTMENT_RECORDS_TYPE = "type";
	
	public final static String COLUMN_ADJUSTMENT_RECORDS_IDENTIFIER = "identifier";
	
	public final static String COLUMN_ADJUSTMENT_RECORDS_AMOUNT = "amount";
	
	public final static String COLUMN_PURCHASES_PK = "pk";
	
	public final static String COLUMN_PURCHASES_TIMESTAMP = "timestamp";
	
	public final static String COLUMN_PURCHASES_PURCHASE_STATE = "purchase_state";
	
	public final static String COLUMN_PURCHASES_ITEM_CODE = "item_identifier";
	
	public final static String COLUMN_PURCHASES_ITEM_SKU = "item_sku";
	
	public final static String COLUMN_PURCHASES_ITEM_NAME = "item_name";
	
	/**
	 * The SQL name is spelled differently from the constant's name, so code must reference this
	 * constant rather than retyping the column name.
	 */
	public final static String COLUMN_PURCHASES_ITEM_DESCRIPTION = "item_descripiton";
	
	public final static String COLUMN_PURCHASES_ITEM_PRICE = "item_real_price";
	
	public final static String COLUMN_PURCHASES_ITEM_LOCALIZED_PRICE = "item_localized_real_price";
	
	public final static String COLUMN_PURCHASES_ITEM_XDATA = "item_user_meta_data";
	
	public final static String COLUMN_PURCHASES_VARIANT_CODE = "variant_code";
	
	public final static String COLUMN_PURCHASES_TRANSACTION_IDENTIFIER = "transaction_guid";
	
	public final static String COLUMN_PURCHASES_NOTIFICATION_ID = "notification_id";
	
	public final static String COLUMN_PURCHASES_QUANTITY = "quantity";
	
	public final static String COLUMN_PURCHASES_IS_RESTORE = "is_restore";
	
	public final static String COLUMN_PURCHASES_VIRTUAL_PRICE = "virtual_price";
		
	
	public final static String COLUMN_PURCHASES_RECEIPT_DATA = "receipt_data";
	
	public final static String COLUMN_PURCHASES_RECEIPT_SIGNATURE = "receipt_signature";
	
	public final static String COLUMN_PURCHASES_RECEIPT_USER = "receipt_user";
	
	public final static String COLUMN_PURCHASES_DEVELOPER_PAYLOAD = "developer_payload";
	
	
	public final static String COLUMN_TRANSACTION_RECORDS_PK = "pk";

	public final static String COLUMN_TRANSACTION_RECORDS_TRANSACTION_IDENTIFIER = "guid";
	
	public final static String COLUMN_TRANSACTION_RECORDS_CHECKPOINT = "checkpoint";

	public final static String COLUMN_TRANSACTION_RECORDS_DATE = "date";

	public final static String COLUMN_TRANSACTION_RECORDS_REASON = "reason";

	public final static String COLUMN_TRANSACTION_RECORDS_STATUS = "status";

	public final static String COLUMN_TRANSACTION_RECORDS_RECEIVER_SNID = "receiver_snid";	

	public final static String COLUMN_TRANSACTION_RECORDS_RECEIVER_ZID = "receiver_zid";	

	public final static String COLUMN_TRANSACTION_RECORDS_ECONOMY_DIGEST = "economy_digest";

	public final static String COLUMN_TRANSACTION_RECORDS_TRANSFER = "transfer";
	
	public final static String COLUMN_PURCHASE_QUEUE_PK = "pk";

	/**
	 * The purchase queue keeps this identifier in a column named id, separate from its pk key.
	 */
	public final static String COLUMN_PURCHASE_QUEUE_IDENTIFIER = "id";
	
	public final static String COLUMN_PURCHASE_QUEUE_VARIANT_CODE = "variant_code";
	
	public final static String COLUMN_PURCHASE_QUEUE_SKU = "sku";
	

	/**
	 * There is no primary-key constant for player messages; PlayerMessageDataHome writes the
	 * literal pk into its CREATE TABLE statement.
	 */
	public final static String COLUMN_PLAYER_MESSAGES_CODE = "code";
	
	public final static String COLUMN_PLAYER_MESSAGES_DATE = "date";
	
	public final static String COLUMN_PLAYER_MESSAGES_TYPE = "type";
	
	public final static String COLUMN_PLAYER_MESSAGES_TITLE = "title";
	
	public final static String COLUMN_PLAYER_MESSAGES_MESSAGE = "message";
	
	/**
	 * Both adjustment columns are created as TEXT; reading a row back can raise JSONException,
	 * which getPlayerMessages handles by returning null.
	 */
	public final static String COLUMN_PLAYER_MESSAGES_CURRENCY_ADJUSTMENTS = "currency_adjustments";
	
	public final static String COLUMN_PLAYER_MESSAGES_GOOD_ADJUSTMENTS = "good_adjustments"; 
	
	public final static String COLUMN_PLAYER_MESSAGES_SENDER_SNID = "sender_snid";
	
	/**
	 * Created with the type name LONG, which SQLite gives NUMERIC affinity because it contains
	 * none of the INTEGER, TEXT, BLOB or REAL keywords, while sender_snid is declared INTEGER.
	 */
	public final static String COLUMN_PLAYER_MESSAGES_SENDER_ZID = "sender_zid";
	
	/**
	 * Declared INTEGER; acknowledgePlayerMessage sets it to 1 on every row whose code matches.
	 */
	public final static String COLUMN_PLAYER_MESSAGES_ACKNOWLEDGED = "acknowledged"; 
	
}
