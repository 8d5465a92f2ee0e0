/*
 * Result of an AD login step, holding either an early LoginResponse that ends the attempt or the
 * target user; the setters return this so both can be set in one chain.
 */
package com.company.product.services.authentication.core.call;

import com.company.product.services.authentication.user.model.User;

public class AdLoginResponse {

    private LoginResponse prematureLoginResponse;
    private User targetUser;

    public LoginResponse getPrematureLoginResponse() {
        return prematureLoginResponse;
    }

    public AdLoginResponse setPrematureLoginResponse(LoginResponse prematureLoginResponse) {
        this.prematureLoginResponse = prematureLoginResponse;
        return this;
    }

    public User getTargetUser() {
        return targetUser;
    }

    public AdLoginResponse setTargetUser(User targetUser) {
        this.targetUser = targetUser;
        return this;
    }

    /**
     * Success means only that no early response was set; targetUser is not checked, so it may
     * still be null.
     */
    public boolean isSuccess() {
        return prematureLoginResponse == null;
    }
}
