/*
 * Builds the ICT check response for one source object whose parent is a job. The job type picks a
 * refresh of the source and then a savepoint check, and both results go to
 * postprocessCheckResponse before the response is returned. A parent that is not a Job, or a job
 * type outside the four handled, fails, and every failure reaches the caller as
 * IctServiceException.
 */
package com.company.product.hypervisors.vcloud.ict.operation;

import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Collects ICT changes for vCloud source objects. A job source is refreshed as an item, a backup or replica source
 * through its backup object, and each job type adds the check of its own savepoints.
 */
@Component("VcloudCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation {

    @Override
    protected Class<? extends Enum> getValidTypeClass() {
        // Reports VcloudConstants.TYPE as the enum class of the types this operation accepts.
        return VcloudConstants.TYPE.class;
    }

    @Override
    protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request) throws IctServiceException {
        try {
            RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();
            SourceObject sourceObject = request.getSourceObject();
            Identifiable parent = request.getSourceObjectParent();
            EventConstants.ACTIVITY activity = request.getActivity();
            IctService.REASON reason = request.getReason();
            List<CheckResult> checkResultList;
            if (parent instanceof Job) {
                Job job = (Job) parent;
                switch (job.getType()) {
                    case BACKUP:
                        // Java evaluates the arguments left to right, so the item refresh writes
                        // into response before checkBackup runs.
                        checkResultList = CollectionUtils.arl(
                                updateSourceItem(toCheckRequest(request), response),
                                checkBackup(reason, activity, response, sourceObject, job));
                        break;
                    case RECOVERY_VMS:
                        // Recovery refreshes by the source's vid through updateSourceBo instead of
                        // updateSourceItem, then checks the recovery; tape recovery below uses the
                        // same pair.
                        checkResultList = CollectionUtils.arl(
                                updateSourceBo(job, sourceObject.getSourceVid(), activity, response),
                                checkRecovery(reason, activity, response, sourceObject, job));
                        break;
                    case FLASH_BOOT:
                        // Flash boot refreshes the same way but checks only the latest savepoint.
                        checkResultList = CollectionUtils.arl(
                                updateSourceBo(job, sourceObject.getSourceVid(), activity, response),
                                checkLatestSavepoint(reason, activity, response, sourceObject, job, true, true, false));
                        break;
                    // When the tape backup goes to a repository, the empty result list still
                    // passes through postprocessCheckResponse.
                    case RECOVERY_VMS_FROM_TAPE:
                        // A tape backup restored to a repository has nothing in the inventory to check.
                        checkResultList = job.isRecoveryTapeBackupToRepository() ? CollectionUtils.arl()
                                : CollectionUtils.arl(
                                        updateSourceBo(job, sourceObject.getSourceVid(), activity, response),
                                        checkRecovery(reason, activity, response, sourceObject, job));
                        break;
                    default:
                        // Any job type other than the four above fails here, and the catch below
                        // turns it into IctServiceException.
                        throw new FeatureNotSupportedException("unsupported job type: " + job.getType());
                }
            } else {
                throw new FeatureNotSupportedException();
            }
            // Reached on every handled path, the empty tape case included.
            postprocessCheckResponse(response, checkResultList);
            return response;
        } catch (Throwable t) {
            // Wraps everything, FeatureNotSupportedException included, so callers see only
            // IctServiceException.
            throw new IctServiceException(t);
        }
    }
}
