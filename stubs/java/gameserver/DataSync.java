// Part of the game-server stand-in: the DAPI method ZDKDB.sync. It keeps each record (per game,
// zid, blob type and delta type) as the list of events it was sent, each stamped with the server's
// sync time, and answers every operation with its sync time and, for a fetch, the events newer
// than the client's last sync time (all of them for a fetchBase).
package gameserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

class DataSync {
    private final Map<String, JSONObject> mRecords = new HashMap<String, JSONObject>();
    private long mClock;

    static void register(GameServer server) {
        final DataSync sync = new DataSync();
        server.register("ZDKDB.sync", (caller, args) -> {
            if (caller.zid == null || caller.zid.isEmpty()) {
                throw new GameServer.DapiException(401, "sync needs a signed-in player");
            }
            synchronized (sync) {
                JSONArray answers = new JSONArray();
                for (int i = 0; i < args.length(); i++) {
                    answers.put(sync.apply(args.getJSONObject(i)));
                }
                return answers;
            }
        });
    }

    private JSONObject apply(JSONObject meta) throws JSONException {
        String key = meta.optString("gameId") + "|" + meta.optString("zid") + "|" + meta.optString("blobType")
                + "|" + meta.optString("deltaType");
        long syncTime = Math.max(++mClock, System.currentTimeMillis());
        mClock = syncTime;
        JSONObject answer = new JSONObject().put("gameId", meta.optString("gameId"))
                .put("blobType", meta.optString("blobType")).put("deltaType", meta.optString("deltaType"))
                .put("syncTime", syncTime).put("syncError", 0).put("syncMessage", "ok");
        JSONArray operations = meta.optJSONArray("syncData");
        for (int i = 0; operations != null && i < operations.length(); i++) {
            JSONObject operation = operations.getJSONObject(i);
            String type = operation.getString("eventType");
            JSONObject record = mRecords.get(key);
            if (type.equals("create") || type.equals("update")) {
                if (record == null || type.equals("create")) {
                    record = new JSONObject().put("events", new JSONArray());
                    mRecords.put(key, record);
                }
                record.put("senderId", meta.opt("senderId")).put("senderName", meta.opt("senderName")).put("syncTime", syncTime);
                record.getJSONArray("events").put(new JSONObject(operation.toString()).put("serverTime", syncTime));
            } else if (record == null) {
                answer.put("syncError", 404).put("syncMessage", "no record " + key);
            } else if (type.equals("delete")) {
                mRecords.remove(key);
            } else {
                long since = type.equals("fetchBase") ? -1 : meta.optLong("lastSyncTime");
                JSONArray events = new JSONArray();
                JSONArray all = record.getJSONArray("events");
                for (int e = 0; e < all.length(); e++) {
                    JSONObject event = all.getJSONObject(e);
                    if (event.getLong("serverTime") > since) {
                        events.put(new JSONObject().put("eventType", event.get("eventType"))
                                .put("eventTime", event.get("eventTime")).put("data", event.opt("data")));
                    }
                }
                answer.put("deltas", new JSONArray().put(new JSONObject().put("zid", meta.optString("zid"))
                        .put("senderId", record.opt("senderId")).put("senderName", record.opt("senderName"))
                        .put("syncTime", record.getLong("syncTime")).put("syncData", events)));
            }
        }
        return answer;
    }
}
