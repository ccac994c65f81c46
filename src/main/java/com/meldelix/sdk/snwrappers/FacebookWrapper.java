/*
 * Wraps Facebook login, profile lookup, feed and request dialogs, friend queries and logout behind
 * one shared instance, and runs each operation down one of two paths chosen by
 * usePreFB30SDKBehavior: the legacy Facebook and AsyncFacebookRunner objects, or a Session backed
 * by an FBTokenCache. Token, expiry, user id and user name are persisted in a private
 * SharedPreferences file, and the public getters read them from there. login records the listener
 * and activity. The hosting activity must then pass its activity results to authorizeCallback so
 * the session reaches onSessionStateChange, which stores the token and calls getUserInfo. Every
 * outcome is reported through a SocialResponseListener, with SocialUtil status codes for failures.
 */
package com.meldelix.sdk.snwrappers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Request.GraphUserCallback;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.Facebook.ServiceListener;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.OnCompleteListener;
import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from getInstance, so every caller shares the same session, listeners and
 * preference file.
 */
public class FacebookWrapper {
    /**
     * Query and dialog parameter names; the KEY_ constants below are put into the Bundles that the
     * dialogs and feed requests send.
     */
    public static final String             KEY_APP_ID           = "app_id";

    public static final String             KEY_TO               = "to";
    public static final String             KEY_NAME             = "name";
    public static final String             KEY_CAPTION          = "caption";
    public static final String             KEY_DESCRIPTION      = "description";
    public static final String             KEY_LINK             = "link";
    public static final String             KEY_PICTURE          = "picture";
    public static final String             KEY_SOURCE           = "source";
    public static final String             KEY_FROM             = "from";
    public static final String             KEY_MESSAGE          = "message";
    public static final String             KEY_ACTIONS          = "actions";
    public static final String             KEY_PROPERTIES       = "properties";

    /**
     * Request dialog options; KEY_NOTIFICATION and KEY_SUGGESTIONS are filled by the
     * presentRequestDialog helpers, while KEY_TO is also read back by publishFeedImpl.
     */
    public static final String             KEY_MAX_RECIEPIENTS  = "max_recipients";
    public static final String             KEY_NOTIFICATION     = "notification_text";
    public static final String             KEY_EXCLUDE_IDS      = "exclude_ids";
    public static final String             KEY_SUGGESTIONS      = "suggestions";
    public static final String             KEY_FILTERS          = "filters";
    public static final String             KEY_TITLE            = "title";
    public static final String             KEY_DATA             = "data";


    /**
     * FQL run by getAppFriends(true): it selects the current user's friends whose is_app_user flag
     * is 1.
     */
    private static final String            APP_USING_FQL        = "select uid, name, is_app_user from user where uid in (select uid2 from friend where uid1=me()) and is_app_user=1";
    /**
     * Counterpart used by getAppFriends(false): the same friend query, restricted to
     * is_app_user=0.
     */
    private static final String            NON_APP_USER_FQL     = "select uid, name, is_app_user from user where uid in (select uid2 from friend where uid1=me()) and is_app_user=0";

    /**
     * Parameter names for tracking data, which shares the "data" name with KEY_DATA.
     */
    public static final String             KEY_TRACKING_DATA    = "data";
    public static final String             KEY_REF              = "ref";

    /**
     * Preference file name; the constructor also uses it as the prefix of the token cache name, so
     * app id 123 gives "fbwrapper_prefs_tokencache_123".
     */
    private static final String            SHARED_PREFERENCES   = "fbwrapper_prefs";
    /**
     * Preference key for the user name, also read as the "username" field of the "me" response in
     * getUserInfo.
     */
    private static final String            USER_NAME            = "username";

    /**
     * Graph path for the logged-in user, and the field and preference key under which ids are read
     * and stored.
     */
    private static final String ME = "me";
    private static final String ID = "id";

    /**
     * Backing store for the token, the expiry, the id and the user name, written by the private
     * setters and read by the public getters.
     */
    private final SharedPreferences        mPrefs;
    private final Context                  mContext;
    /**
     * Legacy SDK handle; the constructor creates it only on the legacy path, and on the Session
     * path initializeFacebookHandleFromSession creates it on demand.
     */
    private Facebook                       mFacebook;

    /* required fields */
    private final String                   mfbAppId;
    /**
     * Process-wide instance; it is created once by getInstance and then returned for every later
     * call.
     */
    private static FacebookWrapper         sWrapper;
    /**
     * Default permissions passed to the legacy authorize call by the two-argument login.
     */
    private static final String[]          PERMISSIONS                      = new String[] {"read_stream", "publish_stream"};
    private static final List<String>      PUBLISH_PERMISSIONS              = Arrays.asList("publish_actions");
    private static final String            TAG                              = "FacebookWrapper";
    private static final String            QUERY                            = "query";
    private static final String FIELDS = "fields";

    /**
     * Created on the first addTokenUpdateListener call, so it stays null until a listener is
     * added.
     */
    private ArrayList<FaceBookTokenUpdateListener> mTokenUpdateListeners;

    /**
     * Selects the legacy (pre-3.0) Facebook SDK code paths; false by default.
     */
    private boolean usePreFB30SDKBehavior = false;
    /**
     * Set while a publish reauthorization is pending; the feed is published once the token gets updated.
     */
    private boolean pendingPublishReauthorization = false;
    
    /**
     * Set by login and used by onSessionStateChange to report session opens and failures that
     * arrive asynchronously.
     */
    private SocialResponseListener<Integer>        mLoginListener;
    /**
     * Listener for publishFeedImpl; it is cleared together with mFeedParameters once a publish
     * attempt finishes.
     */
    private SocialResponseListener<ArrayList<Friend>> mFeedListener;
    
    /**
     *  The following objects are only used by the code paths for the new SDK (3.0 and above).
     */    
    private SessionStatusCallback mFBSessionStatusCallback;
	/**
	 * Current Session on the 3.0 path. login restores or builds it, while logout and failed state
	 * changes set it back to null.
	 */
	private Session mFBSession;
	/**
	 * Persists the session token in its own named cache; getUserInfo saves the session into it
	 * after a successful profile fetch.
	 */
	private FBTokenCache mFBTokenCache;
	/**
	 * Preconfigured with the app id in the constructor; login builds a fresh session from it when
	 * the cache cannot restore one.
	 */
	private Session.Builder mFBSessionBuilder;
	/**
	 * Request code that authorizeCallback accepts, along with the SDK default, for forwarding
	 * activity results to the session.
	 */
	private static final int FB_FEED_REAUTH_ACTIVITY_CODE = 699;
	
