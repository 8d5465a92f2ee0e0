/*
 * Contract for the second half of an ICT run: once a collect operation has gathered modifications
 * for a job or site recovery action, apply receives that parent together with the gathered changes
 * and carries them out.
 */
package com.company.product.services.ict.integration;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.CheckIctChangesResponse;

/**
 * Applies to a job or site recovery action the modifications that the collect operation of the
 * same hypervisor type found in its source objects (items removed, disks added, ...).
 */
public abstract class AbstractApplyIctChangesOperation {

    public abstract void apply(Identifiable sourceObjectParent, CheckIctChangesResponse changes) throws IctServiceException;
}
