// Part of the game-server stand-in: the economy server, under /economy/. Each call is a POST of a
// JSON body naming the game and the player (game_id, and zid or snid and snuid); the catalog, the currencies, the goods
// and a new player's data come from stubs/data/economy.json, the players' balances, inventory and
// messages are kept in memory. A gift or transfer leaves its receiver (zid "z" + receiver_zid) a
// player message with what it gives.
package gameserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class Economy {
    private final JSONObject mData;
    private final Map<String, JSONObject> mPlayers = new HashMap<String, JSONObject>();
    private final Set<String> mPreparedIncentives = new HashSet<String>();

    private Economy(JSONObject data) {
        mData = data;
    }

    static void register(GameServer server) throws IOException, JSONException {
        Path file = Paths.get("stubs", "data", "economy.json");
        final Economy economy = new Economy(new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)));
        server.route("/economy/", exchange -> economy.handle(server, exchange));
    }

    private void handle(GameServer server, HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring("/economy/".length());
        int status = 200;
        JSONObject answer;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            server.record(server.received, new JSONObject().put("a", "economy." + call).put("al", body).put("zid", body.opt("zid")));
            synchronized (this) {
                answer = answer(call, body);
            }
        } catch (EconomyError e) {
            status = e.mStatus;
            answer = new JSONObject();
            try {
                answer.put("message", e.getMessage());
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        } catch (JSONException e) {
            status = 400;
            answer = new JSONObject();
        }
        GameServer.respond(exchange, status, answer.toString());
    }

    private JSONObject answer(String call, JSONObject body) throws JSONException, EconomyError {
        if (call.equals("log_count")) {
            return new JSONObject();
        }
        JSONObject player = player(body);
        JSONObject config = new JSONObject().put("currencies", mData.getJSONArray("currencies"));
        switch (call) {
            case "startup":
                return new JSONObject().put("virtual_currency_config", config).put("player", player)
                        .put("goods", mData.getJSONArray("goods")).put("catalog", mData.getJSONObject("catalog"));
            case "player":
                return new JSONObject().put("player", player);
            case "catalog":
                return new JSONObject().put("virtual_currency_config", config).put("goods", mData.getJSONArray("goods"))
                        .put("catalog", mData.getJSONObject("catalog"));
            case "purchases/screen":
                return new JSONObject().put("reject", contains(mData.getJSONArray("rejected_skus"), body.optString("processor_sku")));
            case "purchases":
                // Google Play's receipt is its data; Amazon's is its token, sent as the signature.
                if (body.optString("receipt_data").isEmpty() && body.optString("receipt_signature").isEmpty()) {
                    throw new EconomyError(400, "a purchase needs its receipt");
                }
                credit(player, item(body.optString("processor_sku")), body.optInt("quantity", 1));
                return new JSONObject().put("player", player);
            case "incentives/prepare": {
                JSONObject item = item(body.optString("processor_sku"));
                boolean incentive = item.optJSONObject("x_data") != null && item.getJSONObject("x_data").optBoolean("incentive");
                if (incentive) {
                    mPreparedIncentives.add(player.getString("zid") + "|" + item.getString("processor_sku"));
                }
                return new JSONObject().put("prepared", incentive);
            }
            case "incentives/apply": {
                JSONObject item = item(body.optString("processor_sku"));
                if (!mPreparedIncentives.remove(player.getString("zid") + "|" + item.getString("processor_sku"))) {
                    throw new EconomyError(422, "incentive " + item.getString("processor_sku") + " was not prepared");
                }
                credit(player, item, 1);
                return new JSONObject().put("player", player);
            }
            case "transactions":
                return transactions(body, player, body.getJSONArray("transactions"));
            default:
                throw new EconomyError(404, "unknown call " + call);
        }
    }

    /** Applies each transaction the player can pay for; the others fail and change nothing. */
    private JSONObject transactions(JSONObject body, JSONObject player, JSONArray transactions) throws JSONException, EconomyError {
        JSONArray results = new JSONArray();
        for (int i = 0; i < transactions.length(); i++) {
            JSONObject transaction = transactions.getJSONObject(i);
            JSONArray adjustments = transaction.getJSONArray("adjustments");
            JSONObject balances = new JSONObject(player.getJSONObject("balances").toString());
            JSONObject inventory = new JSONObject(player.getJSONObject("inventory").toString());
            JSONObject given = new JSONObject().put("balances", new JSONObject()).put("inventory", new JSONObject());
            String failure = null;
            for (int a = 0; a < adjustments.length() && failure == null; a++) {
                JSONObject adjustment = adjustments.getJSONObject(a);
                String type = adjustment.getString("type");
                boolean currency = type.endsWith("CURRENCY");
                boolean take = type.startsWith("REDUCE") || type.startsWith("REMOVE");
                if (transaction.optBoolean("transfer") && !currency) {
                    JSONObject goods = given.getJSONObject("inventory");
                    goods.put(adjustment.getString("code"), goods.optLong(adjustment.getString("code")) + (take ? -1 : 1) * adjustment.getLong("amount"));
                    continue;
                }
                JSONObject held = currency ? balances : inventory;
                long amount = held.optLong(adjustment.getString("code")) + (take ? -1 : 1) * adjustment.getLong("amount");
                if (amount < 0) {
                    failure = "not enough " + adjustment.getString("code");
                }
                held.put(adjustment.getString("code"), amount);
            }
            JSONObject result = new JSONObject().put("id", transaction.getString("id"));
            if (failure == null) {
                player.put("balances", balances).put("inventory", inventory);
                results.put(result.put("status", "ok"));
                if (transaction.optBoolean("transfer")) {
                    give(body, player, transaction, given);
                }
            } else {
                results.put(result.put("status", "failed").put("message", failure));
            }
        }
        return new JSONObject().put("results", results).put("player", player).put("economy_digest", digest(player));
    }

    /**
     * Leaves the receiver a message: for a gift (a transfer with a purchase) the item bought, for
     * another transfer the goods it names.
     */
    private void give(JSONObject body, JSONObject sender, JSONObject transaction, JSONObject given) throws JSONException, EconomyError {
        JSONObject purchase = transaction.optJSONObject("purchase");
        if (purchase != null) {
            credit(given, item(purchase.getString("itemProcessorSku")), purchase.optInt("quantity", 1));
        }
        JSONArray currencies = mData.getJSONArray("currencies");
        JSONArray amounts = new JSONArray();
        for (int i = 0; i < currencies.length(); i++) {
            amounts.put(given.getJSONObject("balances").optLong(currencies.getJSONObject(i).getString("code")));
        }
        JSONObject receiver = player(new JSONObject().put("game_id", body.opt("game_id")).put("zid", "z" + transaction.getLong("receiver_zid")));
        receiver.getJSONArray("messages").put(new JSONObject().put("code", transaction.getString("id"))
                .put("type", purchase != null ? "PLAYER_GIFT" : "PLAYER_TRANSFER").put("date", transaction.optString("date"))
                .put("title", purchase != null ? "A gift" : "A transfer").put("message", "From " + sender.getString("zid"))
                .put("sender_snid", body.optInt("snid")).put("sender_zid", sender.getString("zid").substring(1))
                .put("currency_adjustments", amounts).put("good_adjustments", new JSONArray().put(given.getJSONObject("inventory"))));
    }

    private void credit(JSONObject player, JSONObject item, int quantity) throws JSONException {
        JSONArray currencies = mData.getJSONArray("currencies");
        JSONArray amounts = item.optJSONArray("virtual_currency_adjustments");
        for (int i = 0; amounts != null && i < amounts.length(); i++) {
            String code = currencies.getJSONObject(i).getString("code");
            JSONObject balances = player.getJSONObject("balances");
            balances.put(code, balances.optLong(code) + amounts.getLong(i) * quantity);
        }
        JSONArray goodLists = item.optJSONArray("good_adjustments");
        for (int i = 0; goodLists != null && i < goodLists.length(); i++) {
            JSONObject goods = goodLists.getJSONObject(i);
            for (Iterator<String> it = goods.keys(); it.hasNext(); ) {
                String code = it.next();
                JSONObject inventory = player.getJSONObject("inventory");
                inventory.put(code, inventory.optInt(code) + goods.getInt(code) * quantity);
            }
        }
    }

    private JSONObject player(JSONObject body) throws JSONException, EconomyError {
        String zid = body.has("snuid") ? body.optString("snid") + "-" + body.optString("snuid") : body.optString("zid", null);
        if (zid == null) {
            throw new EconomyError(401, "no player: sign in first");
        }
        String key = body.optInt("game_id") + "|" + zid;
        JSONObject player = mPlayers.get(key);
        if (player == null) {
            player = new JSONObject(mData.getJSONObject("new_player").toString()).put("zid", zid);
            mPlayers.put(key, player);
        }
        return player;
    }

    private JSONObject item(String sku) throws JSONException, EconomyError {
        JSONArray items = mData.getJSONObject("catalog").getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("processor_sku").equals(sku)) {
                return items.getJSONObject(i);
            }
        }
        throw new EconomyError(404, "no item " + sku);
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static String digest(JSONObject player) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(player.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new java.math.BigInteger(1, hash));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class EconomyError extends Exception {
        final int mStatus;

        EconomyError(int status, String message) {
            super(message);
            mStatus = status;
        }
    }
}
