/*
 * Mutable request naming a SourceItem to remove and the scope of the removal, taken from
 * DESTROY_TYPE. It extends VolatileObjectAwareRequest, and each setter returns this for chaining.
 */
package com.company.product.hypervisors.vcloud.discovery.core.call;

import com.company.product.services.core.request.VolatileObjectAwareRequest;
import com.company.product.services.hypervisor.interfaces.SourceItem;

public class DestroySourceItemRequest extends VolatileObjectAwareRequest {

    public enum DESTROY_TYPE {
        INVENTORY_ONLY, PHYSICAL_ONLY, BOTH
    }

    /**
     * Defaults to BOTH, so a request built without setDestroyType asks for both scopes. Passing
     * null to the setter replaces this default with null.
     */
    private DESTROY_TYPE destroyType = DESTROY_TYPE.BOTH;
    private SourceItem sourceItem;

    public DESTROY_TYPE getDestroyType() {
        return destroyType;
    }

    public DestroySourceItemRequest setDestroyType(DESTROY_TYPE destroyType) {
        this.destroyType = destroyType;
        return this;
    }

    public SourceItem getSourceItem() {
        return sourceItem;
    }

    public DestroySourceItemRequest setSourceItem(SourceItem sourceItem) {
        this.sourceItem = sourceItem;
        return this;
    }
}
