/*
 * Pairs a user with a doEnable flag for a state change; the flag is false until setDoEnable runs,
 * and both setters return this so a request can be built in one chain.
 */
package com.company.product.services.authentication.core.call;

import com.company.product.services.authentication.user.model.User;

public class ChangeUserStateRequest {

    private User user;
    private boolean doEnable;

    public User getUser() {
        return user;
    }

    public ChangeUserStateRequest setUser(User user) {
        this.user = user;
        return this;
    }

    public boolean isDoEnable() {
        return doEnable;
    }

    public ChangeUserStateRequest setDoEnable(boolean doEnable) {
        this.doEnable = doEnable;
        return this;
    }
}
