/*
 * Builds DAPI request bodies as JSON text. Each single-call overload wraps its call in a
 * one-element array through single() and then delegates to the array overload with the same auth
 * style. That overload adds either app signature fields or the user session. encodeSession
 * produces a session string that a caller can pass as the session argument.
 */
package com.meldelix.core.util;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encodes DAPI v1.2 payloads. Every payload is {"calls":[call...]}, a call being
 * {"a":method,"al":argsJson,"id":id}. App auth adds "ai", "sn" and "s", the SHA-1 of
 * "calls:ai:sn:secret:1.2"; user auth adds the session as "us".
 */
public final class DAPIEncoder {
    public static final String DAPI_VERSION = "1.2";

    private DAPIEncoder() {
    }

    public static JSONObject encodeCall(String method, String args, String id) throws JSONException {
        JSONObject call = new JSONObject();
        call.put("a", method);
        call.put("al", args);
        // A null id is stored as JSON null so the "id" key stays present; putting a plain null
        // would drop the key.
        call.put("id", id == null ? JSONObject.NULL : id);
        return call;
    }

    public static String encodePayload(String method, String args, String id) throws JSONException {
        return calls(single(method, args, id)).toString();
    }

    /**
     * Declares Exception because sha1 can fail on a missing algorithm or encoding.
     */
    public static String encodePayload(String method, String args, String id, String appId, String snId, String secret) throws Exception {
        return encodePayload(appId, snId, secret, single(method, args, id));
    }

    public static String encodePayload(String method, String args, String id, String session) throws JSONException {
        return encodePayload(session, single(method, args, id));
    }

    public static String encodePayload(String appId, String snId, String secret, JSONArray calls) throws Exception {
        JSONObject payload = calls(calls);
        payload.put("ai", appId);
        payload.put("sn", snId);
        // The hash covers the exact text of calls; for example, appId "12", snId "1" and secret
        // "k" hash "<calls json>:12:1:k:1.2", so changing calls after signing breaks the
        // signature.
        payload.put("s", sha1(calls.toString() + ":" + appId + ":" + snId + ":" + secret + ":" + DAPI_VERSION));
        return payload.toString();
    }

    public static String encodePayload(String session, JSONArray calls) throws JSONException {
        JSONObject payload = calls(calls);
        // The session is put as a string, so its JSON is escaped inside the payload rather than
        // nested as an object.
        payload.put("us", session);
        return payload.toString();
    }

    /** The session a Facebook user signs DAPI calls with. */
    public static String encodeSession(String appId, String snId, String zid, String userId, String token) throws JSONException {
        JSONObject session = new JSONObject();
        session.put("app_id", appId);
        session.put("sn", snId);
        session.put("zid", zid);
        session.put("user_id", userId);
        session.put("access_token", token);
        session.put("oauth", true);
        return session.toString();
    }

    private static JSONArray single(String method, String args, String id) throws JSONException {
        return new JSONArray().put(encodeCall(method, args, id));
    }

    private static JSONObject calls(JSONArray calls) throws JSONException {
        return new JSONObject().put("calls", calls);
    }

    private static String sha1(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
        // BigInteger(1, …) treats the digest as positive, and %040x left-pads to 40 hex digits, so
        // a digest beginning with a zero byte still yields 40 characters.
        return String.format("%040x", new BigInteger(1, digest));
    }
}
