/*
 * Contract for strategies that supply the actions for one source object of a job, given an action
 * type and the job run context. A strategy also reports whether it copies data. Optional hooks
 * cover skipped processing and retry after a WAITING result.
 */
package com.company.product.services.job.run.processing.strategy.jobObject;

import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;

public interface JobObjectRunStrategy {

    /**
     * RUN is the only action type defined.
     */
    enum ACTION_TYPE {RUN}

    enum ACTION_RESULT {OK, FAILED, FAILED_CRITICALLY, SKIPPED, STOPPED, SKIP_RUN, WAITING}


    GetJobObjectActionsResponse getJobObjectActions(final ACTION_TYPE actionType, final SourceObject jobObject, final JobRunContext jobRunContext);

    boolean hasDataCopy();

    /**
     * Ignores skipped-processing notices unless overridden.
     */
    default void onProcessingSkipped(final JobRunContext jobRunContext, final String jobObjectVid,
                                     final SourceObjectInfo srcInfo, final JobExecutionStep.STATE newStepState) {
        // do nothing by default
    }

    /**
     * Returns null, not true or false, unless overridden, so callers must handle a null Boolean.
     */
    default Boolean shouldRetryOnWaitingResponse(final JobObjectRunContext jobObjectRunContext) {
        return null;
    }
}
