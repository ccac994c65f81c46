package com.meldelix.sdk.economy.exception;

/**
 * Thrown by calls that the economy's feature mode does not offer.
 */
public class FeatureNotSupportedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FeatureNotSupportedException() {
        super("This feature is not supported in the current feature mode");
    }
}
