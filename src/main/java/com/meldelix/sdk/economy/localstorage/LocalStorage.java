/*
 * Keeps the economy's server data on the device and mirrors it in an InMemoryCache. Calls must run
 * in order: initialize builds the data homes from the application context, startup opens every
 * database and loads the cache, the set and update methods parse server JSON, write the database
 * and update the cache only when that write succeeds, and onDestroy closes the databases and
 * empties the cache. One shared instance is reached through getInstance, and most methods lock it.
 * The player's zid and login identification are kept in private SharedPreferences instead of
 * SQLite.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The economy's data on the device: the data homes (currencies, goods, catalog, account, history,
 * player messages) and, in front of them, the in-memory cache. The server's data arrives as:
 * virtual_currency_config {"currencies": [{"code", "singular", "plural"}]} (in order),
 * "goods" [{"code", "name", "type", "durable", "x_data"}], "catalog" (see Catalog), and player
 * {"zid", "balances": {code: amount}, "inventory": {code: quantity}, "messages": [{"code", "type",
 * "date", "title", "message", "sender_snid", "sender_zid", "currency_adjustments": [amount by
 * currency order], "good_adjustments": [{code: amount}]}]}.
 */
public class LocalStorage {
    private static final String LOG_TAG = LocalStorage.class.getSimpleName();
    private static final String PREFERENCES = "MobileEconomyLocalStorage";
    private static final LocalStorage sInstance = new LocalStorage();

    /**
     * Final and never replaced, so a reference from getInMemoryCache stays valid after onDestroy;
     * clear only resets its contents.
     */
    private final InMemoryCache mCache = new InMemoryCache();
    private Context mContext;
    private ConfigurationDataHome mConfiguration;
    private GoodsDataHome mGoods;
    private CatalogDataHome mCatalog;
    private UserAccountDataHome mAccount;
    private TransactionHistoryDataHome mHistory;
    private PlayerMessageDataHome mMessages;
    /**
     * Guards against opening the databases twice; startup can run again to reload the cache
     * without reopening.
     */
    private boolean mOpen;

    public static LocalStorage getInstance() {
        return sInstance;
    }

    public synchronized void initialize(Context context) {
        // The application context outlives any single screen, so the singleton does not hold a
        // shorter-lived one.
        mContext = context.getApplicationContext();
        mConfiguration = new ConfigurationDataHome(mContext);
        mGoods = new GoodsDataHome(mContext);
        mCatalog = new CatalogDataHome(mContext);
        mAccount = new UserAccountDataHome(mContext);
        mHistory = new TransactionHistoryDataHome(mContext);
        mMessages = new PlayerMessageDataHome(mContext);
    }

    /** Opens the databases and loads the cache from them. */
    public synchronized void startup(GenericRequestListener listener) {
        try {
            if (!mOpen) {
                for (DataHome home : homes()) {
                    home.open();
                }
                mOpen = true;
            }
            mCache.setCurrencies(mConfiguration.getCurrencies());
            mCache.setGoods(mGoods.getGoods());
            mCache.setCatalog(mCatalog.getCatalog());
            Map<String, Long> balances = mAccount.getBalances();
            // Player data is marked present only when at least one balance is stored; an empty
            // balance table leaves hasData false.
            if (!balances.isEmpty()) {
                mCache.setPlayerData(balances, mAccount.getInventory());
            }
            List<PlayerMessage> messages = mMessages.getPlayerMessages();
            // A null message list is stored as empty, so later cache reads never see null.
            mCache.setPlayerMessages(messages == null ? new ArrayList<PlayerMessage>() : messages);
        } catch (RuntimeException e) {
            EconomyLog.e(LOG_TAG, "Could not open the local economy data", e);
            listener.onError(EconomyErrorCode.LocalStorageAccessError, String.valueOf(e.getMessage()));
            return;
        }
        // Called outside the try, so an exception thrown by the listener's onSuccess is not turned
        // into a second onError call.
        listener.onSuccess();
    }

    public synchronized void onDestroy() {
        // Closes only when open, but the cache is cleared either way.
        if (mOpen) {
            for (DataHome home : homes()) {
                home.close();
            }
            mOpen = false;
        }
        mCache.clear();
    }

