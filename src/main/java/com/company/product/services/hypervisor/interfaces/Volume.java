/*
 * A volume with its identifier, path, allocation and read/skip support flags.
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Identifiable;

public interface Volume extends Identifiable {
    String getVolumeIdentifier();
    String getVolumePath();
    Long getAllocatedInKb();
    Boolean getSnapshotReadSupport();
    Boolean getSkipSupport();
}
