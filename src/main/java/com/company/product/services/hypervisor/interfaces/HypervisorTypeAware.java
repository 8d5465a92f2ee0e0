package com.company.product.services.hypervisor.interfaces;

import com.company.product.constants.CommonConstants;

/**
 * Lets callers read the hypervisor type without knowing the concrete class.
 */
public interface HypervisorTypeAware {
    CommonConstants.HvType getHvType();
}
