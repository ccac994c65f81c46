/*
 * One shared instance keeps three JSON maps per network in private preferences, each stored as
 * text under a key made of its kind and the network, such as "requests_" followed by the network's
 * string form. Each change reads the whole map, edits it and writes it back, and the methods are
 * synchronized so two changes cannot lose each other's edits. Whether a request is recent is
 * judged from its stored send time, with a day as the default window.
 */
package com.meldelix.sdk.misocial;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MiSocial's local data per network, kept in preferences: the friends fetched (by network user
 * id), the neighbors added, and the friends sent a request with the time it was sent.
 */
class Cache {
    private static final String TAG = Cache.class.getSimpleName();
    /** How long a sent request counts as recent by default: a day. */
    static final long RECENT_REQUEST_TTL = 24L * 60 * 60 * 1000;
    private static final String PREFERENCES = "misocial_cache";
    private static Cache sInstance;

    private final SharedPreferences mPrefs;

    private Cache(Context context) {
        mPrefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    static synchronized Cache getSharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Cache(context.getApplicationContext());
        }
        return sInstance;
    }

    synchronized void storeFriendData(SNID snid, ArrayList<Friend> friends) {
        JSONObject stored = read(snid, "friends");
        try {
            for (Friend f : friends) {
                // An entry for the same network user id is replaced, and friends already stored
                // but absent from this list are kept.
                stored.put(f.mSNUID, new JSONObject().put("zid", f.mZid).put("name", f.mName));
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        write(snid, "friends", stored);
    }

    synchronized void addNeighbors(SNID snid, ArrayList<String> zids) {
        JSONObject neighbors = read(snid, "neighbors");
        try {
            for (String zid : zids) {
                // Adding a neighbor twice only sets its key again.
                neighbors.put(zid, true);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        write(snid, "neighbors", neighbors);
    }

    synchronized void removeNeighbors(SNID snid, ArrayList<String> zids) {
        JSONObject neighbors = read(snid, "neighbors");
        for (String zid : zids) {
            neighbors.remove(zid);
        }
        write(snid, "neighbors", neighbors);
    }

    /** Notes the time of now for each friend a request was sent to. */
    synchronized void storeRequestedFriends(SNID snid, HashMap<String, ArrayList<Friend>> requests) {
        JSONObject requested = read(snid, "requests");
        try {
            for (ArrayList<Friend> friends : requests.values()) {
                for (Friend f : friends) {
                    // Friends are keyed by network user id alone, so one who appears in several
                    // lists gets a single entry.
                    requested.put(f.mSNUID, System.currentTimeMillis());
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        write(snid, "requests", requested);
    }

    ArrayList<Friend> recentRequestedFriendsForNetwork(SNID snid) {
        return recentRequestedFriendsForNetwork(snid, RECENT_REQUEST_TTL);
    }

    /** The friends sent a request within ttl ms, with what is known of them. */
    synchronized ArrayList<Friend> recentRequestedFriendsForNetwork(SNID snid, long ttl) {
        JSONObject requested = read(snid, "requests");
        JSONObject friends = read(snid, "friends");
        ArrayList<Friend> recent = new ArrayList<Friend>();
        for (Iterator<String> it = requested.keys(); it.hasNext(); ) {
            String snuid = it.next();
            // With the default window, a request sent 25 hours ago is left out and one sent 23
            // hours ago is kept; a request exactly ttl old still counts.
            if (System.currentTimeMillis() - requested.optLong(snuid) <= ttl) {
                JSONObject known = friends.optJSONObject(snuid);
                // A friend never stored in the friends map still appears, with null zid and name.
                recent.add(new Friend(known == null ? null : known.optString("zid", null), snuid,
                        known == null ? null : known.optString("name", null), null));
            }
        }
        return recent;
    }

    /** When the last request to the friend was sent, 0 for never. */
    synchronized long lastRequestTimeForFriend(SNID snid, String snuid) {
        return read(snid, "requests").optLong(snuid, 0);
    }

    private JSONObject read(SNID snid, String what) {
        try {
            // A missing key reads as an empty map, and stored text that is not valid JSON is
            // treated as empty, so the next write replaces it.
            return new JSONObject(mPrefs.getString(key(snid, what), "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private void write(SNID snid, String what, JSONObject value) {
        // commit writes synchronously, so the change is on disk when the method returns.
        mPrefs.edit().putString(key(snid, what), value.toString()).commit();
    }

    private static String key(SNID snid, String what) {
        return what + "_" + snid;
    }
}
