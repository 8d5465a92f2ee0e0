/*
 * Carries a second-factor login attempt: the key code entered, the caller identifier and the
 * source host, each a string that stays null until its setter runs; the setters return this so a
 * request can be built in one chain.
 */
package com.company.product.services.authentication.core.call;

public class LoginWithTwoFaRequest {

    private String keyCode;
    private String callerIdentifier;
    private String sourceHost;

    public String getKeyCode() {
        return keyCode;
    }

    public LoginWithTwoFaRequest setKeyCode(String keyCode) {
        this.keyCode = keyCode;
        return this;
    }

    public String getCallerIdentifier() {
        return callerIdentifier;
    }

    public LoginWithTwoFaRequest setCallerIdentifier(String callerIdentifier) {
        this.callerIdentifier = callerIdentifier;
        return this;
    }

    public String getSourceHost() {
        return sourceHost;
    }

    public LoginWithTwoFaRequest setSourceHost(String sourceHost) {
        this.sourceHost = sourceHost;
        return this;
    }
}
