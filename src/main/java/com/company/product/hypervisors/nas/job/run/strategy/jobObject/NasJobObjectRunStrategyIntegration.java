/*
 * Gives the generic job object run strategy its NAS-specific answers. There are no backup
 * verification actions, and null is returned rather than an empty list. Tape recovery is the only
 * supported backup copy type. Bandwidth allocation is allowed for every source object, whatever
 * its contents.
 */
package com.company.product.hypervisors.nas.job.run.strategy.jobObject;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.integration.GetSupportedBackupCopyTypesResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.integration.JobObjectRunStrategyIntegration;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class NasJobObjectRunStrategyIntegration implements JobObjectRunStrategyIntegration {

    @Override
    public List<SupportsMainJoRun> getBackupVmVerificationActions() {
        return null;
    }

    @Override
    public GetSupportedBackupCopyTypesResponse getSupportedBackupCopyTypes() {
        // The supported copy types form a one-element list holding RECOVERY_VMS_FROM_TAPE.
        return new GetSupportedBackupCopyTypesResponse(CollectionUtils.arl(Job.TYPE.RECOVERY_VMS_FROM_TAPE));
    }

    @Override
    public boolean isSupportedAllocateBandwidth(SourceObject sourceObject) {
        return true;
    }
}