	/**
	 * Parameters posted by publishFeedImpl; a "to" entry switches the target from the user's own
	 * feed to that id's feed.
	 */
	private Bundle mFeedParameters;
	/**
	 * Activity from the last login call, needed by authorizeCallback to pass activity results to
	 * the session.
	 */
	private Activity mCurrentActivity;
    
    /**
     * Only the first call's context and app id are used. Later calls return the existing instance
     * even if they pass a different app id, but an empty app id always throws, even once the
     * instance exists.
     */
    public static synchronized FacebookWrapper getInstance(Context ctx, String fbAppId)
                                                                                       throws InvalidParameterException {
        // The empty check runs before the instance check, so an empty id is rejected in every
        // case.
        if (TextUtils.isEmpty(fbAppId)) {
            throw new InvalidParameterException("AppId is required for FacebookWrapper");
        }

        if (sWrapper == null) {
            sWrapper = new FacebookWrapper(ctx, fbAppId);
        }
        return sWrapper;
    }

    /**
     * Writes the given token, expiry and user id to preferences before returning the shared
     * instance. expires is unboxed, so a null value throws NullPointerException.
     */
    public static synchronized FacebookWrapper getInstance(Context ctx, String fbAppId, String userId, String token,
                                                           Long expires) throws InvalidParameterException {
        FacebookWrapper fwrapper = getInstance(ctx, fbAppId);
        fwrapper.setAccessTokenAndExp(token, expires);
        fwrapper.setUserId(userId);
        /* Re-initialize the session from the token that was just passed in */
        fwrapper.initExistingSession();
        return fwrapper;
    }

    /**
     * Notified by extendAccessToken after a successful refresh on the legacy path, with the new
     * token and its expiry time in milliseconds.
     */
    public static interface FaceBookTokenUpdateListener {
        public void onTokenUpdated(String newToken, long expiryTime);
    }

    /**
     * Turns a link's query into a map, for example for deep links opened from feed or request
     * posts. Returns null for a null uri or an empty query, so callers must check for null before
     * using the map.
     */
    public static HashMap<String, String> getTrackingParams(Uri uri){
        HashMap<String, String> trackParams = null;
        if (uri != null){
            /* parse for track parameters */
            String queryParams = uri.getQuery();
            if (!TextUtils.isEmpty(queryParams)){
                Log.d(TAG, "decoded track query params: " + queryParams);
                String[] keyValue = queryParams.split("&");
                int length = keyValue.length;
                // Sized to the number of '&'-separated pieces; duplicate keys make the final map
                // smaller.
                trackParams = new HashMap<String, String>(length);
                for (int i=0; i<length; i++){
                    // Key is the text before the first '=', value everything after it.
                    // "ref=bm&request_ids=1,2" gives {ref=bm, request_ids=1,2}; "a=b=c" gives a ->
                    // "b=c"; a bare "flag" gives flag -> "". A repeated key keeps its last value.
                    String pair = keyValue[i].contains("=") ? keyValue[i] : keyValue[i] + "=";
                    trackParams.put(pair.substring(0, pair.indexOf("=")), pair.substring(pair.indexOf("=")+1));
                }
            }
        }
        return trackParams;
    }

    /**
     * Splits the "request_ids" value on commas, so "1,2" gives ["1","2"] and an empty value gives
     * one empty string. Returns null when the map is null, empty or lacks that key.
     */
    public static String[] getRequestIds(HashMap<String, String> trackingData){
        if (trackingData != null && trackingData.size() >=1 ){
            if (trackingData.containsKey("request_ids")){
                return trackingData.get("request_ids").split(",");
            }
        }
        return null;
    }

    /**
     * Builds a {"name":..., "link":...} object for the actions array of presentFeedDialog. Under
     * org.json, a null argument leaves its key out, because putting a null value removes the key.
     */
    public static JSONObject createFeedActionObject(String linkText, String linkURL) {
        JSONObject action = new JSONObject();
        try {
            action.put(KEY_NAME, linkText);
            action.put(KEY_LINK, linkURL);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return action;
    }

    /**
     * Duplicates are not filtered, so a listener added twice is notified twice per token refresh.
     */
    public void addTokenUpdateListener(FaceBookTokenUpdateListener facebookTokenUpdateListener)
                                                                                               throws InvalidParameterException {
        if (facebookTokenUpdateListener == null) {
            throw new InvalidParameterException("tried to add null facebookUpdateListener");
        }
        if (mTokenUpdateListeners == null) {
            mTokenUpdateListeners = new ArrayList<FaceBookTokenUpdateListener>();
        }
        mTokenUpdateListeners.add(facebookTokenUpdateListener);
    }

    /**
     * The file and the token cache are set up before initExistingSession runs, because that method
     * reads the stored token and, on the legacy path, needs mFacebook.
     */
    private FacebookWrapper(Context ctx, String fbAppId) {
        mfbAppId = fbAppId;
        mContext = ctx;
        mPrefs = ctx.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (usePreFB30SDKBehavior) {
	        mFacebook = new Facebook(fbAppId);
		} else {
			mFBSessionBuilder = new Session.Builder(ctx).setApplicationId(fbAppId);
			mFBSessionStatusCallback = new SessionStatusCallback();
			// Each app id gets its own token cache name, so caches for different app ids stay
			// apart.
			mFBTokenCache = new FBTokenCache(ctx, SHARED_PREFERENCES.concat("_tokencache_").concat(fbAppId));
		}
		
        initExistingSession();
    }

    /**
     * Uses the default PERMISSIONS for the legacy authorize call.
     */
    public void login(Activity context, final SocialResponseListener<Integer> listener)
                                                                   throws InvalidParameterException {
        login(context, PERMISSIONS, listener);
    }

    /**
     * Legacy path: authorize when no session is valid, otherwise extend the token and report 0 at
     * once. Session path: reuse, restore or build a session, then either open it for reading or
     * fetch the profile straight away. A successful login is reported as onRequestComplete(0).
     */
    public void login(Activity context, final String[] permissions, final SocialResponseListener<Integer> listener)
                                                                                throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException("Callback not specified for FacebookWrapper");
        }
        // Kept for later callbacks: session state changes report to mLoginListener, while
        // authorizeCallback uses mCurrentActivity.
        mLoginListener = listener;
        mCurrentActivity = context;
        
