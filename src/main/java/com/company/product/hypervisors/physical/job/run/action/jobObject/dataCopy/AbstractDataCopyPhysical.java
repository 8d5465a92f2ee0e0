package com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy;

import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;

/**
 * Base of the data copy actions of physical machines: the backup of a machine and its bare metal recovery.
 */
public abstract class AbstractDataCopyPhysical extends AbstractDataCopy {
}
