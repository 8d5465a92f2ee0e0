/*
 * Identifiable, hierarchical item with a UUID and a hypervisor type.
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;

import org.joda.time.DateTime;

public interface SourceItem extends Identifiable, IdentifiableUuid,Hierarchical, HypervisorTypeAware{

    /**
     * Sets the update time and returns the item for chaining.
     */
    SourceItem setUpdated(DateTime normalize);
}
