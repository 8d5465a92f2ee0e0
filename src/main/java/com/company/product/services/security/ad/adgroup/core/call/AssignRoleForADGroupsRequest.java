/*
 * Mutable carrier pairing a set of AD group ids with the one role to assign to them; each setter
 * returns this, so the facade builds it in one chained expression.
 */
package com.company.product.services.security.ad.adgroup.core.call;

public class AssignRoleForADGroupsRequest {
    private Long[] ids;
    private Long roleId;

    public Long[] getIds() {
        return ids;
    }

    public AssignRoleForADGroupsRequest setIds(Long[] ids) {
        this.ids = ids;
        return this;
    }

    public Long getRoleId() {
        return roleId;
    }

    public AssignRoleForADGroupsRequest setRoleId(Long roleId) {
        this.roleId = roleId;
        return this;
    }
}
