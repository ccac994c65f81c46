/*
 * Models one adjustment to a currency or good: a type, a code and an amount whose sign is carried
 * by the type rather than the number. getAmountPlusOrMinus turns the type into a sign,
 * combineWithAdjustment uses that signed value to merge two records of the same kind and code into
 * one net record, and getInverse builds the opposite record. Records round-trip through JSON using
 * the enum name, code and amount. After construction mCode stays fixed, while mType and mAmount
 * change only through combineWithAdjustment.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.EqualsUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an account adjustment record.
 * This includes currency balance and good inventory adjustments.
 */
public class AccountAdjustmentRecord implements JsonSerializable, JsonSerializingConstants {
    /**
     * Not final because combineWithAdjustment can switch a grant to a reduce or remove, or back,
     * as the net sign changes.
     */
    private Type mType;
    private final String mCode;
    /**
     * Read as a magnitude; the direction comes from mType, so a removal of three goods is stored
     * as REMOVE_GOOD with 3, not -3.
     */
    private long mAmount;

    public enum Type {
        GRANT_GOOD("Grant Good"),
        REMOVE_GOOD("Remove Good"),
        GRANT_CURRENCY("Grant Currency"),
        REDUCE_CURRENCY("Reduce Currency");

        private String mDisplayString;

        Type(String displayString) {
            mDisplayString = displayString;
        }

        public String getDisplayableString() {
            return mDisplayString;
        }
    }

    /**
     * Constructor.
     *
     * @param type The type of adjustment that occurred.
     * @param goodOrCurrencyCode The code that identifies the good or currency that was adjusted.
     * @param amount The number of items or money that was adjusted.
     */
    public AccountAdjustmentRecord(Type type, String goodOrCurrencyCode, long amount) {
        this.mType = type;
        this.mCode = goodOrCurrencyCode;
        this.mAmount = amount;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        // The class name is written for readers of the JSON, but fromJsonObject never reads it
        // back.
        json.put("class", getClass().getName());

        // The enum constant name is stored, not the display string, so renaming a constant makes
        // previously saved JSON fail in Type.valueOf.
        json.put("type", mType.name());
        json.put("code", mCode);
        json.put("amount", mAmount);

        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    public static AccountAdjustmentRecord fromJsonObject(JSONObject jsonObject) throws JSONException {
        // Type.valueOf throws IllegalArgumentException, not JSONException, when the stored name
        // matches no constant.
        Type type = Type.valueOf(jsonObject.getString("type"));
        String code = jsonObject.getString("code");
        long amount = jsonObject.getLong("amount");

        return new AccountAdjustmentRecord(type, code, amount);
    }

    public static AccountAdjustmentRecord fromJsonString(String accountAdjustmentRecordAsJson) throws JSONException {
        return fromJsonObject(new JSONObject(accountAdjustmentRecordAsJson));
    }

    public Type getType() {
        return mType;
    }

    public String getCode() {
        return mCode;
    }

    public long getAmount() {
        return mAmount;
    }

    /**
     * Applies the sign from the type: GRANT_GOOD with 4 gives 4, and REDUCE_CURRENCY with 4 gives
     * -4.
     */
    public long getAmountPlusOrMinus() {
        return isGrant() ? mAmount : -mAmount;
    }

    public boolean isExactMatch(AccountAdjustmentRecord otherRecord) {
        return EqualsUtils.areEqual(mType, otherRecord.mType)
                && EqualsUtils.areEqual(mCode, otherRecord.mCode)
                && EqualsUtils.areEqual(mAmount, otherRecord.mAmount);
    }

    /**
     * Keeps the code and amount and swaps only the direction, so applying a record and then its
     * inverse nets to zero.
     */
    public AccountAdjustmentRecord getInverse() {
        AccountAdjustmentRecord accountAdjustmentRecord = null;
        switch (mType) {
            case GRANT_GOOD:
                accountAdjustmentRecord = new AccountAdjustmentRecord(Type.REMOVE_GOOD, mCode, mAmount);
                break;
            case REMOVE_GOOD:
                accountAdjustmentRecord = new AccountAdjustmentRecord(Type.GRANT_GOOD, mCode, mAmount);
                break;
            case GRANT_CURRENCY:
                accountAdjustmentRecord = new AccountAdjustmentRecord(Type.REDUCE_CURRENCY, mCode, mAmount);
                break;
            case REDUCE_CURRENCY:
                accountAdjustmentRecord = new AccountAdjustmentRecord(Type.GRANT_CURRENCY, mCode, mAmount);
                break;
        }

        return accountAdjustmentRecord;
    }

    public boolean isGrant() {
        return mType.equals(Type.GRANT_CURRENCY) || mType.equals(Type.GRANT_GOOD);
    }

    public boolean isCurrencyAdjustment() {
        return mType.equals(Type.GRANT_CURRENCY) || mType.equals(Type.REDUCE_CURRENCY);
    }

    public boolean isGoodAdjustment() {
        return mType.equals(Type.GRANT_GOOD) || mType.equals(Type.REMOVE_GOOD);
    }

    /**
     * Kinds are compared, not exact types, so a grant and a reduction of the same currency merge.
     * For example, GRANT_CURRENCY 5 combined with REDUCE_CURRENCY 8 gives 5 + -8 = -3, which
     * becomes REDUCE_CURRENCY 3. A net of 0 becomes a grant of 0. When the kind or code differs,
     * this record is left unchanged and nothing is reported.
     */
    public void combineWithAdjustment(AccountAdjustmentRecord accountAdjustmentRecord) {
        // Only combine if it is the same type and code.
        if (accountAdjustmentRecord.isCurrencyAdjustment() == isCurrencyAdjustment()
                && accountAdjustmentRecord.isGoodAdjustment() == isGoodAdjustment()
                && accountAdjustmentRecord.getCode().equals(getCode())) {
            long amountPlusOrMinus = this.getAmountPlusOrMinus();
            long amountPlusOrMinusToCombine = accountAdjustmentRecord.getAmountPlusOrMinus();
            long combinedAmount = amountPlusOrMinus + amountPlusOrMinusToCombine;
            if (combinedAmount < 0) {
                // isCurrencyAdjustment still reads the old mType here; this is harmless because
                // the kind never changes, only the direction.
                mType = isCurrencyAdjustment() ? Type.REDUCE_CURRENCY : Type.REMOVE_GOOD;
            } else {
                mType = isCurrencyAdjustment() ? Type.GRANT_CURRENCY : Type.GRANT_GOOD;
            }
            mAmount = Math.abs(combinedAmount);
        }
    }

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder();
        // Prints the signed amount then the code, so a REMOVE_GOOD of 2 prints as -2 followed by a
        // space and the code.
        string.append(isGrant() ? mAmount : -mAmount);
        string.append(" ");
        string.append(mCode);
        return string.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit amount into 32 bits by XORing its high and low halves, the same fields
        // equals compares.
        result = prime * result + (int) (mAmount ^ (mAmount >>> 32));
        result = prime * result + ((mCode == null) ? 0 : mCode.hashCode());
        result = prime * result + ((mType != null) ? mType.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        AccountAdjustmentRecord other = (AccountAdjustmentRecord) obj;
        if (mAmount != other.mAmount) {
            return false;
        }

        if (mCode == null) {
            if (other.mCode != null) {
                return false;
            }
        } else if (!mCode.equals(other.mCode)) {
            return false;
        }

        // Enum constants are singletons, so identity comparison is enough here.
        if (mType != other.mType) {
            return false;
        }

        return true;
    }
}
