/*
 * A named volume with a snapshot device type.
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;

public interface StorageSnapshotVolume extends Identifiable, Hierarchical {
    String getVolumeName();

    CommonConstants.StorageSnapshotDeviceType getDeviceType();
}
