/*
 * An integration implements this contract to supply three things to job-object run strategies:
 * verification actions for the main run, the backup copy job types it supports, and a per-source
 * check on whether bandwidth allocation is supported.
 */
package com.company.product.services.job.run.processing.strategy.jobObject.integration;

import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import java.util.List;

public interface JobObjectRunStrategyIntegration {


    public List<SupportsMainJoRun> getBackupVmVerificationActions();

    GetSupportedBackupCopyTypesResponse getSupportedBackupCopyTypes();

    boolean isSupportedAllocateBandwidth(SourceObject sourceObject);

}
