/*
 * Equality helper in which two nulls count as equal, while JSONObjects, which do not override
 * equals, are compared by their serialized text.
 */
package com.meldelix.sdk.economy.util;

import org.json.JSONObject;

public class EqualsUtils {
    /** Null-safe; JSON objects are compared by their text. */
    public static boolean areEqual(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof JSONObject && b instanceof JSONObject) {
            return a.toString().equals(b.toString());
        }
        return a.equals(b);
    }
}
