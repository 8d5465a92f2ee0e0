/*
 * Wraps the array of user ids to delete, stored by reference, with a chaining setter.
 */
package com.company.product.services.security.user.core.call;

public class DeleteUsersRequest {
    private Long[] ids;

    public Long[] getIds() {
        return ids;
    }

    public DeleteUsersRequest setIds(Long[] ids) {
        this.ids = ids;
        return this;
    }
}
