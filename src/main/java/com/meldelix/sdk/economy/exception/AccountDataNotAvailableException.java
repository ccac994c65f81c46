package com.meldelix.sdk.economy.exception;

/**
 * Thrown by calls that need the player's account data before startup has synced it, or after a
 * failed transaction asked for a re-sync.
 */
public class AccountDataNotAvailableException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AccountDataNotAvailableException() {
        super("Account data is not available: startup or a re-sync has not finished");
    }
}