        if (usePreFB30SDKBehavior) {
       		// Once authorization succeeds, stores the new token and expiry, then fetches the
       		// profile; getUserInfo makes the final report to the listener.
       		BaseDialogListener dialogListener =
	                    new BaseDialogListener(SocialUtil.STATUS_LOGIN_FAILED, SocialUtil.STATUS_LOGIN_CANCELLED,
	                                           listener) {
	                        @Override
	                        public void onComplete(Bundle values) {
	                            String token = mFacebook.getAccessToken();
	                            long expires = mFacebook.getAccessExpires();
	                            setAccessTokenAndExp(token, expires);
	                            Log.d(
	                                  TAG,
	                                  "Login successful - expires in: "
	                                          + (expires - System.currentTimeMillis())
	                                          + " milliseconds \n Requesting for userdata now.");
	                            getUserInfo(listener);
	                        }
	                    };
	
			// The context is required only when the authorize dialog must be shown; with a valid
			// session a null activity is accepted.
			if (!hasValidSession()) {
	            if (context == null) {
	                throw new InvalidParameterException("Need a context to login into fb");
	            }
        		mFacebook.authorize(context, permissions, dialogListener);
			} else {
	        	// A valid session still gets an extension attempt; its outcome reaches only token
	        	// update listeners and the log, never this listener.
	        	extendAccessToken();
	            Log.v(TAG, "Already Logged in with a valid session");
	            listener.onRequestComplete(0);
			}
        } else {
			// A session kept from an earlier login is reused as is, so a restore is only tried
			// after logout, a failure or a first login.
			if (mFBSession == null) {
				Bundle appFBWrapperBundle = mFBTokenCache.load();
	        	// The cache is loaded as a Bundle and passed to Session.restoreSession, which
	        	// returns null when it cannot restore a session from it.
	        	mFBSession = Session.restoreSession(mContext, mFBTokenCache, mFBSessionStatusCallback, appFBWrapperBundle);
				
				/*
				 * If the restore didn't work or we don't have a shared pref entries for it
				 * then we will have to generate 1 of our own
				 */
	            if(mFBSession==null) {
					mFBSession = mFBSessionBuilder.setTokenCachingStrategy(mFBTokenCache).build();
				}
			}
			// Makes this session the SDK's active one, which the SDK's own calls and dialogs rely
			// on.
			Session.setActiveSession(mFBSession);
			
	        // A session that is neither opened nor closed has not yet been opened, so it is opened
	        // for reading. Completion arrives through mFBSessionStatusCallback in
	        // onSessionStateChange, which then calls getUserInfo with mLoginListener.
	        if (!mFBSession.isOpened() && !mFBSession.isClosed()) {
	        	mFBSession.openForRead(new Session.OpenRequest(context).setCallback(mFBSessionStatusCallback));
			} else {
				// Opened and closed sessions both go to getUserInfo, which sends a request only
				// while the session is opened.
				getUserInfo(listener);
			}
        }
    }

    /**
     * Stored values are the only source of the token here; a stored expiry of 0 is the default for
     * "not stored" and is not applied.
     */
    private void initExistingSession() {
    	String access_token = getAccessToken();
    	long expirationTime = getAccessTokenExpTime();
    	
        if (usePreFB30SDKBehavior) {
			if (!TextUtils.isEmpty(access_token)) {
				mFacebook.setAccessToken(access_token);
				Log.d(TAG, "Found access token in prefs");
			}
			if (expirationTime != 0){
				mFacebook.setAccessExpires(expirationTime);
				Log.d(TAG, "Token expires in " + (expirationTime - System.currentTimeMillis()));
			}
		} 
    }

    /**
     * Fetches the "me" profile and stores its id and username in preferences, then reports 0. On
     * the Session path nothing is requested, and the listener is not called, unless mFBSession is
     * opened.
     */
    private void getUserInfo(final SocialResponseListener<Integer> listener) {
        if (usePreFB30SDKBehavior) {
	        /* attempt to get user info */
	        AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
	        asyncRunner.request(ME, new BaseRequestListener(SocialUtil.STATUS_LOGIN_GET_USER_INFO_FAILED, listener) {
	            @Override
	            public void onComplete(String response, Object state) {
	                try {
	                    JSONObject json = Util.parseJson(response);
	                    // getString throws JSONException when "id" or "username" is missing, so
	                    // either missing field is reported as STATUS_LOGIN_GET_USER_INFO_FAILED.
	                    setUserId(json.getString(ID));
	                    setUserName(json.getString(USER_NAME));
	                    Log.d(TAG, "complete response json: " + json.toString());
	                    Log.v(TAG, "Login completed succesfully");
	                    listener.onRequestComplete(0);
	                } catch (JSONException e) {
	                    Log.e(TAG, " JSONException", e);
	                    listener.onError(SocialUtil.STATUS_LOGIN_GET_USER_INFO_FAILED, e.getMessage());
	                } catch (FacebookError e) {
	                    Log.e(TAG, " FacebookException", e);
	                    listener.onError(SocialUtil.STATUS_LOGIN_GET_USER_INFO_FAILED, e.getMessage());
	                }
	            }
	        });
		} else {
			if (mFBSession != null && mFBSession.isOpened()) {
				Request request = Request.newMeRequest(mFBSession, new GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {
						// A response counts only if it belongs to the current session object,
						// compared by reference; one from a session replaced or cleared by logout
						// is reported as an error.
						if (response.getRequest().getSession() == mFBSession) {
							GraphObject gobj = response.getGraphObject();
							if (gobj != null) {
								setUserId((String) gobj.getProperty(ID));
								setUserName((String)gobj.getProperty(USER_NAME));
								/* Keep the token cache in sync with the current session */
								Bundle appFBWrapperPrefsBundle = mFBTokenCache.load();
								
								Session.saveSession(mFBSession, appFBWrapperPrefsBundle);
								mFBTokenCache.save(appFBWrapperPrefsBundle);
								listener.onRequestComplete(0);
							} else {
								listener.onError(SocialUtil.STATUS_LOGIN_GET_USER_INFO_FAILED, "Unable to get user profile info from FB");
							}
						} else {
							Log.e(TAG, "Unable to fetch logged in users profile info from FB");
							listener.onError(SocialUtil.STATUS_LOGIN_GET_USER_INFO_FAILED, "Unable to get user profile info from FB");
						}			
					}
				});

				// Runs asynchronously; the callback above fires when the Graph response arrives.
				Request.executeBatchAsync(request);
			}
		}
    }

    /**
     * Clears the stored token and expiry but leaves the stored user id and name. On the Session
     * path the listener is called before this method returns.
     */
    public void logout(final SocialResponseListener<Integer> listener) {
        if (usePreFB30SDKBehavior) {
	    	 AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
            asyncRunner.logout(mContext, new BaseRequestListener(SocialUtil.STATUS_LOGOUT_FAILED, listener) {
    			@Override
    			public void onComplete(String response, Object state) {
                    setAccessTokenAndExp(null, 0);
                    Log.v(TAG, "Logout successful");
                    listener.onRequestComplete(0);
                }
            });
		} else {
            if (mFBSession != null && !mFBSession.isClosed()) {
            	// Closing the session also clears the token the SDK has cached for it, so a later
            	// restoreSession from that cache will not reopen it.
            	mFBSession.closeAndClearTokenInformation();
            }
            setAccessTokenAndExp(null, 0);
            Log.v(TAG, "Logout successful");
            // Clearing the field makes the next login restore a session from the cache or build a
            // new one.
            mFBSession = null;
            listener.onRequestComplete(0);
        }
    }

    /**
     * Must be called from the hosting activity's onActivityResult. On the Session path only the
     * SDK's default authorize code and FB_FEED_REAUTH_ACTIVITY_CODE are handled, other codes are
     * ignored, and both handled codes expect mFBSession to exist.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        if (usePreFB30SDKBehavior) {
	        mFacebook.authorizeCallback(requestCode, resultCode, data);
		} else if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
            /*
             * Make sure our status callback is registered with the session before
             * the activity result is forwarded to it.
             */
			mFBSession.addCallback(mFBSessionStatusCallback);
			// Without the activity saved by login the result is dropped, and the session never
			// hears of it.
			if (mCurrentActivity != null) {
            	mFBSession.onActivityResult(mCurrentActivity, requestCode, resultCode, data);
			}
		} else if (requestCode == FB_FEED_REAUTH_ACTIVITY_CODE) {
            /*
             * Same for reauthorization requests; onSessionStateChange takes care of the rest
             * once the session state changes.
             */
			mFBSession.addCallback(mFBSessionStatusCallback);
			if (mCurrentActivity != null) {
            	mFBSession.onActivityResult(mCurrentActivity, requestCode, resultCode, data);
			}
		}
    }

    /**
     * Only the legacy path does anything; on the Session path the call returns without refreshing
     * the token. Failures are only logged.
     */
    public void extendAccessToken() {
    	if (usePreFB30SDKBehavior) {
    		mFacebook.extendAccessToken(mContext, new ServiceListener() {
        		@Override
    			public void onComplete(Bundle values) {
    				String token = mFacebook.getAccessToken();
    				long expires = mFacebook.getAccessExpires();
    				// The refreshed token is persisted before listeners run, so getAccessToken
    				// already returns it inside onTokenUpdated.
    				setAccessTokenAndExp(token, expires);
    				/* Inform all listeners that token has been updated */
    				if (mTokenUpdateListeners != null) {
    					for (FaceBookTokenUpdateListener listener : mTokenUpdateListeners) {
    						listener.onTokenUpdated(token, expires);
    					}
    				}
    				Log.d(TAG, "Extend token if needed successful - expires in: "
    				                + (expires - System.currentTimeMillis()));
    			}
    
    			@Override
    			public void onFacebookError(FacebookError e) {
    				Log.e(TAG, " FacebookError", e);
    			}
    
    			@Override
    			public void onError(Error e) {
    				Log.e(TAG, "Error", e);
    			}
    		});
		}
    }

    /**
     * Builds the feed dialog parameters and shows the feed dialog.
     * 
     * @param context
     * @param feedName
     *            Name of feed as shown next to icon
     * @param caption
     *            Caption describing keywork when these need emphasizing
     * @param description
     *            Concise description of content to be posted
     * @param heroImageURL
     *            URL to image that wants to be displayed in feed
     * @param actions
     *            an array of JSON objects representing a link
     * @param trackParams
     * @param otherOptParams
     *            further feed dialog parameters
     */
    public void presentFeedDialog(Context context, final String feedName, final String caption,
                                  final String description, final String heroImageURL, final JSONArray actions,
                                  HashMap<String, String> trackParams, Bundle otherOptParams,
                                  SocialResponseListener<String> listener) throws InvalidParameterException {
        presentFeedDialog(context, null, feedName, caption, description, heroImageURL, actions, trackParams,
                          otherOptParams, listener);
    }

    /**
     * Fills otherOptParams in place, so a Bundle passed by the caller ends up holding the dialog
     * fields. Empty strings are skipped, and the picture falls back to a fixed URL. The link is
     * then built from the app id, a profile or friend suffix and the tracking parameters.
     */
    public void presentFeedDialog(Context context, final String friendSnUid, final String feedName,
                                  final String caption, final String description, final String imageUrl,
                                  final JSONArray actions, HashMap<String, String> trackParams, Bundle otherOptParams,
                                  SocialResponseListener<String> listener) throws InvalidParameterException {
        if (otherOptParams == null) {
            otherOptParams = new Bundle();
        }

        if (!TextUtils.isEmpty(friendSnUid)) {
            // Setting "to" makes the feed dialog target the friend, and it also switches the link
            // to "friend_feed".
            otherOptParams.putString(KEY_TO, friendSnUid);
        }

        if (!TextUtils.isEmpty(feedName)) {
            otherOptParams.putString(KEY_NAME, feedName);
        }

        if (!TextUtils.isEmpty(caption)) {
            otherOptParams.putString(KEY_CAPTION, caption);
        }

        if (!TextUtils.isEmpty(description)) {
            otherOptParams.putString(KEY_DESCRIPTION, description);
        }

        if (!TextUtils.isEmpty(imageUrl)) {
            otherOptParams.putString(KEY_PICTURE, imageUrl);
        } else {
            otherOptParams.putString(KEY_PICTURE, "https://www.studio.example");
        }

        if (actions != null && actions.length() > 0) {
            // The JSONArray is sent as its string form, for example
            // [{"name":"Play","link":"..."}].
            otherOptParams.putString(KEY_ACTIONS, actions.toString());
        }

        StringBuilder linkUrl = new StringBuilder();
        linkUrl.append("http://m.facebook.com/apps/");
        linkUrl.append(mfbAppId);
        linkUrl.append('/');

        if (TextUtils.isEmpty(friendSnUid)) {
            linkUrl.append("profile");
        } else {
            linkUrl.append("friend");
        }
        linkUrl.append("_feed?");
        if (trackParams != null && trackParams.size() >0){
            // Keys are appended raw and only values are URL-encoded. HashMap order is unspecified,
            // so parameter order can vary between calls.
            for (String key : trackParams.keySet()){
                linkUrl.append(key);
                linkUrl.append('=');
                linkUrl.append(URLEncoder.encode(trackParams.get(key)));
                linkUrl.append('&');
            }
        }

        Log.d(TAG, " linkUrl: " + linkUrl.toString());
        otherOptParams.putString(KEY_LINK, linkUrl.toString());

        presentFeedDialog(context, otherOptParams, listener);
    }

    /**
     * Shows the feed dialog with the given parameters.
     * 
     * @param parameters
     *            feed dialog parameters
     */
    public void presentFeedDialog(Context context, Bundle parameters, final SocialResponseListener<String> listener)
                                                                                       throws InvalidParameterException {

        if (listener == null) {
            Log.w(TAG, "presentFeedDialog: listener not available- no callbacks will be made");
        }

        if (!hasValidSession()) {
            throw new InvalidParameterException("Need the user to log in before they can post to wall");
        }

        if (context == null) {
            throw new InvalidParameterException("Need a context to display a feed request dialog");
        }

        // Bundle.toString is used here only for logging.
        Log.d(TAG, "parameters: " + parameters.toString());

        /* Prepare the actual complete listener */
        final BaseDialogListener dialogListener =
                new BaseDialogListener(SocialUtil.STATUS_ERROR, SocialUtil.STATUS_FEED_DIALOG_CANCELLED, listener) {
                    @Override
                    public void onComplete(Bundle values) {
                        // post_id comes from the dialog's result bundle and is null when the
                        // result carries no such key.
                        String postId = values.getString("post_id");
                        Log.d(TAG, "presentFeedDialog - Successfully completed publishNewsFeedDialog with postid: "
                                + postId);
                        if (listener != null) {
                            listener.onRequestComplete(postId);
                        }
                    }
                };

        // On the Session path this attaches the session to a legacy Facebook handle before the
        // dialog is built.
        initializeFacebookHandleFromSession();
        /* Display dialog */
        if (usePreFB30SDKBehavior) {
	        mFacebook.dialog(context, "feed", parameters, dialogListener);
		} else {
			WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(context,
	                                                                         mFBSession, parameters))
	                                                                         .setOnCompleteListener(new OnCompleteListener() {
	
						@Override
						public void onComplete(Bundle values, FacebookException error) {
							// Any error from the WebDialog is reported as
							// STATUS_FEED_DIALOG_FAILED with the exception's message.
							if (error != null) {
	                            Log.d(TAG, "presentFeedDialog - Unable to post feed due to FB error: ", error);
	                            if (listener != null) {
	                                listener.onError(SocialUtil.STATUS_FEED_DIALOG_FAILED, error.getMessage());
	                            }
							} else {
	                            final String postId = values.getString("post_id");
	                            Log.d(TAG, "presentFeedDialog - Successfully completed publishNewsFeedDialog with postid: "
	                                    + postId);
	                            if (listener != null) {
	                                listener.onRequestComplete(postId);
	                            }
							}
						}
	                                                                            	}).build();
            feedDialog.show();
        }
    }

    /**
     * Joins the friends' mSNUID values into the suggestions list; friends with ids 11 and 22 give
     * ",11,22", which substring(1) trims to "11,22".
     */
    public void presentRequestDialogWithSuggestedFriends(Context context, ArrayList<Friend> friends, String message,
                                                         String text, Bundle optionalParameters,
                                                         SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener)
                                                                                                                             throws InvalidParameterException {
        if (optionalParameters == null) {
            optionalParameters = new Bundle();
        }

        if (friends != null && friends.size() > 0) {
            StringBuilder snUids = new StringBuilder();
            for (Friend friend : friends) {
                snUids.append(',');
                snUids.append(friend.mSNUID);
            }
            optionalParameters.putString(KEY_SUGGESTIONS, snUids.toString().substring(1));
        }

        // Both entries are always put, even with null values, so the KEY_MESSAGE check in
        // presentRequestDialog passes even when message is null, since the key exists.
        optionalParameters.putString(KEY_MESSAGE, message);
        optionalParameters.putString(KEY_NOTIFICATION, text);

        presentRequestDialog(context, optionalParameters, listener);
    }

    /**
     * Same as the suggestions variant, but the joined ids go into "to", which addresses the
     * request to those friends directly.
     */
    public void presentRequestDialogToFriends(Context context, ArrayList<Friend> friends, String message,
                                              String text, Bundle optionalParameters,
                                              SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener)
                                                                                                                  throws InvalidParameterException {
        if (optionalParameters == null) {
            optionalParameters = new Bundle();
        }

        if (friends != null && friends.size() > 0) {
            StringBuilder snUids = new StringBuilder();
            for (Friend friend : friends) {
                snUids.append(',');
                snUids.append(friend.mSNUID);
            }
            optionalParameters.putString(KEY_TO, snUids.toString().substring(1));
        }

        optionalParameters.putString(KEY_MESSAGE, message);
        optionalParameters.putString(KEY_NOTIFICATION, text);

        presentRequestDialog(context, optionalParameters, listener);
    }

    /**
     * Requires an open session, a context and a "message" entry, and throws
     * InvalidParameterException otherwise. On success it reports a one-entry map from the returned
     * request id to the recipients read from the "to" keys.
     */
    public void presentRequestDialog(Context context, Bundle parameters,
                                     final SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener)
                                                                                                               throws InvalidParameterException {
        if (listener == null) {
            Log.w(TAG, "presentRequestDialog: listener not available- no callbacks will be made");
        }

        if (!hasValidSession()) {
            throw new InvalidParameterException("Need the user to log in before they can post to wall");
        }

        if (context == null) {
            throw new InvalidParameterException("Need a context to display a feed request dialog");
        }

        if (!parameters.containsKey(KEY_MESSAGE)) {
            throw new InvalidParameterException("Need a 'Message' value to send a request");
        }

        /* Prepare the actual complete listener */
        final BaseDialogListener dialogListener =
                new BaseDialogListener(SocialUtil.STATUS_ERROR, SocialUtil.STATUS_REQUEST_DIALOG_CANCELLED, listener) {
                    @Override
                    public void onComplete(Bundle values) {
                        Log.d(TAG,
                              "presentRequestDialog - Successfully completed sendRequestDialog request with keys: "
                                      + values.keySet() + " and values: " + values);
                        String requestid = values.getString("request");
                        // For a result {request=555, to[0]=11, to[1]=22} the reported map is
                        // {555=[11, 22]}, in keySet order.
                        ArrayList<Friend> snUids = getSnuidsFromDialogResponse(values);
                        HashMap<String, ArrayList<Friend>> response = new HashMap<String, ArrayList<Friend>>();
                        response.put(requestid, snUids);
                        if (listener != null) {
                            listener.onRequestComplete(response);
                        }
                    }
                };

        // Needed before the legacy dialog, which uses mFacebook, and harmless on the Session path.
        initializeFacebookHandleFromSession();

        if (usePreFB30SDKBehavior) {
	        /* Display dialog */
	        mFacebook.dialog(context, "apprequests", parameters, dialogListener);
		} else {
			
			WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(context,
	                mFBSession, parameters))
	                .setOnCompleteListener(new OnCompleteListener() {

						@Override
						public void onComplete(Bundle values, FacebookException error) {
							if (error != null) {
								Log.d(TAG, "presentRequestDialog - Unable to post feed due to FB error: ", error);
	                            if (listener != null) {
	                                listener.onError(SocialUtil.STATUS_FEED_DIALOG_FAILED, error.getMessage());
	                            }
							} else {
								String requestId = values.getString("request");
	                            Log.d(TAG, "presentRequestDialog - Successfully completed sendRequestDialog with requestId: " + requestId);
	                            Log.d(TAG,
	                                    "presentRequestDialog - Request sent to:  with keys: "
	                                            + values.keySet() + " and values: " + values);
	                            ArrayList<Friend> snUids = getSnuidsFromDialogResponse(values);
	                            
	                            HashMap<String, ArrayList<Friend>> response = new HashMap<String, ArrayList<Friend>>();
	                            response.put(requestId, snUids);
	                            if (listener != null) {
	                            	listener.onRequestComplete(response);
	                            }
							}
						}
	                	
	                }).build();
	                
			requestsDialog.show();
		}
        
    }

    /**
     * Loads the user's friends as Friend objects. On the legacy path a parse failure before the
     * list exists reports null, and a failure midway reports the friends read so far. On the
     * Session path a missing user list or a Graph error goes to onError.
     */
    public void getFriends(final SocialResponseListener<ArrayList<Friend>> listener) {
        Bundle params = new Bundle();
        params.putString(FIELDS, "name,picture");
        if (usePreFB30SDKBehavior) {
	        AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
	        asyncRunner.request("me/friends", params,
	                            new BaseRequestListener(SocialUtil.STATUS_GET_FRIENDS_FAILED, listener) {
	                                @Override
	                                public void onComplete(String response, Object state) {
	                                    // process the response here: executed in background
	                                    // thread
	                                    ArrayList<Friend> friendList = null;
	                                    try {
	                                        JSONArray data = (new JSONObject(response)).getJSONArray("data");
	                                        int l = data.length();
	                                        friendList = new ArrayList<Friend>(l);
	                                        for (int i = 0; i < l; i++) {
	                                            JSONObject friendObj = data.getJSONObject(i);
	                                            // Ids are read as numbers and turned back into
	                                            // strings, so a non-numeric id raises JSONException.
	                                            friendList.add(new Friend(null, Long.toString(friendObj.getLong(ID)),
	                                                                      friendObj.getString("name"), friendObj));
	                                        }
	                                        Log.d(TAG, "response: " + (new JSONObject(response)).toString(2));
	                                    } catch (JSONException e) {
	                                        Log.e(TAG, "JsonException occured", e);
	                                    }
	                                    listener.onRequestComplete(friendList);
	                                }
	                            });
		} else {
			Request request = Request.newMyFriendsRequest(mFBSession, new Request.GraphUserListCallback() {
			    // callback after Graph API response with the friend list
			    @Override
			    public void onCompleted(List<GraphUser> users, Response response) {
			        // A null user list is reported with STATUS_LOGIN_GET_USER_INFO_FAILED, while
			        // an error attached to the response uses STATUS_ERROR.
			        if (users != null) {
			        	FacebookRequestError error = response.getError();
			        	if (error == null) {
			        		ListIterator<GraphUser> usersIterator = users.listIterator();
			        		ArrayList<Friend> friendList = new ArrayList<Friend>(users.size());
			        		
			        		while (usersIterator.hasNext()) {
			        			GraphUser userObj = usersIterator.next();					                        	
			        			friendList.add(new Friend(null, userObj.getId(), userObj.getName(), null));
			        		}
			                
			                Log.d(TAG, "response: " + (response).toString());
			                listener.onRequestComplete(friendList);
			        	} else {
			        		Log.e(TAG, "getFriends - Unable to fetch friends due to FB error: " + error.getErrorMessage());
			        		listener.onError(SocialUtil.STATUS_ERROR, error.getErrorMessage());
			        	}
			        } else {
                        Log.e(TAG, "Unable to fetch user friends from FB");
                        listener.onError(SocialUtil.STATUS_LOGIN_GET_USER_INFO_FAILED, "Unable to get user friends from FB");
			        }
			    }
			});
			Request.executeBatchAsync(request); 
		}
    }

    /**
     * Runs one of the two FQL queries through the fql.query method, with appFriends choosing app
     * users or non-app users. An empty result differs by path: the legacy path reports an empty
     * list, or null for an empty response body, while the Session path reports
     * STATUS_LOGIN_GET_USER_INFO_FAILED.
     */
    public void getAppFriends(boolean appFriends, final SocialResponseListener<ArrayList<Friend>> listener) {
        Bundle params = new Bundle();
        params.putString("method", "fql.query");
        if (appFriends) {
            params.putString(QUERY, APP_USING_FQL);
        } else {
            params.putString(QUERY, NON_APP_USER_FQL);
        }
        if (usePreFB30SDKBehavior) {
	        AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
	        asyncRunner.request(null, params,
	                            new BaseRequestListener(SocialUtil.STATUS_GET_APP_USING_FRIENDS_FAILED, listener) {
	                                @Override
	                                public void onComplete(String response, Object state) {
	                                    // process the response here: executed in background
	                                    // thread
	                                    ArrayList<Friend> friendList = null;
	                                    Log.d(TAG, " response: " + response);
	                                    if (!TextUtils.isEmpty(response)) {
	                                        try {
	                                            // The legacy response body is parsed as a bare JSON
	                                            // array of rows holding uid and name.
	                                            JSONArray data = new JSONArray(response);
	                                            int l = data.length();
	                                            friendList = new ArrayList<Friend>(l);
	                                            for (int i = 0; i < l; i++) {
	                                                JSONObject friendObj = data.getJSONObject(i);
	                                                friendList.add(new Friend(null, Long.toString(friendObj.getLong("uid")),
	                                                                          friendObj.getString("name"), friendObj));
	                                            }
	                                        } catch (JSONException e) {
	                                            Log.e(TAG, "JsonException occured", e);
	                                        }
	                                    }
	                                    listener.onRequestComplete(friendList);
	                                }
	                            });
		} else {
			Request request = new Request(mFBSession, "fql.query", params , HttpMethod.GET, new Request.Callback() {

				@Override
				public void onCompleted(Response response) {
					FacebookRequestError error = response.getError();
					if (error != null) {
		        		Log.e(TAG, "getAppFriends - Unable to fetch friends due to FB error: " + error.getErrorMessage());
		        		listener.onError(SocialUtil.STATUS_ERROR, error.getErrorMessage());
					} else {
	                    // Rows are read as GraphUser objects, and uid is fetched as a raw property
	                    // and turned into a string with String.valueOf.
	                    GraphObjectList<GraphUser> users = response.getGraphObjectListAs(GraphUser.class);
                        Log.d(TAG, " response: " + response);
                        if (users != null && !users.isEmpty()) {
                            ListIterator<GraphUser> usersIterator = users.listIterator();
                            ArrayList<Friend> friendList = new ArrayList<Friend>(users.size());

                            while (usersIterator.hasNext()) {
                                GraphUser userObj = usersIterator.next();
                                friendList.add(new Friend(null, String.valueOf(userObj.getProperty("uid")), userObj.getName(), null));
                            }

                            Log.d(TAG, "getAppFriends - response: " + (response).toString());
                            listener.onRequestComplete(friendList);
                        } else {
                            Log.e(TAG, "getAppFriends - Unable to fetch App using friends from FB");
                            listener.onError(SocialUtil.STATUS_LOGIN_GET_USER_INFO_FAILED, "Unable to get App using friends from FB");
                        }
					}
				}
				
			});
			
			Request.executeBatchAsync(request);
		}
    }

    /**
     * Under SharedPreferences, a null token removes the entry, so getAccessToken then returns its
     * null default. An expiry of 0 matches the getter's default for "not stored".
     */
    private void setAccessTokenAndExp(String token, long expires) {
        Editor edit = mPrefs.edit();
        edit.putString("access_token", token);
        edit.putLong("expires", expires);
        SharedPreferencesCompat.apply(edit);
    }

    /**
     * Stored under "id", the same key that getUserId reads.
     */
    private void setUserId(String userId) {
        Editor edit = mPrefs.edit();
        edit.putString(ID, userId);
        SharedPreferencesCompat.apply(edit);
    }

    private void setUserName(String userName) {
        Editor edit = mPrefs.edit();
        edit.putString(USER_NAME, userName);
        SharedPreferencesCompat.apply(edit);
    }

    /**
     * These getters read only preferences, so they return the last stored values even when no
     * session is open.
     */
    public String getAccessToken() {
        return mPrefs.getString("access_token", null);
    }

    public long getAccessTokenExpTime() {
        return mPrefs.getLong("expires", 0);
    }

    public String getUserId() {
        return mPrefs.getString(ID, null);
    }

    public String getUserName() {
        return mPrefs.getString(USER_NAME, null);
    }

    /**
     * Does not request actual validity of session from Facebook
     */
    public boolean hasValidSession() {
    	if (usePreFB30SDKBehavior) {
        	return mFacebook.isSessionValid();	
		} else {
			return (mFBSession != null && mFBSession.isOpened());
		}
    }

    /**
     * Reports every transport or API failure to the listener under the single error code given at
     * construction; subclasses supply onComplete. Because mListener is called directly, it must
     * not be null.
     */
    abstract class BaseRequestListener implements RequestListener {

        int mErrorCode;
        SocialResponseListener<?> mListener;

        BaseRequestListener(int errorCode, SocialResponseListener<?> listener) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        @Override
        public void onIOException(IOException e, Object state) {
            Log.e(TAG, "IOException", e);
            mListener.onError(mErrorCode, e.getMessage());
        }

        @Override
        public void onFileNotFoundException(FileNotFoundException e, Object state) {
            Log.e(TAG, "FileNotFoundException", e);
            mListener.onError(mErrorCode, e.getMessage());
        }

        @Override
        public void onMalformedURLException(MalformedURLException e, Object state) {
            Log.e(TAG, "MalformedURLException", e);
            mListener.onError(mErrorCode, e.getMessage());
        }

        @Override
        public void onFacebookError(FacebookError e, Object state) {
            Log.e(TAG, "FacebookError", e);
            mListener.onError(mErrorCode, e.getMessage());
        }
    }

    /**
     * Splits dialog outcomes into failures, reported with the fail code and the error message, and
     * cancellation, reported with the cancel code and a null message; subclasses supply
     * onComplete.
     */
    abstract class BaseDialogListener implements DialogListener {
        int mErrorFailCode;
        int mErrorCancelCode;
        SocialResponseListener<?> mListener;

        BaseDialogListener(int errorFailCode, int errorCancelcode, SocialResponseListener<?> listener) {
            mErrorFailCode = errorFailCode;
            mErrorCancelCode = errorCancelcode;
            mListener = listener;
        }

        @Override
        public void onFacebookError(FacebookError error) {
            Log.e(TAG, "onFacebookError", error);
            mListener.onError(mErrorFailCode,
                              error.getMessage());
        }

        @Override
        public void onError(DialogError e) {
            Log.e(TAG, "onFacebookError", e);
            mListener.onError(mErrorFailCode, e.getMessage());
        }

        @Override
        public void onCancel() {
            Log.d(TAG, "onCancel");
            mListener.onError(mErrorCancelCode, null);
        }
    }

    /**
     * Keeps the legacy handle tied to the current session: it is created once from the session's
     * app id and given the session on every call. Does nothing while mFBSession is null.
     */
    private void initializeFacebookHandleFromSession() {
        if (mFBSession!= null) {
		    if (mFacebook == null) {
		    	mFacebook = new Facebook(mFBSession.getApplicationId());
		    }
			mFacebook.setSession(mFBSession);
		}
    }

    /**
     * Collects every result entry whose key starts with "to", such as to[0] and to[1], and wraps
     * each value in a Friend. Order follows the Bundle's key set.
     */
    private ArrayList<Friend> getSnuidsFromDialogResponse(Bundle values) {
        Set<String> keys = values.keySet();
        ArrayList<Friend> toList = new ArrayList<Friend>();
        for (String key : keys) {
            Log.d(TAG, "Key: " + key);
            if (key.startsWith(KEY_TO)) {
                Log.e(TAG,values.getString(key));
                toList.add(new Friend(null, values.getString(key)));
            }
        }
        return toList;
    }
    
    /**
     * Registered both when the session is opened and in authorizeCallback, so every state change
     * reaches onSessionStateChange.
     */
    private class SessionStatusCallback implements Session.StatusCallback {

        // callback when session changes state
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    }

    /**
     * Opened states with a token and an expiry persist them and, if a login listener exists, fetch
     * the profile; a token refresh therefore reports to mLoginListener again. Other states call
     * mLoginListener.onError only when an exception is given, and states without one are ignored.
     */
    private void onSessionStateChange(Session fbSession, SessionState state, Exception exception) {
        if (state.isOpened()) {
        	String token = fbSession.getAccessToken();
        	Date expires = fbSession.getExpirationDate();
        	
            if (token != null && expires != null) {
                // Session expiry is a Date and is stored in milliseconds, the same unit the legacy
                // path uses.
                setAccessTokenAndExp(token, expires.getTime());
                Log.d(
                      TAG,
                      "Login successful - expires in: "
                              + (expires.getTime() - System.currentTimeMillis())
                              + " milliseconds \n Requesting for userdata now.");
                
                if (mLoginListener != null){
                	getUserInfo(mLoginListener);
                }
            }
        } else if (mLoginListener != null) {
        	if (exception != null) {
                mLoginListener.onError(SocialUtil.STATUS_LOGIN_FAILED, exception.getMessage());
                // Dropping the failed session makes the next login restore or build a fresh one.
                // Errors reported here carry the login-failed status.
                mFBSession = null;
        	}
        }

        /* Publish the pending feed once the reauthorized token has arrived */
        if (pendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
        	// The flag is cleared before publishing, so a later token update does not post the
        	// same feed again.
        	pendingPublishReauthorization = false;
        	publishFeedImpl();
        }        
    }

    /**
     * Publish feed helper
     */
    private void publishFeedImpl() {
        if ( mFeedParameters == null || mFeedListener == null ) {
            Log.e(TAG, "publishFeedImpl - Missing mandatory feed post parameters and/or feed listener");
            mFeedListener = null;
            mFeedParameters = null;
            return;
        }

        Request.Callback callback= new Request.Callback() {
            public void onCompleted(Response response) {
                FacebookRequestError error = response.getError();
                if (error != null) {
                    // The Facebook error code, rather than a SocialUtil status, is passed to the
                    // listener as the status.
                    mFeedListener.onError(error.getErrorCode(), error.getErrorMessage());
                } else {
                    JSONObject innerJSONObject = response.getGraphObject().getInnerJSONObject();
                    String postId = null;
                    try {
                    	// The new post's id is read from the response's "id" field; on success it
                    	// is only logged.
                    	postId = innerJSONObject.getString(ID);
                    } catch (JSONException e) {
                        Log.e(TAG, "JSON error "+ e.getMessage());
                        mFeedListener.onError(SocialUtil.STATUS_ERROR, "Unable to parse Feeed post response");
                        mFeedListener = null;
                        mFeedParameters = null;
                        pendingPublishReauthorization = false;
                        return;
                    }
                    Log.e(TAG, "presentFeedDialog postId is " + postId);
                }

                mFeedListener = null;
                mFeedParameters = null;
                pendingPublishReauthorization = false;
            }
        };
        
        // The default target is the user's own feed; a "to" value of 12345 gives "12345/feed"
        // instead.
        String fbFeedURL = "me/feed";
        
        String toFriend = mFeedParameters.getString(KEY_TO);
        if (mFeedParameters.getString(KEY_TO) != null) {
        	fbFeedURL = new StringBuilder(toFriend).append("/feed").toString();
        }
      
        Request request = new Request(mFBSession, fbFeedURL, mFeedParameters, HttpMethod.POST, callback);
        // The request is sent in the background by the task, and the response reaches the callback
        // above.
        RequestAsyncTask task = new RequestAsyncTask(request);
        task.execute();
    }
}
