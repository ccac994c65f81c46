/*
 * Collects the shared constants and helpers for social-network calls: key names, numeric status
 * codes, the SNID enum that maps networks to their id strings, a generic success/error listener
 * interface, and a converter from friends to a JSON array of their zids. SNID.getSNID turns an
 * incoming id string back into an enum constant, and getZidsArray prepares friend ids for JSON
 * use.
 */
package com.meldelix.core.util;

import java.util.ArrayList;

import org.json.JSONArray;

public class SocialUtil {
	public final static String ZID = "zid";
	public final static String SNUID = "snUid";
	public final static String SN_ID = "snid"; //String: "1" FB, "18" Meldelix, "22" GWF, "24" Anon
	public final static String APP_ID = "app_id";
	public final static String APP_SECRET = "app_secret";
	public final static String ACCESS_TOKEN = "access_token";
	public final static String EXPIRES = "expires";
	
	/**
	 * The status codes run consecutively from 400 through 429, one per failure or outcome kind, so
	 * each value identifies exactly one constant.
	 */
	public static final int STATUS_NOT_REGISTERED = 400;
	public static final int STATUS_UNSUPPORTED_NETWORK = 401;
	public static final int STATUS_SESSION_NOT_ACTIVE = 402;
	public static final int STATUS_MISSING_INPUT = 403;
	public static final int STATUS_LOGIN_CANCELLED = 404;
	public static final int STATUS_LOGIN_FAILED = 405;
	public static final int STATUS_LOGIN_SESSION_INVALID = 406;
	public static final int STATUS_LOGIN_GET_USER_INFO_FAILED = 407;
	public static final int STATUS_LOGIN_TOKEN_EXTENDED = 408;
	public static final int STATUS_LOGOUT_FAILED = 409;
	public static final int STATUS_USER_NOT_LOGGED_IN = 410;
	public static final int STATUS_GET_FRIENDS_FAILED = 411;
	public static final int STATUS_ADD_FRIENDS_FAILED = 412;
	public static final int STATUS_GET_APP_USING_FRIENDS_FAILED = 413;
	public static final int STATUS_GET_NON_APP_USING_FRIENDS_FAILED = 414;
	public static final int STATUS_ADD_NEIGHBORS_FAILED = 415;
	public static final int STATUS_GET_NEIGHBORS_FAILED = 416;
	public static final int STATUS_REMOVE_NEIGHBORS_FAILED = 417;
	public static final int STATUS_SEND_REQUEST_FAILED = 418;
	public static final int STATUS_PUBLISH_FEED_FAILED = 419;
	public static final int STATUS_USER_MAPPING_FAILED = 420;
	public static final int STATUS_DAPI_CALL_FAILED = 421;
	public static final int STATUS_DAPI_RESPONSE_FORMAT_ERROR = 422;
	public static final int STATUS_INVALID_DAPI_CALL = 423;
	public static final int STATUS_AUTH_SESSION_NOT_SET = 424;
	public static final int STATUS_FEED_DIALOG_FAILED = 425;
	public static final int STATUS_FEED_DIALOG_CANCELLED = 426;
	public static final int STATUS_REQUEST_DIALOG_FAILED = 427;
	public static final int STATUS_REQUEST_DIALOG_CANCELLED = 428;
	public static final int STATUS_ERROR = 429;
	
	    /**
	     * An enumeration of constants for valid SNID values.
	     **/
	public static enum SNID {
		/**
		 * Each constant overrides toString to return its numeric id string, so Meldelix.toString()
		 * is "18" while name() still gives "Meldelix"; getSNID depends on these toString values.
		 */
		Facebook { public String toString() {return "1";} },
		Meldelix { public String toString() { return "18"; } },
		GamesWithFriends { public String toString() { return "22"; } },
		Anonymous { public String toString() { return "24"; } },
		MeldelixWFN { public String toString() { return "104"; } };
		
		/**
	     * Returns the matching snid.
	     * @param snid The snid String
	     * @return The SNID enumeration, or null if unrecognized.
	     */
	    public static SNID getSNID(String snid)
	    {
	        // Tests snid against each constant's string in turn. Calling equals on the constant's
	        // string means a null snid yields null rather than throwing. For example, "22" returns
	        // GamesWithFriends, while "99" or null matches nothing and returns null.
	        return (Facebook.toString().equals(snid))?Facebook:
	        		(Meldelix.toString().equals(snid))?Meldelix:(MeldelixWFN.toString().equals(snid))?MeldelixWFN:
	        			(Anonymous.toString().equals(snid))?Anonymous:
	        						(GamesWithFriends.toString().equals(snid))?GamesWithFriends:null;
	    }
	};
    
    /**
     * The interface for a SocialResponseListener.
     * Clients implementing this must conform to it.
     *
     * @param <ResponseType> The return type this listener gets for its callback.
     */
    public interface SocialResponseListener<ResponseType>{
        void onRequestComplete(ResponseType response);
        void onError(int errorCode, String message);
    }
    
    /**
     * Returns null rather than an empty array when friends is null or empty, so callers must check
     * for null before use.
     */
    public static JSONArray getZidsArray(ArrayList<Friend> friends){
    	JSONArray rval = null;
    	
    	if(friends != null && friends.size() != 0){
    		rval = new JSONArray();
    		// Adds each friend's mZid in list order and keeps duplicates, so the array length
    		// always equals the list size.
    		for ( Friend f : friends){
    			rval.put(f.mZid);
    		}
    	}
    	return rval;
    }
}
