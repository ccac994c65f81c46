/*
 * Mirrors a catalog of campaigns, categories and items into a local SQLite database and rebuilds
 * it from there. setCatalog reads the stored catalog with getCatalog, diffs it against the new one
 * by code, and issues inserts, updates and deletes inside one database transaction. getCatalog
 * rebuilds the object graph: each item is attached to its category by category code and to any
 * campaign whose code it carries. The nested CatalogDbHelper creates the three tables and brings
 * older schemas forward, and both methods work through the inherited mDatabase.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.Campaign;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Category;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CatalogDataHome extends DataHome implements LocalStorageConstants {

    private static final String LOG_TAG = CatalogDataHome.class.getSimpleName();

    /**
     * Only installs the catalog helper; the inherited mDatabase that every query below uses is not
     * assigned here.
     */
    public CatalogDataHome(Context context) {
        mDatabaseHelper = new CatalogDbHelper(context);

    }

    /**
     * Returns true once the diff has been applied, or false if any step threw. Nothing is
     * committed in that case, because endTransaction is reached without setTransactionSuccessful.
     */
    public boolean setCatalog(Catalog catalog) {

        mDatabase.beginTransaction();

        try {
            // gather existing records in db
            Catalog existingCatalog = getCatalog();

            // Keyed by code. After the loops below, whatever is still in a map was absent from the
            // new catalog and gets deleted.
            Map<String, Campaign> oldCampaignMap = new HashMap<String, Campaign>();
            Map<String, Category> oldCategoryMap = new HashMap<String, Category>();
            Map<String, Item> oldItemMap = new HashMap<String, Item>();

            for (Campaign campaign : existingCatalog.getCampaigns()) {
                oldCampaignMap.put(campaign.getCode(), campaign);
            }

            // A null catalog skips every insert and update, so all stored campaigns, categories
            // and items end up deleted.
            if (null != catalog) {
                for (Campaign campaign : catalog.getCampaigns()) {
                    if (oldCampaignMap.containsKey(campaign.getCode())) {
                        // An entry whose code is already stored is rewritten only when
                        // isExactMatch fails, so unchanged rows are not touched.
                        if (!campaign.isExactMatch(oldCampaignMap.get(campaign.getCode()))) {
                            updateCampaign(campaign);
                        }

                        // Removing the code marks it as kept, so the delete loop below spares it.
                        oldCampaignMap.remove(campaign.getCode());
                    }
                    else {
                        // Example: stored campaigns A and B, new catalog has A (changed) and C. A
                        // is updated, C is inserted, and B is left in the map and deleted.
                        insertCampaign(campaign);
                    }
                }
            }

            for (String campaignCode : oldCampaignMap.keySet()) {
                deleteCampaign(campaignCode);
            }

            for (Category category : existingCatalog.getCategories()) {
                oldCategoryMap.put(category.getCode(), category);
            }

            for (Item item : existingCatalog.getItems()) {
                oldItemMap.put(item.getCode(), item);
            }

            // Items exist only under their categories, so they are diffed here with the category
            // code they should be stored under.
            if (null != catalog) {
                for (Category category : catalog.getCategories()) {
                    if (oldCategoryMap.containsKey(category.getCode())) {
                        if (!category.isExactMatch(oldCategoryMap.get(category.getCode()))) {
                            updateCategory(category);
                        }
    
                        oldCategoryMap.remove(category.getCode());
                    }
                    else {
                        insertCategory(category);
                    }
    
                    for (Item item : category.getItems()) {
                        // The item map covers all categories. An item code seen a second time
                        // under another category was already removed on its first visit, so it
                        // takes the insert branch.
                        if (oldItemMap.containsKey(item.getCode())) {
                            if (!item.isExactMatch(oldItemMap.get(item.getCode()))) {
                                updateItem(item, category.getCode());
                            }
    
                            oldItemMap.remove(item.getCode());
                        }
                        else {
                            insertItem(item, category.getCode());
                        }
                    }
                }
            }

            for (String categoryCode : oldCategoryMap.keySet()) {
                deleteCategory(categoryCode);
            }

            // At this point, the item map only contains those that weren't touched by the catalog
            for (String itemCode : oldItemMap.keySet()) {
                deleteItem(itemCode);
            }

            // Reached only when every step succeeded; without this call endTransaction discards
            // all of the work above.
            mDatabase.setTransactionSuccessful();
        }
        catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not set catalog in local database", e);
            return false;
        }
        finally {
            // Runs on both paths, so the transaction is always closed, including when false is
            // returned.
            mDatabase.endTransaction();
        }

        return true;
    }

    /**
     * Reads every campaign and category and, for each category, only the items stored under its
     * code. An item whose category code matches no stored category is not returned at all.
     */
    public Catalog getCatalog() {

        List<Category> categories = new ArrayList<Category>();
        List<Campaign> campaigns = new ArrayList<Campaign>();
        List<Item> items = new ArrayList<Item>();

        Cursor campaignCursor = mDatabase.query("catalog_campaigns", null, null,
                null, null, null, null);
        Cursor categoryCursor = mDatabase.query("catalog_categories", null, null,
                null, null, null, null);

        Cursor itemCursor = null;

        try {
            while (campaignCursor.moveToNext()) {
                Campaign campaign = ModelConversionHelper.getCampaign(campaignCursor);
                campaigns.add(campaign);
            }

            String whereClause = "category_code = ?";

            // Campaigns are fully loaded before this loop so that each item can be linked to them
            // as it is read.
            while (categoryCursor.moveToNext()) {
                Category category = ModelConversionHelper.getCategory(categoryCursor);

                // Only one item cursor is open at a time; the previous category's cursor is closed
                // before the next query replaces it.
                if (null != itemCursor) {
                    itemCursor.close();
                }

                itemCursor = mDatabase.query("catalog_items", null, whereClause,
                        new String[] { category.getCode() },
                        null, null, null);

                while (itemCursor.moveToNext()) {
                    // The same Item object goes into the flat list, its category and any matching
                    // campaign, so all three views share one instance.
                    Item item = ModelConversionHelper.getItem(itemCursor, category);
                    items.add(item);
                    category.addItem(item);

                    for (Campaign campaign : campaigns) {
                        // The link rests only on equal codes; an item whose campaign code matches
                        // none of the campaigns is left out of every campaign.
                        if (campaign.getCode().equals(item.getCampaignCode())) {
                            campaign.addItem(item);
                        }
                    }
                }

                categories.add(category);
            }
        }
        finally {
            // Closes all open cursors even if reading or conversion throws partway through.
            if (null != itemCursor) {
                itemCursor.close();
            }

            categoryCursor.close();
            campaignCursor.close();
        }

        return new Catalog(categories, campaigns, items);
    }

    private void insertCategory(Category category) {
        ContentValues cv = ModelConversionHelper.getContentValues(category);
        mDatabase.insert("catalog_categories", null, cv);
    }

    private void insertCampaign(Campaign campaign) {
        ContentValues cv = ModelConversionHelper.getContentValues(campaign);
        mDatabase.insert("catalog_campaigns", null, cv);
    }

    private void insertItem(Item item, String categoryIdentifier) {
        ContentValues cv = ModelConversionHelper.getContentValues(item, categoryIdentifier);
        mDatabase.insert("catalog_items", null, cv);
    }

    /**
     * Rows are matched by code through the where clause, so updating never creates a new row.
     */
    private void updateCategory(Category category) {
        ContentValues cv = ModelConversionHelper.getContentValues(category);
        String whereClause = "identifier = ?";
        String whereArgs[] = new String[] { category.getCode() };

        mDatabase.update("catalog_categories", cv, whereClause, whereArgs);
    }

    private void updateCampaign(Campaign campaign) {
        ContentValues cv = ModelConversionHelper.getContentValues(campaign);
        String whereClause = "identifier = ?";
        String whereArgs[] = new String[] { campaign.getCode() };

        mDatabase.update("catalog_campaigns", cv, whereClause, whereArgs);
    }

    /**
     * The category code is written again along with the item, so an item moved between categories
     * is updated in place.
     */
    private void updateItem(Item item, String categoryIdentifier) {
        ContentValues cv = ModelConversionHelper.getContentValues(item, categoryIdentifier);
        String whereClause = "code = ?";
        String whereArgs[] = new String[] { item.getCode() };

        mDatabase.update("catalog_items", cv, whereClause, whereArgs);
    }

    private void deleteCategory(String identifier) {
        String whereClause = "identifier = ?";
        String whereArgs[] = new String[] { identifier };

        mDatabase.delete("catalog_categories", whereClause, whereArgs);
    }

    private void deleteCampaign(String identifier) {
        String whereClause = "identifier = ?";
        String whereArgs[] = new String[] { identifier };

        mDatabase.delete("catalog_campaigns", whereClause, whereArgs);
    }

    /**
     * Deletes by code, removing every row that carries that code.
     */
    private void deleteItem(String itemCode) {
        String whereClause = "code = ?";
        String whereArgs[] = new String[] { itemCode };

        mDatabase.delete("catalog_items", whereClause, whereArgs);
    }

    /**
     * Each table has an autoincrement primary key beside its code column; the diff above works on
     * codes, never on this key.
     */
    private static String getCreateCategoriesTableStatement() {
        return "CREATE TABLE " +
            TABLE_CATALOG_CATEGORIES + "(" +
            COLUMN_CATEGORIES_PK + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_CATEGORIES_CODE + " TEXT, " +
            COLUMN_CATEGORIES_XDATA + " TEXT, " +
            COLUMN_CATEGORIES_NAME + " TEXT, " +
            COLUMN_CATEGORIES_DESCRIPTION + " TEXT" +
            ")";
    }

    private static String getCreateCampaignsTableStatement() {
        return "CREATE TABLE " +
            TABLE_CATALOG_CAMPAIGNS + "(" +
            COLUMN_CAMPAIGNS_PK + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_CAMPAIGNS_CODE + " TEXT, " +
            COLUMN_CAMPAIGNS_XDATA + " TEXT, " +
            COLUMN_CAMPAIGNS_NAME + " TEXT, " +
            COLUMN_CAMPAIGNS_DESCRIPTION + " TEXT, " +
            COLUMN_CAMPAIGNS_RELEASES_AT + " TEXT, " +
            COLUMN_CAMPAIGNS_EXPIRES_AT + " TEXT" +
            ")";
    }

    /**
     * The stereotype, variant code and original SKU columns are not part of this statement; they
     * are added by the alter statements below.
     */
    private static String getCreateItemsTableStatement() {
        return "CREATE TABLE " +
            TABLE_CATALOG_ITEMS + "(" +
            COLUMN_ITEMS_PK + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_ITEMS_SKU + " TEXT, " +
            COLUMN_ITEMS_PRICE + " TEXT, " +
            COLUMN_ITEMS_ORIGINAL_PRICE + " TEXT, " +
            COLUMN_ITEMS_LOCALIZED_PRICE + " TEXT, " +
            COLUMN_ITEMS_ORIGINAL_LOCALIZED_PRICE + " TEXT, " +
            COLUMN_ITEMS_CODE + " TEXT, " +
            COLUMN_ITEMS_NAME + " TEXT, " +
            COLUMN_ITEMS_DESCRIPTION + " TEXT, " +
            COLUMN_ITEMS_REAL_PURCHASE_REQUIRED + " INTEGER, " +
            COLUMN_ITEMS_REAL_PURCHASE_AVAILABLE + " INTEGER, " +
            COLUMN_ITEMS_VIRTUAL_PURCHASE_REQUIRED + " INTEGER, " +
            COLUMN_ITEMS_VIRTUAL_PURCHASE_AVAILABLE + " INTEGER, " +
            COLUMN_ITEMS_CATEGORY_CODE + " TEXT, " +
            COLUMN_ITEMS_CAMPAIGN_CODE + " TEXT, " +
            COLUMN_ITEMS_TAGS + " TEXT, " +
            COLUMN_ITEMS_XDATA + " TEXT, " +
            COLUMN_ITEMS_ADJUSTMENTS + " TEXT, " +
            COLUMN_ITEMS_VIRTUAL_PRICES + " TEXT, " +
            COLUMN_ITEMS_ORIGINAL_VIRTUAL_PRICES + " TEXT, " +
            COLUMN_ITEMS_FREE + " INTEGER, " +
            COLUMN_ITEMS_PRIORITY + " INTEGER, " +
            COLUMN_ITEMS_UPDATED_AT + " TEXT" + 
            ")";
    }
    
    private static void execAlterItemsTableStatement14(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE " + TABLE_CATALOG_ITEMS + " ADD COLUMN " +
        		COLUMN_ITEMS_STEREOTYPE + " TEXT");
    }
    
    /**
     * SQLite adds one column per ALTER TABLE statement, so the two columns need two separate
     * statements.
     */
    private static void execAlterItemsTableStatement16(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE " + TABLE_CATALOG_ITEMS + " ADD COLUMN " +
        		COLUMN_ITEMS_VARIANT_CODE + " TEXT");

        database.execSQL("ALTER TABLE " + TABLE_CATALOG_ITEMS + " ADD COLUMN " +
        		COLUMN_ITEMS_ORIGINAL_SKU + " TEXT");
    }

    private static class CatalogDbHelper extends SQLiteOpenHelper {

        public CatalogDbHelper(Context context) {
            super(context, DATA_HOME_CATALOG, null, DATABASE_VERSION);
        }

        /**
         * Creates the base tables and then runs the same alters an upgrade would, so a new
         * database ends up with the same columns as an upgraded one.
         */
        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL(getCreateCategoriesTableStatement());
            database.execSQL(getCreateCampaignsTableStatement());
            database.execSQL(getCreateItemsTableStatement());
            alterTablesOnCreation(database);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            if (oldVersion < DATABASE_VERSION_V13) {
                dropTable(database, TABLE_CATALOG_CATEGORIES);
                dropTable(database, TABLE_CATALOG_CAMPAIGNS);
                dropTable(database, TABLE_CATALOG_ITEMS);   
                database.execSQL(getCreateCampaignsTableStatement());
                database.execSQL(getCreateCategoriesTableStatement());
                database.execSQL(getCreateItemsTableStatement());
            }
            if (oldVersion < DATABASE_VERSION_V14) {
                execAlterItemsTableStatement14(database);
            }
            if (oldVersion < DATABASE_VERSION_V16) {
                execAlterItemsTableStatement16(database);
            }
        }
        
        /**
         * Must run right after the base create statements, since they lack the columns these
         * alters add.
         */
        public void alterTablesOnCreation(SQLiteDatabase database) {
            execAlterItemsTableStatement14(database);
            execAlterItemsTableStatement16(database);
        }

    }

}
