// Part of the game-server stand-in: leaderboards, kept in memory. A board has its options; a
// player's score is the last one set.
package gameserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Leaderboards {
    private final Map<String, JSONObject> mConfigs = new HashMap<String, JSONObject>();
    private final Map<String, Map<String, Integer>> mScores = new HashMap<String, Map<String, Integer>>();

    static void register(GameServer server) {
        final Leaderboards boards = new Leaderboards();
        server.register("leaderboard.create", (caller, args) -> {
            synchronized (boards) {
                String name = args.getString(0);
                JSONObject config = new JSONObject().put("name", name).put("options", args.opt(1));
                boards.mConfigs.put(name, config);
                boards.mScores.putIfAbsent(name, new LinkedHashMap<String, Integer>());
                return config;
            }
        });
        server.register("leaderboard.getConfig", (caller, args) -> {
            synchronized (boards) {
                return boards.config(args.getString(0));
            }
        });
        server.register("leaderboard.delete", (caller, args) -> {
            synchronized (boards) {
                String name = args.getString(0);
                boards.config(name);
                boards.mConfigs.remove(name);
                boards.mScores.remove(name);
                return new JSONArray().put(name);
            }
        });
        server.register("leaderboard.setScore", (caller, args) -> {
            synchronized (boards) {
                String name = args.getString(0);
                boards.config(name);
                if (caller.zid == null) {
                    throw new GameServer.DapiException(401, "a score needs a signed-in player");
                }
                boards.mScores.get(name).put(caller.zid, args.getInt(1));
                return new JSONArray().put(new JSONObject().put("zid", caller.zid).put("score", args.getInt(1)));
            }
        });
        server.register("leaderboard.getList", (caller, args) -> {
            synchronized (boards) {
                String name = args.getString(0);
                boards.config(name);
                if (!"top".equals(args.optString(1))) {
                    throw new GameServer.DapiException(400, "unsupported filter " + args.optString(1));
                }
                List<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>>(boards.mScores.get(name).entrySet());
                entries.sort((a, b) -> b.getValue() - a.getValue());
                JSONArray list = new JSONArray();
                for (Map.Entry<String, Integer> e : entries) {
                    list.put(new JSONObject().put("zid", e.getKey()).put("score", e.getValue()).put("rank", list.length() + 1));
                }
                return list;
            }
        });
    }

    private JSONObject config(String name) throws GameServer.DapiException {
        JSONObject config = mConfigs.get(name);
        if (config == null) {
            throw new GameServer.DapiException(404, "no leaderboard " + name);
        }
        return config;
    }
}
