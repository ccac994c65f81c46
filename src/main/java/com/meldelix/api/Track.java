/*
 * Sends one analytics event per log call to "track." plus the event name, and only logs failures.
 * Every getSharedInstance call sets the app id and network on the shared instance, so the latest
 * caller's values apply to every later event. The send-key helpers build keys from a channel, the
 * current app id and a random part.
 */
package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Analytics: each log call sends one event of the game, as the player of the given network, to
 * the DAPI method "track.<log call>".
 */
public class Track extends ApiClient {
    private static final String TAG = Track.class.getSimpleName();
    private static Track sInstance;

    private Track(Context context) {
        super(context);
    }

    public static synchronized Track getSharedInstance(Context context, String gameId, SocialUtil.SNID snid) {
        if (sInstance == null) {
            sInstance = new Track(context.getApplicationContext());
        }
        sInstance.setAppId(gameId);
        sInstance.setSocialNetworkId(snid);
        return sInstance;
    }

    public void logVisit() {
        log("logVisit");
    }

    public void logCount(String counter, JSONObject dict) {
        log("logCount", counter, dict);
    }

    public void logInstall(String source) {
        log("logInstall", source);
    }

    public void logPerf(String name, int milliseconds) {
        log("logPerf", name, milliseconds);
    }

    public void logLanguage(String localeIdentifier) {
        log("logLanguage", localeIdentifier);
    }

    public void logAssociate(String key, String value) {
        log("logAssociate", key, value);
    }

    public void logMilestone(String milestone, JSONObject optionalArgs) {
        log("logMilestone", milestone, optionalArgs);
    }

    /**
     * Unlike the overload below, this one sends the event name "logMessageSendKey".
     */
    public void logMessage(String sendKey, JSONObject optionalArgs) {
        log("logMessageSendKey", sendKey, optionalArgs);
    }

    public void logMessage(String channel, JSONArray zids, JSONObject optionalArgs) {
        log("logMessage", channel, zids, optionalArgs);
    }

    public void logMessageClick(String sendKey, JSONObject optionalArgs) {
        log("logMessageClick", sendKey, optionalArgs);
    }

    public void logPayment(int amount, String currency, JSONObject optionalArgs) {
        log("logPayment", amount, currency, optionalArgs);
    }

    public void logEconomy(int amount, String currency, JSONObject optionalArgs) {
        log("logEconomy", amount, currency, optionalArgs);
    }

    public void logNumFriends(int count) {
        log("logNumFriends", count);
    }

    public void logDemographic(int age, String gender) {
        log("logDemographic", age, gender);
    }

    public void logGoodsPurchase(String name, JSONObject customTypes) {
        log("logGoodsPurchase", name, customTypes);
    }

    public void logGoodsUse(String name, int count) {
        log("logGoodsUse", name, count);
    }

    /** A new send key for a message on channel: "channel.gameId.unique". */
    public String buildSendKey(String channel) {
        // The random part is a UUID with its dashes removed, 32 hex digits: channel "feed" with
        // app id "123" gives "feed.123.<32 hex>".
        return channel + "." + getAppId() + "." + UUID.randomUUID().toString().replace("-", "");
    }

    /** A new send key on the channel and game of sendKey. */
    public String rebuildSendKey(String sendKey) {
        // Only the text after the last dot is replaced. "feed.123.abc" keeps "feed.123",
        // "feed.123" keeps only "feed", and "feed", with no dot, gets the current app id added.
        int last = sendKey.lastIndexOf('.');
        return (last < 0 ? sendKey + "." + getAppId() : sendKey.substring(0, last)) + "."
                + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * synchronized on the shared instance. The OBJECT parser means an answer whose data is not an
     * object is logged as a failure.
     */
    private synchronized void log(final String event, Object... values) {
        call("track." + event, args(values), OBJECT, new SocialUtil.SocialResponseListener<JSONObject>() {
            // Success is ignored; each event is fire-and-forget.
            public void onRequestComplete(JSONObject response) {
            }

            public void onError(int errorCode, String message) {
                Log.e(TAG, event + " failed: " + message);
            }
        });
    }
}
