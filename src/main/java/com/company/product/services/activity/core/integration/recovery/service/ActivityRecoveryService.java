/*
 * Serves the activity framework for recoveries. It saves and removes their ActivityRecovery rows,
 * reports progress and details, stops the operation behind a running recovery, and fails
 * recoveries left running. Unlike the export and self-backup services it listens to no events, so
 * within this class only cleanCrashedRunningActivity changes a recovery's status. Any failure
 * reaches callers as ActivityRecoveryServiceException.
 */
package com.company.product.services.activity.core.integration.recovery.service;

import com.company.product.constants.CommonConstants;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.recovery.model.ActivityRecovery;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Keeps the ActivityRecovery rows of the recoveries shown as activities. A running recovery can be
 * stopped through its operation. Every failure comes out as ActivityRecoveryServiceException.
 */
@Service
public class ActivityRecoveryService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Lazy
    private ActivityService activityService;

    @Autowired
    private OperationService operationService;

    /**
     * A recovery is run from its own wizard, not again from its activity.
     */
    public void start(Long activityId) throws ActivityRecoveryServiceException {
        // Always throws; the activity id is used only in the message.
        throw new ActivityRecoveryServiceException(new FeatureNotSupportedException("a recovery cannot be run again: " + activityId));
    }

    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, String reasonDescription) throws ActivityRecoveryServiceException {
        try {
            ActivityRecovery activityRecovery = getByActivityId(activityId);
            // A missing row, a row without an operation uuid, or an operation that
            // OperationService no longer returns all make stop do nothing.
            Operation operation = activityRecovery == null || activityRecovery.getOperationUuid() == null ? null
                    : operationService.get(activityRecovery.getOperationUuid());
            if (operation != null) {
                operation.stop(reasonDescription);
            }
        } catch (ActivityRecoveryServiceException e) {
            // Rethrown as is, so a lookup failure from getByActivityId is not wrapped twice.
            throw e;
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    public void remove(Long activityId) throws ActivityRecoveryServiceException {
        try {
            // Deletes by the id of the linked activity. An id that matches nothing deletes
            // nothing.
            gr.removeByAttribute(ActivityRecovery.class, null, "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    /**
     * Returns the id of the ActivityRecovery, not of the Activity.
     */
    public Long createNew(Activity activity, ActivityRecovery activityRecovery) throws ActivityRecoveryServiceException {
        try {
            // The row is linked before it is saved, because getByActivityId finds rows through
            // their activity's id.
            activityRecovery.setActivity(activity);
            return gr.save(activityRecovery).getId();
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    /**
     * A running recovery shows the progress of its operation, on the scale of 10000.
     */
    public int getProgress(Activity activity) throws ActivityRecoveryServiceException {
        if (activity.getStatus() != Activity.STATUS.RUNNING) {
            // Any status other than RUNNING reports full progress, whether the recovery completed,
            // failed or was stopped.
            return CommonConstants.PROGRESS_10000;
        }
        ActivityRecovery activityRecovery = getByActivityId(activity.getId());
        Operation operation = activityRecovery == null || activityRecovery.getOperationUuid() == null ? null
                : operationService.get(activityRecovery.getOperationUuid());
        if (operation == null || operation.getProgressListener() == null) {
            // A missing row or operation, or an operation without a progress listener, reports 0.
            return 0;
        }
        int progress = operation.getProgressListener().getCurrentProgress();
        // A high-precision listener is already on the 10000 scale. A plain one counts in percent,
        // so 37 becomes 3700.
        return operation.getProgressListener().isHighPrecision() ? progress : progress * 100;
    }

    public ActivitySpecificInfoDto getSpecificInfo(Activity activity) throws ActivityRecoveryServiceException {
        ActivityRecovery activityRecovery = getByActivityId(activity.getId());
        return new ActivitySpecificInfoDto()
                .setProgress(getProgress(activity))
                .setSpecificType(Activity.TYPE.RECOVERY.name())
                .setSpecificUuid(activityRecovery == null ? null : activityRecovery.getOperationUuid());
    }

    public ActivityRecovery getByActivityId(Long activityId) throws ActivityRecoveryServiceException {
        try {
            // Matches on the id of the joined activity, which is reached through the alias
            // activity.
            return gr.getSingleByAttribute(ActivityRecovery.class, Restriction.withAlias("activity"), "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    /**
     * A recovery that was running when the server went down did not finish.
     */
    public void cleanCrashedRunningActivity(Activity activity) throws ActivityRecoveryServiceException {
        try {
            if (activity.getStatus() == Activity.STATUS.RUNNING) {
                // Only RUNNING activities are set to FAILED, with the current time and no reason
                // text.
                activityService.update(activity.getId(), Activity.STATUS.FAILED, null, DatetimeUtils.getCurrentDatetime());
            }
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }
}
