package com.meldelix.sdk.economy;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.economy.exception.AccountDataNotAvailableException;
import com.meldelix.sdk.economy.exception.FeatureNotSupportedException;
import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.listener.ScreenPurchaseListener;
import com.meldelix.sdk.economy.listener.StartupListener;
import com.meldelix.sdk.economy.listener.TransactionHistoryListener;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.remoteservice.RemoteService;
import com.meldelix.sdk.economy.stores.BaseStoreFront;
import com.meldelix.sdk.economy.stores.amazon.AmazonStoreFront;
import com.meldelix.sdk.economy.stores.google.GooglePlayStoreFront;
import com.meldelix.sdk.economy.util.DefaultProfiler;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;
import com.meldelix.sdk.economy.util.Profiler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The EconomyManager handles the mobile economy. It is responsible for:
 *  - Setting up the {@link BaseStoreFront} (ie: Google Play, Amazon Store, etc).
 *  - Maintaining the players currencies, balances, and local purchases. It syncs all
 *    of this data to a server.
 *  - Helping developers with giving updates to balances and processing IAP purchases.
 *  - Start up transactions for editing balances and anything else involving real and
 *   or virtual currency.
 */
public class EconomyManager {

    /**
     * The feature mode in which MobileEconomy can operate
     */
    public enum FeatureMode {
        /**
         * Purchase Processing Mode allows you to process real money purchases.
         */
        PURCHASE_PROCESSING,

        /**
         * Catalog Mode allows for easy viewing of Currencies and Goods from your MECO config.
         */
        CATALOG,

        /**
         * Full Economy Mode provides access to all MobileEconomy APIs.
         */
        FULL_ECONOMY
    }

    /**
     * The launcher from which the app was installed
     */
    public enum InstallationSource {
        /**
         * The app was installed from the google play store
         */
        GOOGLE_PLAY_STORE,
        /**
         * The app was installed from the amazon app store
         */
        AMAZON_APP_STORE,
    }

    /**
    * The API environments MobileEconomy can be pointed at.
    */
    public enum TestEnvironment {

        /**
         * Flag that instructs MobileEconomy to use the production API
         */
        NONE,

        /**
         * Flag that instructs MobileEconomy to use the stacked production API
         */
        SMOKE,

        /**
         * Flag that instructs MobileEconomy to use the staging API
         */
        STAGING,

        /**
         * Flag that instructs MobileEconomy to use the staging http api directly
         */
        STAGING_HTTP_DIRECT,

        /**
         * Flag that instructs MobileEconomy to use the development copy of the MECO API
         */
        DEVELOPMENT,

        STAGING_HYBRID,

        SMOKE_HYBRID

    }

    private static final String MANAGER_INIT = "EconomyManager.initialize";
    private static final String FETCH_PLAYER = "EconomyManager.fetchUserAcountData";
    private static final String FETCH_CATALOG = "EconomyManager.fetchCatalog";
    private static final String FETCH_CURRENCIES_AND_GOODS = "EconomyManager.fetchCurrenciesAndGoods";

    private static final String LOG_TAG = EconomyManager.class.getSimpleName();

    /**
     * Volatile because app threads read it while network, timer and proxy threads write it. It
     * starts true, so guarded calls throw until the first successful sync.
     */
    private volatile boolean mNeedToReSyncPlayerData = true;

    private static EconomyManager mInstance = null;
    private BaseStoreFront mStoreFront;
    private Context mContext;
    private final AtomicBoolean mFetchingStartupData = new AtomicBoolean(false);
    private EconomyListener mPrimaryListener;
    private PeriodicTransactionSender mPeriodicTransactionSender;

    private int mPlayerDataSyncInterval;
    private int mFullSyncThreshold;
    private int mSyncTimeoutThreshold;

    private double mFullSyncCountdown;
    private double mSyncTimeoutCountdown;

    private Timer mSyncTimer;
    private boolean mNeverTimeOut;
    private Profiler mProfiler = DefaultProfiler.getInstance();

    private EconomyManager() { }

    /**
     * Returns the existing instance of EconomyManager. This is useful if you want to use the EconomyManager in a different
     * place other than where it was intialized.
     * Make sure to call {@link #initialize(Context, EconomyListener, FeatureMode, String, int, int, InstallationSource, String)}
     * before using the returned instance.
     *
     * @return {EconomyManager}. Returns the instance of EconomyManager.
     */
    public synchronized static EconomyManager getSharedManager() {
        // This is a lazy singleton and the only place an instance is created, since the
        // constructor is private. close() and onDestroy() keep this instance.
        if (mInstance == null) {
            mInstance = new EconomyManager();
        }

        return mInstance;
    }

    /**
     * Returns the game id associated with the MobileEconomy installation (set at initialization)
     */
    public int getGameId() {
        return EconomyConfiguration.sharedConfiguration().getGameId();
    }

    /**
     * Returns the game sku id (id of google-play listing, amazon listing, etc) as set at initialization
     */
    public int getGameSkuId() {
        return EconomyConfiguration.sharedConfiguration().getGameSkuId();
    }

    /**
     * Returns the app version (or any common-separated set of version components), as set at initialization.
     */
    public String getApplicationVersion() {
        return EconomyConfiguration.sharedConfiguration().getGameVersion();
    }

    /**
     * Returns the HMAC secret key that the app has provided for receipt signing with MobileEconomy
     */
    public String getReceiptKey() {
        return EconomyConfiguration.sharedConfiguration().getHMACSecret();
    }

    /**
     * Returns the feature mode set at initialization
     */
    public FeatureMode getFeatureMode() {
        return EconomyConfiguration.sharedConfiguration().getFeatureMode();
    }

    /**
     * Returns the SNID configured for this game (set at startup) for non-GWF/OMG Pop users
     */
    public SocialUtil.SNID getSnid() {
        return EconomyConfiguration.sharedConfiguration().getSnid();
    }

    /**
     * Returns the SNUID configured for this game (set at startup) for GWF/OMGPOP users
     */
    public long getSnuid() {
        return EconomyConfiguration.sharedConfiguration().getSnuid();
    }

    /**
     * Returns the ZID of the current player as stored locally
     */
    public String getZid() {
        return LocalStorage.getInstance().getZid();
    }

    /**
     * Check if MobileEconomy has been initialized
     *
     * @return True if {@link #initialize(Context, EconomyListener, FeatureMode, String, int, int, InstallationSource, String)} has been called and the manager has not been closed or destroyed since. False otherwise
     */
    public boolean hasInitialized() {
        return (mContext != null);
    }

    // =========================================================================
    //  Public Housekeeping API Methods
    // =========================================================================
    /**
     * Initialize subsystems of MobileEconomy if they have not already been set up.
     *
     * @param context The calling context for the application (i.e. the app context)
     * @param listener The (optional/nullable) {@link EconomyListener} implementation that will be used to wrap up various events arising from MobileEconomy, including things like billing status, transaction status, and sync timeouts. If you want to show custom UI for sync'ing to the server (which is recommended) or if you want to handle incremental purchases, please pass in an instance here.
     * @param featureMode The {@link FeatureMode} setting to put MobileEconomy in for functionality.
     * @param applicationVersion The version string for this app. This is useful to track future changes in currency amounts and item prices based on different versions.
     * @param gameId The game id of your game (provided when you initially create your game with MobileEconomy on the server)
     * @param gameSkuId The id of your game listing in the google play market (or amazon listing, or some other market).
     * @param installationSource The place from which the app was installed
     * @param receiptKey The HMAC authentication receipt key that this game uses
     */
    public void initialize(Context context, EconomyListener listener, FeatureMode featureMode, String applicationVersion,
                           int gameId, int gameSkuId, InstallationSource installationSource, String receiptKey) {

        // The null check runs before the already-initialized check, so a null context is rejected
        // even on a second call.
        mProfiler.startProfile(MANAGER_INIT);

        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        } else if (mContext != null) {
            throw new IllegalStateException("Cannot initialize mobile economy manager more than once.");
        }
        // The application context is kept instead of the caller's context. A non-null mContext is
        // the marker that initialize() has run, and close() and onDestroy() clear it so
        // initialize() can be called again.
        mContext = context.getApplicationContext();
        // The listener is wrapped even when null, so internal code always calls through the proxy,
        // which forwards nothing then.
        mPrimaryListener = new MobileEconomyListenerProxy(listener);
        EconomyConfiguration.sharedConfiguration().initialize(featureMode, applicationVersion, gameId, gameSkuId, installationSource, receiptKey);

        mProfiler.checkpoint(MANAGER_INIT, "Finished EconomyConfiguration.initialize");

        // The installation source is read back from the configuration set on the previous line, so
        // configuration has to be initialized before the store front is chosen. Only the two
        // listed sources create a store front.
        switch (EconomyConfiguration.sharedConfiguration().getInstallationSource()) {
            case GOOGLE_PLAY_STORE:
                mStoreFront = new GooglePlayStoreFront(mContext, mPrimaryListener);
                break;
            case AMAZON_APP_STORE:
                mStoreFront = new AmazonStoreFront(mContext, mPrimaryListener);
                break;
            default:
                break;
        }
        mPeriodicTransactionSender = new PeriodicTransactionSender();
        RemoteService.getInstance().initialize(mContext);

        mProfiler.checkpoint(MANAGER_INIT, "Finished RemoteService.initialize");

        LocalStorage.getInstance().initialize(mContext);

        mProfiler.checkpoint(MANAGER_INIT, "Finished LocalStorage.initialize");

        EconomyTrackHelper.initialize(mContext);

