package com.meldelix.core.usersession;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.Map;
import java.util.TreeMap;

public class UserSessionManager {
    private static final String TAG = UserSessionManager.class.getSimpleName();
    private static final String PERFERENCES_FILE_NAME = "sessions_pref";

    private final Map<String, UserSession> mSessions;

    private final Context mContext;

    private static UserSessionManager mUserSessionManager;

    private UserSessionManager(Context context) {
        mContext = context;
        mSessions = new TreeMap<String, UserSession>();
        restore();
    }

    public synchronized static UserSessionManager getInstance(Context context) {
        if (mUserSessionManager == null) {
            mUserSessionManager = new UserSessionManager(context);
        }
        return mUserSessionManager;
    }

    public synchronized static UserSessionManager getInitializedInstance() {
        return mUserSessionManager;
    }

    /**
     * Add session object to session manager. Sessions are serialized with the SNID as key
     * @param snId
     * @param session
     * @return true for success, false otherwise
     */
    public boolean addSession(SocialUtil.SNID snId, UserSession session) {
        boolean succeeded = save(snId, session);
        mSessions.put(snId.toString(), session);
        return succeeded;
    }

    /**
     * Deletes session from persistent storage and map
     * @param snId
     * @return true if the removal from persistent storage was committed
     */
    public boolean deleteSession(SocialUtil.SNID snId) {
        boolean succeeded = delete(snId);
        mSessions.remove(snId.toString());
        return succeeded;
    }

    /**
     * get the configuration for the snid. Returns null if snid
     * doesn't exist
     * @param snid
     * @return null or UserSession with corresponding snid
     */
    public UserSession getSession(SocialUtil.SNID snid) {
        return mSessions.get(snid.toString());
    }

    /**
     * check to see if a session for the specified SNID exists.
     * @param snid
     * @return true if a session exists, false otherwise
     */
    public boolean hasSession(SocialUtil.SNID snid) {
        UserSession sessionConfig = mSessions.get(snid.toString());
        return (sessionConfig != null);
    }

    private boolean save(SocialUtil.SNID snId, UserSession session) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PERFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(snId.toString(), session.serialize());
        return editor.commit();
    }

    private boolean delete(SocialUtil.SNID snId) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PERFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.remove(snId.toString());
        return editor.commit();
    }

    private void restore() {
        SharedPreferences pref = mContext.getSharedPreferences(PERFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        Map<String, ?> prefMap = pref.getAll();
        for (String snidString : prefMap.keySet()) {
            UserSession userSession = null;
            switch (SocialUtil.SNID.getSNID(snidString)) {
                case Facebook:
                    userSession = new FacebookUserSession((String) prefMap.get(snidString));
                    break;
                case Anonymous:
                    userSession = new AnonUserSession((String) prefMap.get(snidString));
                    break;
                case MeldelixWFN:
                    userSession = new MeldelixWFNSession((String) prefMap.get(snidString));
                    break;
                default:
                    userSession = null;
                    Log.e(TAG, "Couldn't restore session from disk for snid: " + snidString);
            }
            // A session whose stored text could not be read whole has no token and is not restored.
            if (userSession != null && userSession.mToken != null) {
                mSessions.put(snidString, userSession);
            }
        }
    }

    // returns the serialized form of the stored session for the snid, or null if there is none
    private static String getSessionNative(Context context, SocialUtil.SNID snid) {
        UserSession dapiUserSession = UserSessionManager.getInstance(context).getSession(snid);
        return dapiUserSession == null ? null : dapiUserSession.serialize();
    }
}
