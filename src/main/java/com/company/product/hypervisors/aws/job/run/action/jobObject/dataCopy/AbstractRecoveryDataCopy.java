package com.company.product.hypervisors.aws.job.run.action.jobObject.dataCopy;

import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;

/**
 * Base of the AWS data copies that recover an instance from a replica AMI.
 */
public abstract class AbstractRecoveryDataCopy extends AbstractDataCopy {
}
