/*
 * Pairs an Identifiable item that was deleted with the CanAssignToTenant parent it is being
 * removed from and the tenant UUID involved. All three values are set once through the constructor
 * and only read afterwards.
 */
package com.company.product.services.hypervisor.core.dto;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;

public class DeletedAssignedItem {
    private Identifiable deletedItem;
    private CanAssignToTenant removingParent;
    private String tenantUuid;

    public Identifiable getDeletedItem() {
        return deletedItem;
    }

    /**
     * Accepts nulls and stores the parent by reference, so later changes to that object are seen
     * through getRemovingParent.
     */
    public DeletedAssignedItem(Identifiable deletedItem, CanAssignToTenant removingParent, String tenantUuid) {
        this.deletedItem = deletedItem;
        this.removingParent = removingParent;
        this.tenantUuid = tenantUuid;
    }

    public CanAssignToTenant getRemovingParent() {
        return removingParent;
    }

    public String getTenantUuid() {
        return tenantUuid;
    }
}