    /** Deletes every economy record on the device. */
    public synchronized void wipeAll() {
        // Database rows are removed only while the databases are open; otherwise just the cache
        // and stored zid are cleared.
        if (mOpen) {
            mConfiguration.setCurrencies(new ArrayList<Currency>());
            mGoods.setGoods(new ArrayList<Good>());
            mCatalog.setCatalog(null);
            mAccount.setBalances(new LinkedHashMap<String, Long>());
            mAccount.setInventory(new LinkedHashMap<String, Integer>());
            mHistory.wipe();
            mMessages.setPlayerMessages(new ArrayList<PlayerMessage>());
        }
        mCache.clear();
        // commit writes synchronously, so getZid returns null as soon as this returns.
        prefs().edit().remove("zid").commit();
    }

    public synchronized void wipeTransactionHistory() {
        mHistory.wipe();
    }

    public InMemoryCache getInMemoryCache() {
        return mCache;
    }

    public String getZid() {
        // Null until a setPlayerData call carries a "zid", and again after wipeAll.
        return prefs().getString("zid", null);
    }

    public String getLoginIdentification() {
        return prefs().getString("login_identification", null);
    }

    public void setLoginIdentification(String loginIdentification) {
        prefs().edit().putString("login_identification", loginIdentification).commit();
    }

    /**
     * A missing "currencies" array or entry code throws JSONException and returns false with
     * nothing written; singular and plural become null when absent.
     */
    public synchronized boolean setCurrencyConfig(JSONObject config) {
        try {
            List<Currency> currencies = new ArrayList<Currency>();
            JSONArray list = config.getJSONArray("currencies");
            for (int i = 0; i < list.length(); i++) {
                JSONObject c = list.getJSONObject(i);
                currencies.add(new Currency(c.getString("code"), c.optString("singular", null), c.optString("plural", null)));
            }
            // The cache is updated only after the database write succeeds, keeping the two in
            // step.
            if (!mConfiguration.setCurrencies(currencies)) {
                return false;
            }
            mCache.setCurrencies(currencies);
            return true;
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not read the currency configuration", e);
            return false;
        }
    }

