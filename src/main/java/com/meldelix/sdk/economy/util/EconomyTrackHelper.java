/*
 * Records economy events, such as startup, catalog and player fetches, real-money and virtual
 * purchases, restores and internal errors, as counters in a tracking service. Each public method
 * picks one of three counter names (actions, results or exceptions), a kingdom and an optional
 * phylum and class, and hands them to the private logCount. logCount builds a string map from
 * them, and the game and SKU ids fill the first unused levels. Outside test environments the map
 * goes to Track, under the configured SNID or under an anonymous session that is created if none
 * exists. In a test environment the map gets extra fields and goes to RemoteService instead.
 * initialize must be called before any log method, because the stored context is what sessions,
 * Track and anonymous auth are built from.
 */
package com.meldelix.sdk.economy.util;

import android.content.Context;

import com.meldelix.api.Track;
import com.meldelix.core.anon.AnonymousAuth;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.remoteservice.RemoteService;

import java.util.HashMap;

import org.json.JSONObject;

public class EconomyTrackHelper {


    private static final String ECONOMY_ACTIONS = "economyActions";
    private static final String ECONOMY_RESULTS = "economyResults";
    private static final String ECONOMY_EXCEPTIONS = "economyExceptions";
    private static final String LOG_TAG = "EconomyTrackHelper";

    /**
     * Set only by initialize and shared by every log call; it stays null until initialize has run.
     */
    private static Context mContext;

    public static void initialize(final Context context) {
        // Ensure we're working with the application context
        mContext = context.getApplicationContext();
    }

    /**
     * Default sampling of 1.0 is used by every public method except the three player-details ones,
     * which pass 0.1.
     */
    private static void logCount(final String counter, final String kingdom, final String phylum,
            final String clazz, final int value) {
        logCount(counter, kingdom, phylum, clazz, value, 1.0);
    }
    
