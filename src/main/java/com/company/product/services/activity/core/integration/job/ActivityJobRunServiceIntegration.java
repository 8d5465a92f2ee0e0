/*
 * Adapts the job-run activity service to the generic ActivityServiceIntegration contract. Each of
 * the seven operations forwards its arguments unchanged to ActivityJobRunService and returns its
 * result. Any Throwable from the delegate, including errors and the delegate's own checked
 * exception, is caught and rethrown as ActivityServiceException, so callers of the integration see
 * a single exception type. The class keeps no state beyond the injected service.
 */
package com.company.product.services.activity.core.integration.job;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.ActivityServiceIntegration;
import com.company.product.services.activity.core.integration.job.model.ActivityJobRun;
import com.company.product.services.activity.core.integration.job.service.ActivityJobRunService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * As a Spring bean it can be injected wherever an ActivityServiceIntegration implementation is
 * required.
 */
@Service
public class ActivityJobRunServiceIntegration implements ActivityServiceIntegration {
    @Autowired
    private ActivityJobRunService activityJobRunService;

    @Override
    public void start(Long activityId) throws ActivityServiceException {
        try {
            activityJobRunService.start(activityId);
        } catch (Throwable t) {
            // The delegate already wraps its own failures, so the cause chain here is
            // ActivityServiceException, then ActivityJobRunServiceException, then the original
            // failure.
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, String reasonDescription) throws ActivityServiceException {
        try {
            activityJobRunService.stop(activityId, reason, reasonDescription);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void remove(Long activityId) throws ActivityServiceException {
        try {
            activityJobRunService.remove(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public Long createNew(Activity activity, ActivitySpecific specificActivity) throws ActivityServiceException {
        try {
            // The cast requires the caller to pass the job-run specific record; any other
            // ActivitySpecific fails with ClassCastException, which the catch below wraps like any
            // other failure.
            return activityJobRunService.createNew(activity, (ActivityJobRun) specificActivity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public int getProgress(Activity activity) throws ActivityServiceException {
        try {
            // Progress is read from the job execution each time; an activity with no job-run
            // record fails inside the delegate and arrives here already wrapped.
            return activityJobRunService.getProgress(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public ActivitySpecificInfoDto getActivitySpecificInfo(Activity activity) throws ActivityServiceException {
        try {
            return activityJobRunService.getSpecificInfo(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void cleanCrashedRunningActivity(Activity activity) throws ActivityServiceException {
        try {
            activityJobRunService.cleanCrashedRunningActivity(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
}
