// Part of the game-server stand-in: players and their social data. Anonymous players sign up with
// a device identity ("anon.connect"); Facebook users get a zid the first time they are mapped
// ("zids.map") or listed; a Facebook player's friends are the Facebook stand-in's, those using the
// app being mapped from the start ("externalSn.getFriendList"); neighbors are kept as invitations
// and links between zids ("neighbors.*").
package gameserver;

import com.facebook.StandInFacebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class Social {
    private final GameServer mServer;
    /** Anonymous identities: user id to {"password", "zid"}. */
    private final Map<String, JSONObject> mAnonymous = new HashMap<String, JSONObject>();
    private final Map<String, String> mZidByFacebookId = new HashMap<String, String>();
    private final Map<String, JSONObject> mPlayers = new HashMap<String, JSONObject>();
    private final Map<String, Set<String>> mNeighbors = new HashMap<String, Set<String>>();
    /** Invitations: zid to the zids who invited that player. */
    private final Map<String, Set<String>> mInvitedBy = new HashMap<String, Set<String>>();
    private int mNextZid = 1000;

    private Social(GameServer server) throws JSONException {
        mServer = server;
        for (JSONObject friend : StandInFacebook.friends()) {
            if (friend.getBoolean("is_app_user")) {
                facebookZid(friend.getString("id"));
            }
        }
    }

    static void register(GameServer server) throws JSONException {
        final Social social = new Social(server);
        server.register("anon.connect", (caller, args) -> {
            synchronized (social) {
                return social.anonymous(args.getString(0), args.getString(1));
            }
        });
        server.register("zids.map", (caller, args) -> {
            synchronized (social) {
                return social.map(args.getString(0), args.getJSONArray(1));
            }
        });
        server.register("externalSn.getFriendList", (caller, args) -> {
            synchronized (social) {
                return social.friends(caller, args.getInt(2), args.getInt(3), args.getString(4));
            }
        });
        server.register("neighbors.add", (caller, args) -> {
            synchronized (social) {
                String me = player(caller);
                JSONArray invited = new JSONArray();
                for (String zid : strings(args.getJSONArray(1))) {
                    if (social.invitations(me).remove(zid)) {
                        social.link(me, zid);
                    } else {
                        social.invitations(zid).add(me);
                    }
                    invited.put(social.player(zid));
                }
                return invited;
            }
        });
        server.register("neighbors.confirm", (caller, args) -> social.answer(caller, args, true));
        server.register("neighbors.deny", (caller, args) -> social.answer(caller, args, false));
        server.register("neighbors.remove", (caller, args) -> {
            synchronized (social) {
                String me = player(caller);
                JSONArray removed = new JSONArray();
                for (String zid : strings(args.getJSONArray(1))) {
                    if (social.neighbors(me).remove(zid)) {
                        social.neighbors(zid).remove(me);
                        removed.put(social.player(zid));
                    }
                }
                return removed;
            }
        });
        server.register("neighbors.get", (caller, args) -> {
            synchronized (social) {
                return social.players(social.neighbors(player(caller)));
            }
        });
        server.register("neighbors.getPendingInvites", (caller, args) -> {
            synchronized (social) {
                return social.players(social.invitations(player(caller)));
            }
        });
        server.register("neighbors.getSentInvites", (caller, args) -> {
            synchronized (social) {
                String me = player(caller);
                List<String> sent = new ArrayList<String>();
                for (Map.Entry<String, Set<String>> e : social.mInvitedBy.entrySet()) {
                    if (e.getValue().contains(me)) {
                        sent.add(e.getKey());
                    }
                }
                return social.players(sent);
            }
        });
        server.register("neighbors.areNeighbors", (caller, args) -> {
            synchronized (social) {
                return social.neighbors(player(caller)).contains(args.getString(1));
            }
        });
    }

    private JSONObject anonymous(String userId, String password) throws JSONException, GameServer.DapiException {
        JSONObject identity = mAnonymous.get(userId);
        if (identity == null) {
            String zid = newPlayer(null, "Guest " + (mNextZid + 1));
            identity = new JSONObject().put("password", password).put("zid", zid);
            mAnonymous.put(userId, identity);
        } else if (!identity.getString("password").equals(password)) {
            throw new GameServer.DapiException(401, "wrong password");
        }
        String token = UUID.randomUUID().toString();
        mServer.mTokens.put(token, identity.getString("zid"));
        return new JSONObject().put("zid", identity.getString("zid")).put("token", token)
                .put("expires", String.valueOf(System.currentTimeMillis() + 24L * 60 * 60 * 1000));
    }

    private JSONArray map(String sn, JSONArray ids) throws JSONException {
        JSONArray mapped = new JSONArray();
        for (String id : strings(ids)) {
            if (sn.equals("1")) {
                mapped.put(player(facebookZid(id)));
            } else if (mPlayers.containsKey(id) && mPlayers.get(id).has("snUid")) {
                mapped.put(player(id));
            }
        }
        return mapped;
    }

    private JSONArray friends(GameServer.Caller caller, int limit, int offset, String filter) throws JSONException, GameServer.DapiException {
        String me = player(caller);
        JSONArray page = new JSONArray();
        if (!player(me).has("snUid")) {
            return page;
        }
        List<JSONObject> friends = new ArrayList<JSONObject>();
        for (JSONObject friend : StandInFacebook.friends()) {
            boolean appUser = friend.getBoolean("is_app_user");
            if (filter.equals("all") || filter.equals("app") == appUser) {
                friends.add(new JSONObject().put("zid", facebookZid(friend.getString("id"))).put("snUid", friend.getString("id"))
                        .put("name", friend.getString("name")).put("appUser", appUser));
            }
        }
        for (int i = offset; i < friends.size() && i < offset + limit; i++) {
            page.put(friends.get(i));
        }
        return page;
    }

    private JSONArray answer(GameServer.Caller caller, JSONArray args, boolean accept) throws JSONException, GameServer.DapiException {
        synchronized (this) {
            String me = player(caller);
            JSONArray answered = new JSONArray();
            for (String zid : strings(args.getJSONArray(1))) {
                if (invitations(me).remove(zid)) {
                    if (accept) {
                        link(me, zid);
                    }
                    answered.put(player(zid));
                }
            }
            return answered;
        }
    }

    private String facebookZid(String facebookId) throws JSONException {
        String zid = mZidByFacebookId.get(facebookId);
        if (zid == null) {
            zid = newPlayer(facebookId, StandInFacebook.user(facebookId).getString("name"));
            mZidByFacebookId.put(facebookId, zid);
        }
        return zid;
    }

    private String newPlayer(String facebookId, String name) throws JSONException {
        String zid = "z" + (++mNextZid);
        JSONObject player = new JSONObject().put("zid", zid).put("name", name);
        if (facebookId != null) {
            player.put("snUid", facebookId);
        }
        mPlayers.put(zid, player);
        return zid;
    }

    private JSONObject player(String zid) throws JSONException {
        JSONObject player = mPlayers.get(zid);
        return player != null ? new JSONObject(player.toString()) : new JSONObject().put("zid", zid);
    }

    private JSONArray players(Iterable<String> zids) throws JSONException {
        JSONArray players = new JSONArray();
        for (String zid : zids) {
            players.put(player(zid));
        }
        return players;
    }

    private void link(String a, String b) {
        neighbors(a).add(b);
        neighbors(b).add(a);
    }

    private Set<String> neighbors(String zid) {
        return mNeighbors.computeIfAbsent(zid, k -> new LinkedHashSet<String>());
    }

    private Set<String> invitations(String zid) {
        return mInvitedBy.computeIfAbsent(zid, k -> new LinkedHashSet<String>());
    }

    private static String player(GameServer.Caller caller) throws GameServer.DapiException {
        if (caller.zid == null) {
            throw new GameServer.DapiException(401, "needs a signed-in player");
        }
        return caller.zid;
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> strings = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            strings.add(array.getString(i));
        }
        return strings;
    }
}
