/*
 * Interface with one call that returns a licensing state snapshot or throws
 * LicensingManagementException.
 */
package com.company.product.api.services.licensing;

import com.company.product.api.services.licensing.dto.LicensingStateDto;

/**
 * Remote API of licensing.
 */
public interface LicensingManagement {

    LicensingStateDto getStateSnapshot() throws LicensingManagementException;
}