    public synchronized boolean setPlayerData(JSONObject player) {
        try {
            Map<String, Long> balances = new LinkedHashMap<String, Long>();
            JSONObject json = player.getJSONObject("balances");
            // Keys go into an insertion-ordered map; a non-numeric amount throws and rejects the
            // whole update before anything is written.
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String code = it.next();
                balances.put(code, json.getLong(code));
            }
            Map<String, Integer> inventory = new LinkedHashMap<String, Integer>();
            json = player.getJSONObject("inventory");
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String code = it.next();
                inventory.put(code, json.getInt(code));
            }
            // If setBalances fails, setInventory is not called; the cache and zid change only when
            // both writes succeed.
            if (!mAccount.setBalances(balances) || !mAccount.setInventory(inventory)) {
                return false;
            }
            mCache.setPlayerData(balances, inventory);
            // The zid is optional in the player object and is kept unchanged when absent.
            if (player.has("zid")) {
                prefs().edit().putString("zid", player.getString("zid")).commit();
            }
            return true;
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not read the player's data", e);
            return false;
        }
    }

    public synchronized void updateGoods(JSONObject response) {
        // A response without "goods" leaves stored and cached goods untouched.
        JSONArray list = response.optJSONArray("goods");
        if (list == null) {
            return;
        }
        List<Good> goods = new ArrayList<Good>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject g = list.optJSONObject(i);
            // Non-object entries and entries without a code are skipped, and a good that fails to
            // parse is logged and skipped: with three entries, one lacking a code, two goods are
            // stored.
            if (g != null && g.has("code")) {
                try {
                    goods.add(Good.fromServerJson(g));
                } catch (JSONException e) {
                    EconomyLog.e(LOG_TAG, "Could not read good " + i, e);
                }
            }
        }
        // An empty but present goods array still replaces every stored good.
        if (mGoods.setGoods(goods)) {
            mCache.setGoods(goods);
        }
    }

    public synchronized void updateCatalog(JSONObject response) {
        JSONObject json = response.optJSONObject("catalog");
        if (json == null) {
            return;
        }
        try {
            Catalog catalog = Catalog.fromServerJson(json);
            if (mCatalog.setCatalog(catalog)) {
                // The cache takes the catalog as read back from the database rather than the
                // parsed object, so it matches what a later startup would load.
                mCache.setCatalog(mCatalog.getCatalog());
            }
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not read the catalog", e);
        }
    }

    /** Messages already acknowledged on the device stay so. */
    public synchronized void updatePlayerMessages(JSONObject player) {
        JSONArray list = player.optJSONArray("messages");
        if (list == null) {
            return;
        }
        // Snapshot taken before rebuilding: a message acknowledged on the device and resent with
        // the same code stays acknowledged; codes the server no longer sends are dropped.
        Map<String, Boolean> acknowledged = mCache.acknowledged();
        List<PlayerMessage> messages = new ArrayList<PlayerMessage>();
        // One unreadable message or missing code aborts the whole update, keeping the previous
        // messages.
        try {
            for (int i = 0; i < list.length(); i++) {
                JSONObject m = list.getJSONObject(i);
                String code = m.getString("code");
                JSONArray currencies = m.optJSONArray("currency_adjustments");
                JSONArray goods = m.optJSONArray("good_adjustments");
                // Missing adjustment arrays are treated as empty arrays.
                messages.add(new PlayerMessage(code, PlayerMessage.PlayerMessageType.fromString(m.optString("type")),
                        DateUtils.dateFromISO8601(m.optString("date", null)), m.optString("title", null),
                        m.optString("message", null), m.optInt("sender_snid"), m.optLong("sender_zid"),
                        ModelConversionHelper.currencyAdjustmentsFromJsonArray(currencies == null ? new JSONArray() : currencies),
                        ModelConversionHelper.goodAdjustmentsFromJsonArray(goods == null ? new JSONArray() : goods),
                        acknowledged.containsKey(code)));
            }
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not read the player's messages", e);
            return;
        }
        if (mMessages.setPlayerMessages(messages)) {
            mCache.setPlayerMessages(messages);
        }
    }

    public synchronized void acknowledgePlayerMessage(String code) {
        // Writes only the stored record; the cached message is marked through
        // InMemoryCache.acknowledgePlayerMessage.
        mMessages.acknowledgePlayerMessage(code);
    }

    public synchronized boolean addTransactionRecord(TransactionRecord record) {
        return mHistory.addTransactionRecord(record);
    }

    public synchronized void updateTransactionStatus(String transactionIdentifier, TransactionRecord.Status status) {
        mHistory.updateTransactionStatus(transactionIdentifier, status);
    }

    public synchronized void updateTransactionEconomyDigest(String transactionIdentifier, String economyDigest) {
        mHistory.updateTransactionEconomyDigest(transactionIdentifier, economyDigest);
    }

    /** Null when the history cannot be read. */
    public synchronized List<TransactionRecord> getAllTransactionRecords() {
        // Before startup or after onDestroy the databases are closed, so null is returned.
        return mOpen ? mHistory.getAllTransactionRecords() : null;
    }

    public synchronized List<TransactionRecord> getAllTransactionRecords(TransactionRecord.Status status) {
        // Unlike the overload above, this returns an empty list instead of null.
        List<TransactionRecord> records = mOpen ? mHistory.getAllTransactionRecords(status) : null;
        return records == null ? new ArrayList<TransactionRecord>() : records;
    }

    /** Applies an adjustment to the stored balances or inventory and to the cache. */
    public synchronized void processAccountAdjustment(AccountAdjustmentRecord adjustment) {
        // Database first, then cache; the cache is adjusted whether or not the stored write took
        // effect.
        mAccount.processAccountAdjustment(adjustment);
        mCache.applyAdjustment(adjustment);
    }

    /**
     * Queued by transaction identifier so the variant can be looked up later and deleted once the
     * purchase is done.
     */
    public synchronized void addItemPurchaseInfo(String sku, String variantCode, String transactionIdentifier) {
        mHistory.addItemPurchaseToQueueTable(sku, variantCode, transactionIdentifier);
    }

    public synchronized String getItemPurchaseVariantCode(String transactionIdentifier) {
        return mHistory.getItemVariantCodeFromQueueTable(transactionIdentifier);
    }

    public synchronized void deleteItemPurchaseInfo(String transactionIdentifier) {
        mHistory.deleteItemPurchaseFromQueueTable(transactionIdentifier);
    }

    private DataHome[] homes() {
        // Fixed order used for both opening and closing.
        return new DataHome[] {mConfiguration, mGoods, mCatalog, mAccount, mHistory, mMessages};
    }

    private SharedPreferences prefs() {
        // Needs initialize to have set mContext first.
        return mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
