/*
 * Sends neighbor calls for a network. Each public method builds its arguments with the network's
 * name first, then neighbors sets that network on the shared client and prefixes the method with
 * "neighbors.". areNeighbors expects a boolean answer; every other method expects a list of
 * players parsed by FRIENDS.
 */
package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.util.Friend;
import com.meldelix.core.util.SocialUtil;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The player's neighbors in the game, on a network: invitations (add), their answers (confirm,
 * deny), removal and the lists. DAPI methods "neighbors.<call>".
 */
public class Neighbors extends ApiClient {
    private static Neighbors sInstance;

    private Neighbors(Context context) {
        super(context);
    }

    /**
     * Created once on the application context; later contexts are ignored.
     */
    public static synchronized Neighbors getSharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Neighbors(context.getApplicationContext());
        }
        return sInstance;
    }

    public void add(SocialUtil.SNID snid, JSONArray zids, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
        // The zids go as one JSON array argument after the network name.
        neighbors(snid, "add", args(snid.toString(), zids), FRIENDS, listener);
    }

    public void confirm(SocialUtil.SNID snid, JSONArray zids, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
        neighbors(snid, "confirm", args(snid.toString(), zids), FRIENDS, listener);
    }

    public void deny(SocialUtil.SNID snid, JSONArray zids, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
        neighbors(snid, "deny", args(snid.toString(), zids), FRIENDS, listener);
    }

    public void remove(SocialUtil.SNID snid, JSONArray zids, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
        neighbors(snid, "remove", args(snid.toString(), zids), FRIENDS, listener);
    }

    public void get(SocialUtil.SNID snid, boolean withTimestamp, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
        // withTimestamp is sent as a plain JSON boolean.
        neighbors(snid, "get", args(snid.toString(), withTimestamp), FRIENDS, listener);
    }

    public void getPendingInvites(SocialUtil.SNID snid, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
        neighbors(snid, "getPendingInvites", args(snid.toString()), FRIENDS, listener);
    }

    public void getSentInvites(SocialUtil.SNID snid, SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {
        neighbors(snid, "getSentInvites", args(snid.toString()), FRIENDS, listener);
    }

    public void areNeighbors(SocialUtil.SNID snid, String zid, boolean withTimestamp, SocialUtil.SocialResponseListener<Boolean> listener) {
        neighbors(snid, "areNeighbors", args(snid.toString(), zid, withTimestamp), BOOLEAN, listener);
    }

    /**
     * synchronized so setting the network and sending the call are not interleaved with another
     * thread's call on the singleton.
     */
    private synchronized <T> void neighbors(SocialUtil.SNID snid, String call, JSONArray args, Parser<T> parser,
            SocialUtil.SocialResponseListener<T> listener) {
        setSocialNetworkId(snid);
        call("neighbors." + call, args, parser, listener);
    }
}
