/*
 * Checks one source object of a backup copy job for ICT, serving as the default collect operation.
 * The request's parent must be a Job, and only backup copy jobs are handled: updateSourceBo writes
 * to a fresh response and returns check results, which postprocessCheckResponse then folds into
 * that same response. Any other parent or job type, and any failure along the way, ends in
 * IctServiceException.
 */
package com.company.product.services.ict.integration.operation;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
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

@Component("DefaultCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation {

    /**
     * Gives the base class ResourceConstants.TYPE as its enum of valid types.
     */
    @Override
    protected Class<? extends Enum> getValidTypeClass() {
        return ResourceConstants.TYPE.class;
    }

    @Override
    protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request) throws IctServiceException {
        try {

            RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();
            SourceObject sourceObject = request.getSourceObject();
            Identifiable sourceObjectParent = request.getSourceObjectParent();
            EventConstants.ACTIVITY activity = request.getActivity();

            // A null parent is rejected too, since instanceof is false for null.
            if (!(sourceObjectParent instanceof Job)) {
                throw new FeatureNotSupportedException();
            }
            Job job = (Job) sourceObjectParent;
            switch (job.getType()) {

                case BACKUP_COPY:
                    // The response goes in as an argument, so updateSourceBo can write to it as
                    // well as return results.
                    List<CheckResult> checkResultList = CollectionUtils.arl(updateSourceBo(job, sourceObject.getSourceVid(), activity, response));
                    postprocessCheckResponse(response, checkResultList);
                    break;

                // Site recovery is named only to fall through to the unsupported case.
                case SITE_RECOVERY:
                default:
                    throw new FeatureNotSupportedException();
            }
            return response;
        } catch (Throwable t) {
            // This also wraps the FeatureNotSupportedException thrown above.
            throw new IctServiceException(t);
        }
    }
}
