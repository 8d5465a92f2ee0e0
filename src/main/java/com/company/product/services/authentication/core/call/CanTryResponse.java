/*
 * Immutable answer to whether another attempt may be made now, with the count of failed attempts
 * so far and the seconds left before a retry; all three values are fixed at construction.
 */
package com.company.product.services.authentication.core.call;

public class CanTryResponse {

    private final boolean isPossible;
    private final int failedAttempts;
    private final int secondsLeft;

    public CanTryResponse(boolean isPossible, int failedAttempts, int secondsLeft) {
        this.isPossible = isPossible;
        this.failedAttempts = failedAttempts;
        this.secondsLeft = secondsLeft;
    }

    public boolean isPossible() {
        return isPossible;
    }

    public int getFailedAttempts() {
        return failedAttempts;
    }

    public int getSecondsLeft() {
        return secondsLeft;
    }
}
