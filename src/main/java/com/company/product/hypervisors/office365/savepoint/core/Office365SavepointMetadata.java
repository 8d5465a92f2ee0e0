/*
 * Savepoint metadata for Office 365, reporting the OFFICE365 hypervisor type for every savepoint
 * it is built from.
 */
package com.company.product.hypervisors.office365.savepoint.core;

import com.company.product.constants.CommonConstants;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointMetadata;

public class Office365SavepointMetadata implements SavepointMetadata {

    public Office365SavepointMetadata(Savepoint savepoint) {
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.OFFICE365;
    }
}
