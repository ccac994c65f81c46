/*
 * Static helpers converting between Java collections and JSONArray. Tags go as plain strings, and
 * models go as objects through their own toJsonObject. objectsFromJsonArray reads models back by
 * reflection on each object's "class" value. Every reader and writer treats a null input as an
 * empty collection.
 */
package com.meldelix.sdk.economy.model.json;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists of models in JSON: each object carries its "class", whose static fromJsonObject reads it
 * back.
 */
public final class JsonSerializingHelper {
    private JsonSerializingHelper() {
    }

    /** Empty for null. */
    public static JSONArray tagsToJsonArray(Set<String> tags) {
        JSONArray array = new JSONArray();
        if (tags != null) {
            for (String tag : tags) {
                array.put(tag);
            }
        }
        return array;
    }

    public static Set<String> tagsFromJsonArray(JSONArray array) throws JSONException {
        // LinkedHashSet keeps first-seen order and drops duplicates, so ["a","b","a"] reads back
        // as {a, b}.
        Set<String> tags = new LinkedHashSet<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            tags.add(array.getString(i));
        }
        return tags;
    }

    /** Empty for null. */
    public static JSONArray jsonArrayFromObjects(List<? extends JsonSerializable> objects) throws JSONException {
        JSONArray array = new JSONArray();
        if (objects != null) {
            for (JsonSerializable object : objects) {
                // Precondition: no element of the list is null, since each is asked for its
                // toJsonObject.
                array.put(object.toJsonObject());
            }
        }
        return array;
    }

    /** Reads each object with the fromJsonObject of its "class"; empty for null. */
    public static List<?> objectsFromJsonArray(JSONArray array) throws JSONException {
        List<Object> objects = new ArrayList<Object>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            try {
                // The named class must declare a public static fromJsonObject(JSONObject), called
                // with a null target. An object without "class" throws JSONException from
                // getString.
                objects.add(Class.forName(json.getString("class")).getMethod("fromJsonObject", JSONObject.class).invoke(null, json));
            } catch (ReflectiveOperationException e) {
                throw new JSONException("cannot read " + json + ": " + e);
            }
        }
        return objects;
    }

    public static JSONArray adjustmentsToJsonArray(List<AccountAdjustmentRecord> adjustments) throws JSONException {
        return jsonArrayFromObjects(adjustments);
    }

    public static List<AccountAdjustmentRecord> adjustmentsFromJsonArray(JSONArray array) throws JSONException {
        List<AccountAdjustmentRecord> adjustments = new ArrayList<AccountAdjustmentRecord>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // Each entry goes straight to AccountAdjustmentRecord.fromJsonObject; its "class"
            // value is not consulted.
            adjustments.add(AccountAdjustmentRecord.fromJsonObject(array.getJSONObject(i)));
        }
        return adjustments;
    }
}