    /**
     * Fills the map and then sends it by one of three routes: Track with the configured SNID,
     * Track with an anonymous session, or RemoteService in a test environment. No value is
     * returned, and an anonymous-auth error only ends up in the log.
     */
    private static void logCount(final String counter, final String kingdom, final String phylum,
            final String clazz, final int value, final double sample) {
        final int gameId = EconomyConfiguration.sharedConfiguration().getGameId();
        final int gameSkuId = EconomyConfiguration.sharedConfiguration().getGameSkuId();
        final SocialUtil.SNID snid = EconomyConfiguration.sharedConfiguration().getSnid();
        final HashMap<String, String> dict = new HashMap<String, String>();

        dict.put("value", String.valueOf(value));
        // The rate is only reported as a field; nothing here skips a call because of it.
        dict.put("sampleRate", String.valueOf(sample));
        dict.put("kingdom", kingdom);
        // Phylum and class fill the levels in order, and the game id and SKU id take the next two
        // free ones. Catalog fetch initiated gives phylum=gameId, class=skuId. Startup success
        // gives phylum "success", class=gameId, family=skuId. Startup failure 7 gives phylum
        // "failure", class "7", family=gameId, genus=skuId. A class passed with a null phylum is
        // ignored.
        if (phylum == null) {
            dict.put("phylum", String.valueOf(gameId));
            dict.put("class", String.valueOf(gameSkuId));
        } else if (clazz == null) {
            dict.put("phylum", phylum);
            dict.put("class", String.valueOf(gameId));
            dict.put("family", String.valueOf(gameSkuId));
        } else {
            dict.put("phylum", phylum);
            dict.put("class", clazz);
            dict.put("family", String.valueOf(gameId));
            dict.put("genus", String.valueOf(gameSkuId));
        }

        // Only the NONE environment reports through Track; any other test environment takes the
        // RemoteService route below.
        if (EconomyConfiguration.sharedConfiguration().getTestEnvironment() == EconomyManager.TestEnvironment.NONE) {
            // With no configured SNID, the count is always sent under the anonymous SNID, and a
            // session for it is created if needed.
            if (snid == null) {
                UserSession session = UserSessionManager.getInstance(mContext).getSession(SocialUtil.SNID.Anonymous);
                if (session == null) {
                    // No session was found, need to create an anonymous session 
                    EconomyLog.i(LOG_TAG, "No session found.  establish anonymous session.");
                    AnonymousAuth auth = new AnonymousAuth(mContext, String.valueOf(gameId));
                    // Connecting runs asynchronously, so the count is only sent from onSuccess. On
                    // error it is dropped and only logged. The dict and counter captured here are
                    // final, so the callback sends exactly the map built above.
                    auth.connect(new AnonymousAuth.AnonymousAuthListener() {
                        @Override
                        public void onSuccess(String zid) {
                            // Continue with log count now that an Anonymous session is established.
                            EconomyLog.d("TrackHelper", counter + " - " + dict.toString());
                            Track t = Track.getSharedInstance(mContext, String.valueOf(gameId), SocialUtil.SNID.Anonymous);
                            t.logCount(counter, new JSONObject(dict));
                        }
                    
                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            EconomyLog.e(LOG_TAG, "Could not create anonymous session "
                                             + errorMessage);
                        }
                    });
                } else {
                    // Session was found - continue.
                    EconomyLog.d("TrackHelper", counter + " - " + dict.toString());
                    // Reuses the existing anonymous session's Track instance without reconnecting.
                    Track t = Track.getSharedInstance(mContext, String.valueOf(gameId), SocialUtil.SNID.Anonymous);
                    t.logCount(counter, new JSONObject(dict));
                }
            } else {
                EconomyLog.d("TrackHelper", counter + " - " + dict.toString());
                // Track is looked up per game id and SNID, so counts go under the configured
                // network's identity.
                Track t = Track.getSharedInstance(mContext, String.valueOf(gameId), snid);
                t.logCount(counter, new JSONObject(dict));
            }
        } else {
            // These fields are added only on the test route, because RemoteService gets one flat
            // map instead of a counter name plus payload.
            dict.put("counter", counter);
            dict.put("clientDeviceTs", String.valueOf(System.currentTimeMillis()));
            // Falls back to a fixed value when no SNID is configured.
            dict.put("overrideSnid", (snid==null) ? String.valueOf(22) : snid.toString());
            dict.put("clientId", String.valueOf(3));
            if(snid != null) {
                UserSessionManager usmInstance = UserSessionManager.getInstance(mContext);
                UserSession session = usmInstance.getSession(snid);
                if(session != null) {
                    // The zid comes from the existing session for the configured SNID.
                    dict.put("zid", String.valueOf(session.mZid));
                } else {
                    // Thrown out of the public log method that was called, so nothing is sent and
                    // the caller sees the exception.
                    throw new IllegalStateException("Attempted to get session for invalid snid: " + snid);
                }
            } else {
                // Without an SNID the zid is the configured snuid rather than one from a session.
                dict.put("zid", String.valueOf(EconomyConfiguration.sharedConfiguration().getSnuid()));
            }
            // SMOKE and STAGING_HYBRID report under a fixed app id; any other test environment
            // reports under the game id.
            if(EconomyConfiguration.sharedConfiguration().getTestEnvironment() == EconomyManager.TestEnvironment.SMOKE ||
                    EconomyConfiguration.sharedConfiguration().getTestEnvironment() == EconomyManager.TestEnvironment.STAGING_HYBRID) {
                dict.put("overrideAppId", String.valueOf(5000211));
            } 
            else {
                dict.put("overrideAppId", String.valueOf(gameId));
            }

            EconomyLog.d("TrackHelper", dict.toString());
            RemoteService.getInstance().logCount(new JSONObject(dict));
        }
    }

    public static void logStartupInitiated(final boolean newInstall) {
        // Both cases share kingdom "startup"; only the phylum tells a fresh install from a
        // restart.
        logCount(ECONOMY_ACTIONS, "startup", newInstall ? "install" : "restart", null, 1);
    }

    public static void logStartupSuccess() {
        logCount(ECONOMY_RESULTS, "startup", "success", null, 1);
    }

    public static void logStartupFailure(final int errorCode) {
        // The error code goes in the class slot, so the game ids shift to family and genus.
        logCount(ECONOMY_RESULTS, "startup", "failure", String.valueOf(errorCode), 1);
    }

    public static void logCatalogFetchInitiated() {
        logCount(ECONOMY_ACTIONS, "catalog", null, null, 1);
    }

    public static void logCatalogFetchSuccess() {
        logCount(ECONOMY_RESULTS, "catalog", "success", null, 1);
    }

    public static void logCatalogFetchFailure(final int errorCode) {
        logCount(ECONOMY_RESULTS, "catalog", "failure", String.valueOf(errorCode), 1);
    }

    public static void logCurrenciesAndGoodsFetchInitiated() {
        logCount(ECONOMY_ACTIONS, "currenciesAndGoods", null, null, 1);
    }

    public static void logCurrenciesAndGoodsFetchSuccess() {
        logCount(ECONOMY_RESULTS, "currenciesAndGoods", "success", null, 1);
    }

    public static void logCurrenciesAndGoodsFetchFailure(final int errorCode) {
        logCount(ECONOMY_RESULTS, "currenciesAndGoods", "failure", String.valueOf(errorCode), 1);
    }

    public static void logPlayerDetailsFetchInitiated() {
        // The player fetches are the only events reported with a 0.1 sample rate; the other two
        // player methods match it.
        logCount(ECONOMY_ACTIONS, "player", null, null, 1, 0.1);
    }

    public static void logPlayerDetailsFetchSuccess() {
        logCount(ECONOMY_RESULTS, "player", "success", null, 1, 0.1);
    }

    public static void logPlayerDetailsFetchFailure(final int errorCode) {
        logCount(ECONOMY_RESULTS, "player", "failure", String.valueOf(errorCode), 1, 0.1);
    }

    public static void logRealMoneyPurchaseInitiated() {
        // The class separates a new purchase from a restore within the "initiated" phylum.
        logCount(ECONOMY_ACTIONS, "realPurchase", "initiated", "new", 1);
    }

    public static void logRealMoneyPurchaseRestore() {
        logCount(ECONOMY_ACTIONS, "realPurchase", "initiated", "restore", 1);
    }

    public static void logRealMoneyPurchaseFinished() {
        logCount(ECONOMY_ACTIONS, "realPurchase", "finished", null, 1);
    }

    public static void logRealMoneyPurchaseWarning(final int errorCode) {
        logCount(ECONOMY_ACTIONS, "realPurchase", "warning", String.valueOf(errorCode), 1);
    }

    public static void logRealMoneyPurchaseSuccess() {
        logCount(ECONOMY_RESULTS, "realPurchase", "success", null, 1);
    }

    public static void logRealMoneyPurchaseCancelled() {
        logCount(ECONOMY_RESULTS, "realPurchase", "cancelled", null, 1);
    }

    public static void logRealMoneyPurchaseScreenRejected() {
        // Sends the same fields as logRealMoneyPurchaseFailure(-1).
        logCount(ECONOMY_RESULTS, "realPurchase", "failure", String.valueOf(-1), 1);
    }

    public static void logRealMoneyPurchaseFailure(final int errorCode) {
        logCount(ECONOMY_RESULTS, "realPurchase", "failure", String.valueOf(errorCode), 1);
    }

    public static void logVirtualTransactionInitiated(final VirtualTransactionType type) {
        String typeString;
        // Maps the enum to a capitalised phylum. GENERAL and any unlisted constant give "General",
        // and a null type throws NullPointerException at the switch.
        switch (type) {
        case PURCHASE:
            typeString = "Purchase";
            break;
        case GIFT:
            typeString = "Gift";
            break;
        case SPEND:
            typeString = "Spend";
            break;
        case REWARD:
            typeString = "Reward";
            break;
        case EXCHANGE:
            typeString = "Exchange";
            break;
        case GENERAL:
        default:
            typeString = "General";
            break;
        }
        logCount(ECONOMY_ACTIONS, "virtualTransaction", typeString, null, 1);
    }

    public static void logVirtualTransactionWarning(final int errorCode) {
        logCount(ECONOMY_ACTIONS, "virtualTransaction", "warning", String.valueOf(errorCode), 1);
    }

    public static void logVirtualTransactionSuccess() {
        logCount(ECONOMY_RESULTS, "virtualTransaction", "success", null, 1);
    }

    public static void logVirtualTransactionFailure(final int errorCode) {
        logCount(ECONOMY_RESULTS, "virtualTransaction", "failure", String.valueOf(errorCode), 1);
    }

    public static void logVirtualTransactionInsufficientFunds() {
        // Insufficient funds is reported as failure code -1 and too-large as -2, both in the class
        // slot.
        logCount(ECONOMY_RESULTS, "virtualTransaction", "failure", String.valueOf(-1), 1);
    }

    public static void logVirtualTransactionTooLarge() {
        logCount(ECONOMY_RESULTS, "virtualTransaction", "failure", String.valueOf(-2), 1);
    }

    public static void logRestoreNonConsumablesInitiated() {
        logCount(ECONOMY_ACTIONS, "restoreNonConsumables", null, null, 1);
    }

    public static void logRestoreNonConsumablesSuccess() {
        logCount(ECONOMY_RESULTS, "restoreNonConsumables", "success", null, 1);
    }

    public static void logRestoreNonConsumablesFailure(final int errorCode) {
        logCount(ECONOMY_RESULTS, "restoreNonConsumables", "failure", String.valueOf(errorCode), 1);
    }

    public static void logSyncTimeout() {
        // With no phylum, exception counters are keyed only by kingdom and the game and SKU ids.
        logCount(ECONOMY_EXCEPTIONS, "syncTimeout", null, null, 1);
    }

    public static void logAfterVirtualTransactionAdjustmentNeeded() {
        logCount(ECONOMY_EXCEPTIONS, "virtualTransactionAdjustment", null, null, 1);
    }

    public static void logOutOfSyncError() {
        logCount(ECONOMY_EXCEPTIONS, "outOfSyncError", null, null, 1);
    }

    public static void logManagerNotStarted() {
        logCount(ECONOMY_EXCEPTIONS, "managerNotStarted", null, null, 1);
    }

    public static void logClearData() {
        logCount(ECONOMY_EXCEPTIONS, "clearData", null, null, 1);
    }

    public static void logDatabaseInitializationError() {
        logCount(ECONOMY_EXCEPTIONS, "databaseInitializationError", null, null, 1);
    }

    /**
     * Logs a parsing error. Pass in the name of the method or call whose response failed to
     * parse, so that parse errors are grouped consistently.
     */
    public static void logParseError(final String method) {
        // A null method is sent like a kingdom-only event, with the game id as phylum.
        logCount(ECONOMY_EXCEPTIONS, "parseError", method, null, 1);
    }

    /**
     * Only logVirtualTransactionInitiated reads this type, to choose the phylum.
     */
    public enum VirtualTransactionType {
        PURCHASE, GIFT, SPEND, REWARD, GENERAL, EXCHANGE
    }

}
