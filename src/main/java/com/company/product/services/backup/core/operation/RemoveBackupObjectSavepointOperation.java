/*
 * Checks and runs removal of a backup object's savepoints. canRemove asks the job service for jobs
 * blocking the backup object as a target and jobs blocking the savepoint as a source, then folds
 * them into one check response. run hands the request to the inherited runInternal.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsResponse;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.savepoint.model.Savepoint;

import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component (value="RemoveBackupObjectSavepointOperation")
public class RemoveBackupObjectSavepointOperation extends AbstractRemoveBackupObjectSavepointOperation {


    @Transactional(readOnly=true)
    public OperationCheckResponse canRemove(final BackupObject bo, final Savepoint sp) throws BackupServiceException {
		try {
            // The two lookups use different filters: TARGETS for the backup object and SOURCES for
            // the savepoint.
            GetDependentJobsResponse boResponse = jobService.getDependentJobs(GetDependentJobsRequest.create(bo, Job.FILTER_TYPE.TARGETS));
            GetDependentJobsResponse spResponse = jobService.getDependentJobs(GetDependentJobsRequest.create(sp, Job.FILTER_TYPE.SOURCES));
            List<Job> targetJobs = boResponse.getBlockingJobs();
            List<Job> sourceJobs = spResponse.getBlockingJobs();
            // Only the source jobs decide whether removal may proceed. Target jobs supply at most
            // their first entry as the response's second value, and do not clear the flag.
            return new OperationCheckResponse(sourceJobs, targetJobs.isEmpty() ? null : targetJobs.get(0), sourceJobs.isEmpty());

        } catch (final Throwable t) {
			throw new BackupServiceException(t);
		}
	}


    
    // runInternal is inherited and always receives false from this class.
    public RemoveSavepointsResponse run(final RemoveSavepointsRequest request) throws BackupServiceException {
        return runInternal(request, false);
    }
}
