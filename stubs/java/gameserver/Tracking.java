// Part of the game-server stand-in: analytics (the DAPI "track.*" methods, kept in
// GameServer.received) and install tracking (GET install/<event>?<values>, kept in installs).
package gameserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class Tracking {
    private static final String[] EVENTS = {"logVisit", "logCount", "logInstall", "logPerf", "logLanguage",
            "logAssociate", "logMilestone", "logMessageSendKey", "logMessage", "logMessageClick", "logPayment",
            "logEconomy", "logNumFriends", "logDemographic", "logGoodsPurchase", "logGoodsUse"};

    static void register(final GameServer server) {
        for (String event : EVENTS) {
            server.register("track." + event, (caller, args) -> new JSONObject().put("logged", true));
        }
        server.route("/install/", exchange -> install(server, exchange));
    }

    private static void install(GameServer server, HttpExchange exchange) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        GameServer.parseForm(query == null ? "" : query, values);
        try {
            JSONObject request = new JSONObject(values).put("event", exchange.getRequestURI().getPath().substring("/install/".length()));
            server.record(server.installs, request);
            GameServer.respond(exchange, 200, new JSONObject().put("ok", true).toString());
        } catch (JSONException e) {
            GameServer.respond(exchange, 500, "{}");
        }
    }
}
