/*
 * Bundles an array of group ids, a tenant UUID and one role id for a role assignment within a
 * tenant; setters return this for chaining.
 */
package com.company.product.services.security.user.core.call;

public class AssignTenantRoleForADEntityRequest {
    private Long[] adGroupIds;
    private String tenantUuid;
    /**
     * Only getRoleId and setRoleId read and write this field; the setter needs no this because the
     * capital letter keeps it distinct from its parameter.
     */
    private Long RoleId;

    public Long[] getAdGroupIds() {
        return adGroupIds;
    }

    public AssignTenantRoleForADEntityRequest setAdGroupIds(Long[] adGroupIds) {
        this.adGroupIds = adGroupIds;
        return this;
    }

    public String getTenantUuid() {
        return tenantUuid;
    }

    public AssignTenantRoleForADEntityRequest setTenantUuid(String tenantUuid) {
        this.tenantUuid = tenantUuid;
        return this;
    }

    public Long getRoleId() {
        return RoleId;
    }

    public AssignTenantRoleForADEntityRequest setRoleId(Long roleId) {
        RoleId = roleId;
        return this;
    }
}
