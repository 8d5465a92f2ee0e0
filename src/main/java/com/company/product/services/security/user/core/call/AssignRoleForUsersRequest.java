/*
 * Carries one role id and an array of user ids for a role assignment; every setter returns this so
 * calls can be chained.
 */
package com.company.product.services.security.user.core.call;

public class AssignRoleForUsersRequest {
    private Long roleId;
    private Long[] ids;

    public Long getRoleId() {
        return roleId;
    }

    public AssignRoleForUsersRequest setRoleId(Long roleId) {
        this.roleId = roleId;
        return this;
    }

    public Long[] getIds() {
        return ids;
    }

    public AssignRoleForUsersRequest setIds(Long[] ids) {
        this.ids = ids;
        return this;
    }
}
