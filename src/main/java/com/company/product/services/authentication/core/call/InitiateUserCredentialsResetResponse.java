/*
 * Outcome of starting a credentials reset, made through the static failure factories or the
 * chaining setters; the constructor is the public default, and no factory exists for OK_EMAIL or
 * OK_LOCAL, so those results are set with setResult.
 */
package com.company.product.services.authentication.core.call;

public class InitiateUserCredentialsResetResponse {

    public enum START_RESULT {FAIL_IMPOSSIBLE, FAIL_OTHER, FAIL_BLOCKED_WAIT, OK_EMAIL, OK_LOCAL}

    /**
     * Boxed, so it stays null when nothing sets it, as in failBlockedWait, which differs from an
     * explicit false.
     */
    private Boolean canDoLocal;
    private START_RESULT result;
    private String reason;

    public static InitiateUserCredentialsResetResponse failOther(String reason, boolean doLocal) {
        return new InitiateUserCredentialsResetResponse()
                .setResult(START_RESULT.FAIL_OTHER)
                .setReason(reason)
                .setCanDoLocal(doLocal);
    }

    public static InitiateUserCredentialsResetResponse failBlockedWait(String reason) {
        return new InitiateUserCredentialsResetResponse()
                .setResult(START_RESULT.FAIL_BLOCKED_WAIT)
                .setReason(reason);
    }

    /**
     * Records no reason, only the result and whether a local reset is allowed; for example
     * failImpossible(true) gives FAIL_IMPOSSIBLE, canDoLocal true and reason null.
     */
    public static InitiateUserCredentialsResetResponse failImpossible(boolean doLocal) {
        return new InitiateUserCredentialsResetResponse()
                .setResult(START_RESULT.FAIL_IMPOSSIBLE)
                .setCanDoLocal(doLocal);
    }

    public Boolean getCanDoLocal() {
        return canDoLocal;
    }

    public InitiateUserCredentialsResetResponse setCanDoLocal(Boolean canDoLocal) {
        this.canDoLocal = canDoLocal;
        return this;
    }

    public START_RESULT getResult() {
        return result;
    }

    public InitiateUserCredentialsResetResponse setResult(START_RESULT result) {
        this.result = result;
        return this;
    }

    public String getReason() {
        return reason;
    }

    public InitiateUserCredentialsResetResponse setReason(String reason) {
        this.reason = reason;
        return this;
    }
}
