/*
 * Holds the user and the default login found by a default-credentials check; the setters return
 * this for chaining.
 */
package com.company.product.services.authentication.core.call;

import com.company.product.services.authentication.user.model.User;

public class CanUseDefaultCredentialsResponse {

    private User user;
    private String defaultLogin;

    public String getDefaultLogin() {
        return defaultLogin;
    }

    public CanUseDefaultCredentialsResponse setDefaultLogin(String defaultLogin) {
        this.defaultLogin = defaultLogin;
        return this;
    }

    public User getUser() {
        return user;
    }

    public CanUseDefaultCredentialsResponse setUser(User user) {
        this.user = user;
        return this;
    }

    /**
     * Depends only on user being set; defaultLogin is not checked, so it may be null even when
     * this returns true.
     */
    public boolean isPossible() {
        return user != null;
    }

}
