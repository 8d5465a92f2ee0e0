/*
 * Gives the physical copy actions one shared check for a disk mapping error. The work is delegated
 * to dataCopyProcessingService with the source info, the copy response and this action's stop
 * listener.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;

/**
 * Base of the data copy actions of physical machines: the backup of a machine and its bare metal recovery.
 */
public abstract class AbstractDataCopyPhysical extends AbstractDataCopy {

    /**
     * True when the agent reported a disk of the machine missing and the machine was refreshed, so that the copy
     * can run again with the disks the machine has now. The job stops the refresh when it is stopped.
     */
    protected boolean detectInvalidDiskMappingError(Job job, SourceObjectInfo srcInfo, RunDataCopyResponse response) {
        // The job argument is not passed on; only srcInfo, response and the stop listener reach
        // the service.
        return dataCopyProcessingService.detectInvalidDiskMappingError(srcInfo, response, getStopListener());
    }
}
