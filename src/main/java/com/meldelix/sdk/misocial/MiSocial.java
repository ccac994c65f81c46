package com.meldelix.sdk.misocial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.meldelix.api.ExternalSn;
import com.meldelix.api.Neighbors;
import com.meldelix.api.Zids;
import com.meldelix.core.anon.AnonymousAuth;
import com.meldelix.core.usersession.AnonUserSession;
import com.meldelix.core.usersession.FacebookUserSession;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;
import com.meldelix.sdk.snwrappers.FacebookWrapper;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * MiSocial SDK class manages Facebook integration for games. The initialize
 * call must be performed prior to other usage of the MiSocial SDK in your game.
 */
public class MiSocial {

    private static final String TAG = "MiSocial";

    /**
     * Default number of friends to fetch, if the friend limit parameter is not
     * given the call
     */
    public static final int DEFAULT_FRIENDS_LIMIT = 50;

    static final String DAPI_SESSION_KEY_SNUID = "key_snuid";
    static final String DAPI_SESSION_KEY_ZID = "key_zid";
    static final String DAPI_SESSION_KEY_HASH = "hash";
    static final String DAPI_SESSION_KEY_HASH_EXPIRES = "hash_expiry";

    /**
     * Set once by initialize and never cleared. Every static entry point reaches state through it.
     */
    private static MiSocial sMiSocialInstance;
    private final Context mContext;
    private final String mZLiveAppId;
    /**
     * Wraps the neighbor calls (add/confirm/deny/remove/get)
     */
    private final Neighbors mNeighbors;
    private final ExternalSn mExternalSn;
    private final UserSessionManager mSessionManager;
    private final Cache mCache;

    /**
     * Fields requested when fetching friends from the external SN
     */
    private final JSONArray mResponseFields;

    /**
     * Null until connectToSN runs for Facebook. Several methods treat null as not connected.
     */
    private FacebookWrapper mFBWrapper;
    /**
     * Replaced on every Facebook connect by initializeFacebookTokenUpdater.
     */
    private FacebookWrapper.FaceBookTokenUpdateListener mFbTokenUpdateListner;

    /**
     * Boolean key in optionalArgs for sendRequestToFriends. It is read and then removed before the
     * Bundle is forwarded.
     */
    public static final String USE_SUGGESTED_FRIENDS = "useSuggestedFriends";

    /**
     * Reached only through initialize, which has already checked the context and app id.
     */
    private MiSocial(Context ctx, String zLiveAppId) throws InvalidParameterException {
        // Class members
        this.mContext = ctx;
        this.mZLiveAppId = zLiveAppId;

        // MiSocial Core modules
        this.mNeighbors = Neighbors.getSharedInstance(mContext);
        this.mExternalSn = ExternalSn.getSharedInstance(mContext);
        // The same fixed set of nine friend fields is requested by every friend-list call.
        this.mResponseFields = new JSONArray();
        this.mResponseFields.put("zid");
        this.mResponseFields.put("snUid");
        this.mResponseFields.put("name");
        this.mResponseFields.put("firstName");
        this.mResponseFields.put("lastName");
        this.mResponseFields.put("pic");
        this.mResponseFields.put("picSquare");
        this.mResponseFields.put("sex");
        this.mResponseFields.put("appUser");
        this.mSessionManager = UserSessionManager.getInstance(mContext);
        this.mCache = Cache.getSharedInstance(mContext);
    }

    /**
     * Registers this application with MiSocial before you can perform other
     * operations. This function must be thread safe when updating static
     * sMiSocialInstance.
     * 
     * @param ctx is Android Context to use in this module as established from
     * your Activity
     * @param zLiveAppId is the Zlive Application Id of the game
     * @throws InvalidParameterException when context passed is null or the
     * zLiveAppId is empty
     */
    public static synchronized void initialize(Context ctx, String zLiveAppId)
            throws InvalidParameterException {
        // Arguments are validated before the singleton check, so bad input throws even when
        // MiSocial is already initialized.
        if (ctx == null) {
            throw new InvalidParameterException(
                    "Context is required for registering game with MiSocial");
        }

        if (TextUtils.isEmpty(zLiveAppId)) {
            throw new InvalidParameterException(
                    "ZLiveAppId is required for registering game with MiSocial");
        }

        // Only the first successful call creates the instance. Later calls with another context or
        // app id are validated and then ignored, and the first values stay in use.
        if (sMiSocialInstance == null) {
            sMiSocialInstance = new MiSocial(ctx, zLiveAppId);
        }
    }

    /**
     * @return MiSocial SDK singleton instance
     * @throws InvalidParameterException when initialize with a valid context is
     * not called previously
     */
    public static synchronized MiSocial getInstance() throws InvalidParameterException {
        // This throws InvalidParameterException. The other entry points use checkInitialized,
        // which throws IllegalStateException.
        if (sMiSocialInstance == null) {
            throw new InvalidParameterException("miSocial isn't initialized");
        }

        return sMiSocialInstance;
    }