        mProfiler.checkpoint(MANAGER_INIT, "Finished EconomyTrackHelper.initialize");
        mProfiler.stopProfileAndPrint(MANAGER_INIT, true);
    }

    /**
     * Free up any resources used by MobileEconomy subsystems since MobileEconomy will not be used Note: a call to {@link #initialize(Context, EconomyListener, FeatureMode, String, int, int, InstallationSource, String)} is required to be able to use the sdk again
     */
    public void onDestroy() {
        if (mStoreFront != null) {
            mStoreFront.onDestroy();
        }

        if (mStoreFront != null) {
            mPeriodicTransactionSender.stop();
        }
        stopSyncTimer();

        // Unlike close(), this also resets the shared configuration,
        // but it keeps the primary listener. Resetting the flags makes guarded calls throw until
        // the next startup.
        mContext = null;
        mFetchingStartupData.set(false);
        mNeedToReSyncPlayerData = true;
        LocalStorage.getInstance().onDestroy();
        EconomyConfiguration.sharedConfiguration().onDestroy();
        RemoteService.getInstance().onDestroy();
    }

    /**
     * Reset the timing (in milliseconds) on the transaction-sender. This is done for development purposes (initial delay is 300000 ms i.e. 5 minutes).
     * @param delay The new delay for the periodic transaction sender task.<br>
     * <b>Example:</b> <br>
     *     20000	-> Sets delay to 20 seconds<br>
     *     150000 -> Sets delay to 2 minutes and 30 seconds<br>
     */
    public void setTransactionSenderDelay(long delay) {
        // This needs initialize() first, because the sender is created there.
        mPeriodicTransactionSender.resetDelay(delay);
    }

    /**
     * Stops the periodic transaction sender and the sync timer.
     */
    public void stop() {
        EconomyLog.i(LOG_TAG, "Stop Economy Manager");

        if (mPeriodicTransactionSender != null) {
            mPeriodicTransactionSender.stop();
        }

        stopSyncTimer();
        // After stop(), guarded calls throw AccountDataNotAvailableException until a later sync
        // succeeds. The store front is left running.
        mNeedToReSyncPlayerData = true;
    }

    /**
     * In addition to close, wipe all the data out of the local storage
     * Note: EconomyManager still needs to be re-initialized in order to use the singleton instance again
     */
    public void tearDown() {
        EconomyLog.w(LOG_TAG, "Tearing down Economy Manager");
        // Data is wiped while LocalStorage is still open, and close() then releases it.
        clearAllData();
        close();
    }

    /**
     * Stops the manager and releases the local storage and remote service resources.  Make sure to call this
     * only when you're sure that the app is shutting down.
     */
    public void close() {
        EconomyLog.i(LOG_TAG, "Close Economy Manager");
        // The singleton returned by getSharedManager() is kept. Clearing mContext allows
        // initialize() to be called again.
        stop();
        if (mStoreFront != null) {
            mStoreFront.onDestroy();
        }
        mContext = null;
        mPrimaryListener = null;
        LocalStorage.getInstance().onDestroy();
        RemoteService.getInstance().onDestroy();
    }

    /**
     * In more extreme conditions, clear balances, inventory, and transactions out of the database
     * Note: EconomyManager still needs to be re-initialized in order to use the singleton instance again
     */
    public void clearAllData() {
        EconomyLog.w(LOG_TAG, "clearMobileEconomyCache called");

        EconomyTrackHelper.logClearData();

        // stop() runs first so the transaction sender and sync timer are halted and the queue is
        // purged before storage is wiped.
        stop();
        LocalStorage.getInstance().wipeAll();
    }

    /**
     * Enables internal logging for Mobile Economy.  For debugging only.
     */
    public void enableLogging() {
        EconomyLog.enableLogging();
    }

    /**
     * Disables internal logging for MobileEconomy. For use in release/optimization
     */
    public void disableLogging() {
        EconomyLog.disableLogging();
    }

    /**
     * Sets a flag to use the test API, rather than the default production API
     * If a TestEnvironment has not been set, MobileEconomy will use the default Production endpoint.
     */
    public void setUseTestEnvironment(TestEnvironment environment) {
        EconomyConfiguration.sharedConfiguration().setUseTestEnvironment(environment);

        // STAGING and SMOKE_HYBRID use the same override URL. STAGING_HTTP_DIRECT and DEVELOPMENT
        // also switch to HTTP network mode. For NONE, SMOKE and STAGING_HYBRID this method sets no
        // override URL or network mode.
        if (environment == TestEnvironment.STAGING) {
            EconomyConfiguration.sharedConfiguration().setOverrideApiUrl("http://hub-one.test-env.example");
        } else if (environment == TestEnvironment.STAGING_HTTP_DIRECT) {
            EconomyConfiguration.sharedConfiguration().setOverrideApiUrl("http://relay-two.test-env.example/v1/");
            EconomyConfiguration.sharedConfiguration().setNetworkMode(EconomyConfiguration.NetworkMode.HTTP);
        } else if (environment == TestEnvironment.DEVELOPMENT) {
            EconomyConfiguration.sharedConfiguration().setOverrideApiUrl("http://relay-three.test-env.example/v1/");
            EconomyConfiguration.sharedConfiguration().setNetworkMode(EconomyConfiguration.NetworkMode.HTTP);
        } else if (environment == TestEnvironment.SMOKE_HYBRID) {
            EconomyConfiguration.sharedConfiguration().setOverrideApiUrl("http://hub-one.test-env.example");
        }

        // reinitialize the remote service so it picks up the new environment
        if (mContext != null) {
            // Before initialize() there is no remote service to refresh, and initialize() will
            // read the environment itself.
            RemoteService.getInstance().initialize(mContext);
        }
    }

    /**
     * Sets a flag for whether SDK should run in developer mode or not.
     */
    public void setUseDeveloperMode(boolean developerMode) {
        EconomyConfiguration.sharedConfiguration().setUseDeveloperMode(developerMode);
    }

    /**
     * When the client time is set, it instructs MobileEconomy to override the client time set on the request for every API call with the override value (if present).  This is useful for testing (mainly for when running tests on staging).
     * Note: MobileEconomy will continue to use this override for client time until {@link #setUseCurrentClientTime(boolean)} is called.
     *
     * @param clientTime The timestamp to use as the client time.  This override will be used on every API call.
     */
    public void setClientTime(String clientTime) {
        EconomyConfiguration.sharedConfiguration().setClientTime(clientTime);
    }

    /**
     * Use the current client time instead of an override value.
     * Pass in 'false' later if you need to ensure that you are no longer using the override time set by a previous call to (@link {@link #setClientTime(String)}
     */
    public void setUseCurrentClientTime(boolean useClientTime) {
        EconomyConfiguration.sharedConfiguration().setUseCurrentClientTime(useClientTime);
    }

    /**
     * Overrides the url for API requests
     * mainly used for testing against dev servers
     */
    public void setOverrideApiUrl(String serviceUrl) {
        EconomyConfiguration.sharedConfiguration().setOverrideApiUrl(serviceUrl);
    }

    // =========================================================================
    //  Local Item Catalog/Properties Methods
    // =========================================================================
    /**
     * Method for retrieving the in-memory item catalog that was cached when
     * MobileEconomy started up.
     *
     * @return The {@link com.meldelix.sdk.economy.model.Catalog} object that was cached during startup.  This
     * Object contains all the currencies and Goods that made up the
     * catalog when MobileEconomy started up.
     */
    public Catalog getCatalog() {
        checkStartupHasFinished();
        checkCatalogMode();
        return LocalStorage.getInstance().getInMemoryCache().getCatalog();
    }

    /**
     * Method for retrieving the in-memory list of Goods that was cached when
     * MobileEconomy started up.
     *
     * @return A List of {@link com.meldelix.sdk.economy.model.Good} objects that were contained in the catalog when
     * MobileEconomy started up.
     */
    public List<Good> getGoods() {
        checkStartupHasFinished();
        checkCatalogMode();
        return LocalStorage.getInstance().getInMemoryCache().getGoods();
    }

    /**
     * Method for retrieving the list of Goods of a specified type that was cached when
     * eco started up.  Each Good
     * object contains all of the properties that were tied to it.
     *
     * @return A List of {@link com.meldelix.sdk.economy.model.Good} objects that were contained in the catalog when
     * MobileEconomy started up that are of the specified type.  An empty list if the type is null.
     */
    public List<Good> getGoods(String type) {
        checkStartupHasFinished();
        checkCatalogMode();
        List<Good> localGoods = new ArrayList<Good>();
        // A null type yields an empty list, never null. A good whose type is null never matches.
        if (type != null) {
            List<Good> allGoods = LocalStorage.getInstance().getInMemoryCache().getGoods();
            for (Good good : allGoods) {
                if (type.equals(good.getType())) {
                    localGoods.add(good);
                }
            }
            return localGoods;
        } else {
            return localGoods;
        }
    }

    /**
     * Method for retrieving a specific good from the catalog.
     *
     * @param itemCode The string representation of the itemCode value that
     *                 uniquely identifies the {@link com.meldelix.sdk.economy.model.Good} the caller wants to get.
     * @return The specified {@link com.meldelix.sdk.economy.model.Good} if it exists in the catalog.  Calling this
     * with a {@code null} value, or a value that does not exist as the
     * itemCode property on a {@link com.meldelix.sdk.economy.model.Good} will result in a {@code null} return value.
     */
    public Good getGoodByCode(String itemCode) {
        checkStartupHasFinished();
        checkCatalogMode();
        return LocalStorage.getInstance().getInMemoryCache().getGood(itemCode);
    }

    /**
     * Method that will retrieve all currency and item data from the dashboard service.
     *
     * @param listener The {@link com.meldelix.sdk.economy.listener.GenericRequestListener} that will receive the catalog.
     */
    public void fetchCatalog(final GenericRequestListener listener) {
        mProfiler.startProfile(FETCH_CATALOG);

        checkStartupHasFinished();
        mProfiler.checkpoint(FETCH_CATALOG, "checkStartupHasFinished() has finished");

        checkCatalogMode();
        mProfiler.checkpoint(FETCH_CATALOG, "checkCatalogMode() has finished");

        EconomyTrackHelper.logCatalogFetchInitiated();
        // fetchCurrenciesAndGoods() uses the same request but stores only the currency config and
        // goods. The listener must be non-null.
        RemoteService.getInstance().fetchItemCatalog(new RemoteRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                EconomyTrackHelper.logCatalogFetchSuccess();
                LocalStorage.getInstance().updateCatalog(jsonResponse);
                listener.onSuccess();
                mProfiler.stopProfileAndPrint(FETCH_CATALOG, true);
            }

            @Override
            public void onError(int errorCode, String errors, JSONObject jsonError) {
                EconomyTrackHelper.logCatalogFetchFailure(errorCode);
                listener.onError(EconomyErrorCode.ServerCommunicationError, errors);
                mProfiler.stopProfileAndPrint(FETCH_CATALOG, false);
            }
        });
    }

    /**
     * Method that will retrieve only currency and item data from the dashboard and update the internal currency/item local cache.
     *
     * @param listener The {@link com.meldelix.sdk.economy.listener.GenericRequestListener} that will receive the complete result.
     */
    public void fetchCurrenciesAndGoods(final GenericRequestListener listener) {
        mProfiler.startProfile(FETCH_CURRENCIES_AND_GOODS);

        checkStartupHasFinished();
        mProfiler.checkpoint(FETCH_CURRENCIES_AND_GOODS, "checkStartupHasFinished() has finished");

        checkCatalogMode();
        mProfiler.checkpoint(FETCH_CURRENCIES_AND_GOODS, "checkCatalogMode() has finished");

        EconomyTrackHelper.logCurrenciesAndGoodsFetchInitiated();
        RemoteService.getInstance().fetchItemCatalog(new RemoteRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                EconomyTrackHelper.logCurrenciesAndGoodsFetchSuccess();

                try {
                    // A missing "virtual_currency_config" skips the goods update and is reported
                    // as a ParseError.
                    LocalStorage.getInstance().setCurrencyConfig(jsonResponse.getJSONObject("virtual_currency_config"));
                    LocalStorage.getInstance().updateGoods(jsonResponse);

                    listener.onSuccess();
                } catch(JSONException e) {
                    listener.onError(EconomyErrorCode.ParseError, e.getLocalizedMessage());
                }

                mProfiler.stopProfileAndPrint(FETCH_CURRENCIES_AND_GOODS, true);
            }

            @Override
            public void onError(int errorCode, String errors, JSONObject jsonError) {
                EconomyTrackHelper.logCurrenciesAndGoodsFetchFailure(errorCode);
                listener.onError(EconomyErrorCode.ServerCommunicationError, errors);
                mProfiler.stopProfileAndPrint(FETCH_CURRENCIES_AND_GOODS, false);
            }
        });
    }

    // =========================================================================
    //  Real Money purchase methods
    // =========================================================================

    /**
     * Starts a real money purchase for the given sku. If no localized price is given, the default price is
     * used in its place.
     *
     * @param itemSku The sku of the item to purchase
     * @param defaultPrice The default price of the item
     * @param localizedPrice The localized price of the item (nullable)
     */
    public void purchase(String itemSku, Price defaultPrice, Price localizedPrice) throws AccountDataNotAvailableException {
        // Falling back to the default price keeps screenPurchase(), which requires a localized
        // price, from throwing for callers that pass null.
        if (localizedPrice == null) {
            localizedPrice = defaultPrice;
        }
        Item item = new Item(itemSku, defaultPrice, localizedPrice);
        purchase(item);
    }

    /**
     * Starts a real money purchase for the given item. The purchase is screened by the server first; if it is
     * rejected, the primary listener gets a purchase error, otherwise the store front's checkout flow is started.
     *
     * @param item The item to purchase
     */
    public void purchase(final Item item) throws AccountDataNotAvailableException {
        checkStartupHasFinished();

        EconomyTrackHelper.logRealMoneyPurchaseInitiated();

        screenPurchase(item, new ScreenPurchaseListener() {
            @Override
            public void onSuccess(boolean rejected) {
                if (rejected) {
                    EconomyTrackHelper.logRealMoneyPurchaseScreenRejected();
                    // The rejection reaches the app asynchronously through the proxy's new thread,
                    // not from this call.
                    mPrimaryListener.onPurchaseError(item.getSku(),
                                                     EconomyErrorCode.PurchaseRejected,
                                                     "Purchase was rejected by screening process");
                } else {
                    mStoreFront.purchase(item);
                }
            }

            // If screening itself fails, checkout still proceeds. Only an explicit rejection from
            // the server stops the purchase.
            @Override
            public void onError(EconomyErrorCode code, String description) {
                // the purchase could not be screened, just go through the normal in-app checkout flow
                mStoreFront.purchase(item);
            }
        });
    }

    /**
     * Marks the transaction of the purchase as finished in the local storage and, for real money purchases,
     * finishes it with the store front.
     *
     * @param purchase
     */
    public void finishPurchase(Purchase purchase) {
        checkStartupHasFinished();
        // The local status becomes FINISHED before the store front is told. This also stops
        // TransactionSenderTask from re-offering the purchase, since it only picks PROCESSED
        // records.
        LocalStorage.getInstance().updateTransactionStatus(purchase.getTransactionIdentifier(), TransactionRecord.Status.FINISHED);
        if (purchase instanceof RealMoneyPurchase) {
            mStoreFront.finishPurchase((RealMoneyPurchase)purchase);
        }
    }

    /**
     * Sends the receipt of a real money purchase to the server for processing and stores the player data
     * returned by the server.
     *
     * @param purchase
     */
    public void processGooglePurchaseReceipt(final RealMoneyPurchase purchase) {
        // There is no startup check here. The server's player data replaces the local copy, and a
        // failed request or parse is only logged, with no callback.
        JSONObject jsonParameters = BaseStoreFront.getTransactionData(purchase);
        RemoteService.getInstance().createIAPPurchase(jsonParameters, new RemoteRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                EconomyLog.d(LOG_TAG, "Purchase receipt processed successfully by MECO server.");
                EconomyLog.d(LOG_TAG, "item sku = " + purchase.getItemSku());
                EconomyLog.d(LOG_TAG, "variant code = " + purchase.getItemVariantCode());
                EconomyLog.d(LOG_TAG, "data = " + jsonResponse);

                try {
                    JSONObject jsonPlayer = jsonResponse.getJSONObject("player");
                    LocalStorage.getInstance().setPlayerData(jsonPlayer);
                } catch (JSONException e) {
                    EconomyLog.e(LOG_TAG, "Could not parse new balances and inventory from real money purchase verification response", e);
                }
            }

            @Override
            public void onError(int errorCode, String errors, JSONObject jsonError) {
                EconomyLog.e(LOG_TAG, "Purchase receipt NOT processed by MECO server!");
                EconomyLog.e(LOG_TAG, "item sku = " + purchase.getItemSku());
                EconomyLog.e(LOG_TAG, "variant code = " + purchase.getItemVariantCode());
                EconomyLog.e(LOG_TAG, "error code = " + errorCode);
                EconomyLog.e(LOG_TAG, "message = " + errors);
                EconomyLog.e(LOG_TAG, "data = " + jsonError);
            }
        });
    }

    /**
     * Clears the {@code db_initialized} flag in the "MobileEconomy" shared preferences, resetting the state of
     * restoring non-consumable purchases.
     */
    public void resetNonConsumablePurchasesState() {
        // This needs initialize() first, since mContext is null otherwise. Mode 0 is
        // Context.MODE_PRIVATE, and commit() writes synchronously.
        SharedPreferences settings = mContext.getSharedPreferences("MobileEconomy", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("db_initialized", false);
        editor.commit();
    }

    /**
     * Ask the store front to restore a user's non-consumable purchases
     */
    public void restoreNonConsumablePurchases()  {
        checkStartupHasFinished();
        mStoreFront.restoreNonConsumablePurchases();
    }

    EconomyListener getPrimaryListener() {
        return mPrimaryListener;
    }

    // =========================================================================
    //  Currency Information
    // =========================================================================
    /**
     * Method for retrieving the currencies configured for a calling application (that is, the in-game currencies that you can set up through your game configuration with MobileEconomy and read/update through the SDK).
     *
     * @return A List of {@link com.meldelix.sdk.economy.model.Currency} objects that were contained in the currency config when MobileEconomy started up or balances were last fetched.
     */
    public List<Currency> getCurrencies() {
        checkStartupHasFinished();
        checkCatalogMode();
        return LocalStorage.getInstance().getInMemoryCache().getCurrencies();
    }

    /**
     * Method for retrieving the specific currency for an application (that is, the in-game currencies that you can set up through your game configuration with MobileEconomy and read/update through the SDK).
     *
     * @param currencyCode The string representation of the currencyCode value that uniquely identifies the {@link com.meldelix.sdk.economy.model.Currency} the caller wants to get.
     * @return The specified {@link com.meldelix.sdk.economy.model.Currency} if it exists in the currency config.
     */
    public Currency getCurrency(String currencyCode) {
        checkStartupHasFinished();
        checkCatalogMode();
        return LocalStorage.getInstance().getInMemoryCache().getCurrency(currencyCode);
    }

    // =========================================================================
    //  User Currency/Inventory Manipulation
    // =========================================================================

    /**
     * Method to retrieve all of the virtual currency balances for the player.
     *
     * @return A {@link java.util.Map} containing currency code mapped to balance values.
     */
    public Map<String, Long> getVirtualBalances() {
        checkStartupHasFinished();
        checkFullEconomyMode();
        return LocalStorage.getInstance().getInMemoryCache().getBalances();
    }


    /**
     * Method to retrieve the virtual currency balance for a specific currency.
     *
     * @param currencyCode The code of the currency for which to retrieve the balance
     * @return The balance available for the currency specified.
     */
    public long getVirtualBalance(String currencyCode) {
        checkStartupHasFinished();
        checkFullEconomyMode();
        return LocalStorage.getInstance().getInMemoryCache().getBalance(currencyCode);
    }

    /**
     * Method to retrieve the quantity of specific item in a player's inventory.
     *
     * @param itemCode The code of the Good to check.
     * @return The total quantity of the specific Good in the player's inventory.
     */
    public int getQuantityInInventory(String itemCode) {
        checkStartupHasFinished();
        checkFullEconomyMode();
        return LocalStorage.getInstance().getInMemoryCache().getGoodQuantity(itemCode);
    }

    /**
     * Method to retrieve a list of all the inventory item codes and their quantities.
     *
     * @return A {@link java.util.Map} containing item code mapped to quantity values
     */
    public Map<String, Integer> getFullInventory() {
        checkStartupHasFinished();
        checkFullEconomyMode();
        return LocalStorage.getInstance().getInMemoryCache().getInventory();
    }

    /**
     * Purchase the virtual good by the specified currency code.
     *
     * @param item The specific item to purchase
     * @param currencyCode The virtual currency that will be used to purchase the good.
     * @param amountToDebit The debit amount of the specified currency being used to purchase the
     * good.
     * @param checkPointIdentifier If specified, this value can be used for segmentation.
     * @return Returns the transaction identifier used to keep track of this specific transaction.
     */
    public String purchaseVirtual(Item item, String currencyCode, int amountToDebit, String checkPointIdentifier) {
        // The mode is checked before startup here, so a wrong mode gets
        // FeatureNotSupportedException even before startup. The catalog getters check in the
        // opposite order.
        checkFullEconomyMode();
        checkStartupHasFinished();
        return EconomyTransactionManager.getInstance().purchaseVirtual(item, currencyCode, amountToDebit, checkPointIdentifier);
    }

    /**
     * Method to credit/reward the user with the specified virtual good.
     *
     * @param item The specific item to credit to the user's account.
     * @param amountToCredit The amount of the item to credit to the user.
     * @param checkPointIdentifier If specified, this value can be used for segmentation.
     * @return Returns the transaction identifier used to keep track of this specific transaction.
     */
    public String rewardVirtual(Item item, int amountToCredit, String checkPointIdentifier) {
        checkFullEconomyMode();
        checkStartupHasFinished();
        return EconomyTransactionManager.getInstance().rewardVirtual(item, amountToCredit, checkPointIdentifier);
    }

    /**
     * Method to spend/consume virtual good in exchange for virtual currency or use.
     *
     * @param item The specific item to debit from the user's account.
     * @param amountToDebit The amount of the item to debit from the user's account.
     * @param checkPointIdentifier If specified, this value can be used for segmentation.
     * @return Returns the transaction identifier used to keep track of this specific transaction.
     */
    public String spendVirtual(Item item, int amountToDebit, String checkPointIdentifier) {
        checkFullEconomyMode();
        checkStartupHasFinished();
        return EconomyTransactionManager.getInstance().spendVirtual(item, amountToDebit, checkPointIdentifier);
    }

    /**
     * Method to exchange virtual good in your inventory to a different item
     *
     * @param item The specific item that will be used to exchange.
     * @param amountToExchange The amount of the item to exchange.
     * @param checkPointIdentifier If specified, this value can be used for segmentation.
     * @return Returns the transaction identifier used to keep track of this specific transaction.
     */
    public String exchangeVirtual(Item item, int amountToExchange, String checkPointIdentifier) {
        checkFullEconomyMode();
        checkStartupHasFinished();
        return EconomyTransactionManager.getInstance().exchangeVirtual(item, amountToExchange, checkPointIdentifier);
    }

    /**
     * Purchase the virtual good by the specified currency code to be gifted to a player.
     *
     * @param item The specific item to purchase
     * @param currencyCode The virtual currency that will be used to purchase the good.
     * @param amountToDebit The debit amount of the specified currency being used to purchase the
     * good.
     * @param checkPointIdentifier If specified, this value can be used for segmentation.
     * @param receiverSnid The SNID of the player to receive the gift
     * @param receiverZid The ZID (playerID) of the player to receive the gift
     * @return Returns the transaction identifier used to keep track of this specific transaction.
     */
    public String purchaseVirtualGift(Item item, String currencyCode, int amountToDebit, String checkPointIdentifier, int receiverSnid, long receiverZid) {
        checkFullEconomyMode();
        checkStartupHasFinished();
        return EconomyTransactionManager.getInstance().purchaseVirtualGift(item, currencyCode, amountToDebit, checkPointIdentifier, receiverSnid, receiverZid);
    }

    /**
     * Checks balance constraints to ensure a proposed pair of trades has a hope of succeeding
     * Meant for applications to do quick pre-checks that aren't as complex or low-level as pairing transactions
     */
    public boolean checkBalance(Item item, String currencyCode, int amountToDebit) {
        checkFullEconomyMode();
        checkStartupHasFinished();
        return EconomyTransactionManager.getInstance().checkBalance(item, currencyCode, amountToDebit);
    }

    /**
     * Checks balance constraints to ensure a proposed pair of trades has a hope of succeeding
     * Meant for applications to do quick pre-checks that aren't as complex or low-level as pairing transactions
     */
    public boolean checkBalance(Item item, int amountToDebit) {
        // A null currency code is passed through to the three-argument check.
        return checkBalance(item, null, amountToDebit);
    }

    /**
     * Begins a transaction that will handle balances to properly credit and debit currency
     *
     * @param category In most cases, this will often mirror what would be the item name or the general dialog/scene.
     * @param checkPointIdentifier The identifier of the 'checkpoint'.
     * @return Instance of EconomyTransaction which can be used to group various grantVirtualCurrency, reduceVirtualCurrency, grantGood, removeGood, etc commands and any checkBalance assertions
     */
    public EconomyTransaction beginTransaction(String category, String checkPointIdentifier) {
        checkFullEconomyMode();
        checkStartupHasFinished();
        return EconomyTransactionManager.getInstance().beginTransaction(category, checkPointIdentifier);
    }

    /**
     * Grants a player a set amount of currency through the specified transaction ID.  The transaction identifier has to exist or have been created by calling the {@link #beginTransaction(String, String)} method.
     *
     * @param transactionId The transaction identifier used to apply the grantVirtualCurrency on
     * @param currencyCode The virtual currency code to grant to the player
     * @param amount The amount of the specific currency to grant to the player
     */
    public void grantVirtualCurrency(String transactionId, String currencyCode, long amount) {
        // There are no mode or startup checks on the per-step transaction calls. Any validation of
        // the transaction id happens in EconomyTransactionManager.
        EconomyTransactionManager.getInstance().grantVirtualCurrency(transactionId, currencyCode, amount);
    }

    /**
     * Reduces the player's currency through the specified transaction ID.  The transaction identifier has to exist or have been created by calling the {@link #beginTransaction(String, String)} method.
     *
     * @param transactionId The transaction identifier used to apply the reduceVirtualCurrency on
     * @param currencyCode The virtual currency code to reduce the amount against.
     * @param amount The amount of the specific currency to reduce against the player's current balance.
     */
    public void reduceVirtualCurrency(String transactionId, String currencyCode, long amount) {
        EconomyTransactionManager.getInstance().reduceVirtualCurrency(transactionId, currencyCode, amount);
    }

    /**
     * Grants an item to the player through the specified transaction ID.  This uses the itemCode value of the {@link com.meldelix.sdk.economy.model.Good} object.  The transaction identifier has to exist or have been created by calling the {@link #beginTransaction(String, String)} method.
     *
     * @param transactionId The transaction identifier used to apply the grantGood
     * @param itemCode The item code of the {@link com.meldelix.sdk.economy.model.Good} to add to the transaction
     * @param quantity The quantity of the item to grant to the player
     */
    public void grantGood(String transactionId, String itemCode, int quantity) {
        EconomyTransactionManager.getInstance().grantGood(transactionId, itemCode, quantity);
    }

    /**
     * Removes an item from the player's inventory through the specified transaction ID.  This uses the itemCode value of the {@link com.meldelix.sdk.economy.model.Good} object.  The transaction identifier has to exist or have been created by calling the {@link #beginTransaction(String, String)} method.
     *
     * @param transactionId The transaction identifier used to remove a virtual good from a player's inventory.
     * @param itemCode The item code for the {@link com.meldelix.sdk.economy.model.Good} that will be removed from the player's inventory.
     * @param quantity The quantity of the specified item (as defined by itemCode) to remove from a player's inventory.
     */
    public void removeGood(String transactionId, String itemCode, int quantity) {
        EconomyTransactionManager.getInstance().removeGood(transactionId, itemCode, quantity);
    }

    /**
     * Checks a proposed set of transactions against a player's local, cached balances.  It is purely for client-side business logic.
     *
     * @param transactionId The transaction identifier to check
     * @return True if no errors occur. False if any constraints fail.
     */
    public boolean checkBalance(String transactionId) {
        return EconomyTransactionManager.getInstance().checkBalance(transactionId);
    }

    /**
     * Commits all changes (grantVirtualCurrency, reduceVirtualCurrency, grantGood, and processing checkBalance steps) staged on the transaction ID.
     *
     * @param transactionId The transaction identifier which contains all the transaction logic and steps for correct data balance tracking.
     */
    public void commitTransaction(String transactionId) {
        EconomyTransactionManager.getInstance().commitTransaction(transactionId);
    }

    /**
     * Creates a transaction session that can be used to perform transfers of virtual currency and goods from one person to another.
     * <p>
     * This method works like {@link #beginTransaction(String, String)} except that the transaction is a transfer to another player.
     *
     * @param category The category or purpose that this transaction falls under.
     * @param checkpoint The checkpoint or specific item that this transaction originated from or applies to.
     * @param receiverSnid The SNID of the receiving player.
     * @param receiverZid The ZID of the receiving player.
     * @return An EconomyTransaction object which can be used to group various reduceVirtualCurrency, grantVirtualCurrency, etc commands and any checkBalance assertions.
     */
    public EconomyTransaction beginTransferTransaction(String category, String checkpoint, int receiverSnid, long receiverZid) {
        checkFullEconomyMode();
        checkStartupHasFinished();
        return EconomyTransactionManager.getInstance().beginTransferTransaction(category, checkpoint, receiverSnid, receiverZid);
    }

    // =========================================================================
    //  User Transaction/Offline transactions
    // =========================================================================

    /**
     * Method that will retrieve the complete local transaction history from the application's local database.  It takes a
     * {@link com.meldelix.sdk.economy.listener.TransactionHistoryListener} that will be returned which will contain a
     * {@link List} of {@link com.meldelix.sdk.economy.model.TransactionRecord} objects that contain the complete history of all transactions that are
     * in the database.
     *
     * @param listener The {@link com.meldelix.sdk.economy.listener.TransactionHistoryListener} that will handle the {@link List} of {@link TransactionRecord} objects
     * from the local transaction history once it is returned.
     */
    public void getLocalTransactionHistory(final TransactionHistoryListener listener) {
        checkStartupHasFinished();
        // The read and both listener callbacks run on a new background thread. A null record list
        // is reported as LocalStorageAccessError, the same as an exception.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<TransactionRecord> listTransactions = LocalStorage.getInstance().getAllTransactionRecords();
                    if (listTransactions != null) {
                        EconomyLog.d(LOG_TAG, "Sending " + listTransactions.size() + " transactions to history listener");
                        listener.onSuccess(listTransactions);
                    } else {
                        String errorMessage = "Could not read transaction history from local storage";
                        EconomyLog.e(LOG_TAG, "Could not read transaction history from local storage: " + errorMessage);
                        listener.onError(EconomyErrorCode.LocalStorageAccessError, errorMessage);
                    }
                } catch (Exception exception) {
                    String errorMessage = exception.getMessage();
                    EconomyLog.e(LOG_TAG, "Could not read transaction history from local storage: " + errorMessage);
                    listener.onError(EconomyErrorCode.LocalStorageAccessError, errorMessage);
                }
            }
        }).start();
    }

    // =========================================================================
    //  Startup Methods
    // =========================================================================

    /**
     * Method for starting up MobileEconomy for a user who is not logged into a platform (i.e. is not on Game with Friends or OMG Pop).
     * This should generally be called when the first game screen is loaded after a successful login attempt (i.e. after the user has been successfully authenticated on your servers).
     *
     * @param snid The snid of the current user if using this method (non-GWF/OMG Pop users).
     * @param listener The StartupListener that will be returned with the player messages when they become available.
     * @return True if the startup call succeeded. If it returns false, there is already a startup call in process.
     */
    public boolean startup(SocialUtil.SNID snid, StartupListener listener) {
        return startup(snid, null, listener);
    }

    /**
     * Method for starting up MobileEconomy for a user who is not logged into a platform (i.e. is not on Game with Friends or OMG Pop).  This should generally be called when the first game screen is loaded after a successful login attempt (i.e. after the user has been successfully authenticated on your servers).
     *
     * @param snid The snid of the current user if using this method (non-GWF/OMG Pop users).
     * @param loginIdentification The optional/nullable string variable that determines if we should wipe the cache and start fresh for this user.  This value can be anything that is user specific like a user's login, user ID, etc.  If the provided string is different from the last login identification string, MobileEconomy will determine that it is a new user and will wipe the cache.
     * @param listener The StartupListener that will be returned with the player messages when they become available.
     * @return True if the startup call succeeded. If it returns false, there is already a startup call in process.
     */
    public boolean startup(SocialUtil.SNID snid, String loginIdentification, StartupListener listener) {
        // The SNID is stored even when runStartup() then refuses a concurrent call and returns
        // false.
        EconomyConfiguration.sharedConfiguration().setSnid(snid);
        return runStartup(loginIdentification, listener);
    }

    /**
     * Method for starting up MobileEconomy for a user who is logged into a platform (that is, is on Game with Friends).  This should generally be called when the first game screen is loaded after a successful login attempt (i.e. after the user has been successfully authenticated on your servers).
     *
     * @param snuid The snuid of the current user if using this method (Game with Friends users).
     * @param snidGwfToken The GWF token that is passed into MobileEconomy. The token must be a valid GWF token.
     * @param listener The StartupListener that will be returned with the player messages when they become available.
     * @return True if the startup call succeeded. If it returns false, there is already a startup call in process.
     */
    @Deprecated
    public boolean startup(long snuid, String snidGwfToken, StartupListener listener) {
        return startupForGwfUsers(snuid, snidGwfToken, listener);
    }

    /**
     * Method for starting up MobileEconomy for a user who is logged into a platform (that is, is on Game with Friends).  This should generally be called when the first game screen is loaded after a successful login attempt (i.e. after the user has been successfully authenticated on your servers).
     *
     * @param snuid The snuid of the current user if using this method (Game with Friends users).
     * @param snidGwfToken The GWF token that is passed into MobileEconomy. The token must be a valid GWF token.
     * @param listener The StartupListener that will be returned with the player messages when they become available.
     * @return True if the startup call succeeded. If it returns false, there is already a startup call in process.
     */
    public boolean startupForGwfUsers(long snuid, String snidGwfToken, StartupListener listener) {
        // The SNUID and token are stored even if runStartup() returns false.
        EconomyConfiguration.sharedConfiguration().setSnuidAndTokenForGwf(snuid, snidGwfToken);
        return runStartup(null, listener);
    }

    /**
     * Method for starting up MobileEconomy for a user who is logged into a platform (that is, is on OMG Pop).  This should generally be called when the first game screen is loaded after a successful login attempt (i.e. after the user has been successfully authenticated on your servers).
     *
     * @param snuid The snuid of the current user if using this method (OMG Pop users).
     * @param snidOmgPopToken The OMG Pop token that is passed into MobileEconomy.  The token must be a valid OMG Pop token.
     * @param listener The StartupListener that will be returned with the player messages when they become available.
     * @return True if the startup call succeeded. If it returns false, there is already a startup call in process.
     */
    public boolean startupForOmgPopUsers(long snuid, String snidOmgPopToken, StartupListener listener) {
        EconomyConfiguration.sharedConfiguration().setSnuidAndTokenForOmgPop(snuid, snidOmgPopToken);
        return runStartup(null, listener);
    }

    private boolean runStartup(String loginIdentification, final StartupListener listener) {
        // Only one startup may run at a time. A caller that loses the getAndSet race gets false
        // and no listener callback. The flag is cleared on every completion path: the LocalStorage
        // error below, the PURCHASE_PROCESSING shortcut, the finally block after a server
        // response, and the server error callback. A path added here that skips clearing it would
        // block every later startup until onDestroy().
        boolean startupRan = true;

        // disallow concurrent startup request
        if (getSharedManager().mFetchingStartupData.getAndSet(true)) {
            EconomyLog.w(LOG_TAG, "Already fetching startup data!");
            startupRan = false;
        } else {
            LocalStorage.getInstance().startup(new GenericRequestListener() {
                @Override
                public void onSuccess() {
                    String newLoginIdentification = null;
                    boolean shouldClearOnLogin = true;

                    // Platform users always get a SNUID-based identity and always wipe on change.
                    // The loginIdentification argument is ignored for them.
                    if (EconomyConfiguration.sharedConfiguration().isGwfUser() || EconomyConfiguration.sharedConfiguration().isOmgPop()) {
                        if (EconomyConfiguration.sharedConfiguration().isGwfUser()) {
                            newLoginIdentification = "SNID-GWF-SNUID-" + EconomyConfiguration.sharedConfiguration().getSnuid();
                        } else if (EconomyConfiguration.sharedConfiguration().isOmgPop()) {
                            newLoginIdentification = "SNID-OMGPOP-SNUID-" + EconomyConfiguration.sharedConfiguration().getSnuid();
                        } else {
                            throw new IllegalStateException("Only GWF and OMG Pop Users supported");
                        }
                    } else {
                        if (loginIdentification != null) {
                            newLoginIdentification = loginIdentification;
                            shouldClearOnLogin = true;
                        } else {
                            // With no caller-supplied identification, the identity is built from
                            // the SNID and the stored ZID, for example "SNID-" + snid + "-ZID-" +
                            // zid. A change in that value only replaces the stored identification.
                            // Cached data is wiped on a change only when the identity came from
                            // the caller or from a platform SNUID.
                            shouldClearOnLogin = false;
                            //Old style unique login identification value
                            SocialUtil.SNID snid = EconomyConfiguration.sharedConfiguration().getSnid();
                            String zid = LocalStorage.getInstance().getZid();
                            newLoginIdentification = "SNID-"+snid+"-ZID-"+zid;

                        }
                    }

                    // No stored identification means a first run. The value is recorded without
                    // wiping anything.
                    if (LocalStorage.getInstance().getLoginIdentification() == null) {
                        EconomyLog.i(LOG_TAG, "New install detected: " + newLoginIdentification);
                        LocalStorage.getInstance().setLoginIdentification(newLoginIdentification);
                    } else if (!LocalStorage.getInstance().getLoginIdentification().equals(newLoginIdentification)) {
                        EconomyLog.i(LOG_TAG, "New user detected: " + newLoginIdentification + " (Old: " + LocalStorage.getInstance().getLoginIdentification() + ")");
                        if (shouldClearOnLogin) {
                            // Stored data is wiped before the new identification is written, so
                            // the stored identification and the remaining data describe the same
                            // user.
                            LocalStorage.getInstance().wipeAll();
                        }
                        LocalStorage.getInstance().setLoginIdentification(newLoginIdentification);
                    } else {
                        EconomyLog.i(LOG_TAG, "Existing user detected: " + newLoginIdentification);
                    }

                    EconomyTrackHelper.logStartupInitiated(EconomyManager.this.isOfflineModeAvailable());

                    // When the cache already holds player data, the manager is marked synced
                    // before the server answers. Reads then work at once and hasStarted() is
                    // already true. onCacheAvailable() fires before the network fetch below, and
                    // that fetch runs whether or not a cache existed.
                    if (EconomyManager.this.isOfflineModeAvailable()) {
                        //assumes the data from the cache is already synced w/ worker data from the previous run
                        accountSynced();
                        listener.onCacheAvailable();
                    }

                    fetchStartupData(listener);
                }

                @Override
                public void onError(EconomyErrorCode errorCode, String errors) {
                    EconomyLog.e(LOG_TAG, "Startup failed: " + errors);
                    mFetchingStartupData.set(false);

                    EconomyTrackHelper.logDatabaseInitializationError();
                    listener.onStartupError(errorCode, errors, EconomyManager.this.isOfflineModeAvailable());
                }
            });
        }

        return startupRan;
    }

    /**
     * Returns true if MobileEconomy has been started up, false if not.
     * This will return false if {@link #startup(SocialUtil.SNID, StartupListener)} or another startup method
     * has not been called/hasn't finished
     */
    public boolean hasStarted() {
        // Both a completed sync and cached data are needed, except in PURCHASE_PROCESSING mode, which
        // fetches no player data. After an offline-cache startup this is already true before the
        // server fetch finishes.
        return !mNeedToReSyncPlayerData && (isOfflineModeAvailable()
                || FeatureMode.PURCHASE_PROCESSING.equals(EconomyConfiguration.sharedConfiguration().getFeatureMode()));
    }

    /**
     * Returns true if the player has data from the server (inventory, balance, etc)
     *
     * @return True if the player has data from a server that is currently in use. False if there none.
     */
    public boolean isOfflineModeAvailable() {
        // This reflects only the in-memory cache, which fetchStartupData and fetchPlayerDetails
        // refill.
        return LocalStorage.getInstance().getInMemoryCache().hasData();
    }

    /**
     * Method for starting up a synchronizing timer to resync balances and inventory with the server.
     * On each tick the timer will call
     * {@link #fetchStartupData(com.meldelix.sdk.economy.listener.StartupListener)} or
     * {@link #fetchPlayerDetails(com.meldelix.sdk.economy.listener.GenericRequestListener)}, pausing the sending of transactions
     * meanwhile, and then calls {@link EconomyListener#onSync}.
     *
     * @param purchaseDataSyncInterval The interval at which the inventory and balance are re-synchronized with the server.
     * @param fullSyncThreshold The threshold until a full sync (ie: call {@link #fetchStartupData(com.meldelix.sdk.economy.listener.StartupListener)}) is performed instead of just syncing the balances with a mini-sync (call {@link #fetchPlayerDetails(com.meldelix.sdk.economy.listener.GenericRequestListener)}).
     * @param syncTimeoutThreshold The threshold after which failing syncs lead to a callback to {@link EconomyListener#onSyncTimeout()}. A value of zero or less makes it a never-ending timer.
     */
    public synchronized void startSyncTimer(int purchaseDataSyncInterval, int fullSyncThreshold, int syncTimeoutThreshold) {
        mPlayerDataSyncInterval = purchaseDataSyncInterval;
        mFullSyncThreshold = fullSyncThreshold;
        mSyncTimeoutThreshold = syncTimeoutThreshold;
        mFullSyncCountdown = mFullSyncThreshold;
        mSyncTimeoutCountdown = mSyncTimeoutThreshold;
        // A threshold of zero or less disables timeouts. The countdowns use the same unit as the
        // interval passed to the Timer.
        mNeverTimeOut = mSyncTimeoutThreshold <= 0;

        // Cleanup old timer if exists
        if (mSyncTimer != null) {
            // Cancelling the old timer first keeps two sync timers from running side by side when
            // this is called again.
            mSyncTimer.cancel();
            mSyncTimer = null;
        }

        SyncData syncTask = new SyncData();
        mSyncTimer = new Timer();
        // The first sync runs immediately (delay 0). Timer.scheduleAtFixedRate throws
        // IllegalArgumentException for a period of zero or less, so the interval must be positive.
        mSyncTimer.scheduleAtFixedRate(syncTask, 0, mPlayerDataSyncInterval);
    }

    /**
     * Stops the sync Timer if it is running (started via {@link #startSyncTimer(int, int, int)}
     */
    public synchronized void stopSyncTimer() {
        if (mSyncTimer != null) {
            mSyncTimer.cancel();
            mSyncTimer = null;
        }
    }

    private void checkSyncTimeout(boolean hasSyncedSuccessfully, boolean didFullSync) {
        // With a threshold of zero or less, nothing in this method runs, so onSync is not reported
        // on success either.
        if (!mNeverTimeOut) {

            if (hasSyncedSuccessfully) {
                mSyncTimeoutCountdown = mSyncTimeoutThreshold;
                mPrimaryListener.onSync(didFullSync);
            } else {
                // Each failed tick subtracts one interval. For example, with a threshold of 60000
                // and an interval of 15000, the fourth consecutive failure reaches 0 and fires
                // onSyncTimeout. A single success in between restores the full 60000.
                mSyncTimeoutCountdown -= mPlayerDataSyncInterval;

                if (mSyncTimeoutCountdown <= 0) {
                    mSyncTimeoutCountdown = mSyncTimeoutThreshold;
                    final int secondsTimedOut = mSyncTimeoutThreshold;
                    EconomyLog.e(LOG_TAG, "MeldelixEconomy has timed out trying to resync after approximately " + secondsTimedOut + " seconds. Calling back to app (if applicable).");
                    // The proxy's onSyncTimeout stops the sync timer. After a timeout, no further
                    // ticks happen until startSyncTimer() is called again.
                    mPrimaryListener.onSyncTimeout();
                } else {
                    final double secondsFromTimeout = mSyncTimeoutCountdown;
                    EconomyLog.i(LOG_TAG, "Approximately " + secondsFromTimeout + " seconds until MeldelixEconomy times out.");
                }
            }
        }
    }

    /**
     * Method to fetch all the data for the player, currency catalog, and inventory catalog.
     *
     * @param listener The listener that will receive and refresh all of the data, including balances and inventory from the server. Note that the in-memory catalog cache will get repopulated regardless of what happens in the listener.
     */
    private void fetchStartupData(final StartupListener listener) {
        // In PURCHASE_PROCESSING mode no startup data is fetched from the server. The manager is
        // marked synced and the listener gets an empty message list on a new thread.
        if (EconomyConfiguration.sharedConfiguration().getFeatureMode().equals(FeatureMode.PURCHASE_PROCESSING)) {
            accountSynced();
            mFetchingStartupData.set(false);

            EconomyTrackHelper.logStartupSuccess();
            if (listener != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStartupSuccess(new ArrayList<PlayerMessage>());
                    }
                }).start();
            }
        } else {
            RemoteService.getInstance().fetchStartupData(new RemoteRequestListener() {
                @Override
                public void onSuccess(JSONObject jsonResponse) {
                    EconomyTrackHelper.logStartupSuccess();

                    try {
                        JSONObject jsonVirtualCurrencyConfig = jsonResponse.getJSONObject("virtual_currency_config");
                        JSONObject jsonPlayer = jsonResponse.getJSONObject("player");

                        // Because of the short-circuit &&, player data is stored only if the
                        // currency config was stored first. Local transactions are applied and
                        // sending resumes only when both writes succeed. Goods, catalog and
                        // messages are updated below either way.
                        boolean localStorageUpdated = LocalStorage.getInstance().setCurrencyConfig(jsonVirtualCurrencyConfig) && LocalStorage.getInstance().setPlayerData(jsonPlayer);

                        // Local transactions are applied to the fresh server data before
                        // accountSynced() restarts outbound sending, so the queue starts from the
                        // merged state.
                        if (localStorageUpdated) {
                            EconomyTransaction.applyTransactionsLocally();
                            //allow outbound transactions to be sent to the server now that we know we're in sync
                            accountSynced();
                        }

                        LocalStorage.getInstance().updateGoods(jsonResponse);
                        LocalStorage.getInstance().updateCatalog(jsonResponse);
                        LocalStorage.getInstance().updatePlayerMessages(jsonPlayer);

                        if (listener != null) {
                            // Clearing the flag here lets a startup requested from inside
                            // onStartupSuccess be accepted.
                            mFetchingStartupData.set(false); // Set this false before we sync so that new thread calling fetchStartup will be accepted

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onStartupSuccess(LocalStorage.getInstance().getInMemoryCache().getPlayerMessages(false));
                                }
                            }).start();
                        }
                    } catch (final JSONException e) {
                        EconomyTrackHelper.logParseError("startup");
                        EconomyLog.e(LOG_TAG, "Could not parse startup json properly", e);

                        mFetchingStartupData.set(false);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onStartupError(EconomyErrorCode.ParseError, e.getLocalizedMessage(), isOfflineModeAvailable());
                            }
                        }).start();
                    } finally {
                        // This runs after the try and any catch. The startup flag is therefore
                        // cleared even when a listener branch was skipped or code in the try threw
                        // something other than JSONException.
                        mFetchingStartupData.set(false); // We need to make sure we set this to false in the the case where the app threw
                    }
                }

                @Override
                public void onError(int errorCode, final String errors, JSONObject jsonError) {
                    EconomyTrackHelper.logStartupFailure(errorCode);

                    EconomyLog.e(LOG_TAG, "Startup failure: " + errors);
                    mFetchingStartupData.set(false);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStartupError(EconomyErrorCode.ServerCommunicationError, errors, isOfflineModeAvailable());
                        }
                    }).start();
                }
            });
        }
    }

    /**
     * Method to fetch data on the player's account.  The listener gives you all of the user account data so that it can be
     * synced locally onto the device
     *
     * @param listener The listener that will receive and refresh all of the data, including balances and inventory from the server
     */
    public void fetchPlayerDetails(final GenericRequestListener listener) {
        // This method has no startup check because the sync timer calls it to recover when that
        // check would fail. The listener must be non-null.
        mProfiler.startProfile(FETCH_PLAYER);

        EconomyTrackHelper.logPlayerDetailsFetchInitiated();
        RemoteService.getInstance().fetchUserAccountData(new RemoteRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                EconomyTrackHelper.logPlayerDetailsFetchSuccess();

                try {
                    JSONObject jsonPlayer = jsonResponse.getJSONObject("player");
                    boolean wasDataSynced = LocalStorage.getInstance().setPlayerData(jsonPlayer);

                    // A successful player-data write runs the same local apply and accountSynced()
                    // as startup. This is how the manager leaves the re-sync state after a failed
                    // transaction or stop().
                    if (wasDataSynced) {
                        EconomyTransaction.applyTransactionsLocally();
                        //allow outbound transactions to be sent to the server now that we know we're in sync
                        accountSynced();
                    }

                    listener.onSuccess();
                } catch (JSONException e) {
                    EconomyTrackHelper.logParseError("player");
                    EconomyLog.e(LOG_TAG, "Could not parse account json properly", e);
                    listener.onError(EconomyErrorCode.ParseError, e.getLocalizedMessage());
                }
            }

            @Override
            public void onError(int errorCode, final String errors, JSONObject jsonError) {
                EconomyTrackHelper.logPlayerDetailsFetchFailure(errorCode);
                listener.onError(EconomyErrorCode.ServerCommunicationError, errors);
            }
        });
    }

    /**
     * Determines whether the given item should be offered to the player based on whether this is a one-time purchase and whether or not it has been purchased already.
     *
     * @param item The item to check for eligibility against the player data stored in the current SDK.
     * @return True if this item should be offered to the player for purchase. False if this item has already been purchased and thus should not be offered again.
     */
    public boolean shouldOfferForPurchase(Item item) {
        boolean offer = false;

        // With no good adjustments the item is always offered. Otherwise it is offered as soon as
        // one good is unknown, non-durable or not owned, and false means every good is a durable
        // the player already holds. The lookups throw before startup, and the inventory lookup
        // also throws outside FULL_ECONOMY.
        if (item.getGoodAdjustments().size() == 0) {
            offer = true;
        }

        for (AccountAdjustmentRecord good : item.getGoodAdjustments()) {
            Good storedGood = getGoodByCode(good.getCode());

            if (storedGood == null) {
                offer = true;
                break;
            } else if (!storedGood.isDurable()) {
                offer = true;
                break;
            } else if (getQuantityInInventory(storedGood.getCode()) == 0) {
                offer = true;
                break;
            }
        }

        return offer;
    }

    // =========================================================================
    //  Purchase Processing Methods
    // =========================================================================

    /**
     * Returns true if the remote service is in airplane mode
     */
    public boolean isInAirplaneMode() {
        return RemoteService.getInstance().isAirplaneMode();
    }

    /**
     * Call this method to set/unset airplane mode <b>after</b> you have called {@link #initialize(Context, EconomyListener, FeatureMode, String, int, int, InstallationSource, String)}.
     *
     * @param airplaneMode Whether this instance of mobile economy should be in airplane mode
     */
    public void setAirplaneMode(boolean airplaneMode) {
        EconomyLog.w(LOG_TAG, "Changing to airplane mode enabled = " + airplaneMode);
        RemoteService.getInstance().setAirplaneMode(airplaneMode);
    }

    /**
     * Screens an In-App purchase with the MeldelixEconomy server.
     *
     * @param item       The item to screen. The sku, price and localized price must be populated.
     * @param listener   The listener that gives the result of the screening.
     */
    public void screenPurchase(Item item, final ScreenPurchaseListener listener) {
        // All three fields must be set. A missing one throws IllegalArgumentException
        // synchronously, before any request is made.
        checkStartupHasFinished();

        if (item.getSku() == null) {
            throw new IllegalArgumentException("Item does not contain sku");
        } else if (item.getPrice() == null) {
            throw new IllegalArgumentException("Item does not contain realPrice");
        } else if (item.getLocalizedPrice() == null) {
            throw new IllegalArgumentException("Item does not contain localizedRealPrice");
        }

        JSONObject jsonParameters = getTransactionData(item.getSku(), item.getVariantCode(), item.getPrice(), item.getLocalizedPrice());
        RemoteService.getInstance().screenIAPPurchase(jsonParameters, new RemoteRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                // A missing "reject" field counts as not rejected.
                boolean reject = jsonResponse.optBoolean("reject", false);
                listener.onSuccess(reject);
            }

            @Override
            public void onError(int errorCode, final String errors, JSONObject jsonError) {
                listener.onError(EconomyErrorCode.ServerCommunicationError, errors);
            }
        });
    }

    /**
     * Call this method during a purchase flow to see if the player is eligible for an incentive pack.  You must call this method before calling {@link #applyIncentive(Item, org.json.JSONObject, GenericRequestListener)}
     * @param item The item representation of the item code.
     * @param xData The optional extra data that is associated with this prepare call.
     * @param listener The listener that is called back when the player is ready to process an incentive or not.
     */
    public void prepareIncentive(Item item, JSONObject xData, final GenericRequestListener listener) {
        checkStartupHasFinished();

        if ((item == null) || (item.getSku() == null)) {
            throw new IllegalArgumentException("Item is null or does not contain sku");
        }

        JSONObject jsonParameters = getIncentiveData(item.getSku(), item.getVariantCode(), xData);
        RemoteService.getInstance().prepareIncentive(jsonParameters, new RemoteRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                // A missing "prepared" field counts as not prepared and is reported as
                // PrepareIncentiveError.
                boolean prepared = jsonResponse.optBoolean("prepared", false);

                if (prepared) {
                    listener.onSuccess();
                } else {
                    listener.onError(EconomyErrorCode.PrepareIncentiveError, "Could not prepare the given incentive to the current user");
                }
            }

            @Override
            public void onError(int errorCode, final String errors, JSONObject jsonError) {
                listener.onError(EconomyErrorCode.PrepareIncentiveError, errors);
            }
        });
    }

    /**
     * Call this method only if the user initiated an incentive prepare call for the given item and is eligible for the deal.
     * You must call {@link #prepareIncentive(Item, org.json.JSONObject, GenericRequestListener)} first before you call this method to apply the incentive
     *
     * @param item The item representation of the item code.
     * @param xData The optional extra data that is associated with this apply call.
     * @param listener The listener that notifies the fact that either the incentive deal was successful or if something went wrong.
     */
    public void applyIncentive(Item item, JSONObject xData, final GenericRequestListener listener) {
        checkStartupHasFinished();

        if ((item == null) || (item.getSku() == null)) {
            throw new IllegalArgumentException("Item is null or does not contain sku");
        }

        JSONObject jsonParameters = getIncentiveData(item.getSku(), item.getVariantCode(), xData);
        RemoteService.getInstance().applyIncentive(jsonParameters, new RemoteRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                try {
                    JSONObject jsonPlayer = jsonResponse.getJSONObject("player");
                    boolean wasDataSynced = LocalStorage.getInstance().setPlayerData(jsonPlayer);

                    if (wasDataSynced) {
                        // Unlike fetchPlayerDetails(), a successful write here does not call
                        // accountSynced(), so it does not clear the re-sync state or restart
                        // sending.
                        EconomyTransaction.applyTransactionsLocally();
                        listener.onSuccess();
                    } else {
                        // setPlayerData returning false is reported as a ParseError even though
                        // the JSON was read.
                        listener.onError(EconomyErrorCode.ParseError, "Could not apply the given incentive to the current user");
                    }
                } catch (JSONException e) {
                    EconomyLog.e(LOG_TAG, "Error applying incentive: " + e.getLocalizedMessage(), e);
                    listener.onError(EconomyErrorCode.ParseError, "Could not apply the given incentive to the current user");
                }
            }

            @Override
            public void onError(int errorCode, final String errors, JSONObject jsonError) {
                // Error codes 428 and 422 are reported as ApplyIncentiveError. Every other code is
                // reported as ServerCommunicationError.
                if (errorCode == 428 || errorCode == 422) {
                    listener.onError(EconomyErrorCode.ApplyIncentiveError, errors);
                } else {
                    listener.onError(EconomyErrorCode.ServerCommunicationError, errors);
                }
            }
        });
    }

    // =========================================================================
    //  System message Methods
    // =========================================================================

    /**
     * Get all of the local {@link com.meldelix.sdk.economy.model.PlayerMessage} items that are stored on the device.
     *
     * @return A {@link java.util.List} of {@link com.meldelix.sdk.economy.model.PlayerMessage} elements that are cached locally in memory.
     */
    public List<PlayerMessage> getAllPlayerMessages() {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getAllPlayerMessages();
    }

    /**
     * Get all of the local {@link com.meldelix.sdk.economy.model.PlayerMessage} items that are stored on the device that match the acknowledge status.
     *
     * @param acknowledged Set to true to get the player messages that have already been acknowledged. If set to false, all of the {@link com.meldelix.sdk.economy.model.PlayerMessage} elements that have not been acknowledged by the user will be returned.
     * @return A {@link java.util.List} of {@link com.meldelix.sdk.economy.model.PlayerMessage} elements that are cached locally.
     */
    public List<PlayerMessage> getPlayerMessages(boolean acknowledged) {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getPlayerMessages(acknowledged);
    }

    /**
     * Get a specific {@link com.meldelix.sdk.economy.model.PlayerMessage} by the message code.
     *
     * @param messageCode The message code of the specific player message to get.
     * @return The locally cached (in memory) instance of the {@link PlayerMessage}.
     */
    public PlayerMessage getPlayerMessage(String messageCode) {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getPlayerMessage(messageCode);
    }

    /**
     * Acknowledge a message to stop it from showing up in the notifications
     *
     * @param messageCode
     */
    public void acknowledgePlayerMessage(final String messageCode) {
        checkStartupHasFinished();

        // The in-memory state changes synchronously, so reads right after this call already see
        // the message as acknowledged. Only the database write runs on a background thread.
        LocalStorage.getInstance().getInMemoryCache().acknowledgePlayerMessage(messageCode);
        new Thread() {
            @Override
            public void run() {
                LocalStorage.getInstance().acknowledgePlayerMessage(messageCode);
            }
        }.start();
    }

    /**
     * Returns true if there are any notifications that haven't been acknowledged yet
     */
    public boolean hasUnacknowledgedPlayerMessages() {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().hasUnacknowledgedPlayerMessages();
    }

    /**
     * In org.json, put() with a null value removes the key, so a null variant code leaves
     * "variant_code" out of the request. A JSONException is rethrown unchecked because the request
     * cannot be built.
     */
    private JSONObject getTransactionData(String itemCode, String version, Price price, Price localizedPrice) {
        JSONObject json = new JSONObject();

        try {
            json.put("processor_sku", itemCode);
            json.put("variant_code", version);
            json.put("unit_price_currency_code", price.getCurrencyCode());
            json.put("unit_price_amount", price.getPriceAsDouble());
            json.put("localized_unit_price_currency_code", localizedPrice.getCurrencyCode());
            json.put("localized_unit_price_amount", localizedPrice.getPriceAsDouble());
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Unable to serialize transaction create request for " + itemCode, e);
            throw new IllegalStateException("Could not create JSON object", e);
        }

        return json;
    }

    /**
     * "variant_code" is omitted when null, and "x_data" only when xData is provided.
     */
    private JSONObject getIncentiveData(String itemCode, String version, JSONObject xData) {
        JSONObject json = new JSONObject();

        try {
            json.put("processor_sku", itemCode);
            json.put("variant_code", version);

            if (xData != null) {
                json.put("x_data", xData);
            }
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Unable to serialize incentive create request for " + itemCode, e);
            throw new IllegalStateException("Could not create JSON object", e);
        }

        return json;
    }

    /**
     * The re-sync flag starts true and is set again by stop(), onDestroy() and a failed
     * transaction. Guarded calls throw from then until accountSynced().
     */
    private void checkStartupHasFinished() throws AccountDataNotAvailableException {
        if (mNeedToReSyncPlayerData) {
            EconomyTrackHelper.logManagerNotStarted();
            throw new AccountDataNotAvailableException();
        }
    }

    /**
     * Balance, inventory and transaction calls need FULL_ECONOMY exactly.
     */
    private void checkFullEconomyMode() {
        if (!EconomyConfiguration.sharedConfiguration().getFeatureMode().equals(FeatureMode.FULL_ECONOMY)) {
            throw new FeatureNotSupportedException();
        }
    }

    /**
     * Catalog and currency reads are allowed in CATALOG and FULL_ECONOMY and refused only in
     * PURCHASE_PROCESSING.
     */
    private void checkCatalogMode() {
        if (EconomyConfiguration.sharedConfiguration().getFeatureMode().equals(FeatureMode.PURCHASE_PROCESSING)) {
            throw new FeatureNotSupportedException();
        }
    }

    /**
     * This is the only place the re-sync flag is cleared, so it is the only way out of the state
     * where checkStartupHasFinished() throws. It also restarts the periodic sender, which pushes
     * its next tick a full delay out, re-queues pending transactions and sends the queue
     * immediately. It is reached from startup, from fetchPlayerDetails() and from the sync timer.
     */
    private void accountSynced() {
        // start outbound transactions
        mNeedToReSyncPlayerData = false;
        mPeriodicTransactionSender.start();
        EconomyTransaction.sendTransactionsToServer();
    }

    /**
     * TimerTask for startSyncTimer(). Sending is paused before the fetch, and every callback path
     * below unpauses it. A new branch must do the same or outbound transactions stay paused. The
     * timer's single thread is blocked while this waits, and with fixed-rate scheduling the ticks
     * that fell behind then run back-to-back.
     */
    private class SyncData extends TimerTask {
        @Override
        public void run() {
            final long WAIT_FOR_TRANSACTIONS_TO_SEND_TO_SERVER_SLEEP_INTERVAL = 5 * 1000; // 5 seconds
            final long WAIT_FOR_TRANSACTIONS_TO_SEND_TO_SERVER_TIMEOUT_THRESHOLD = 5 * 60 * 1000; // 5 minutes

            boolean isTimedOutWaitingForTransactionsToSendToServer = false;
            long startWaitingForTransactionsToSendToServerTimestamp = System.currentTimeMillis();
            // The wait polls every 5 s for at most 5 minutes. If sending is still in progress
            // after that, this tick is skipped entirely and the countdowns are left untouched. An
            // interrupt also abandons the tick.
            while (EconomyTransaction.isSendingTransactionToServer()) {
                EconomyLog.i(LOG_TAG, "Waiting for transactions to send to server");
                try {
                    Thread.sleep(WAIT_FOR_TRANSACTIONS_TO_SEND_TO_SERVER_SLEEP_INTERVAL);
                } catch (InterruptedException e) {
                    EconomyLog.e(LOG_TAG, "Failed to wait for transactions to send to server.");
                    return;
                }

                long waitTime = System.currentTimeMillis() - startWaitingForTransactionsToSendToServerTimestamp;
                if (waitTime > WAIT_FOR_TRANSACTIONS_TO_SEND_TO_SERVER_TIMEOUT_THRESHOLD) {
                    isTimedOutWaitingForTransactionsToSendToServer = true;
                    break;
                }
            }

            if (isTimedOutWaitingForTransactionsToSendToServer) {
                EconomyLog.e(LOG_TAG, "Timed out waiting for transactions to send to server.");
                return;
            }

            // Before we do any sync, make sure that our transactions stop sending so that we don't do potentially un-necessary work
            EconomyTransaction.pauseSendingTransactions();

            // Need to do full sync?
            mFullSyncCountdown -= mPlayerDataSyncInterval;
            // For example, with an interval of 30000 and a full threshold of 120000, the first
            // three ticks (the first at time zero) do a player-only sync and the fourth does a
            // full sync. The countdown is refilled only when a full sync succeeds. After a failed
            // full sync it stays at zero or below, so every following tick tries a full sync
            // again.
            if (mFullSyncCountdown <= 0) {
                EconomyLog.i(LOG_TAG, "Sync full data");
                fetchStartupData(new StartupListener() {
                    @Override
                    public void onCacheAvailable() {
                        // Do nothing
                    }

                    @Override
                    public void onStartupSuccess(List<PlayerMessage> messages) {
                        mFullSyncCountdown = mFullSyncThreshold;
                        EconomyTransaction.unpauseSendingTransactions();
                        checkSyncTimeout(true, true);
                    }

                    @Override
                    public void onStartupError(EconomyErrorCode errorCode, final String message, boolean hasLastKnownData) {
                        EconomyLog.e(LOG_TAG, "Failed to complete full re-sync on timer fired. fetchStartupData failed with error: " + errorCode + " - " + message);
                        EconomyTransaction.unpauseSendingTransactions();
                        checkSyncTimeout(false, true);
                    }
                });
            } else {
                EconomyLog.i(LOG_TAG, "Sync player data");
                fetchPlayerDetails(new GenericRequestListener() {
                    @Override
                    public void onSuccess() {
                        EconomyTransaction.unpauseSendingTransactions();
                        checkSyncTimeout(true, false);
                    }

                    @Override
                    public void onError(EconomyErrorCode errorCode, final String message) {
                        EconomyLog.e(LOG_TAG, "Failed to re-sync inventory & balances on timer fired. fetchUserAccountData failed with error: " + errorCode + " - " + message);
                        EconomyTransaction.unpauseSendingTransactions();
                        checkSyncTimeout(false, false);
                    }
                });
            }
        }
    }

    /**
     * Each callback is forwarded on its own new thread, so app code never runs on the thread that
     * raised the event. Callbacks raised back-to-back may therefore reach the app in any order.
     * Without an app listener nothing is forwarded.
     */
    private class MobileEconomyListenerProxy implements EconomyListener {

        private final EconomyListener mListener;

        public MobileEconomyListenerProxy(EconomyListener listener) {
            mListener = listener;
        }

        @Override
        public void onTransactionFailed(final TransactionRecord transaction, final EconomyErrorCode errorCode, final String errorMessage) {
            Log.e("Morgan", "onTransactionFailed: " + errorCode + ": " + errorCode + " --- " + errorMessage);
            // A failed transaction puts the whole manager back into the needs-re-sync state. Every
            // guarded API call then throws AccountDataNotAvailableException until a later sync
            // succeeds. Stopping the sender also purges the in-memory transaction queue.
            EconomyTrackHelper.logOutOfSyncError();

            // Put all the new created transactions on wait
            EconomyManager.this.mNeedToReSyncPlayerData = true;

            // Stop re-trying to send transactions to the server
            mPeriodicTransactionSender.stop();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onTransactionFailed(transaction, errorCode, errorMessage);
                    }
                }
            }).start();
        }

        @Override
        public void onTransactionWarning(final TransactionRecord transaction) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onTransactionWarning(transaction);
                    }
                }
            }).start();
        }

        @Override
        public void onTransactionFinished(final TransactionRecord transaction) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onTransactionFinished(transaction);
                    }
                }
            }).start();
        }

        @Override
        public void onRestoreNonConsumablePurchasesError(final EconomyErrorCode errorCode, final String errorMessage) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onRestoreNonConsumablePurchasesError(errorCode, errorMessage);
                    }
                }
            }).start();
        }

        @Override
        public void onRestoreNonConsumablePurchasesInitiated() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onRestoreNonConsumablePurchasesInitiated();
                    }
                }
            }).start();
        }

        @Override
        public void onPurchaseError(final String itemSku, final EconomyErrorCode errorCode, final String errorMessage) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onPurchaseError(itemSku, errorCode, errorMessage);
                    }
                }
            }).start();
        }

        @Override
        public void onPurchaseCancel(final String itemSku) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onPurchaseCancel(itemSku);
                    }
                }
            }).start();
        }

        @Override
        public void onPurchaseWarning(final String itemSku) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onPurchaseWarning(itemSku);
                    }
                }
            }).start();
        }

        @Override
        public boolean handlePurchase(final RealMoneyPurchase purchase) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean handled = mListener != null && mListener.handlePurchase(purchase);
                    if (handled) {
                        try {
                            EconomyManager.getSharedManager().finishPurchase(purchase);
                        } catch (AccountDataNotAvailableException e) {
                            // Left PROCESSED, the purchase is offered again once the player data
                            // has re-synced.
                            EconomyLog.e(LOG_TAG, "Purchase not finished before re-sync", e);
                        }
                    }
                }
            }).start();
            // Return false immediately to let the processor know that the app
            // didn't handle the purchase yet
            return false;
        }

        @Override
        public void onPurchaseFinished(final Purchase purchase) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onPurchaseFinished(purchase);
                    }
                }
            }).start();
        }

        @Override
        public void onSyncTimeout() {
            EconomyTrackHelper.logSyncTimeout();

            // The timer is stopped before the app is told, so no further sync ticks run while the
            // app handles the timeout.
            stopSyncTimer();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onSyncTimeout();
                    }
                }
            }).start();
        }

        @Override
        public void onSync(final boolean didFullSync) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onSync(didFullSync);
                    }
                }
            }).start();
        }

    }

    private class PeriodicTransactionSender {
        /**
         * This is also the default period until resetDelay() changes it.
         */
        private static final long DELAY = 1000 * 60 * 5;  // 5 minutes in milliseconds

        private final AtomicBoolean mIsRunning = new AtomicBoolean(false);
        private long delay = DELAY;
        private Timer timer;

        /**
         * stop() runs first, so a restart never leaves two timers scheduled and clears the queue
         * before pending records are re-added. The first send happens one full delay later, not
         * right away. Real-money records are left out here because the sender task handles them
         * through handlePurchase.
         */
        synchronized void start() {
            stop();
            timer = new Timer();
            timer.schedule(new TransactionSenderTask(), delay, delay);
            mIsRunning.set(true);

            // Queue all pending transactions that are not real money purchases
            List<TransactionRecord> pendingTransactions = LocalStorage.getInstance().getAllTransactionRecords(TransactionRecord.Status.PENDING);
            for (TransactionRecord record : pendingTransactions) {
                if (!record.isRealPurchase()) {
                    EconomyTransaction.addTransactionToQueue(record);
                }
            }
        }

        synchronized void stop() {
            // The running flag drops before the timer is cancelled, so a task already in its
            // record loop exits at its next check.
            mIsRunning.set(false);
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            EconomyTransaction.purgeTransactionsFromQueue();
        }

        /**
         * A new delay takes effect at once only while the sender is running. Otherwise it is used
         * at the next start(). Timer.schedule rejects a period of zero or less, so delay must be
         * positive.
         */
        synchronized void resetDelay(long delay) {
            boolean running = mIsRunning.get();
            this.delay = delay;
            if (running) {
                start();
            }
        }

        private class TransactionSenderTask extends TimerTask {
            @Override
            public void run() {
                // Only PROCESSED real-money records are re-offered. finishPurchase() moves a
                // record to FINISHED, which ends the re-offers. Queued virtual transactions are
                // sent after the loop.
                if (mIsRunning.get()) {
                    List<TransactionRecord> pendingTransactions = LocalStorage.getInstance().getAllTransactionRecords(TransactionRecord.Status.PROCESSED);
                    for (final TransactionRecord record : pendingTransactions) {
                        if (mIsRunning.get() == false) {
                            return; // We are no longer running at this point, just break out of the loop
                        }

                        if (record.isRealPurchase()) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    EconomyManager.getSharedManager().getPrimaryListener().handlePurchase((RealMoneyPurchase)record.getPurchase());
                                }
                            }).start();
                        }
                    }

                    EconomyTransaction.sendTransactionsToServer();
                }
            }
        }
    }

}
