/*
 * Declares a single operation that derives the source virtual machine from savepoint data alone
 * and reports failure through ItemRecoveryServiceException.
 */
package com.company.product.services.flr.core.integration;

import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.savepoint.model.Savepoint;

public interface HypervisorRecoveryIntegration {
    /**
     * Hv disk/vm model detection from the savepoint information only
     */
    VirtualMachine detectSourceVm(Savepoint savepoint) throws ItemRecoveryServiceException;
}