    /**
     * Connects the user to the given social network. Responses are returned
     * asynchronously; on success the listener receives the user's zid.
     * 
     * @param activity to use to setup facebook login
     * @param snid snid of the server to try to login to
     * @param appId is the app id used for logging into the social network
     * @param listener for results of this action
     * @throws InvalidParameterException when the parameters provided are not
     * enough or have invalid parameters that are not accepted by APIs
     */
    public static void connectToSN(final Activity activity,
            final SNID snid,
            String appId, final SocialResponseListener<String> listener)
            throws InvalidParameterException {
        if (activity == null) {
            throw new InvalidParameterException("activity can't be null");
        }

        if (listener == null) {
            throw new InvalidParameterException("listener required for callbacks");
        }

        if (TextUtils.isEmpty(appId)) {
            throw new InvalidParameterException("Need a valid appId for connecting to sn");
        }

        checkInitialized();
        // appId is not final, so a final copy is made for the anonymous Runnable to capture.
        // All argument checks run on the caller's thread, so bad input throws straight to the
        // caller. Anything the Impl throws, such as an unknown SN or a null snid, is thrown on the
        // UI thread instead and never reaches the caller.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                sMiSocialInstance.connectToSNImpl(activity, snid, appId, listener);
            }
        });
    }

    /**
     * The switch lists only some SNID constants. All others fall to the default branch.
     */
    @SuppressWarnings("incomplete-switch")
    private void connectToSNImpl(final Activity activity,
            final SNID snid,
            String appId, final SocialResponseListener<String> listener)
            throws InvalidParameterException {
        // A switch on a null enum throws NullPointerException. A null snid therefore fails here,
        // not with InvalidParameterException.
        switch (snid) {
            case Facebook:
                // A new token update listener is created on every Facebook connect, before login
                // starts. It is registered with the wrapper only once the zid lookup succeeds.
                initializeFacebookTokenUpdater();
                this.mFBWrapper = FacebookWrapper.getInstance(mContext, appId);
                this.mFBWrapper.login(activity, new SocialResponseListener<Integer>() {
                    public void onRequestComplete(Integer response) {
                        try {
                            final String userId = mFBWrapper.getUserId();
                            MiSocial.getZidOnSN(snid, userId,
                                    new SocialResponseListener<String>() {
                                        public void onRequestComplete(String zid) {
                                            // A mapping that returns an empty zid counts as a
                                            // failed login. No session is stored in that case.
                                            if (TextUtils.isEmpty(zid)) {
                                                listener.onError(
                                                        SocialUtil.STATUS_LOGIN_FAILED,
                                                        "MiSocial Login to SN failed to get the zid");
                                            } else {
                                                // store connected session to
                                                // session
                                                // manager
                                                FacebookUserSession fbSession = (FacebookUserSession) mSessionManager
                                                        .getSession(SNID.Facebook);
                                                // A session restored earlier for another user or
                                                // token is replaced by the one just signed in. Later
                                                // token changes reach it through the update listener
                                                // registered below.
                                                if (fbSession == null || !zid.equals(fbSession.mZid)
                                                        || !TextUtils.equals(fbSession.mToken, mFBWrapper.getAccessToken())) {
                                                    fbSession = new FacebookUserSession(zid,
                                                            mZLiveAppId,
                                                            mFBWrapper.getUserId(),
                                                            mFBWrapper
                                                            .getAccessToken(),
                                                            mFBWrapper.getAccessTokenExpTime());
                                                    mSessionManager.addSession(snid,
                                                            fbSession);
                                                }

                                                // store submitted token update
                                                // listener
                                                mFBWrapper
                                                        .addTokenUpdateListener(mFbTokenUpdateListner);

                                                // inform the user that they're
                                                // connected now
                                                try {
                                                    // Listener exceptions are logged, not propagated, so
                                                    // they cannot unwind the wrapper's callback chain.
                                                    // The same pattern is used throughout.
                                                    listener.onRequestComplete(zid);
                                                } catch (Exception e) {
                                                    Log.e(TAG,
                                                            "Callback on the listener failed", e);
                                                }
                                            }
                                        }

                                        public void onError(int status, String error) {
                                            try {
                                                // The upstream status and text are discarded, and
                                                // every mapping failure is reported as 405.
                                                listener.onError(SocialUtil.STATUS_LOGIN_FAILED,
                                                        "MiSocial Login to SN failed to get the zid");
                                            } catch (Exception e) {
                                                Log.e(TAG, "Callback on the listener failed", e);
                                            }
                                        }
                                    });
                        } catch (Exception e) {
                            // This catches exceptions thrown while reading the user id or starting
                            // the zid lookup, and reports them as 405.
                            Log.e(TAG, e.getMessage(), e);
                            listener.onError(SocialUtil.STATUS_LOGIN_FAILED,
                                    "MiSocial Login to SN failed to get zid");
                        }
                    }

                    public void onError(int status, String error) {
                        try {
                            listener.onError(status, error);
                        } catch (Exception e) {
                            Log.e(TAG, "Callback on the listener failed", e);
                        }
                    }
                });
                break;
            case Anonymous:
                // The appId parameter is passed to AnonymousAuth here, not the ZLive app id given
                // to initialize.
                AnonymousAuth anonAuth = new AnonymousAuth(mContext, appId);
                anonAuth.connect(new AnonymousAuth.AnonymousAuthListener() {
                    @Override
                    public void onSuccess(String zid) {
                        // AnonymousAuth has stored the session. Listener exceptions are not caught.
                        listener.onRequestComplete(zid);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        listener.onError(errorCode, errorMessage);
                    }
                });
                break;

            default:
                Log.e(TAG, "Unknown SN");
                throw new InvalidParameterException("Unknown SN id " + snid);
        }
    }

    /**
     * Forwards the activity result to the Facebook wrapper. Call this from the
     * onActivityResult of the activity that was passed to connectToSN.
     */
    public static void authorizeCallback(int requestCode, int resultCode, Intent data)
            throws IllegalStateException {
        checkInitialized();
        sMiSocialInstance.authorizeCallbackImpl(requestCode, resultCode, data);
    }

    private void authorizeCallbackImpl(int requestCode, int resultCode, Intent data) {
        // Before any Facebook connect, mFBWrapper is null and activity results are ignored.
        if (mFBWrapper != null) {
            mFBWrapper.authorizeCallback(requestCode, resultCode, data);
        }
    }

    /**
     * Disconnect responses are returned asynchronously. A success response
     * indicates that the FB session object is no longer valid and your game
     * must prompt another login for FB access.
     * If this function is called and finds that the user is not connected, then
     * an InvalidParameterException is thrown back to the caller. Call
     * {@link #getSessionMap(SNID)} to first see if the user's session is
     * connected.
     * 
     * @param snid snid of the network to disconnect from
     * @param listener for results of this action
     * @throws InvalidParameterException when the parameters provided are not
     * enough or have invalid parameters that are not accepted by APIs
     * @throws IllegalStateException when MiSocial has not been initialized
     */
    public static void disconnectFromSN(SNID snid, final SocialResponseListener<Integer> listener)
            throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException("listener required for callbacks");
        }

        checkInitialized();
        sMiSocialInstance.disconnectFromSNImpl(snid, listener);
    }

    @SuppressWarnings("incomplete-switch")
    private void disconnectFromSNImpl(final SNID snid,
            final SocialResponseListener<Integer> listener)
            throws InvalidParameterException {
        switch (snid) {
            case Facebook:
                // A null wrapper means Facebook connect was never started in this process. In that
                // case disconnect throws synchronously instead of calling back.
                if (mFBWrapper != null) {
                    mFBWrapper.logout(new SocialResponseListener<Integer>() {
                        public void onRequestComplete(Integer response) {
                            // The session is deleted before the listener is notified, so the
                            // listener already sees the user as disconnected. On logout error the
                            // session is left in place.
                            mSessionManager.deleteSession(snid);
                            try {
                                // inform the user that they're disconnected now
                                listener.onRequestComplete(response);
                            } catch (Exception e) {
                                Log.e(TAG, "Callback on the listener failed", e);
                            }
                        }

                        public void onError(int status, String error) {
                            try {
                                listener.onError(status, error);
                            } catch (Exception e) {
                                Log.e(TAG, "Callback on the listener failed", e);
                            }
                        }
                    });
                } else {
                    Log.e(TAG, "Not connected to fb");
                    throw new InvalidParameterException(
                            "Not connected to Fb - cannot disconnect if not connected");
                }
                break;

            default:
                Log.e(TAG, "Unknown SN");
                throw new InvalidParameterException("Unknown SN id " + snid);
        }
    }

    /**
     * Friend list responses are returned asynchronously. A success response
     * contains the user's friends on the given social network.
     * If the user is not connected, the listener's onError is called. Call
     * {@link #getSessionMap(SNID)} to first see if the user's session is
     * connected.
     * 
     * @param snid snid of the social network
     * @param listener for results of this action
     * @throws InvalidParameterException when the parameters provided are not
     * enough or have invalid parameters that are not accepted by APIs
     * @throws IllegalStateException when MiSocial has not been initialized
     */
    public static void getFriendsOnSN(SNID snid, SocialResponseListener<ArrayList<Friend>> listener)
            throws InvalidParameterException {
        // Defaults to the first page of 50 friends at offset 0.
        getFriendsOnSN(snid, DEFAULT_FRIENDS_LIMIT, 0, listener);
    }

    /**
     * Friend list responses are returned asynchronously. A success response
     * contains the user's friends on the given social network.
     * If the user is not connected, the listener's onError is called. Call
     * {@link #getSessionMap(SNID)} to first see if the user's session is
     * connected.
     * 
     * @param snid snid of the social network
     * @param limit is the number of friends to fetch
     * @param offset is the offset at which to fetch friends, pass 0 to fetch
     * from start
     * @param listener for results of this action
     * @throws InvalidParameterException when the parameters provided are not
     * enough or have invalid parameters that are not accepted by APIs
     * @throws IllegalStateException when MiSocial has not been initialized
     */
    public static void getFriendsOnSN(SNID snid, int limit, int offset,
            final SocialResponseListener<ArrayList<Friend>> listener)
            throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException("listener required for callbacks");
        }

        checkInitialized();
        // When no session exists, the listener's onError is called synchronously on the caller's
        // thread. Nothing is thrown.
        if (!sMiSocialInstance.mSessionManager.hasSession(snid)) {
            listener.onError(SocialUtil.STATUS_GET_FRIENDS_FAILED,
                    "User not connected to sn - call connect to SN with snid " + snid);
        } else {
            sMiSocialInstance.getFriendsOnSNImpl(snid, limit, offset, listener);
        }
    }

    private void getFriendsOnSNImpl(final SNID snid,
            int limit, int offset,
            final SocialResponseListener<ArrayList<Friend>> listener)
            throws InvalidParameterException {
        mExternalSn.getFriendList(snid, mResponseFields, limit, offset,
                new SocialResponseListener<ArrayList<Friend>>() {
                    @Override
                    public void onRequestComplete(ArrayList<Friend> response) {
                        // Each fetched page is stored in the cache before the listener runs, so
                        // the listener can read the cache right away.
                        mCache.storeFriendData(snid, response);
                        try {
                            listener.onRequestComplete(response);
                        } catch (Exception e) {
                            Log.e(TAG, "Callback on the listener failed", e);
                        }
                    }

                    @Override
                    public void onError(int status, String error) {
                        try {
                            listener.onError(status, error);
                        } catch (Exception e) {
                            Log.e(TAG, "Callback on the listener failed", e);
                        }
                    }
                });
    }

    /**
     * Friend list responses are returned asynchronously. A success response
     * contains the user's friends who use this app on the given social network.
     * If the user is not connected, the listener's onError is called. Call
     * {@link #getSessionMap(SNID)} to first see if the user's session is
     * connected.
     * 
     * @param snid snid of the social network
     * @param listener for results of this action
     * @throws InvalidParameterException when the parameters provided are not
     * enough or have invalid parameters that are not accepted by APIs
     * @throws IllegalStateException when MiSocial has not been initialized
     */
    public static void getAppUsingFriendsOnSN(SNID snid,
            SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        // Defaults to the first page of 50 friends at offset 0.
        getAppUsingFriendsOnSN(snid, DEFAULT_FRIENDS_LIMIT, 0, listener);
    }

    /**
     * Friend list responses are returned asynchronously. A success response
     * contains the user's friends who use this app on the given social network.
     * If the user is not connected, the listener's onError is called. Call
     * {@link #getSessionMap(SNID)} to first see if the user's session is
     * connected.
     * 
     * @param snid snid of the social network
     * @param limit is the number of friends to fetch
     * @param offset is the offset at which to fetch friends, pass 0 to fetch
     * from start
     * @param listener for results of this action
     * @throws InvalidParameterException when the parameters provided are not
     * enough or have invalid parameters that are not accepted by APIs
     * @throws IllegalStateException when MiSocial has not been initialized
     */
    public static void getAppUsingFriendsOnSN(SNID snid, int limit, int offset,
            final SocialResponseListener<ArrayList<Friend>> listener)
            throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException("listener required for callbacks");
        }

        checkInitialized();
        if (!sMiSocialInstance.mSessionManager.hasSession(snid)) {
            listener.onError(SocialUtil.STATUS_GET_FRIENDS_FAILED,
                    "User not connected to sn - call connect to SN with snid " + snid);
        } else {
            sMiSocialInstance.getAppUsingFriendsOnSNImpl(snid, limit, offset, listener);
        }
    }

    private void getAppUsingFriendsOnSNImpl(final SNID snid,
            int limit, int offset,
            final SocialResponseListener<ArrayList<Friend>> listener)
            throws InvalidParameterException {
        mExternalSn.getAppUsingFriendList(snid, mResponseFields, limit, offset,
                new SocialResponseListener<ArrayList<Friend>>() {
                    @Override
                    public void onRequestComplete(ArrayList<Friend> response) {
                        mCache.storeFriendData(snid, response);
                        try {
                            listener.onRequestComplete(response);
                        } catch (Exception e) {
                            Log.e(TAG, "Callback on the listener failed", e);
                        }
                    }

                    @Override
                    public void onError(int status, String error) {
                        try {
                            // The upstream status and text are replaced by a fixed 411 with a
                            // fixed message.
                            listener.onError(SocialUtil.STATUS_GET_FRIENDS_FAILED,
                                    "SNAPI/RTU get friends call failed");
                        } catch (Exception e) {
                            Log.e(TAG, "Callback on the listener failed", e);
                        }
                    }
                });
    }

    /**
     * Friend list responses are returned asynchronously. A success response
     * contains the user's friends who don't use this app on the given social
     * network.
     * If the user is not connected, the listener's onError is called. Call
     * {@link #getSessionMap(SNID)} to first see if the user's session is
     * connected.
     * 
     * @param snid snid of the social network
     * @param listener for results of this action
     * @throws InvalidParameterException when the parameters provided are not
     * enough or have invalid parameters that are not accepted by APIs
     * @throws IllegalStateException when MiSocial has not been initialized
     */
    public static void getNonAppUsingFriendsOnSN(SNID snid,
            SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        // Defaults to the first page of 50 friends at offset 0.
        getNonAppUsingFriendsOnSN(snid, DEFAULT_FRIENDS_LIMIT, 0, listener);
    }

    /**
     * Friend list responses are returned asynchronously. A success response
     * contains the user's friends who don't use this app on the given social
     * network.
     * If the user is not connected, the listener's onError is called. Call
     * {@link #getSessionMap(SNID)} to first see if the user's session is
     * connected.
     * 
     * @param snid snid of the social network
     * @param limit is the number of friends to fetch
     * @param offset is the offset at which to fetch friends, pass 0 to fetch
     * from start
     * @param listener for results of this action
     * @throws InvalidParameterException when the parameters provided are not
     * enough or have invalid parameters that are not accepted by APIs
     * @throws IllegalStateException when MiSocial has not been initialized
     */
    public static void getNonAppUsingFriendsOnSN(SNID snid, int limit, int offset,
            final SocialResponseListener<ArrayList<Friend>> listener)
            throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException("listener required for callbacks");
        }

        checkInitialized();
        if (!sMiSocialInstance.mSessionManager.hasSession(snid)) {
            listener.onError(SocialUtil.STATUS_GET_FRIENDS_FAILED,
                    "User not connected to sn - call connect to SN with snid " + snid);
        } else {
            sMiSocialInstance.getNonAppUsingFriendsOnSNImpl(snid, limit, offset, listener);
        }
    }

    private void getNonAppUsingFriendsOnSNImpl(final SNID snid,
            int limit, int offset,
            final SocialResponseListener<ArrayList<Friend>> listener)
            throws InvalidParameterException {
        mExternalSn.getNonAppUsingFriendList(snid, mResponseFields, limit, offset,
                new SocialResponseListener<ArrayList<Friend>>() {
                    @Override
                    public void onRequestComplete(ArrayList<Friend> response) {
                        mCache.storeFriendData(snid, response);
                        try {
                            listener.onRequestComplete(response);
                        } catch (Exception e) {
                            Log.e(TAG, "Callback on the listener failed", e);
                        }
                    }

                    @Override
                    public void onError(int status, String error) {
                        try {
                            // The upstream status and text are replaced by a fixed 411 with a
                            // fixed message.
                            listener.onError(SocialUtil.STATUS_GET_FRIENDS_FAILED,
                                    "SNAPI/RTU get friends call failed");
                        } catch (Exception e) {
                            Log.e(TAG, "Callback on the listener failed", e);
                        }
                    }
                });
    }

    /**
     * Maps the given zids to the friends' SN ids and then shows a request
     * dialog on the UI thread.
     * 
     * @param activity used to show the request dialog
     * @param snid snid of the social network
     * @param friendZidsJsonArray is a json array of zids of friends to receive
     * request
     * @param message is the message to send as a request
     * @param description is a description of what the message is about
     * @param optionalArgs is a Bundle of key-value pairs, optional parameters
     * for the request
     * @param listener will receive valid responseParameters
     * @throws InvalidParameterException when the parameters provided are not
     * enough or have invalid parameters that are not accepted by APIs
     * @throws IllegalStateException when MiSocial has not been initialized
     */
    public static void sendRequestToFriends(final Activity activity,
            final SNID snid,
            JSONArray friendZidsJsonArray,
            final String message,
            final String description,
            final Bundle optionalArgs,
            final SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener)
            throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException("listener required for callbacks");
        }

        if (activity == null) {
            throw new InvalidParameterException(
                    "activity required to display the dialog for sending requests");
        }

        // A null or empty zid array is rejected before any mapping request is made.
        if (friendZidsJsonArray == null || friendZidsJsonArray.length() == 0) {
            throw new InvalidParameterException(
                    "sendRequest: Invalid input missing parameter friendZids");
        }

        if (TextUtils.isEmpty(message)) {
            throw new InvalidParameterException("sendRequest: Invalid input missing parameter message");
        }

        if (TextUtils.isEmpty(description)) {
            throw new InvalidParameterException(
                    "sendRequest: Invalid input missing parameter description");
        }

        checkInitialized();
        // Work moves to the UI thread here. The zid mapping then calls back on its own thread, so
        // each dialog below is posted to the UI thread again rather than relying on the callback's
        // thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                sMiSocialInstance.sendRequestToFriendsImpl(activity, snid,
                        friendZidsJsonArray, message, description,
                        optionalArgs, listener);
            }
        });
    }

    @SuppressWarnings("incomplete-switch")
    private void sendRequestToFriendsImpl(final Activity activity,
            final SNID snid,
            JSONArray friendJsonArray, final String message,
            final String description,
            final Bundle optionalArgs,
            final SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener)
            throws InvalidParameterException {
        switch (snid) {
            case Facebook:
                Zids.getSharedInstance(mContext, mZLiveAppId).map(
                        SNID.Meldelix,
                        friendJsonArray,
                        new SocialResponseListener<ArrayList<Friend>>() {
                            public void onRequestComplete(final ArrayList<Friend> response) {
                                boolean useSuggested = false;
                                if (optionalArgs != null) {
                                    // check if the parameter has been set in the
                                    // bundle and then remove the key

                                    useSuggested = optionalArgs
                                            .getBoolean(USE_SUGGESTED_FRIENDS);
                                    // This mutates the caller's Bundle. The flag is read and then
                                    // removed before the Bundle is forwarded, so the wrapper never
                                    // receives it as a request parameter. A Bundle reused for a
                                    // second call will no longer carry the flag, and that call
                                    // falls back to the plain dialog.
                                    optionalArgs.remove(USE_SUGGESTED_FRIENDS);
                                }

                                // The connection check happens only after the zid mapping returns,
                                // so the mapping request is sent even when Facebook is not
                                // connected.
                                if (mFBWrapper != null && mFBWrapper.hasValidSession()) {
                                    if (useSuggested) {
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                try {
                                                    mFBWrapper
                                                            .presentRequestDialogWithSuggestedFriends(
                                                                    activity,
                                                                    response,
                                                                    message,
                                                                    description,
                                                                    optionalArgs,
                                                                    new SocialResponseListener<HashMap<String, ArrayList<Friend>>>() {
                                                                        public void onRequestComplete(
                                                                                HashMap<String, ArrayList<Friend>> response) {
                                                                            mCache.storeRequestedFriends(snid, response);
                                                                            listener.onRequestComplete(response);
                                                                        }

                                                                        public void onError(
                                                                                int status, String error) {
                                                                            listener.onError(
                                                                                    status,
                                                                                    error);
                                                                        }
                                                                    });
                                                } catch (Exception e) {
                                                    // Exceptions raised while presenting the dialog are
                                                    // reported as 418. The exception message is used as
                                                    // the error text and may be null.
                                                    Log.e(TAG, e.getMessage(), e);
                                                    listener.onError(
                                                            SocialUtil.STATUS_SEND_REQUEST_FAILED,
                                                            e.getMessage());
                                                }
                                            }
                                        });
                                    } else {
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                try {
                                                    mFBWrapper
                                                            .presentRequestDialogToFriends(
                                                                    activity,
                                                                    response,
                                                                    message,
                                                                    description,
                                                                    optionalArgs,
                                                                    new SocialResponseListener<HashMap<String, ArrayList<Friend>>>() {
                                                                        public void onRequestComplete(
                                                                                HashMap<String, ArrayList<Friend>> response) {
                                                                            mCache.storeRequestedFriends(snid, response);
                                                                            listener.onRequestComplete(response);
                                                                        }

                                                                        public void onError(
                                                                                int status, String error) {
                                                                            listener.onError(
                                                                                    status,
                                                                                    error);
                                                                        }
                                                                    });
                                                } catch (Exception e) {
                                                    // Exceptions raised while presenting the dialog are
                                                    // reported as 418. The exception message is used as
                                                    // the error text and may be null.
                                                    Log.e(TAG, e.getMessage(), e);
                                                    listener.onError(
                                                            SocialUtil.STATUS_SEND_REQUEST_FAILED,
                                                            e.getMessage());
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    listener.onError(SocialUtil.STATUS_SEND_REQUEST_FAILED,
                                            "User not connected to facebook - call connect to SN with snid "
                                                    + snid);
                                }
                            }

                            public void onError(int status, String error) {
                                try {
                                    // The upstream status and text are dropped, and a fixed 420
                                    // with a fixed message is reported.
                                    listener.onError(SocialUtil.STATUS_USER_MAPPING_FAILED,
                                            "Unable to get snuid mappings");
                                } catch (Exception e) {
                                    Log.e(TAG, "Callback on the listener failed", e);
                                }
                            }
                        });
                break;

            default:
                // Unlike connect and disconnect, an unsupported SN here throws
                // IllegalStateException. Because this runs inside runOnUiThread, it is thrown on
                // the UI thread.
                throw new IllegalStateException("Unknown SN id " + snid);
        }
    }

    /**
     * Shows a feed dialog on the given social network.
     */
    public static void publishFeedOnSN(final Activity activity,
            final SNID snid,
            final String name,
            final String caption,
            final String description,
            final HashMap<String, String> customTrackParams,
            final Bundle optionalArgs,
            final SocialResponseListener<String> listener) throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException("listener required for callbacks");
        }

        if (activity == null) {
            throw new InvalidParameterException(
                    "activity required to display the dialog for publishing feed");
        }

        if (TextUtils.isEmpty(name)) {
            throw new InvalidParameterException(
                    "sendRequest: Invalid input missing parameter feedName");
        }

        if (TextUtils.isEmpty(caption)) {
            throw new InvalidParameterException(
                    "sendRequest: Invalid input missing parameter caption");
        }

        if (TextUtils.isEmpty(description)) {
            throw new InvalidParameterException(
                    "sendRequest: Invalid input missing parameter description");
        }

        checkInitialized();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                sMiSocialInstance.publishFeedOnSNImpl(activity,
                        snid, name, caption,
                        description, customTrackParams,
                        optionalArgs, listener);
            }
        });

    }

    @SuppressWarnings("incomplete-switch")
    private void publishFeedOnSNImpl(final Activity activity,
            final SNID snid,
            final String name,
            final String caption,
            final String description,
            final HashMap<String, String> customTrackParams,
            final Bundle optionalArgs,
            final SocialResponseListener<String> listener) throws InvalidParameterException {
        switch (snid) {
            case Facebook:

                // Only the wrapper session is checked here. A session restored through
                // setSessionMap alone does not pass this check.
                if (mFBWrapper != null && mFBWrapper.hasValidSession()) {
                    String link = null;
                    JSONArray actionArray = null;
                    if (optionalArgs != null) {
                        // "source" becomes the feed link and "actions" must be a JSON array
                        // string. The whole Bundle, including these two keys, is still passed to
                        // the dialog.
                        if (optionalArgs.containsKey("source")) {
                            link = optionalArgs.getString("source");
                        }

                        if (optionalArgs.containsKey("actions")) {
                            try {
                                // A malformed "actions" value is logged, and the dialog is then
                                // shown without actions.
                                actionArray = new JSONArray(optionalArgs.getString("actions"));
                            } catch (JSONException e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                        }
                    }

                    mFBWrapper.presentFeedDialog(activity,
                            name,
                            caption,
                            description,
                            link,
                            actionArray,
                            customTrackParams,
                            optionalArgs,
                            listener);
                } else {
                    listener.onError(SocialUtil.STATUS_SEND_REQUEST_FAILED,
                            "User not connected to facebook - call connect to SN with snid " + snid);
                }
                break;

            default:
                throw new IllegalStateException("Unknown SN id " + snid);
        }
    }

    /**
     * Shows a feed dialog targeted at the friend with the given zid on the
     * given social network.
     */
    public static void publishFeedOnSN(final Activity activity,
            final SNID snid,
            final String friendZid,
            final String name,
            final String caption,
            final String description,
            final HashMap<String, String> customTrackParams,
            final Bundle optionalArgs,
            final SocialResponseListener<String> listener) throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException("listener required for callbacks");
        }

        if (activity == null) {
            throw new InvalidParameterException(
                    "activity required to display the dialog for publishing feed");
        }

        // The friend zid is required because it is mapped to the friend's snuid before the dialog
        // opens.
        if (TextUtils.isEmpty(friendZid)) {
            throw new InvalidParameterException(
                    "sendRequest: Invalid input missing parameter friendZid");
        }

        if (TextUtils.isEmpty(name)) {
            throw new InvalidParameterException(
                    "sendRequest: Invalid input missing parameter feedName");
        }

        if (TextUtils.isEmpty(caption)) {
            throw new InvalidParameterException(
                    "sendRequest: Invalid input missing parameter caption");
        }

        if (TextUtils.isEmpty(description)) {
            throw new InvalidParameterException(
                    "sendRequest: Invalid input missing parameter description");
        }

        checkInitialized();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                sMiSocialInstance.publishFeedOnSNImpl(activity,
                        snid, friendZid, name,
                        caption, description,
                        customTrackParams, optionalArgs, listener);
            }
        });

    }

    @SuppressWarnings("incomplete-switch")
    private void publishFeedOnSNImpl(final Activity activity,
            final SNID snid,
            final String friendZid,
            final String name,
            final String caption,
            final String description,
            final HashMap<String, String> customTrackParams,
            final Bundle optionalArgs,
            final SocialResponseListener<String> listener) throws InvalidParameterException {
        switch (snid) {
            case Facebook:

                // This overload checks the session manager first and the wrapper session later.
                // The overload without a friend checks only the wrapper.
                if (!mSessionManager.hasSession(snid)) {
                    listener.onError(SocialUtil.STATUS_GET_FRIENDS_FAILED,
                            "User not connected to facebook - call connect to Facebook SN with snid "
                                    + snid);
                } else {
                    // The friend zid is wrapped as a one-element array because the mapping API
                    // takes a JSON array.
                    JSONArray friendZids = new JSONArray();
                    friendZids.put(friendZid);

                    // getFriend snUid from zid
                    Zids.getSharedInstance(mContext, mZLiveAppId).map(
                            SNID.Meldelix,
                            friendZids,
                            new SocialResponseListener<ArrayList<Friend>>() {
                                public void onRequestComplete(ArrayList<Friend> response) {
                                    // Only the first mapped entry is used. An empty or null
                                    // result, or an empty snuid, is reported as 419.
                                    if (response != null && response.size() != 0) {
                                        final String friendSnuid = response.get(0).mSNUID;
                                        if (TextUtils.isEmpty(friendSnuid)) {
                                            listener.onError(SocialUtil.STATUS_PUBLISH_FEED_FAILED,
                                                    "Unable to get snuid mappings");
                                        } else {
                                            if (mFBWrapper != null
                                                    && mFBWrapper.hasValidSession()) {

                                                try {
                                                    String link = null;
                                                    JSONArray actionArray = null;
                                                    if (optionalArgs != null) {
                                                        if (optionalArgs.containsKey("source")) {
                                                            link = optionalArgs
                                                                    .getString("source");
                                                        }

                                                        if (optionalArgs.containsKey("actions")) {
                                                            // A malformed "actions" string here is caught by the
                                                            // JSONException handler below. It is reported to the
                                                            // listener and no dialog is shown. The other publishFeedOnSN
                                                            // overload, by contrast, shows the dialog without
                                                            // actions.
                                                            actionArray = new JSONArray(
                                                                    optionalArgs.getString("actions"));
                                                        }
                                                    }

                                                    // Final copies are made so the Runnable can capture
                                                    // values that were assigned inside the try block.
                                                    final String f_link = link;
                                                    final JSONArray f_actionArray = actionArray;
                                                    activity.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            try {
                                                                mFBWrapper
                                                                        .presentFeedDialog(
                                                                                activity,
                                                                                friendSnuid,
                                                                                name,
                                                                                caption,
                                                                                description,
                                                                                f_link,
                                                                                f_actionArray,
                                                                                customTrackParams,
                                                                                optionalArgs,
                                                                                listener);
                                                            } catch (Exception e) {
                                                                Log.e(TAG, e.getMessage(), e);
                                                                listener.onError(
                                                                        SocialUtil.STATUS_SEND_REQUEST_FAILED,
                                                                        e.getMessage());
                                                            }
                                                        }
                                                    });
                                                } catch (JSONException e) {
                                                    Log.e(TAG, e.getMessage(), e);
                                                    listener.onError(SocialUtil.STATUS_SEND_REQUEST_FAILED, e.getMessage());
                                                }
                                            } else {
                                                listener.onError(
                                                        SocialUtil.STATUS_SEND_REQUEST_FAILED,
                                                        "User not connected to facebook - call connect to SN with snid "
                                                                + snid);
                                            }
                                        }
                                    } else {
                                        listener.onError(SocialUtil.STATUS_PUBLISH_FEED_FAILED,
                                                "Unable to get snuid mappings");
                                    }
                                }

                                public void onError(int status, String error) {
                                    try {
                                        // The upstream status is replaced by 419, but its error
                                        // text is kept.
                                        listener.onError(SocialUtil.STATUS_PUBLISH_FEED_FAILED, error);
                                    } catch (Exception e) {
                                        Log.e(TAG, "Callback on the listener failed", e);
                                    }
                                }
                            });
                }
                break;

            default:
                throw new IllegalStateException("Unknown SN id " + snid);
        }
    }

    /**
     * Get MiSocial pre-fetched information on requested friends for your app
     * for the requested social network
     * 
     * @param snid is the identifier for the SN for which pre-fetched
     * information is requested
     * @return an ArrayList of Friend objects or null if previously fetched
     * cache is not available
     * @throws IllegalStateException when MiSocial has not been initialized
     */
    public static ArrayList<Friend> getFriendsWithRecentlySentRequestsOnSN(SNID snid) {
        checkInitialized();
        // Returns null instead of throwing when the cache is missing.
        return sMiSocialInstance.mCache == null ? null : sMiSocialInstance.mCache
                .recentRequestedFriendsForNetwork(snid);
    }

    /**
     * Get MiSocial pre-fetched information on requested friends for your app
     * for the requested social network
     * 
     * @param snid is the identifier for the SN for which pre-fetched
     * information is requested
     * @return an ArrayList of Friend objects or null if previously fetched
     * cache is not available
     * @throws IllegalStateException when MiSocial has not been initialized
     */
    public static ArrayList<Friend> getFriendsWithRecentlySentRequestsOnSN(SNID snid, long ttl) {
        checkInitialized();
        return sMiSocialInstance.mCache == null ? null : sMiSocialInstance.mCache
                .recentRequestedFriendsForNetwork(snid, ttl);
    }

    /**
     * Get MiSocial pre-fetched information on last sent request time for a
     * specific friend for your app for the requested social network
     * 
     * @param snid is the identifier for the SN for which pre-fetched
     * information is requested
     * @param friendSNUID is the snuid of the friend on the SN
     * @return the last request time for the friend
     * @throws IllegalStateException when MiSocial has not been initialized
     */
    public static long lastInviteDateForFriend(SNID snid, String friendSNUID) {
        checkInitialized();
        // This reads the cache directly. There is no null check on mCache here, unlike the two
        // getFriendsWithRecentlySentRequestsOnSN overloads.
        return sMiSocialInstance.mCache.lastRequestTimeForFriend(snid, friendSNUID);
    }

    /**
     * Adds the given zids as neighbors and stores them in the cache
     * 
     * @param neighborZids contains the zids of the neighbors to be added
     * @param listener receives the server response
     * @throws InvalidParameterException when the listener or the zids are
     * missing
     */
    public static void addNeighbors(final SNID snid,
            final JSONArray neighborZids,
            final SocialResponseListener<ArrayList<Friend>> listener)
            throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException("listener required for callbacks");
        }

        // A null or empty zid array is rejected by throwing, before the initialization check.
        if (neighborZids == null || neighborZids.length() == 0) {
            throw new InvalidParameterException("Missing neighborZids to add");
        }

        checkInitialized();
        if (!sMiSocialInstance.mSessionManager.hasSession(snid)) {
            listener.onError(SocialUtil.STATUS_GET_FRIENDS_FAILED,
                    "User not connected to facebook - call connect to Facebook SN with snid " + snid);
        } else {
            sMiSocialInstance.addNeighborsImpl(snid, neighborZids, listener);
        }
    }

    private void addNeighborsImpl(final SNID snid,
            final JSONArray neighborZids,
            final SocialResponseListener<ArrayList<Friend>> listener)
            throws InvalidParameterException {
        mNeighbors.add(snid, neighborZids,
                new SocialResponseListener<ArrayList<Friend>>() {
                    public void onRequestComplete(ArrayList<Friend> response) {
                        ArrayList<String> neighbors = new ArrayList<String>();
                        // This copies the zids into a list in reverse order. An entry that
                        // getString cannot read is logged and skipped, so the list can be shorter
                        // than the input.
                        for (int i = neighborZids.length() - 1; i >= 0; i--) {
                            try {
                                neighbors.add(neighborZids.getString(i));
                            } catch (JSONException e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                        }

                        // update cache
                        mCache.addNeighbors(snid, neighbors);

                        try {
                            // return the response received back from
                            // the
                            // server
                            // to the user
                            listener.onRequestComplete(response);
                        } catch (Exception e) {
                            Log.e(TAG, "Callback on the listener failed", e);
                        }
                    }

                    public void onError(int status, String error) {
                        try {
                            listener.onError(status, error);
                        } catch (Exception e) {
                            Log.e(TAG, "Callback on the listener failed", e);
                        }
                    }
                });
    }

    /**
     * Confirms pending neighbor requests for the given zids and stores them in
     * the cache
     * 
     * @param neighborZids contains the zids of the neighbors to be confirmed
     * @param listener receives the server response
     * @throws InvalidParameterException when the listener or the zids are
     * missing
     */
    public static void confirmNeighbors(final SNID snid,
            final JSONArray neighborZids,
            final SocialResponseListener<ArrayList<Friend>> listener)
            throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException("listener required for callbacks");
        }

        // A null or empty zid array is rejected by throwing, before the initialization check.
        if (neighborZids == null || neighborZids.length() == 0) {
            throw new InvalidParameterException("Missing neighborZids to confirm");
        }

        checkInitialized();
        if (!sMiSocialInstance.mSessionManager.hasSession(snid)) {
            listener.onError(SocialUtil.STATUS_GET_FRIENDS_FAILED,
                    "User not connected to facebook - call connect to Facebook SN with snid " + snid);
        } else {
            sMiSocialInstance.confirmNeighborsImpl(snid, neighborZids, listener);
        }
    }

    private void confirmNeighborsImpl(final SNID snid,
            final JSONArray neighborZids,
            final SocialResponseListener<ArrayList<Friend>> listener)
            throws InvalidParameterException {
        mNeighbors.confirm(snid, neighborZids,
                new SocialResponseListener<ArrayList<Friend>>() {
                    public void onRequestComplete(ArrayList<Friend> response) {
                        ArrayList<String> neighbors = new ArrayList<String>();
                        // This builds the same reversed zid list as addNeighbors. Entries that
                        // cannot be read are skipped after logging.
                        for (int i = neighborZids.length() - 1; i >= 0; i--) {
                            try {
                                neighbors.add(neighborZids.getString(i));
                            } catch (JSONException e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                        }

                        // update cache
                        mCache.addNeighbors(snid, neighbors);

                        try {
                            // return the response received back from
                            // the server to the user
                            listener.onRequestComplete(response);
                        } catch (Exception e) {
                            Log.e(TAG, "Callback on the listener failed", e);
                        }
                    }

                    public void onError(int status, String error) {
                        try {
                            listener.onError(status, error);
                        } catch (Exception e) {
                            Log.e(TAG, "Callback on the listener failed", e);
                        }
                    }
                });
    }

    /**
     * Denies pending neighbor requests for the given zids
     * 
     * @param neighborZids contains the zids of the neighbors to be denied
     * @param listener receives the server response
     * @throws InvalidParameterException when the listener or the zids are
     * missing
     */
    public static void denyNeighbors(final SNID snid,
            final JSONArray neighborZids,
            final SocialResponseListener<ArrayList<Friend>> listener)
            throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException("listener required for callbacks");
        }

        // A null or empty zid array is rejected by throwing, before the initialization check.
        if (neighborZids == null || neighborZids.length() == 0) {
            throw new InvalidParameterException("Missing neighborZids to deny");
        }

        checkInitialized();
        if (!sMiSocialInstance.mSessionManager.hasSession(snid)) {
            listener.onError(SocialUtil.STATUS_GET_FRIENDS_FAILED,
                    "User not connected to facebook - call connect to Facebook SN with snid " + snid);
        } else {
            sMiSocialInstance.denyNeighborsImpl(snid, neighborZids, listener);
        }
    }

    private void denyNeighborsImpl(final SNID snid,
            final JSONArray neighborZids,
            final SocialResponseListener<ArrayList<Friend>> listener)
            throws InvalidParameterException {
        mNeighbors.deny(snid, neighborZids,
                new SocialResponseListener<ArrayList<Friend>>() {
                    public void onRequestComplete(ArrayList<Friend> response) {
                        ArrayList<String> neighbors = new ArrayList<String>();
                        for (int i = neighborZids.length() - 1; i >= 0; i--) {
                            try {
                                neighbors.add(neighborZids.getString(i));
                            } catch (JSONException e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                        }

                        // update cache
                        mCache.removeNeighbors(snid, neighbors);

                        try {
                            // return the response received back from
                            // the
                            // server
                            // to the user
                            listener.onRequestComplete(response);
                        } catch (Exception e) {
                            Log.e(TAG, "Callback on the listener failed", e);
                        }
                    }

                    public void onError(int status, String error) {
                        try {
                            listener.onError(status, error);
                        } catch (Exception e) {
                            Log.e(TAG, "Callback on the listener failed", e);
                        }
                    }
                });
    }

    /**
     * Fetches the user's neighbors on the given SN
     * 
     * @param listener will receive the ArrayList of fetched neighbors
     * @throws InvalidParameterException when the listener is missing
     */
    public static void getNeighbors(final SNID snid,
            final SocialResponseListener<ArrayList<Friend>> listener)
            throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException("listener required for callbacks");
        }

        checkInitialized();
        if (!sMiSocialInstance.mSessionManager.hasSession(snid)) {
            listener.onError(SocialUtil.STATUS_GET_FRIENDS_FAILED,
                    "User not connected to facebook - call connect to Facebook SN with snid " + snid);
        } else {
            sMiSocialInstance.getNeighborsImpl(snid, false, listener);
        }
    }

    private void getNeighborsImpl(final SNID snid,
            boolean withTimestamp,
            final SocialResponseListener<ArrayList<Friend>> listener)
            throws InvalidParameterException {

        // getNeighbors always passes false for withTimestamp.
        mNeighbors.get(snid, withTimestamp,
                new SocialResponseListener<ArrayList<Friend>>() {
                    public void onRequestComplete(ArrayList<Friend> response) {
                        try {
                            // return the response received back from
                            // the server
                            listener.onRequestComplete(response);
                        } catch (Exception e) {
                            Log.e(TAG, "Callback on the listener failed", e);
                        }
                    }

                    public void onError(int status, String error) {
                        try {
                            listener.onError(status, error);
                        } catch (Exception e) {
                            Log.e(TAG, "Callback on the listener failed", e);
                        }
                    }
                });
    }

    /**
     * Get a list of pending neighbor requests from users on the given SNID
     * 
     * @param listener will receive the ArrayList of fetched pending neighbor
     * requests
     * @throws InvalidParameterException when the listener is missing
     */
    public static void getPendingNeighborInvites(SNID snid,
            SocialResponseListener<ArrayList<Friend>> listener)
            throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        checkInitialized();
        // There is no session check here, and the listener is handed straight to mNeighbors
        // without the logging wrapper.
        sMiSocialInstance.mNeighbors.getPendingInvites(snid, listener);
    }

    /**
     * Get a list of sent neighbor requests on the given Snid
     * 
     * @param listener will receive the ArrayList of fetched sent neighbor
     * requests
     * @throws InvalidParameterException when the listener is missing
     */
    public static void getSentNeighborInvites(SNID snid,
            SocialResponseListener<ArrayList<Friend>> listener)
            throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        checkInitialized();
        // There is no session check here, and the listener is handed straight to mNeighbors
        // without the logging wrapper.
        sMiSocialInstance.mNeighbors.getSentInvites(snid, listener);
    }

    /**
     * Removes the given neighbors on the given snid
     * 
     * @param neighborZids Json array of zids to be deleted
     * @param listener will receive the ArrayList of deleted neighbors
     * @throws InvalidParameterException when the listener is missing
     */
    public static void deleteNeighbors(final SNID snid,
            final JSONArray neighborZids,
            final SocialResponseListener<ArrayList<Friend>> listener)
            throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException("listener required for callbacks");
        }

        // Unlike add, confirm and deny, empty input is reported through the listener rather than
        // thrown. This happens before the initialization check.
        if (neighborZids == null || neighborZids.length() == 0) {
            Log.e(TAG, "sendRequest: Invalid input missing parameter neighborZids");
            listener.onError(SocialUtil.STATUS_MISSING_INPUT, "Missing neighborZids to add");
        } else {
            checkInitialized();

            if (!sMiSocialInstance.mSessionManager.hasSession(snid)) {
                listener.onError(SocialUtil.STATUS_GET_FRIENDS_FAILED,
                        "User not connected to facebook - call connect to Facebook SN with snid "
                                + snid);
            } else {
                sMiSocialInstance.deleteNeighborsImpl(snid, neighborZids, listener);
            }
        }
    }

    private void deleteNeighborsImpl(final SNID snid,
            JSONArray neighborZids,
            final SocialResponseListener<ArrayList<Friend>> listener)
            throws InvalidParameterException {

        mNeighbors.remove(snid, neighborZids,
                new SocialResponseListener<ArrayList<Friend>>() {
                    public void onRequestComplete(ArrayList<Friend> response) {
                        try {
                            // return the response received back from
                            // the server
                            listener.onRequestComplete(response);
                        } catch (Exception e) {
                            Log.e(TAG, "Callback on the listener failed", e);
                        }
                    }

                    public void onError(int status, String error) {
                        try {
                            listener.onError(status, error);
                        } catch (Exception e) {
                            Log.e(TAG, "Callback on the listener failed", e);
                        }
                    }
                });
    }

    /**
     * Determines if the user and the given zid are neighbors
     * 
     * @param listener receives true if they are neighbors, false otherwise
     * @throws InvalidParameterException when the listener is missing
     */
    public static void isNeighbor(final SNID snid,
            final String neighborZid,
            final SocialResponseListener<Boolean> listener) throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException("listener required for callbacks");
        }

        // An empty zid is reported through the listener, not thrown, and before the initialization
        // check runs.
        if (TextUtils.isEmpty(neighborZid)) {
            Log.e(TAG, "isNeighbor: Invalid input missing parameter neighborZid");
            listener.onError(SocialUtil.STATUS_MISSING_INPUT, "Missing neighborZids to add");
        } else {
            checkInitialized();

            if (!sMiSocialInstance.mSessionManager.hasSession(snid)) {
                listener.onError(SocialUtil.STATUS_GET_FRIENDS_FAILED,
                        "User not connected to facebook - call connect to Facebook SN with snid "
                                + snid);
            } else {
                sMiSocialInstance.isNeighborImpl(snid, neighborZid, listener);
            }
        }
    }

    private void isNeighborImpl(final SNID snid,
            String neighborZid,
            final SocialResponseListener<Boolean> listener)
            throws InvalidParameterException {

        mNeighbors.areNeighbors(snid, neighborZid, false,
                new SocialResponseListener<Boolean>() {
                    public void onRequestComplete(Boolean isNeighbor) {
                        try {
                            // return the response received back from
                            // the server
                            listener.onRequestComplete(isNeighbor);
                        } catch (Exception e) {
                            Log.e(TAG, "Callback on the listener failed", e);
                        }
                    }

                    public void onError(int status, String error) {
                        try {
                            listener.onError(status, error);
                        } catch (Exception e) {
                            Log.e(TAG, "Callback on the listener failed", e);
                        }
                    }
                });

    }

    /**
     * Maps the user's uid on the given social network to their zid
     * 
     * @param snid snid of the server
     * @param snUid of the user on the social network
     * @param listener for results of this action
     * @throws InvalidParameterException when the listener is missing
     */
    public static void getZidOnSN(SNID snid, String snUid,
            final SocialResponseListener<String> listener) throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the user's zid");
        }

        checkInitialized();
        // The mapping API takes a JSON array, so the single snUid is wrapped in one.
        JSONArray uids = new JSONArray();
        uids.put(snUid);

        Zids.getSharedInstance(sMiSocialInstance.mContext, sMiSocialInstance.mZLiveAppId).map(
                snid,
                uids,
                new SocialResponseListener<ArrayList<Friend>>() {
                    public void onRequestComplete(ArrayList<Friend> response) {
                        // Only the first mapped entry is used. Its zid may still be empty, and
                        // connectToSNImpl checks that case.
                        if (response != null && response.size() >= 1) {
                            String resultZid = response.get(0).mZid;
                            try {
                                listener.onRequestComplete(resultZid);
                            } catch (Exception e) {
                                Log.e(TAG, "Callback on the listener failed", e);
                            }
                        } else {
                            // An empty or null mapping result becomes a 420 error. This call is
                            // made without the try/catch used for the other listener calls.
                            listener.onError(SocialUtil.STATUS_USER_MAPPING_FAILED,
                                    "Couldn't get user's zid for fb sn");
                        }
                    }

                    public void onError(int status, String error) {
                        try {
                            listener.onError(status, error);
                        } catch (Exception e) {
                            Log.e(TAG, "Callback on the listener failed", e);
                        }
                    }
                });
    }

    // ********************** PRIVATE HELPERS ***********************//

    private static void checkInitialized() {
        // Entry points call this after their own argument checks, so invalid arguments are
        // reported before a missing initialize is.
        if (sMiSocialInstance == null) {
            throw new IllegalStateException("MiSocial not initialized");
        }
    }

    private void initializeFacebookTokenUpdater() {
        // The session is looked up each time a token update arrives rather than captured here.
        // That way the listener updates whichever Facebook session the manager holds at that
        // moment. If no session exists, the update is only logged and then dropped.
        mFbTokenUpdateListner = new FacebookWrapper.FaceBookTokenUpdateListener() {
            public void onTokenUpdated(String accessToken, long expTimeInMillis) {
                FacebookUserSession fbSession = (FacebookUserSession) mSessionManager
                        .getSession(SNID.Facebook);
                if (fbSession == null) {
                    Log.e(TAG, "Failed to report fb token update to USM - no session for FB currently");
                } else {
                    fbSession.update(accessToken, expTimeInMillis);
                }
            }
        };
    }

    /**
     * Returns the stored session map for the given SN, or null when the user
     * has no session on it.
     */
    public static HashMap<String, Object> getSessionMap(SNID snid) {
        checkInitialized();
        // hasSession is checked first, so an unconnected SN returns null instead of calling
        // getSessionMap on a missing session.
        if (!sMiSocialInstance.mSessionManager.hasSession(snid)) {
            return null;
        }
        UserSession userSession = sMiSocialInstance.mSessionManager.getSession(snid);
        return userSession.getSessionMap();
    }

    /**
     * Creates a user session for the given SN from a session map with the keys
     * "zid", "user_id", "access_token", "app_id", "expires" and, for anonymous
     * sessions, "password".
     * 
     * @throws InvalidParameterException when the session map is null
     */
    public static void setSessionMap(SNID snid, Map<String, Object> session)
            throws InvalidParameterException {
        checkInitialized();

        if (session == null) {
            throw new InvalidParameterException("Need a session map to set a session");
        }

        // These values must be Strings, or the cast throws ClassCastException. A missing key
        // simply yields null, which is passed on to the session constructor.
        String zid = (String) session.get("zid");
        String userId = (String) session.get("user_id");
        String token = (String) session.get("access_token");
        String appId = (String) session.get("app_id");
        // The default is 0 when "expires" is absent. Any value is parsed through toString, so a
        // Long, an Integer or a numeric String all work: "3600" and 3600 both become 3600L. A
        // non-numeric value throws NumberFormatException.
        Long expires = 0L;
        if (session.containsKey("expires")) {
            expires = Long.valueOf(session.get("expires").toString());
        }

        UserSession sessionObject;
        switch (snid) {
            case Facebook:
                sessionObject = new FacebookUserSession(
                        zid, appId, userId, token, expires);
                break;
            case Anonymous:
                String password = (String) session.get("password");
                // Anonymous sessions also need "password", and they receive the expiry as a String
                // rather than a long.
                sessionObject = new AnonUserSession(zid, appId, userId, password, token,
                        expires.toString());
                break;
            default:
                Log.e(TAG, "Unsupported snid");
                // An unsupported snid is logged and ignored. No session is added and nothing is
                // thrown to the caller.
                return;
        }
        sMiSocialInstance.mSessionManager.addSession(snid, sessionObject);
    }
}
