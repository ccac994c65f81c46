// Stand-in for the game servers the SDK talks to (DAPI and the other HTTP services). A small
// HTTP server on 127.0.0.1 with in-memory state only; each service registers its methods here.
// Start: GameServer <port>
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {
    /** A DAPI method: answers the call's data or throws its error. */
    public interface Method {
        Object call(Caller caller, JSONArray args) throws DapiException, JSONException;
    }

    /** Who made a call: the zid of its session (null without one), app id and network. */
    public static class Caller {
        public String zid;
        public String appId;
        public String sn;
    }

    public static class DapiException extends Exception {
        final int mCode;

        public DapiException(int code, String message) {
            super(message);
            mCode = code;
        }
    }

    private final HttpServer mServer;
    private final Map<String, Method> mMethods = new HashMap<String, Method>();
    /** Tokens this server gave out, by token: the zid they sign for. */
    final Map<String, String> mTokens = Collections.synchronizedMap(new HashMap<String, String>());
    /** Every DAPI call received: {"a", "al", "auth", "zid", "sn", "media"}. */
    public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Every install-tracker request received: its event and query values. */
    public final List<JSONObject> installs = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** The push service's state. */
    Push push;
    /** Prints what is received (when run on its own). */
    private boolean mEcho;

    public GameServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handleDapi);
        Leaderboards.register(this);
        Tracking.register(this);
        DataSync.register(this);
        Push.register(this);
        try {
            Social.register(this);
            Economy.register(this);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(Integer.parseInt(args[0]));
        server.mEcho = true;
        server.start();
        System.out.println("game server stand-in on " + server.url());
    }

    public void start() {
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /** Messages sent through the push service: {"from", "to", "snid", "type", "body"}. */
    public List<JSONObject> pushMessages() {
        synchronized (push) {
            return new ArrayList<JSONObject>(push.mSent);
        }
    }

    public void register(String name, Method method) {
        mMethods.put(name, method);
    }

    /** Serves the paths under prefix with handler instead of DAPI. */
    public void route(String prefix, HttpHandler handler) {
        mServer.createContext(prefix, handler);
    }

    private void handleDapi(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> form = new HashMap<String, String>();
        int media = type != null && type.startsWith("multipart/form-data")
                ? parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), form)
                : parseForm(new String(body, StandardCharsets.ISO_8859_1), form);
        JSONObject answer = new JSONObject();
        try {
            JSONObject payload = new JSONObject(form.get("p"));
            Caller caller = caller(payload);
            JSONArray calls = payload.getJSONArray("calls");
            JSONArray results = new JSONArray();
            for (int i = 0; i < calls.length(); i++) {
                results.put(call(caller, payload, calls.getJSONObject(i), media));
            }
            answer.put("calls", results);
        } catch (JSONException | NullPointerException e) {
            try {
                answer.put("error", new JSONObject().put("code", 400).put("message", "bad payload: " + e.getMessage()));
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
        respond(exchange, 200, answer.toString());
    }

    private JSONObject call(Caller caller, JSONObject payload, JSONObject call, int media) throws JSONException {
        String name = call.getString("a");
        String argsText = call.optString("al", "[]");
        JSONArray args = new JSONArray(argsText.isEmpty() || argsText.equals("null") ? "[]" : argsText);
        record(received, new JSONObject().put("a", name).put("al", args)
                .put("auth", payload.has("us") ? "user" : payload.has("s") ? "app" : "blank")
                .put("zid", caller.zid).put("sn", caller.sn).put("media", media));
        JSONObject result = new JSONObject().put("id", call.opt("id"));
        Method method = mMethods.get(name);
        try {
            if (method == null) {
                throw new DapiException(404, "unknown method " + name);
            }
            Object data = method.call(caller, args);
            result.put("data", data == null ? JSONObject.NULL : data).put("error", JSONObject.NULL);
        } catch (DapiException e) {
            result.put("data", JSONObject.NULL).put("error", new JSONObject().put("code", e.mCode).put("message", e.getMessage()));
        }
        return result;
    }

    void record(List<JSONObject> list, JSONObject entry) {
        list.add(entry);
        if (mEcho) {
            System.out.println((list == received ? "dapi " : "http ") + entry);
        }
    }

    /** The session is a JSON object naming the user, or a token this server gave out. */
    private Caller caller(JSONObject payload) {
        Caller caller = new Caller();
        caller.appId = payload.optString("ai", null);
        caller.sn = payload.optString("sn", null);
        String session = payload.optString("us", null);
        if (session != null) {
            try {
                JSONObject json = new JSONObject(session);
                caller.zid = json.optString("zid", json.optString("user_id", null));
                caller.appId = json.optString("app_id", caller.appId);
                caller.sn = json.optString("sn", caller.sn);
            } catch (JSONException notJson) {
                caller.zid = mTokens.get(session);
            }
        }
        return caller;
    }

    static int parseForm(String body, Map<String, String> form) {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.ISO_8859_1),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
            }
        }
        return 0;
    }

    /** Reads the text parts into form; answers the size of the file part. */
    private static int parseMultipart(byte[] body, String boundary, Map<String, String> form) {
        int media = 0;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.length() - 2);
            int nameStart = headers.indexOf("name=\"") + 6;
            String name = headers.substring(nameStart, headers.indexOf('"', nameStart));
            if (headers.contains("filename=")) {
                media = content.length();
            } else {
                form.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return media;
    }

    static void respond(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
