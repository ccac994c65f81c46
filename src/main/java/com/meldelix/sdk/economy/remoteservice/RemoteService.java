/*
 * Singleton that sends the economy calls. Each public method names a path and whether the queue
 * should run it synchronously; send then copies the parameters and adds identity through identify.
 * It builds a POST whose body is attached just before execution and queues it on the
 * EconomyZNetClient. initialize must run before the first call, because send uses mClient
 * directly. Results reach the RemoteRequestListener as a parsed JSON body, or as a status, a
 * message and any JSON error body.
 */
package com.meldelix.sdk.economy.remoteservice;

import android.content.Context;

import com.meldelix.core.dapi.DAPIClient;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyZNetClient;

import java.io.IOException;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The economy server's calls. Each is a POST of a JSON body to the server's base URL (the override
 * URL when one is set, else the DAPI server's "economy/") plus the call's path; the body carries
 * the game, the player (zid and token of the configured network's session, or the GWF / OMG Pop
 * user id and token) and the client's settings, with the call's own values. Answers are JSON; a
 * status other than 2xx is an error carrying that status. Transaction commits run one at a time.
 */
public class RemoteService {
    private static final String LOG_TAG = RemoteService.class.getSimpleName();
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final RemoteService sInstance = new RemoteService();

    private Context mContext;
    private EconomyZNetClient mClient;
    /**
     * volatile because send reads it without the lock that initialize and onDestroy hold.
     */
    private volatile boolean mAirplaneMode;

    public static RemoteService getInstance() {
        return sInstance;
    }

    public synchronized void initialize(Context context) {
        // Keeps the application context rather than the one passed in; the client is created only
        // once, so a later initialize after onDestroy restores the context but reuses the client.
        mContext = context.getApplicationContext();
        if (mClient == null) {
            mClient = new EconomyZNetClient(mContext);
        }
    }

    public synchronized void onDestroy() {
        // Only the context is cleared; afterwards identify skips the session lookup, so no zid or
        // token is sent for a configured network.
        mContext = null;
    }

    public boolean isAirplaneMode() {
        return mAirplaneMode;
    }

    /** In airplane mode no call is sent; each fails at once. */
    public void setAirplaneMode(boolean airplaneMode) {
        mAirplaneMode = airplaneMode;
    }

    public void fetchStartupData(RemoteRequestListener listener) {
        // The startup, player and catalog calls add nothing of their own, so their body holds only
        // identity fields.
        send("startup", new JSONObject(), false, listener);
    }

    public void fetchUserAccountData(RemoteRequestListener listener) {
        send("player", new JSONObject(), false, listener);
    }

    public void fetchItemCatalog(RemoteRequestListener listener) {
        send("catalog", new JSONObject(), false, listener);
    }

    public void screenIAPPurchase(JSONObject parameters, RemoteRequestListener listener) {
        send("purchases/screen", parameters, false, listener);
    }

    public void createIAPPurchase(JSONObject parameters, RemoteRequestListener listener) {
        // Purchase creation, incentive application and transaction commits pass true as
        // addRequestToQueue's synchronous flag; screening, preparation, fetches and log_count pass
        // false.
        send("purchases", parameters, true, listener);
    }

    public void prepareIncentive(JSONObject parameters, RemoteRequestListener listener) {
        send("incentives/prepare", parameters, false, listener);
    }

    public void applyIncentive(JSONObject parameters, RemoteRequestListener listener) {
        send("incentives/apply", parameters, true, listener);
    }

    /** Commits transactions: {"transactions": [...]}. */
    public void commitTransactions(JSONObject parameters, RemoteRequestListener listener) {
        send("transactions", parameters, true, listener);
    }

    public void logCount(JSONObject parameters) {
        // Fire and forget: a failure is only logged as a warning, and a success is ignored.
        send("log_count", parameters, false, new RemoteRequestListener() {
            public void onSuccess(JSONObject jsonResponse) {
            }

            public void onError(int errorCode, String errors, JSONObject jsonError) {
                EconomyLog.w(LOG_TAG, "logCount failed: " + errors);
            }
        });
    }

    private void send(String path, JSONObject parameters, boolean synchronous, final RemoteRequestListener listener) {
        final JSONObject body;
        try {
            // Copies the parameters through their string form so that identify's puts and key
            // removals never touch the caller's object; parameters and listener must be non-null.
            body = identify(new JSONObject(parameters.toString()));
        } catch (JSONException e) {
            // Failures before sending report code 0 with no JSON error.
            listener.onError(0, e.getMessage(), null);
            return;
        }
        // Checked after the body is built, so a body error is reported even in airplane mode.
        if (mAirplaneMode) {
            listener.onError(0, "airplane mode", null);
            return;
        }
        String base = EconomyConfiguration.sharedConfiguration().getOverrideApiUrl();
        if (base == null) {
            base = DAPIClient.defaultUrl() + "economy/";
        }
        // A base without a trailing slash gets one, so a base ending in "economy" with path
        // "catalog" becomes ".../economy/catalog" rather than ".../economycatalog".
        BaseRequest<HttpEntity> request = new BaseRequest<HttpEntity>((base.endsWith("/") ? base : base + "/") + path,
                BaseRequest.Type.POST, new ResponseListener<HttpEntity>() {
                    public void onSuccess(int statusCode, Header[] headers, HttpEntity data) {
                        try {
                            // The body is read as UTF-8 and must be a JSON object; a JSON array or
                            // malformed text turns into onError with the success status, e.g. 200.
                            listener.onSuccess(new JSONObject(EntityUtils.toString(data, "UTF-8")));
                        } catch (JSONException e) {
                            listener.onError(statusCode, "unreadable answer: " + e.getMessage(), null);
                        } catch (IOException e) {
                            listener.onError(statusCode, "unreadable answer: " + e.getMessage(), null);
                        }
                    }

                    // A non-JSON error body is ignored and the request's own message is passed on;
                    // a JSON body's "message", when present, replaces that message.
                    public void onError(int errorCode, String errorMessage, HttpEntity data) {
                        JSONObject error = null;
                        try {
                            error = data == null ? null : new JSONObject(EntityUtils.toString(data, "UTF-8"));
                        } catch (JSONException e) {
                            // the status says enough
                        } catch (IOException e) {
                            // the status says enough
                        }
                        listener.onError(errorCode, error != null ? error.optString("message", errorMessage) : errorMessage, error);
                    }
                }) {
            @Override
            public void onPreExecute(HttpRequestBase http) {
                ((HttpEntityEnclosingRequestBase) http).setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
            }
        };
        request.setIsImmediate(true);
        // mClient is null until initialize has run.
        mClient.addRequestToQueue(request, synchronous);
    }

    private JSONObject identify(JSONObject body) throws JSONException {
        EconomyConfiguration config = EconomyConfiguration.sharedConfiguration();
        // These five keys are set on every call; any that come out null are stripped by the loop
        // below.
        body.put("game_id", config.getGameId()).put("game_sku_id", config.getGameSkuId())
                .put("app_version", config.getGameVersion()).put("developer_mode", config.isDeveloperMode())
                .put("client_time", config.getClientTime());
        // A configured snid takes priority over the GWF and OMG Pop flags; zid and token are added
        // only when a context exists and the session manager has a session for that snid.
        if (config.getSnid() != null) {
            body.put("snid", config.getSnid().toString());
            UserSession session = mContext == null ? null : UserSessionManager.getInstance(mContext).getSession(config.getSnid());
            if (session != null) {
                body.put("zid", session.getDapiUser()).put("token", session.getDapiToken());
            }
        } else if (config.isGwfUser() || config.isOmgPop()) {
            // When both flags are set, GWF wins.
            body.put("snid", config.isGwfUser() ? SocialUtil.SNID.GamesWithFriends.toString() : "omgpop").put("snuid", config.getSnuid()).put("token", config.getSnidToken());
        }
        // Removes every key whose value counts as null, including JSONObject.NULL values that came
        // in with the caller's parameters.
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            if (body.isNull(keys.next())) {
                keys.remove();
            }
        }
        return body;
    }
}
