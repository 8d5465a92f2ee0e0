/*
 * Runs the pre-run inventory check on one source object whose parent must be an Oracle RMAN job,
 * and the job type decides which checks run. Each supported type yields two CheckResults, which
 * are gathered into a list and handed with the shared response to postprocessCheckResponse before
 * the response is returned. A parent that is not a Job, or a job type other than BACKUP or
 * RECOVERY_VMS, raises FeatureNotSupportedException. That exception and every other failure are
 * rethrown as IctServiceException.
 */
package com.company.product.hypervisors.oraclerman.ict.operation;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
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
 * Checks the sources of Oracle RMAN jobs before a run: a backup refreshes its source item and checks its last savepoint, a
 * recovery checks the backup object it restores from.
 */
@Component("OracleRmanCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation {

    @Override
    protected Class<? extends Enum> getValidTypeClass() {
        return OracleRmanConstants.TYPE.class;
    }

    @Override
    protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request) throws IctServiceException {
        try {
            // One response is filled by both checks of the chosen branch and then by the
            // post-processing.
            RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();
            SourceObject sourceObject = request.getSourceObject();
            Identifiable sourceObjectParent = request.getSourceObjectParent();
            EventConstants.ACTIVITY activity = request.getActivity();
            IctService.REASON reason = request.getReason();

            if (!(sourceObjectParent instanceof Job)) {
                throw new FeatureNotSupportedException();
            }
            Job job = (Job) sourceObjectParent;
            List<CheckResult> checkResultList;
            // A null job type throws NullPointerException from the enum switch, which is wrapped
            // like any other failure.
            switch (job.getType()) {
                case BACKUP:
                    // Java evaluates the arguments left to right, so the source item is updated
                    // before the backup check runs against the same response.
                    checkResultList = CollectionUtils.arl(
                            updateSourceItem(toCheckRequest(request), response),
                            checkBackup(reason, activity, response, sourceObject, job));
                    break;
                case RECOVERY_VMS:
                    // Likewise the backup object, found by the source object's vid, is updated
                    // before the recovery check runs.
                    checkResultList = CollectionUtils.arl(
                            updateSourceBo(job, sourceObject.getSourceVid(), activity, response),
                            checkRecovery(reason, activity, response, sourceObject, job));
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported job type: " + job.getType());
            }
            postprocessCheckResponse(response, checkResultList);
            return response;
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }
}
