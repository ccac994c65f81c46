/*
 * Enums for Google Play billing v2; BillingService maps a numeric response code to ResponseCode by
 * its ordinal, so the order of the constants matters.
 */
package com.meldelix.sdk.economy.stores.google.payments;

/**
 * Google Play In-app Billing (v2) values.
 */
public class BillingConstants {
    public enum PurchaseState {
        PURCHASED, CANCELED, REFUNDED
    }

    public enum ResponseCode {
        RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR
    }
}
