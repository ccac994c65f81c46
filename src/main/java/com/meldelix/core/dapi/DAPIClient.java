/*
 * Builds DAPI requests with app or user credentials, queues them through the base client, and
 * regroups the queue into batches just before dispatch. The call overloads choose user auth when
 * the session for the client's network has a DAPI user and token, and app auth otherwise. The app
 * id, secret, network and url set on the client are copied into a request when it is created, so
 * setters affect only later calls. preQueueDispatch then gives listenerless requests the
 * non-immediate listener and refreshes session tokens through updateToken. When batching is on and
 * the queue holds more than one request, it also merges DAPI requests into at most one batch per
 * auth kind and supported network.
 */
package com.meldelix.core.dapi;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.core.net.BaseClient;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class DAPIClient extends BaseClient {
    private final static String LOG_TAG = DAPIClient.class.getSimpleName();
    /**
     * Looked up once per client from the application context; every session lookup in this class
     * goes through it.
     */
    private final UserSessionManager mUserManager;

    /**
     * On by default. It is checked together with the queue size in preQueueDispatch, so a change
     * applies to requests already queued too.
     */
    private boolean mBatchingEnabled = true;
    private ResponseListener<DAPIResponse> mNonImmediateResponseListener;

    /**
     * Evaluated when each client is built, so a later change to the system property affects only
     * clients created after it; the url constructor overwrites it.
     */
    private String mUrl = defaultUrl();
    /**
     * Null for an app based client, which makes call() build requests with the app id alone and
     * makes getUserSession() return null.
     */
    private SocialUtil.SNID mSnid;
    private String mAppSecret;
    private String mAppId;

    /**
     * Create an app based DAPIClient
     * @param context
     */
    public DAPIClient(Context context) {
        super(context);
        mUserManager = UserSessionManager.getInstance(context.getApplicationContext());
    }

    /**
     * Create a user based DAPIClient
     * @param context
     * @param url
     * @param snid
     */
    public DAPIClient(Context context, String url, SocialUtil.SNID snid) {
        super(context);
        mUrl = url;
        mSnid = snid;
        mUserManager = UserSessionManager.getInstance(context.getApplicationContext());
    }

    /**
     * Create a user based DAPIClient
     * @param context
     * @param snid
     */
    public DAPIClient(Context context, SocialUtil.SNID snid) {
        this(context, defaultUrl(), snid);
    }

    /**
     * The url of new clients: the system property meldelix.dapi.url, which points them at another
     * server, or the service's own.
     */
    public static String defaultUrl() {
        return System.getProperty("meldelix.dapi.url", "https://api.service.example/");
    }

    /**
     * Queues a DAPI call, using user auth when a UserSession is available and app auth otherwise
     * @param method
     * @param params
     * @return void
     */
    public void call(String method, String params, ResponseListener<DAPIResponse> listener) {
        call(method, params, false, listener);
    }


    /**
     * Queues a DAPI call, using user auth when a UserSession is available and app auth otherwise
     * @param method
     * @param params
     * @param forceAppAuth
     * @return void
     */
    public void call(String method, String params, boolean forceAppAuth, ResponseListener<DAPIResponse> listener) {
        DAPIRequest r;

        // Without a network there is no session to look up, so only the app id goes on the
        // request, with no secret and no network.
        if(mSnid == null){
            r = new DAPIRequest(mUrl,
                method,
                params,
                mAppId,
                listener);
        }else{
            UserSession session = mUserManager.getSession(mSnid);
            // forceAppAuth skips user auth even when a full session exists. User auth requests
            // take the app id from the session rather than from setAppId.
            if (!forceAppAuth && session != null && !TextUtils.isEmpty(session.getDapiUser()) && !TextUtils.isEmpty(session.getDapiToken())) {
                r = new DAPIRequest(mUrl,
                    method,
                    params,
                    session.mAppId,
                    mSnid,
                    session.getDapiToken(),
                    session.getDapiUser(),
                    listener);
                Log.d(LOG_TAG, "creating DAPI user auth request");
            } else {
                // Fallback when app auth is forced, or when the session is missing or lacks a DAPI
                // user or token: app credentials plus the client's network.
                r = new DAPIRequest(mUrl,
                        method,
                        params,
                        mAppId,
                        mSnid,
                        mAppSecret,
                        listener);
                Log.i(LOG_TAG, "creating DAPI app auth request (secret == null) => " + (mAppSecret == null ? "true" : "false"));
            }
        }

        // The request is only queued here; it may be batched or have its token refreshed later in
        // preQueueDispatch.
        addRequestToQueue(r);
	}

    /**
     * Queues a user auth DAPI call that uploads the file at mediaPath
     * @param method
     * @param params
     * @param mediaPath
     * @param mediaType
     * @return void
     */
    public void call(String method, String params, String mediaPath, String mediaType, ResponseListener<DAPIResponse> listener) {
        // This overload never falls back to app auth. Without a usable session the call fails.
        UserSession session = mUserManager.getSession(mSnid);

        // Same session test as the unforced user path of call(), but there is no app auth
        // alternative here.
        if (session != null && !TextUtils.isEmpty(session.getDapiUser()) && !TextUtils.isEmpty(session.getDapiToken())) {
            DAPIRequest r = new DAPIRequest(mUrl, method, params, session.mAppId, mSnid, session.getDapiToken(), session.getDapiUser(), listener);
            r.setMediaPath(mediaPath);
            r.setMediaType(mediaType);
            r.enableMultiPart();
            this.addRequestToQueue(r);
        } else {
            Log.e(LOG_TAG, "User session is null, or user auth disabled, cannot make multi-part DAPI client call");
            // Failure is reported synchronously to the caller's listener when one is given; with a
            // null listener the call is dropped and only logged.
            if (listener != null) {
                listener.onError(SocialUtil.STATUS_USER_NOT_LOGGED_IN, "No user session for a multi-part DAPI call", null);
            }
        }
    }

    /**
     * Queues with no listener; preQueueDispatch fills in the non-immediate listener if one is set
     * by then.
     */
    public void queue(String method, String params, boolean forceAppAuth) {
        call(method, params, forceAppAuth, null);
    }

    public void queue(String method, String params) {
        call(method, params, null);
    }

    public void setAppSecret(String appSecret) {
        mAppSecret = appSecret;
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }
    
    public String getAppSecret() {
        return mAppSecret;
    }

    public String getAppId() {
        return mAppId;
    }

    public void setSocialNetworkId(SocialUtil.SNID snid) {
        mSnid = snid;
    }

    public void enableBatching(boolean enabled) {
        mBatchingEnabled = enabled;
    }
    
    public UserSession getUserSession() {
        return mSnid != null ? mUserManager.getSession(mSnid) : null;
    }

    /**
     * Sets the url used for the dapi requests created after this call
     * @param url
     */
    public void setUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * When set, this is the listener of each DAPIRequest queued without one, and of each batch.
     */
    public void setNonImmediateResponseListener(ResponseListener<DAPIResponse> nonImmediateResponseListener) {
        mNonImmediateResponseListener = nonImmediateResponseListener;
    }

    /**
     * Create a new BatchedDAPIRequest of the user auth type with the response listener passed in.
     * @param singleRequest The DAPI request to get the data from.
     * @return BatchedDAPIRequest Always returns a valid DAPI request object.
     */
    private static BatchedDAPIRequest createBatchedUserAuthDAPIRequest(DAPIRequest singleRequest, ResponseListener<DAPIResponse> listener) {
        // Copies app id, network, session and user from the given request, so the whole batch
        // authenticates as that request's user.
        return new BatchedDAPIRequest(singleRequest.getUrl(), 
                singleRequest.getParams().get("ai"), 
                SocialUtil.SNID.getSNID(singleRequest.getParams().get("sn")), 
                singleRequest.getParams().get("session"),
                singleRequest.getParams().get("user"),
                listener);
    }

    /**
     * Returns the queue unchanged when it is null, when batching is off, or when it holds a single
     * request. Otherwise it returns a new list: requests that can't be batched come first, in
     * queue order, followed by the app, Facebook, MeldelixWFN and anonymous batches in that order,
     * each added only if it received a request.
     */
    @Override
    public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> queue) {
        List<BaseRequest<?>> batchedDapiRequestQueue = new ArrayList<BaseRequest<?>>();
        BatchedDAPIRequest appAuthBatchRequest = null;
        BatchedDAPIRequest fbUserAuthBatchRequest = null;
        BatchedDAPIRequest anonUserAuthBatchRequest = null;
        BatchedDAPIRequest wfnUserAuthBatchRequest = null;

        if (queue != null) {
            for (BaseRequest<?> request : queue) {
                if (request instanceof DAPIRequest) {
                    DAPIRequest dapiRequest = (DAPIRequest) request;
                    // Applied before any batching decision, so every DAPI request without a
                    // listener gets the non-immediate one, whether it is batched or not.
                    if (mNonImmediateResponseListener != null && dapiRequest.getListener() == null) {
                        dapiRequest.setListener(mNonImmediateResponseListener);
                    }
                    // The size counts all queued requests, non-DAPI ones included. A queue of one
                    // DAPI and one other request therefore still takes this path, giving a batch
                    // of one.
                    if (mBatchingEnabled && queue.size() > 1) {
                        DAPIRequest.DAPIType type = dapiRequest.getDapiType();
                        SocialUtil.SNID snid;
                        switch (type) {
                            case APP_AUTH: {
                                // The first app auth request fixes the batch's url, app id,
                                // network and secret; later app auth requests join it whatever
                                // their own credentials.
                                if (appAuthBatchRequest == null) {
                                    appAuthBatchRequest = new BatchedDAPIRequest(dapiRequest.getUrl(),
                                            dapiRequest.getParams().get("ai"),
                                            SocialUtil.SNID.getSNID(dapiRequest.getParams().get("sn")),
                                            dapiRequest.getParams().get("secret"),
                                            mNonImmediateResponseListener);

                                }
                                appAuthBatchRequest.addRequest(dapiRequest);
                                break;
                            }
                            case USER_AUTH: {
                                // User auth requests are grouped by the network in their "sn"
                                // param, one batch per supported network.
                                snid = SocialUtil.SNID.getSNID(dapiRequest.getParams().get("sn"));
                                switch(snid) {
                                    case Facebook: { 
                                        if (fbUserAuthBatchRequest == null) {
                                            // Only the first request of each network passes
                                            // through updateToken, and its refreshed session
                                            // becomes the batch's session; later requests of that
                                            // network are added as they are.
                                            dapiRequest = updateToken(dapiRequest);
                                            fbUserAuthBatchRequest = createBatchedUserAuthDAPIRequest(dapiRequest, mNonImmediateResponseListener);

                                        }
                                        fbUserAuthBatchRequest.addRequest(dapiRequest);
                                        break;
                                    }
                                    case Anonymous: {
                                        if (anonUserAuthBatchRequest == null) {
                                            dapiRequest = updateToken(dapiRequest);
                                            anonUserAuthBatchRequest = createBatchedUserAuthDAPIRequest(dapiRequest, mNonImmediateResponseListener);

                                        }
                                        anonUserAuthBatchRequest.addRequest(dapiRequest);
                                        break;
                                    }
                                    case MeldelixWFN: {
                                        if (wfnUserAuthBatchRequest == null) {
                                            dapiRequest = updateToken(dapiRequest);
                                            wfnUserAuthBatchRequest = createBatchedUserAuthDAPIRequest(dapiRequest, mNonImmediateResponseListener);

                                        }
                                        wfnUserAuthBatchRequest.addRequest(dapiRequest);
                                        break;
                                    }
                                    default: {
                                        // Requests from other networks go into no batch and are
                                        // sent on their own.
                                        Log.e(LOG_TAG, "snid not supported for batching");
                                        // User requests from networks with no batch still get
                                        // their token refreshed before they are sent alone.
                                        batchedDapiRequestQueue.add(updateToken(dapiRequest));
                                        break;
                                    }
                                }
                                break;
                            }
                            // Any other request type, MULTIPART among them, is sent on its own.
                            default:{
                                Log.v(LOG_TAG, " Batching not supported for request");
                                batchedDapiRequestQueue.add(dapiRequest);
                                continue;
                            }
                        }

                    } else if (dapiRequest.getDapiType() == DAPIRequest.DAPIType.USER_AUTH || dapiRequest.getDapiType() == DAPIRequest.DAPIType.MULTIPART) {
                        // Without batching, user auth and multipart requests keep their place in
                        // the queue; updateToken changes the request's params in place.
                        dapiRequest = updateToken(dapiRequest);
                    }
                } else {
                    batchedDapiRequestQueue.add(request);
                }
            }
            // When batching, replace the queue with the batched requests
            if (mBatchingEnabled && queue.size() > 1) {
                if (appAuthBatchRequest != null) {
                    batchedDapiRequestQueue.add(appAuthBatchRequest);
                }
                if (fbUserAuthBatchRequest != null) {
                    batchedDapiRequestQueue.add(fbUserAuthBatchRequest);
                }
                if (wfnUserAuthBatchRequest != null) {
                    batchedDapiRequestQueue.add(wfnUserAuthBatchRequest);
                }
                if (anonUserAuthBatchRequest != null) {
                    batchedDapiRequestQueue.add(anonUserAuthBatchRequest);
                }
                // Replacing the queue is what removes the individual batched requests from it;
                // from here on they travel only inside their batch.
                queue = batchedDapiRequestQueue;

            }
        }
        return queue;
    }

    /**
     * Does a last minute verification check and puts the current user session's DAPI token
     * on the request when the request belongs to that session's user. Fails the request
     * if its snid is invalid.
     */
    DAPIRequest updateToken(DAPIRequest dapiRequest) {
        try {
            SocialUtil.SNID snid = SocialUtil.SNID.getSNID(dapiRequest.getParams().get("sn"));
            String requestOwner = dapiRequest.getParams().get("user");
            
            UserSession currentSession = mUserManager.getSession(snid);
            
            if(currentSession != null) {
                String dapiUser = currentSession.getDapiUser();
                // The token is replaced only when the session's DAPI user equals the request's
                // "user" param. A request without that param, or one made for another user, keeps
                // its own session value.
                if(requestOwner != null && dapiUser != null && dapiUser.equals(requestOwner)) {
                    dapiRequest.getParams().put("session", currentSession.getDapiToken());
                }
            }
        } catch (NumberFormatException e) {
            // Bail out by failing the request
            Log.w(LOG_TAG, "Unable to verify DAPI request SNID for re-auth, snid is invalid .. request will be failed");
            // The request is still returned after being failed and cancelled, so callers keep
            // queuing or batching it.
            dapiRequest.setError(600, "Invalid social network ID on DAPI request");
            dapiRequest.cancel();
        }

        return dapiRequest;
    }
}
