/*
 * Immutable value for one virtual currency: a code with singular and plural display names.
 * toJsonObject writes it out, and isExactMatch compares it field by field.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.EqualsUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A virtual currency of the game, e.g. "coins" with the names "Coin" and "Coins".
 */
public class Currency implements JsonSerializable, JsonSerializingConstants {
    private final String mCode;
    private final String mNameSingular;
    private final String mNamePlural;

    public Currency(String code, String nameSingular, String namePlural) {
        mCode = code;
        mNameSingular = nameSingular;
        mNamePlural = namePlural;
    }

    public String getCode() {
        return mCode;
    }

    public String getNameSingular() {
        return mNameSingular;
    }

    public String getNamePlural() {
        return mNamePlural;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // A null name is left out of the output, since org.json removes a key put with a null
        // value.
        return new JSONObject().put("class", getClass().getName()).put("code", mCode)
                .put("nameSingular", mNameSingular).put("namePlural", mNamePlural);
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    /**
     * All three fields must agree under EqualsUtils.areEqual, which handles nulls on either side;
     * a null other gives false.
     */
    public boolean isExactMatch(Currency other) {
        return other != null && EqualsUtils.areEqual(mCode, other.mCode)
                && EqualsUtils.areEqual(mNameSingular, other.mNameSingular)
                && EqualsUtils.areEqual(mNamePlural, other.mNamePlural);
    }
}
