/*
 * Immutable result holding a boolean flag and a reason string, both fixed by the constructor and
 * exposed only through getters.
 */
package com.company.product.services.home.server.call;

public class CanSendResponse {
    private boolean canSend;
    private String reason;

    public CanSendResponse(boolean canSend, String reason) {
        this.canSend = canSend;
        this.reason = reason;
    }

    public boolean isCanSend() {
        return canSend;
    }

    public String getReason() {
        return reason;
    }
}
