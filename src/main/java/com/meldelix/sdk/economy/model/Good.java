/*
 * Immutable description of one good. fromServerJson reads it from the server's snake_case JSON.
 * toJsonObject writes it back under camelCase keys, e.g. "xData" instead of "x_data", so the two
 * formats are not interchangeable.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A kind of good a player can hold in inventory; a durable one is held at most once.
 */
public class Good implements JsonSerializable, JsonSerializingConstants {
    private final String mCode;
    private final String mName;
    private final JSONObject mXData;
    private final boolean mDurable;
    private final String mType;

    public Good(String code, String name, JSONObject xData, boolean durable, String type) {
        mCode = code;
        mName = name;
        mXData = xData;
        mDurable = durable;
        mType = type;
    }

    public String getCode() {
        return mCode;
    }

    public String getName() {
        return mName;
    }

    public JSONObject getXData() {
        return mXData;
    }

    public boolean isDurable() {
        return mDurable;
    }

    public String getType() {
        return mType;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // durable is a primitive and is written every time; a null name, xData or type drops its
        // key.
        return new JSONObject().put("class", getClass().getName()).put("code", mCode).put("name", mName)
                .put("xData", mXData).put("durable", mDurable).put("type", mType);
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    /** Reads a good as the server sends it: {"code", "name", "type", "durable", "x_data"}. */
    public static Good fromServerJson(JSONObject json) throws JSONException {
        // Only "code" is required and throws when absent. A missing name or type becomes null. A
        // missing or non-object x_data becomes null. durable defaults to false.
        return new Good(json.getString("code"), json.optString("name", null), json.optJSONObject("x_data"),
                json.optBoolean("durable", false), json.optString("type", null));
    }
}
