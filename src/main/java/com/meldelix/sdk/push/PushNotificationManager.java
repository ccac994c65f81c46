/*
 * Keeps one process-wide push state behind the single INSTANCE. init captures the application
 * context, social network ID, unique ID and user session, and the manager becomes usable only when
 * a session is found. Registration obtains a C2DM registration ID. registerToken then sends that
 * ID to the server through the shared PushNotification client and caches the accepted ID in shared
 * preferences, so the same ID is not sent twice. Incoming events arrive through the public did*
 * methods, which forward to the stored listeners or queue messages until a notification listener
 * is set. The server calls pass the client's result or error straight to the caller's listener,
 * and they do nothing at all before a successful init.
 */
package com.meldelix.sdk.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.meldelix.api.PushNotification;
import com.meldelix.api.PushNotification.FilterType;
import com.meldelix.api.PushNotification.GroupType;
import com.meldelix.api.PushNotification.PushNotificationResponseListener;
import com.meldelix.api.PushNotificationPermissions;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.sdk.push.c2dm.C2DMRegistration;
import com.meldelix.sdk.push.c2dm.C2DMService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Entry point for all application push notifications interaction. 
 */
public enum PushNotificationManager {

    // @formatter:off   // Remove formatting since this is easier to read
    
    INSTANCE;
    
    /**
     * Log tag used for every message this manager writes.
     */
    public static final String TAG = PushNotificationManager.class.getSimpleName();

    // SharedPreference constants
    private final String PREFERENCE = "com.meldelix.sdk.push";
    /**
     * Key for the last registration ID the server accepted; registerToken compares new IDs against
     * it to decide whether a send is needed.
     */
    private final String PREF_KEY_SAVED_TOKEN = "smac_c2dm_reg_id";
    
    // Application context
    private Context mContext;
    
    // Meldelix API object
    private PushNotification mClient = null;
    
    // Is this manager initialized with valid values? (non-null)
    private boolean mIsInitialized = false;
    
    // Registration response listener
    private PushResponseListener<String> mRegisterResponseListener;
    /**
     * Receives incoming messages; while it is null, didReceiveMessage holds them in
     * mQueuedNotifications instead.
     */
    private PushNotificationListener mNotificationListener;
    /**
     * Told which notification the user selected, through didSelectNotification;
     * registerSelectedListener sets it only once initialized, and each init clears it.
     */
    private PushSelectedListener mSelectedListener;
    /**
     * Messages received while no notification listener is set, kept in arrival order; both adding
     * and draining lock on this list itself.
     */
    private final ArrayList<PushNotificationMessage> mQueuedNotifications = new ArrayList<PushNotificationMessage>();
    
    // Data needed for multiple requests during the lifetime of this class
    private SNID mSnid;
    /**
     * Caller-supplied identifier sent with every addToContactList call; init rejects null.
     */
    private String mUniqueId;
    /**
     * Session found for mSnid during init; its presence is what marks the manager initialized, and
     * getGamePermission reads its mAppId.
     */
    private UserSession mUserSession;
    /**
     * Null after init until registerForPushNotifications receives a sender ID without '@'. When
     * set, it goes to addToContactList and makes outgoing bodies carry a gcm transport.
     */
    private String mSenderId;
    /**
     * Sandbox choice of the latest sendNotification, read by convertToMessageBody while it builds
     * that send's body.
     */
    private boolean mUseSandbox;
    
