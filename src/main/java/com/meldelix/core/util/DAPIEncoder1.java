/*
 * Builds the strings for calls to the remote API: hand-assembled JSON payloads, SHA-1 signatures
 * over a colon-joined list of the same fields, a batch wrapper, session strings for two login
 * kinds, and full request URLs that combine payload, signature and version. The version constant
 * is both the last signed field and the v parameter, so changing it changes every signature. All
 * methods are static and keep no state.
 */
package com.meldelix.core.util;

import android.text.TextUtils;

import com.meldelix.core.dapi.DAPIRequest1;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DAPIEncoder1 {
    public static final String DAPI_VERSION = "1.1";
    public static final String DAPI_BATCH_CALL = "batch.multiCall";
    public static final String DAPI_BASE_URL = "http://api.service.example/";
    public static final String DAPI_BASE_SSL_URL = "https://api.service.example/";
    private DAPIEncoder1() {

    }

    /**
     * Fields a, al, id, ai, sn, us and u are written in that order. Only args and session go
     * through JSONObject.quote, which escapes them and adds the quotes. The other values are
     * placed between quotes as they are, so they must not contain quote or backslash characters.
     * For example, args {"x":1} becomes a JSON string, not a nested object.
     */
    public static String encodePayload(String method,
                                       String args,
                                       String id,
                                       String appId,
                                       String snId,
                                       String session,
                                       String user) throws Exception {
        StringBuilder n = new StringBuilder();
        n.append("{");
        n.append("\"a\":\"").append(method).append("\",");
        n.append("\"al\":").append(JSONObject.quote(args)).append(",");
        n.append("\"id\":\"").append(id).append("\",");
        n.append("\"ai\":\"").append(appId).append("\",");
        n.append("\"sn\":\"").append(snId).append("\",");
        n.append("\"us\":").append(JSONObject.quote(session)).append(",");
        n.append("\"u\":\"").append(user).append("\"");
        n.append("}");

        return n.toString();

    }

    /**
     * Same as the longer form without the us and u fields, for calls that carry no user session.
     */
    public static String encodePayload(String method,
                                       String args,
                                       String id,
                                       String appId,
                                       String snId) throws Exception {
        StringBuilder n = new StringBuilder();
        n.append("{");
        n.append("\"a\":\"").append(method).append("\",");
        n.append("\"al\":").append(JSONObject.quote(args)).append(",");
        n.append("\"id\":\"").append(id).append("\",");
        n.append("\"ai\":\"").append(appId).append("\",");
        n.append("\"sn\":\"").append(snId).append("\"");
        n.append("}");
        return n.toString();
    }

    /**
     * The signed text is the fields joined by colons, with the secret added only when non-empty,
     * then the version; for method m, args a, id 1, app 7, sn 2 and no secret it is m:a:1:7:2:1.1.
     */
    public static String encodeSignature(String method,
                                         String args,
                                         String id,
                                         String appId,
                                         String snId,
                                         String secret) throws Exception {
        StringBuilder n = new StringBuilder();
        n.append(method).append(":");
        n.append(args).append(":");
        n.append(id).append(":");
        n.append(appId).append(":");
        n.append(snId).append(":");
        if (!TextUtils.isEmpty(secret)) {
            n.append(secret).append(":");
        }
        n.append(DAPI_VERSION);

        String result = null;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            // getBytes uses the platform default charset, so non-ASCII input hashes according to
            // that setting.
            md.update(n.toString().getBytes());
            // SHA-1 gives 20 bytes, so the result is a 40-character lowercase hex string.
            byte[] digest = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xFF turns a negative byte such as -1 into 255 before conversion,
                // giving ff rather than a sign-extended value.
                String tmp = Integer.toHexString(0xFF & digest[i]);
                if (tmp.length() < 2) {
                    hexString.append("0"); // because Integer.toHexString does
                    // cut off the leading 0 for digits
                    // below decimal 16
                }
                hexString.append(tmp);
            }

            result = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Null only when SHA1 is not available.
        return result;
    }

    public static String encodeSignature(String method,
                                         String args,
                                         String id,
                                         String appId,
                                         String snId) throws Exception {
        return encodeSignature(method, args, id, appId, snId, null);
    }

    /**
     * Each request's toString output is joined with commas inside {"calls":[...]}; an empty list
     * gives {"calls":[]}.
     */
    public static String encodeMultiCall(List<DAPIRequest1> apiCalls) {
        StringBuilder n = new StringBuilder();
        n.append("{\"calls\":[");
        boolean first = true;
        for (DAPIRequest1 req : apiCalls) {
            if (first) {
                first = false;
            } else {
                n.append(",");
            }
            n.append(req.toString());
        }

        n.append("]}");

        return n.toString();
    }

    /**
     * Returns JSON object text with user_id, access_token and oauth set to true.
     */
    public static String encodeFacebookSession(String fbid, String facebookToken)
            throws JSONException {
        JSONObject us = new JSONObject();
        us.put("user_id", fbid);
        us.put("access_token", facebookToken);
        us.put("oauth", true);
        return us.toString();
    }

    /**
     * userId is not used; the result is the token as a quoted JSON string, so token abc gives
     * "abc" with the quotes included.
     */
    public static String encodeAnonymousSession(String userId, String token)
            throws JSONException {
        return JSONObject.quote(token);
    }

    /**
     * Produces baseURL?p=<URL-encoded payload>, then &s=<signature> when one is made, then
     * &v=<version>. The us and u fields are added only when session is non-null. A signature is
     * made when session or secret is non-null. Its text matches encodeSignature's, except that the
     * secret is included only when session is null, so with a session the secret is ignored.
     */
    public static String encode(String baseURL, String method,
                                String args,
                                String id,
                                String appId,
                                String snId,
                                String session,
                                String user,
                                String secret) throws Exception {
        StringBuilder n = new StringBuilder();
        n.append(baseURL);
        n.append("?p=");

        StringBuilder payload = new StringBuilder();
        payload.append("{");
        payload.append("\"a\":\"").append(method).append("\",");
        payload.append("\"al\":").append(JSONObject.quote(args)).append(",");
        payload.append("\"id\":\"").append(id).append("\",");
        payload.append("\"ai\":\"").append(appId).append("\",");
        payload.append("\"sn\":\"").append(snId).append("\"");
        if (session != null) {
            payload.append(",\"us\":").append(JSONObject.quote(session)).append(",");
            payload.append("\"u\":\"").append(user).append("\"");
        }
        payload.append("}");

        // URLEncoder uses form encoding, so spaces become + and braces, quotes and colons become
        // percent escapes.
        n.append(URLEncoder.encode(payload.toString(), "UTF-8"));

        String signatureValue = null;
        if ((session != null) || (secret != null)) {
            StringBuilder sb = new StringBuilder();
            sb.append(method).append(":");
            sb.append(args).append(":");
            sb.append(id).append(":");
            sb.append(appId).append(":");
            sb.append(snId).append(":");
            if (session == null) {
                // Here the secret is appended even if empty, so secret "" gives a base like
                // m:a:1:7:2::1.1, whereas encodeSignature skips an empty secret.
                sb.append(secret).append(":");
            }
            sb.append(DAPI_VERSION);

            try {
                MessageDigest md = MessageDigest.getInstance("SHA1");
                md.update(sb.toString().getBytes());
                byte[] digest = md.digest();
                StringBuffer hexString = new StringBuffer();
                for (int i = 0; i < digest.length; i++) {
                    String tmp = Integer.toHexString(0xFF & digest[i]);
                    if (tmp.length() < 2) {
                        hexString.append("0"); // because Integer.toHexString does
                                               // cut off the leading 0 for digits
                                               // below decimal 16
                    }
                    hexString.append(tmp);
                }

                signatureValue = hexString.toString();

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            if (signatureValue != null) {
                n.append("&s=").append(signatureValue);
            }
        }

        n.append("&v=").append(DAPI_VERSION);

        return n.toString();
    }

    /**
     * Same as the full form, using the HTTPS base URL.
     */
    public static String encode(String method,
                                String args,
                                String id,
                                String appId,
                                String snId,
                                String session,
                                String user,
                                String secret) throws Exception {

        return encode(DAPI_BASE_SSL_URL, method, args, id, appId, snId,
                      session, user, secret);
    }
}
