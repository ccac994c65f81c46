// Stand-in for the Amazon In-App Purchasing SDK v1 (a billing service, not to be had).
// Where a purchase-updates request starts.
package com.amazon.inapp.purchasing;

public class Offset {
    public static final Offset BEGINNING = new Offset("BEGINNING");
    private final String mValue;

    private Offset(String value) {
        mValue = value;
    }

    public static Offset fromString(String value) {
        return value == null || value.trim().isEmpty() || value.trim().equals("BEGINNING") ? BEGINNING : new Offset(value.trim());
    }

    @Override
    public String toString() {
        return mValue;
    }
}