    /*
     *  (non-Javadoc)
     * Store the context and create a client object.
     * @see com.meldelix.sdk.push.PushNotificationManager#init(android.content.Context, com.meldelix.core.util.SocialUtil.SNID, java.lang.String, java.lang.String)
     */
    @Deprecated
    public void init(Context context, SNID snid, String uniqueId, String senderId) {
        
        // A null context or uniqueId throws before any field is changed, so a failed call leaves
        // the earlier state intact.
        if(context == null || uniqueId == null) {
            throw new IllegalArgumentException("context and uniqueId cannot be null");
        }
        
        // Keeping the application context rather than the caller's avoids tying this singleton to
        // an activity's lifetime.
        mContext = context.getApplicationContext();
        mSnid = snid;
        mUniqueId = uniqueId;
        
        // Reset state for this instance...
        mRegisterResponseListener = null;
        // Registration and selection listeners, queued messages and the sender ID are all dropped,
        // so each init starts a fresh registration flow.
        mSelectedListener = null;
        mQueuedNotifications.clear();
        mSenderId = null;
        // The session lookup decides everything below: with no session for this SNID, the client
        // is not touched and the flag is not set here.
        mUserSession = UserSessionManager.getInstance(mContext).getSession(mSnid);
        
        if(mUserSession != null) {
            
            // The shared client is created on the first successful init; later inits point the
            // existing client at the new network ID.
            if(mClient == null) {
                mClient = PushNotification.getSharedInstance(mContext, snid);
            } else {
                mClient.setSocialNetworkId(snid);
            }
            
            mIsInitialized = true;
        }
    }
    
    /**
     * Delegates to the four-argument init with no sender ID.
     */
    public void init(Context context, SNID snid, String uniqueId) {
        this.init(context, snid, uniqueId, null);
    }
    
    /*
     *  (non-Javadoc)
     * @see com.meldelix.sdk.push.PushNotificationManager#getSnid()
     */
    public SNID getSnid() {
        
        // Only logs when uninitialized; the stored SNID, which may be null, is still returned.
        if(!mIsInitialized) {
            Log.e(TAG, "Cannot return SNID, push manager is uninitialized");
        }
        
        return mSnid;
    }

    /*
     *  (non-Javadoc)
     * @see com.meldelix.sdk.push.PushNotificationManager#registerForPushNotifications(java.lang.String, boolean, com.meldelix.sdk.push.PushResponseListener)
     */
    public void registerForPushNotifications(String senderId, boolean resetRegistration, PushResponseListener<String> registerListener) {

        // An empty sender ID is logged and stops the call.
        if (TextUtils.isEmpty(senderId)) {
            Log.e(TAG, "register: C2DM sender ID must be specified");
            return;
        }
        
        // Uninitialized calls return without doing anything, and registerListener is never called.
        if(mIsInitialized) {

            // Only sender IDs that are not e-mail addresses are kept
            if(!senderId.contains("@")) {
                Log.d(TAG, "Sender ID is not an email");
                // Used later by addToContactList and convertToMessageBody. An ID containing '@'
                // leaves mSenderId null, as init set it, but the C2DM registration below still
                // uses that full ID.
                mSenderId = senderId;
            }
            
            // Stored so that didRegisterForPushNotifications and didReceiveRegistrationError can
            // answer this caller, either right below or later.
            mRegisterResponseListener = registerListener;
            
            String registrationId = C2DMRegistration.getRegistrationId(mContext);
            // A new registration runs when the caller forces it or no ID is saved. Backoff is
            // reset first, then registration starts with the full senderId.
            if(resetRegistration || TextUtils.isEmpty(registrationId)) {
                C2DMRegistration.resetBackoff(mContext);
                C2DMRegistration.register(mContext, senderId);
            } else {
                Log.d(TAG, "Using previously saved C2DM registration ID: " + registrationId);
                // With a saved ID, the listener is answered synchronously, before this method
                // returns.
                this.didRegisterForPushNotifications(registrationId);
            }
        }
    }

    /*
     *  (non-Javadoc)
     * @see com.meldelix.sdk.push.PushNotificationManager#registerToken(boolean, com.meldelix.sdk.push.PushResponseListener)
     */
    public void registerToken(boolean resetRegistration, PushResponseListener<Boolean> listener) {
        // Uses the ID currently saved by C2DM registration and no package name.
        this.registerToken(null, C2DMRegistration.getRegistrationId(mContext), resetRegistration, listener);
    }
    
    /*
     *  (non-Javadoc)
     * @see com.meldelix.sdk.push.PushNotificationManager#registerToken(java.lang.String, boolean, com.meldelix.sdk.push.PushResponseListener)
     */
    public void registerToken(String registrationId, boolean resetRegistration, final PushResponseListener<Boolean> listener) {
        // Delegates with no package name, so setPackageName is not called on the client.
        this.registerToken(null, registrationId, resetRegistration, listener);
    }
    
