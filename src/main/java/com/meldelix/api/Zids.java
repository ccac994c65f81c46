package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.util.Friend;
import com.meldelix.core.util.SocialUtil;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Maps players between the game and a network: the ids of network users give their zids, and, on
 * the game's own network (Meldelix), zids give the network users' ids. DAPI method "zids.map".
 */
public class Zids extends ApiClient {
    private static Zids sInstance;

    private Zids(Context context) {
        super(context);
    }

    public static synchronized Zids getSharedInstance(Context context, String appId) {
        if (sInstance == null) {
            sInstance = new Zids(context.getApplicationContext());
        }
        sInstance.setAppId(appId);
        return sInstance;
    }

    public synchronized void map(SocialUtil.SNID snid, JSONArray ids, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
        call("zids.map", args(snid.toString(), ids), FRIENDS, listener);
    }
}
