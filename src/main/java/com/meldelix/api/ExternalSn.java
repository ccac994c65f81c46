/*
 * Fetches one page of the player's friends on a network. The three public methods differ only in
 * the filter string they pass. friends sets the network on the shared client, then sends the call
 * with its arguments in a fixed order.
 */
package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.util.Friend;
import com.meldelix.core.util.SocialUtil;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The player's friends on a network, a page at a time: all of them, those who use the app, or
 * those who do not. DAPI method "externalSn.getFriendList".
 */
public class ExternalSn extends ApiClient {
    private static ExternalSn sInstance;

    private ExternalSn(Context context) {
        super(context);
    }

    /**
     * Built once on the application context; the context passed to any later call is ignored.
     */
    public static synchronized ExternalSn getSharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ExternalSn(context.getApplicationContext());
        }
        return sInstance;
    }

    public void getFriendList(SocialUtil.SNID snid, JSONArray fields, int limit, int offset, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
        friends(snid, "all", fields, limit, offset, listener);
    }

    public void getAppUsingFriendList(SocialUtil.SNID snid, JSONArray fields, int limit, int offset, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
        friends(snid, "app", fields, limit, offset, listener);
    }

    public void getNonAppUsingFriendList(SocialUtil.SNID snid, JSONArray fields, int limit, int offset, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
        friends(snid, "nonApp", fields, limit, offset, listener);
    }

    /**
     * synchronized so that setting the network and sending the call on the shared instance are not
     * interleaved with another thread's call.
     */
    private synchronized void friends(SocialUtil.SNID snid, String filter, JSONArray fields, int limit, int offset,
            SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
        setSocialNetworkId(snid);
        call("externalSn.getFriendList", args(snid.toString(), fields, limit, offset, filter), FRIENDS, listener);
    }
}
