/*
 * Pairs an array of user ids with one disable flag shared by all of them; the flag defaults to
 * false and setters chain.
 */
package com.company.product.services.security.user.core.call;

public class DisableUsersRequest {
    private Long[] ids;
    private boolean disable;

    public boolean isDisable() {
        return disable;
    }

    public DisableUsersRequest setDisable(boolean disable) {
        this.disable = disable;
        return this;
    }

    public Long[] getIds() {
        return ids;
    }

    public DisableUsersRequest setIds(Long[] ids) {
        this.ids = ids;
        return this;
    }
}
