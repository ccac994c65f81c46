/*
 * Sends DAPI calls and turns their answers into typed results for a SocialResponseListener. A
 * Parser reads the "data" of the first call in the response. A data value of the wrong shape is
 * reported as STATUS_DAPI_RESPONSE_FORMAT_ERROR, and a failed request as STATUS_DAPI_CALL_FAILED.
 * args builds the argument array for the subclasses.
 */
package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.dapi.DAPIClient;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.SocialUtil;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A DAPI service client: each call sends one method with a JSON array of arguments and hands the
 * call's data, read by a Parser, or the error to a SocialResponseListener.
 */
abstract class ApiClient extends DAPIClient {

    /**
     * A parser throws JSONException for data of the wrong shape, and call reports that as a format
     * error.
     */
    interface Parser<T> {
        T parse(Object data) throws JSONException;
    }

    /**
     * These parsers only check the type and never convert, so a string "true" fails BOOLEAN and
     * absent data fails all three.
     */
    static final Parser<JSONObject> OBJECT = new Parser<JSONObject>() {
        public JSONObject parse(Object data) throws JSONException {
            if (!(data instanceof JSONObject)) {
                throw new JSONException("not an object: " + data);
            }
            return (JSONObject) data;
        }
    };

    static final Parser<JSONArray> ARRAY = new Parser<JSONArray>() {
        public JSONArray parse(Object data) throws JSONException {
            if (!(data instanceof JSONArray)) {
                throw new JSONException("not an array: " + data);
            }
            return (JSONArray) data;
        }
    };

    static final Parser<Boolean> BOOLEAN = new Parser<Boolean>() {
        public Boolean parse(Object data) throws JSONException {
            if (!(data instanceof Boolean)) {
                throw new JSONException("not a boolean: " + data);
            }
            return (Boolean) data;
        }
    };

    /** A list of players: [{"zid", "snUid", "name", ...}]. */
    static final Parser<ArrayList<Friend>> FRIENDS = new Parser<ArrayList<Friend>>() {
        // One element that is not an object fails the whole list. A missing key gives a null
        // field, and each Friend also keeps its whole source object.
        public ArrayList<Friend> parse(Object data) throws JSONException {
            JSONArray list = ARRAY.parse(data);
            ArrayList<Friend> friends = new ArrayList<Friend>(list.length());
            for (int i = 0; i < list.length(); i++) {
                JSONObject f = list.getJSONObject(i);
                friends.add(new Friend(f.optString(SocialUtil.ZID, null), f.optString(SocialUtil.SNUID, null),
                        f.optString("name", null), f));
            }
            return friends;
        }
    };

    ApiClient(Context context) {
        super(context);
    }

    <T> void call(String method, JSONArray args, final Parser<T> parser, final SocialUtil.SocialResponseListener<T> listener) {
        call(method, args.toString(), new ResponseListener<DAPIResponse>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, DAPIResponse response) {
                T result;
                try {
                    // getJSONObject(0) throws JSONException when the calls array is empty or its
                    // first entry is not an object, which is reported as a format error too.
                    result = parser.parse(response.getCalls().getJSONObject(0).opt("data"));
                } catch (JSONException e) {
                    listener.onError(SocialUtil.STATUS_DAPI_RESPONSE_FORMAT_ERROR, e.getMessage());
                    return;
                }
                // The listener is called outside the try, so a JSONException thrown by the
                // listener itself is not reported as a format error.
                listener.onRequestComplete(result);
            }

            @Override
            public void onError(int errorCode, String errorMessage, DAPIResponse response) {
                // The server's error message is preferred; when there is no response, or no error
                // in it, the transport's message is used.
                JSONObject error = response == null ? null : response.getError();
                listener.onError(SocialUtil.STATUS_DAPI_CALL_FAILED,
                        error == null ? errorMessage : error.optString("message", errorMessage));
            }
        });
    }

    /**
     * A Java null becomes JSONObject.NULL, so args("a", null) gives ["a",null] and every argument
     * keeps its place.
     */
    static JSONArray args(Object... values) {
        JSONArray args = new JSONArray();
        for (Object value : values) {
            args.put(value == null ? JSONObject.NULL : value);
        }
        return args;
    }
}
