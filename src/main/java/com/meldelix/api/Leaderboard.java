/*
 * Sends each leaderboard call with the network taken from the static sSnid, not passed per call.
 * Each public method picks its parser by the shape of its answer, OBJECT or ARRAY, and
 * leaderboardCall sets the network just before sending.
 */
package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.util.SocialUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Leaderboards of the game, on the network set with setSnid: boards are created by name, scores
 * are kept per player.
 */
public class Leaderboard extends ApiClient {
    private static Leaderboard sInstance;
    /**
     * Shared by every call until setSnid changes it; before any setSnid it is null.
     */
    private static SocialUtil.SNID sSnid;

    private Leaderboard(Context context) {
        super(context);
    }

    public static synchronized Leaderboard getSharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Leaderboard(context.getApplicationContext());
        }
        return sInstance;
    }

    /** The network whose session signs the calls; null for none. */
    public static void setSnid(SocialUtil.SNID snid) {
        // Not synchronized; the new value is read by the next leaderboardCall.
        sSnid = snid;
    }

    public void create(String name, JSONObject options, SocialUtil.SocialResponseListener<JSONObject> listener) {
        leaderboardCall("leaderboard.create", args(name, options), OBJECT, listener);
    }

    public void delete(String name, SocialUtil.SocialResponseListener<JSONArray> listener) {
        leaderboardCall("leaderboard.delete", args(name), ARRAY, listener);
    }

    public void getList(String name, String filter, JSONObject options, SocialUtil.SocialResponseListener<JSONArray> listener) {
        leaderboardCall("leaderboard.getList", args(name, filter, options), ARRAY, listener);
    }

    public void getConfig(String name, SocialUtil.SocialResponseListener<JSONObject> listener) {
        leaderboardCall("leaderboard.getConfig", args(name), OBJECT, listener);
    }

    public void setScore(String name, int value, JSONObject options, SocialUtil.SocialResponseListener<JSONArray> listener) {
        leaderboardCall("leaderboard.setScore", args(name, value, options), ARRAY, listener);
    }

    /**
     * synchronized so the sSnid read and the call stay together on the shared instance.
     */
    private synchronized <T> void leaderboardCall(String method, JSONArray args, Parser<T> parser, SocialUtil.SocialResponseListener<T> listener) {
        setSocialNetworkId(sSnid);
        call(method, args, parser, listener);
    }
}