    /*
     *  (non-Javadoc)
     * @see com.meldelix.sdk.push.PushNotificationManager#registerToken(java.lang.String, java.lang.String, boolean, com.meldelix.sdk.push.PushResponseListener)
     */
    public void registerToken(String packageName, String registrationId, boolean resetRegistration, final PushResponseListener<Boolean> listener) {

        // An empty ID is only logged; the call goes on to the checks below.
        if (TextUtils.isEmpty(registrationId)) {
            Log.e(TAG, "registerToken: registrationId must be specified");
        }
        
        if(mIsInitialized) {
            String savedToken = this.getSavedToken();
            
            // Skips the server when this exact ID was already accepted and no reset is requested.
            // Example: with 'abc' saved, a call with 'abc' and false gives onSuccess(true) and no
            // request; a call with true, or with 'abd', sends the ID again.
            if (!TextUtils.isEmpty(savedToken) && !resetRegistration && savedToken.equals(registrationId)) {
                
                Log.d(TAG, "Registration ID was previously sent to Meldelix");
                if(listener != null) {
                    listener.onSuccess(true);
                }
            } else {

                if(packageName != null) {
                    // Set on the shared client before the contact-list request is made.
                    mClient.setPackageName(packageName);
                }
                
                // Sends the registration ID with the unique ID and sender ID; the result comes
                // back through the anonymous listener below.
                mClient.addToContactList(registrationId, mUniqueId, mSenderId, new PushNotificationResponseListener<Boolean>() {

                    // pragma mark - PushNotificationResponseListener
                    
                    @Override
                    public void onSuccess(Boolean response) {
                        // Only a true reply saves the token, so after a false reply the next call
                        // sends the ID again.
                        if(response) {
                            PushNotificationManager.this.setSavedToken(registrationId);
                        }
                        
                        // The server's boolean is passed on as received, whether true or false.
                        if(listener != null) {
                            listener.onSuccess(response);
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        if(listener != null) {
                            listener.onError(errorMessage);
                        }
                    }
                    
                });
            }
        }
    }
    
    /**
     * Returns an empty string when uninitialized; otherwise, whatever ID C2DMRegistration has
     * saved.
     */
    public String getRegistrationId() {
        return mIsInitialized ? C2DMRegistration.getRegistrationId(mContext) : "";
    }
    
    
    /*
     *  (non-Javadoc)
     * @see com.meldelix.sdk.push.PushNotificationManager#registerNotificationListener(com.meldelix.sdk.push.PushNotificationListener)
     */
    public void registerNotificationListener(PushNotificationListener listener) {

        // Accepted even before init; passing null makes didReceiveMessage start queuing again.
        mNotificationListener = listener;
        
        // See if we have any queued notifications to handle
        if(mNotificationListener != null && !mQueuedNotifications.isEmpty()) {

            // Drained under the same lock that didReceiveMessage uses to add, and delivered in
            // arrival order. Example: with A and B queued, onMessage(A) runs, then onMessage(B),
            // and the list ends empty.
            synchronized(mQueuedNotifications) {
                Iterator<PushNotificationMessage> iter = mQueuedNotifications.iterator();
                PushNotificationMessage notification;
                
                // Iterate through the notifications and remove them once we have notified the client
                while(iter.hasNext()) {
                    notification = iter.next();

                    Log.d(TAG, "Notifying new listener of queued messages");
                    mNotificationListener.onMessage(notification);
                    
                    // Removed only after onMessage returns, so a listener that throws leaves that
                    // message and any later ones queued.
                    iter.remove();
                }
            }
        }
    }
    
    /*
     *  (non-Javadoc)
     * @see com.meldelix.sdk.push.PushNotificationManager#registerSelectedListener(com.meldelix.sdk.push.PushSelectedListener)
     */
    public void registerSelectedListener(PushSelectedListener listener) {
        // Ignored before init, and init clears it, so it must be set after init.
        if(mIsInitialized) {
            mSelectedListener = listener;
        }
    }
    
    /*
     *  (non-Javadoc)
     * @see com.meldelix.sdk.push.PushNotificationManager#sendNotification(boolean, java.lang.String, com.meldelix.core.util.SocialUtil.SNID, com.meldelix.sdk.push.PushNotificationMessage, com.meldelix.sdk.push.PushResponseListener)
     */
    public void sendNotification(boolean useSandbox, String zid, SNID snid, PushNotificationMessage message, final PushResponseListener<String> listener) {

        // Nothing happens when uninitialized, and the listener is never called.
        if(mIsInitialized) {

            // The sandbox flag is stored here and read by convertToMessageBody()
            //   when building the JSONObject body below.
            mUseSandbox = useSandbox;
            
            JSONObject messageBody = null;
            
            // If building the body fails, the error is reported to the listener, if any, and
            // nothing is sent.
            try {
                messageBody = convertToMessageBody(mSenderId, message);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                
                if(listener != null) {
                    listener.onError(e.getMessage());
                }
                return;
            }
    
            // The message type, already written into the body as eventType, is also passed to the
            // client as the send type, along with the target zid and snid.
            mClient.send(message.getMessageType(), zid, snid, messageBody, new PushNotificationResponseListener<String>() {
                
                // pragma mark - PushNotificationResponseListener
                
                public void onSuccess(String myResponse) {
    
                    // Passes on the client's reply unchanged; with a null listener, the reply is
                    // dropped.
                    if(listener != null) {
                        listener.onSuccess(myResponse);
                    }
                }
    
                public void onError(String errorMessage) {
                    if(listener != null) {
                        listener.onError(errorMessage);
                    }
                }
            });   
        }
    }
    
    /*
     *  (non-Javadoc)
     * @see com.meldelix.sdk.push.PushNotificationManager#getSubscribedMessageTypes(com.meldelix.sdk.push.PushResponseListener)
     */
    public void getSubscribedMessageTypes(final PushResponseListener<PushNotificationPermissions> listener) {

        if(mIsInitialized) {

            // Fetches the permission list and passes on the result or error unchanged.
            mClient.getPermissionList(new PushNotificationResponseListener<PushNotificationPermissions>() {
            
                // pragma mark - PushNotificationResponseListener
                
                public void onSuccess(PushNotificationPermissions myResults) {
    
                    if(listener != null) {
                        listener.onSuccess(myResults);
                    }
                }
    
                public void onError(String errorMessage) {
                    if(listener != null) {
                        listener.onError(errorMessage);
                    }
                }
            });
        }
    }
    
    /**
     * Same test as the inline mIsInitialized checks elsewhere, but logs when false; only
     * getGamePermission uses it.
     */
    private boolean isInitialized() {
        
        if(!mIsInitialized) {
            Log.e(TAG, "Request not possible, push manager is not initialized");
        }
        
        return mIsInitialized;
    }
    
    /*
     *  (non-Javadoc)
     * @see com.meldelix.sdk.push.PushNotificationManager#getGamePermission(int, com.meldelix.sdk.push.PushResponseListener)
     */
    public void getGamePermission(final int eventId, final PushResponseListener<Boolean> listener) {
        
        if(isInitialized()) {
            
            // @formatter:off   // Remove formatting since this is easier to read
            
            PushResponseListener<PushNotificationPermissions> pushResponseListener = new PushResponseListener<PushNotificationPermissions>() {
    
                // pragma mark - PushResponseListener
                
                public void onSuccess(PushNotificationPermissions myResults) {
        
                    // Looks up this app's event permissions using the session captured at init.
                    // Example: a map {5=true, 7=false} gives true for eventId 5, and false for 7
                    // or for an absent 9.
                    Map<Integer,Boolean> eventList = myResults.getSubscribedMessageTypesForGame(mUserSession.mAppId);
        
                    boolean result = false;
                    
                    // The key check comes first, so an absent event counts as false instead of
                    // unboxing a missing value.
                    if(eventList.keySet().contains(eventId) && eventList.get(eventId)) {
                        result = true;
                    }
                    
                    if(listener != null) {
                        listener.onSuccess(result);
                    }
                }
            
                // Errors from the permission fetch reach the caller unchanged.
                public void onError(String errorMessage) {
                    if(listener != null) {
                        listener.onError(errorMessage);
                    }
                }
            };
            
            // @formatter:on
    
            this.getSubscribedMessageTypes(pushResponseListener);
        }
    }
    
    /*
     *  (non-Javadoc)
     * @see com.meldelix.sdk.push.PushNotificationManager#setEventSubscription(int, boolean, com.meldelix.sdk.push.PushResponseListener)
     */
    public void setEventSubscription(int eventId, boolean finalPermission, final PushResponseListener<JSONObject> listener) {

        // Changes the subscription for one event type on the server and passes on the JSON reply.
        if(mIsInitialized) {
            
            // @formatter:off   // Remove formatting since this is easier to read
            
            mClient.setMessageLevelPermission(eventId, finalPermission, new PushNotificationResponseListener<JSONObject>() {
                
                // pragma mark - PushNotificationResponseListener
                
                public void onSuccess(JSONObject myResponse) {
        
                    if(listener != null) {
                        listener.onSuccess(myResponse);
                    }
                }
        
                public void onError(String errorMessage) {
                    if(listener != null) {
                        listener.onError(errorMessage);
                    }
                }
            });
            
            // @formatter:on
        }
    }
    
    /*
     *  (non-Javadoc)
     * @see com.meldelix.sdk.push.PushNotificationManager#setAppLevelPermission(com.meldelix.api.PushNotification.GroupType, boolean, com.meldelix.sdk.push.PushResponseListener)
     */
    public void setAppLevelPermission(GroupType groupType, boolean isRegistered, final PushResponseListener<Boolean> listener) {

        // Sets the permission for a whole group type and passes on the boolean reply.
        if(mIsInitialized) {
            
            // @formatter:off   // Remove formatting since this is easier to read
            
            mClient.setAppLevelPermission(groupType, isRegistered, new PushNotificationResponseListener<Boolean>() {
                
                // pragma mark - PushNotificationResponseListener
                
                public void onSuccess(Boolean myResponse) {
        
                    if(listener != null) {
                        listener.onSuccess(myResponse);
                    }
                }
        
                public void onError(String errorMessage) {
                    if(listener != null) {
                        listener.onError(errorMessage);
                    }
                }
            });
            
            // @formatter:on 
        }
    }
    
    public void removeFromContactList(String registrationId, FilterType filterType, final PushResponseListener<Boolean> listener) {

        // Asks the client to remove the registration ID under the given filter; does nothing when
        // uninitialized.
        if(mIsInitialized) {
                
            mClient.removeFromContactList(registrationId, filterType, new PushNotificationResponseListener<Boolean>() {
                
                // pragma mark - PushNotificationResponseListener
                
                @Override
                public void onSuccess(Boolean myResponse) {
        
                    if(listener != null) {
                        listener.onSuccess(myResponse);
                    }
                }
        
                @Override
                public void onError(String errorMessage) {
                    if(listener != null) {
                        listener.onError(errorMessage);
                    }
                }
            });
        }
    }

    /**
     * Get an intent, built by {@link C2DMService}, that reports a selected notification
     * carrying the given application data.
     * 
     * @return the {@link Intent} provided by {@link C2DMService}
     */
    public Intent getNotificationSelectedIntent(Context applContext, Object applicationData) {
        return C2DMService.getNotificationSelectedIntent(applContext, applicationData);
    }
    
    /**
     * Wraps a selected-notification intent, such as one from getNotificationSelectedIntent, in a
     * PendingIntent built by C2DMService.
     */
    public PendingIntent getNotificationSelectedPendingIntent(Context applContext, Intent selectedIntent) {
        return C2DMService.getNotificationSelectedPendingIntent(applContext, selectedIntent);
    }

    /*
     * ---------------------------------------------------------------------
     * Notification broadcast events
     * ---------------------------------------------------------------------
     */
    public void didRegisterForPushNotifications(String registrationId) {
        // Answers the listener stored by registerForPushNotifications. The listener stays stored
        // afterwards, so a later call reaches it again; with none stored, the ID is dropped here.
        if(mRegisterResponseListener != null) {
            mRegisterResponseListener.onSuccess(registrationId);
        }
    }
    
    public void didUnregister(Context applContext) {
        
    }
    
    public void didReceiveRegistrationError(Context applContext, String error) {
        // Error counterpart of didRegisterForPushNotifications, using the same stored listener.
        if(mRegisterResponseListener != null) {
            mRegisterResponseListener.onError(error);
        }
    }
    
    public void didReceiveMessage(Context applContext, PushNotificationMessage message) {
        
        // Checked outside the lock; messages that arrive with no listener are held for
        // registerNotificationListener.
        if(mNotificationListener == null) {
            
            // Save this message to be handled when the client sets a listener
            synchronized(mQueuedNotifications) {
                Log.d(TAG, "Queueing received notification for message type " + message.getMessageType());
                mQueuedNotifications.add(message);
            }
        } else {
            mNotificationListener.onMessage(message);
        }
    }
    
    /**
     * applicationData goes to the selected listener unchanged, and is dropped when no listener is
     * set.
     */
    public void didSelectNotification(String applicationData) {
        
        if(mSelectedListener != null) {
            mSelectedListener.onNotificationSelected(applicationData);
        }
    }
    
    /**
     * Stores Push Notifications token to shared preferences
     */
    private void setSavedToken(String registrationId) {

        // Before a successful init, nothing is written.
        if(mIsInitialized) {
            SharedPreferences settings = mContext.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            
            // Save in shared preferences
            editor.putString(PREF_KEY_SAVED_TOKEN, registrationId);
            // commit writes synchronously, so the token is stored before the listener hears of
            // success.
            editor.commit();
        }
    }

    /**
     * Retrieves Push Notifications token from shared preferences
     */
    private String getSavedToken() {
        
        // The empty default means no token is saved, which registerToken treats as needing a send.
        String returnValue = "";
        
        if(mIsInitialized) {
            SharedPreferences settings = mContext.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
            returnValue = settings.getString(PREF_KEY_SAVED_TOKEN, "");
        }
        
        return returnValue;
    }
    
    /**
     * Converts the given PushNotificationMessage into a JSON object.
     */
    private JSONObject convertToMessageBody(String senderId, PushNotificationMessage msg) throws Exception {

        // Example: message 'Hi', type 3, badge 0, expiry 0, no sound, vars or app data, sandbox
        // off and a sender ID set give {version:'1.0', eventType:3, android:{message:'Hi',
        // transport:'gcm', sandbox:'0', badgeCount:0}}.
        JSONObject message = new JSONObject();
        message.put("version", "1.0");
        
        if (msg.getTemplateVariables() != null) {
            message.put("vars", msg.getTemplateVariables());
        }
        
        message.put("eventType", msg.getMessageType());
        
        final JSONObject appData = msg.getAppData();
        JSONObject android = new JSONObject();
        
        if (msg.getMessage() != null) {
            android.put("message", msg.getMessage());
        }
        
        // A stored sender ID marks the message for gcm transport; without one, the key is left
        // out.
        if(!TextUtils.isEmpty(mSenderId)) {
            android.put("transport", "gcm");
            Log.d(TAG, "Added transport to the send message json");
        }
        
        // Sandbox flag for sent messages
        android.put("sandbox", (mUseSandbox ? "1" : "0"));
        
        if (msg.getSound() != null) {
            android.put("sound", msg.getSound());
        }

        // Android only - optional
        if(!TextUtils.isEmpty(msg.getCollapseKey())) {
            android.put("collapseKey", msg.getCollapseKey());
        }
        
        // badgeCount is always written, even when it is 0.
        android.put("badgeCount", msg.getBadgeCount());
        
        // Zero means no expiry, so the key is left out.
        if (msg.getExpiry() != 0) {
            android.put("expiry", msg.getExpiry());
        }
        
        // App data is left out when it is empty as well as when it is null.
        if (appData != null && appData.length() > 0) {
            android.put("appData", appData);
        }
        
        message.put("android", android);
        
        return message;
    }
    
}
