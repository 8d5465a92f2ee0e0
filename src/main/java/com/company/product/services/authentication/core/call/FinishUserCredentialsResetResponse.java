/*
 * Result of finishing a credentials reset, built through the static factories because the
 * constructor is private; each factory sets the FINISH_RESULT and either the username on success
 * or a reason on failure, leaving the other field null.
 */
package com.company.product.services.authentication.core.call;

public class FinishUserCredentialsResetResponse {

    public enum FINISH_RESULT {OK, FAIL_OTHER, FAIL_BLOCKED_WAIT}

    private String username;
    private FINISH_RESULT result;
    private String reason;

    private FinishUserCredentialsResetResponse() {
    }

    public static FinishUserCredentialsResetResponse ok(String username) {
        return new FinishUserCredentialsResetResponse()
                .setResult(FINISH_RESULT.OK)
                .setUsername(username);
    }

    /**
     * Yields FAIL_BLOCKED_WAIT just as failBlockedWait does, but with a null reason, so callers
     * cannot tell the two apart by result alone.
     */
    public static FinishUserCredentialsResetResponse failAttempts() {
        return new FinishUserCredentialsResetResponse()
                .setResult(FINISH_RESULT.FAIL_BLOCKED_WAIT);
    }

    public static FinishUserCredentialsResetResponse failOther(String reason) {
        return new FinishUserCredentialsResetResponse()
                .setResult(FINISH_RESULT.FAIL_OTHER)
                .setReason(reason);
    }

    public static FinishUserCredentialsResetResponse failBlockedWait(String reason) {
        return new FinishUserCredentialsResetResponse()
                .setResult(FINISH_RESULT.FAIL_BLOCKED_WAIT)
                .setReason(reason);
    }

    public String getUsername() {
        return username;
    }

    public FinishUserCredentialsResetResponse setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getReason() {
        return reason;
    }

    public FINISH_RESULT getResult() {
        return result;
    }

    /**
     * The setters are public, so a response made by a factory can still have its result, username
     * or reason changed afterwards.
     */
    public FinishUserCredentialsResetResponse setResult(FINISH_RESULT result) {
        this.result = result;
        return this;
    }

    public FinishUserCredentialsResetResponse setReason(String reason) {
        this.reason = reason;
        return this;
    }
}
