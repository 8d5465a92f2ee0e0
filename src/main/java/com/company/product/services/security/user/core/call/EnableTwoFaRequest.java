/*
 * Set once by the constructor: a user id array and one enable flag; no setters exist, but the
 * array itself stays mutable.
 */
package com.company.product.services.security.user.core.call;

public class EnableTwoFaRequest {

    private Long[] ids;
    private boolean enable;

    public EnableTwoFaRequest(final Long[] ids, final boolean enable) {
        this.ids = ids;
        this.enable = enable;
    }

    public Long[] getIds() {
        return ids;
    }

    public boolean isEnable() {
        return enable;
    }
}
