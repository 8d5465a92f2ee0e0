/*
 * Outcome of creating a recovery session. The constructor used decides the kind: one builds a
 * success that carries the session UUID, the other builds a failure that carries a flag and a
 * message.
 */
package com.company.product.hypervisors.physical.bmr.core.call;

public class CreateRecoverySessionResponse {

    private String sessionUuid;
    /**
     * Defaults to false, so a response built with the UUID-only constructor reports success.
     */
    private boolean isFailed = false;
    private String message;

    public CreateRecoverySessionResponse(String sessionUuid) {
        this.sessionUuid = sessionUuid;
    }

    /**
     * Failure form, in which sessionUuid stays null. Passing false here gives a response that is
     * not failed but still has no UUID.
     */
    public CreateRecoverySessionResponse(boolean isFailed, String message) {
        this.isFailed = isFailed;
        this.message = message;
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    public CreateRecoverySessionResponse setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
        return this;
    }

    public boolean isFailed() {
        return isFailed;
    }

    public CreateRecoverySessionResponse setIsFailed(boolean failed) {
        this.isFailed = failed;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public CreateRecoverySessionResponse setMessage(String message) {
        this.message = message;
        return this;
    }
}
