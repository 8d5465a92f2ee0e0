/*
 * Carries the token that completes a credentials reset, together with the caller identifier; both
 * are plain strings that stay null until set, and the setters return this for chaining.
 */
package com.company.product.services.authentication.core.call;

public class FinishUserCredentialsResetRequest {

    private String token;
    private String callerIdentifier;

    public String getToken() {
        return token;
    }

    public FinishUserCredentialsResetRequest setToken(String token) {
        this.token = token;
        return this;
    }

    public String getCallerIdentifier() {
        return callerIdentifier;
    }

    public FinishUserCredentialsResetRequest setCallerIdentifier(String callerIdentifier) {
        this.callerIdentifier = callerIdentifier;
        return this;
    }
}
