// Stand-in for the Facebook SDK 3.x (a sign-in service, not to be had).
// The stand-in's own data: the signed-in player, that player's friends (every other one of the
// ids below; the even ones use the app), and the posts and requests made.
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class StandInFacebook {
    public static final String APP_ID = "stand-in-app";
    public static final String PLAYER_ID = "100001";
    public static final int FRIEND_COUNT = 12;
    /** When set, the player cancels the next sign-in. */
    public static boolean cancelSignIn;
    /** Feed posts and app requests made: {"path" or "dialog", "params"}. */
    public static final List<JSONObject> posts = new ArrayList<JSONObject>();

    public static JSONObject user(String id) {
        try {
            return new JSONObject().put("id", id).put("name", id.equals(PLAYER_ID) ? "Stand-in Player" : "Friend " + id)
                    .put("username", "player" + id).put("is_app_user", Long.parseLong(id) % 2 == 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static List<JSONObject> friends() {
        List<JSONObject> friends = new ArrayList<JSONObject>();
        for (int i = 2; i < FRIEND_COUNT + 2; i++) {
            friends.add(user(String.valueOf(100000 + i)));
        }
        return friends;
    }
}
