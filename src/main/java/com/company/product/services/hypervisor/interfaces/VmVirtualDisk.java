/*
 * A VM disk with capacity, allocation, an identifier and a validity flag.
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;

import java.util.Collections;
import java.util.List;

public interface VmVirtualDisk extends Identifiable, Hierarchical {
    Long getCapacityInKb();
    Long getAllocatedInKb();
    String getDiskIdentifier();
    boolean isValid();

    /**
     * Defaults describe a plain disk: an empty volume list rather than null, not a cluster disk,
     * and no SCSI id.
     */
    default List<? extends Volume> getVolumes() {
        return Collections.emptyList();
    }

    default boolean isClusterDisk() {
        return false;
    }

    default String getScsiId() {
        return null;
    }
}
