// Part of the game-server stand-in: the DAPI "push.*" methods. It keeps each player's device
// registrations, the messages sent to each player, and each player's permissions per game.
package gameserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Push {
    final Map<String, List<String>> mContacts = new HashMap<String, List<String>>();
    final Map<String, JSONObject> mPermissions = new HashMap<String, JSONObject>();
    /** Messages sent: {"from", "to", "snid", "type", "body"}. */
    final List<JSONObject> mSent = new ArrayList<JSONObject>();

    static void register(GameServer server) {
        final Push push = new Push();
        server.push = push;
        server.register("push.addToContactList", (caller, args) -> {
            synchronized (push) {
                List<String> devices = push.mContacts.computeIfAbsent(player(caller), k -> new ArrayList<String>());
                if (!devices.contains(args.getString(0))) {
                    devices.add(args.getString(0));
                }
                return true;
            }
        });
        server.register("push.removeFromContactList", (caller, args) -> {
            synchronized (push) {
                List<String> devices = push.mContacts.getOrDefault(player(caller), new ArrayList<String>());
                if (args.getString(1).equals("ALL")) {
                    boolean had = !devices.isEmpty();
                    devices.clear();
                    return had;
                }
                return devices.remove(args.getString(0));
            }
        });
        server.register("push.send", (caller, args) -> {
            synchronized (push) {
                if (args.isNull(3)) {
                    throw new GameServer.DapiException(400, "a message needs a body");
                }
                push.mSent.add(new JSONObject().put("from", player(caller)).put("to", args.getString(1))
                        .put("snid", args.opt(2)).put("type", args.getInt(0)).put("body", args.getJSONObject(3)));
                return "message-" + push.mSent.size();
            }
        });
        server.register("push.getPermissionList", (caller, args) -> {
            synchronized (push) {
                return push.permissions(caller);
            }
        });
        server.register("push.setMessageLevelPermission", (caller, args) -> {
            synchronized (push) {
                JSONObject permissions = push.permissions(caller);
                if (!permissions.has(caller.appId)) {
                    permissions.put(caller.appId, new JSONObject());
                }
                permissions.getJSONObject(caller.appId).put(String.valueOf(args.getInt(0)), args.getBoolean(1));
                return new JSONObject().put("permission", args.getBoolean(1));
            }
        });
        server.register("push.setAppLevelPermission", (caller, args) -> {
            synchronized (push) {
                push.permissions(caller).put("appLevel_" + args.getString(0), args.getBoolean(1));
                return true;
            }
        });
    }

    private JSONObject permissions(GameServer.Caller caller) throws GameServer.DapiException {
        return mPermissions.computeIfAbsent(player(caller), k -> new JSONObject());
    }

    private static String player(GameServer.Caller caller) throws GameServer.DapiException {
        if (caller.zid == null) {
            throw new GameServer.DapiException(401, "push needs a signed-in player");
        }
        return caller.zid;
    }
}
