/*
 * Contract for models that turn themselves into a JSONObject and into its string form.
 */
package com.meldelix.sdk.economy.model.json;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonSerializable {
    JSONObject toJsonObject() throws JSONException;

    String toJsonString() throws JSONException;
}
