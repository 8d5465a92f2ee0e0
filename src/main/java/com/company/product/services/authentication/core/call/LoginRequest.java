/*
 * A plain holder for the four values of a login attempt. Every setter returns the same object, so
 * a request is filled in one chain such as new LoginRequest().setUsername(u).setPassword(p). No
 * value is checked, and a field never set reads back as null.
 */
package com.company.product.services.authentication.core.call;

/**
 * Credentials of a login attempt with the caller identifier used for throttling.
 */
public class LoginRequest {
    private String username;
    private String password;
    private String callerIdentifier;
    private String sourceHost;

    public String getUsername() {
        return username;
    }

    public LoginRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public LoginRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getCallerIdentifier() {
        return callerIdentifier;
    }

    public LoginRequest setCallerIdentifier(String callerIdentifier) {
        this.callerIdentifier = callerIdentifier;
        return this;
    }

    public String getSourceHost() {
        return sourceHost;
    }

    public LoginRequest setSourceHost(String sourceHost) {
        this.sourceHost = sourceHost;
        return this;
    }
}
