/*
 * Adapts ActivitySelfBackupService to the ActivityServiceIntegration contract, so the activity
 * framework can drive SelfBackup activities like any other type. Each method forwards its
 * arguments unchanged. Each one catches every Throwable, including the service's own checked
 * exception, so the original failure becomes the cause of an ActivityServiceException.
 */
package com.company.product.services.activity.core.integration.selfbackup;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.ActivityServiceIntegration;
import com.company.product.services.activity.core.integration.selfbackup.model.ActivitySelfBackup;
import com.company.product.services.activity.core.integration.selfbackup.service.ActivitySelfBackupService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Passes the lifecycle of SelfBackup activities on to ActivitySelfBackupService. Every failure reaches callers as ActivityServiceException.
 */
@Service
public class ActivitySelfBackupServiceIntegration implements ActivityServiceIntegration {
    @Autowired
    private ActivitySelfBackupService activitySelfBackupService;

    @Override
    public void start(final Long activityId) throws ActivityServiceException {
        try {
            // Starts a new self-backup rather than resuming the given activity.
            activitySelfBackupService.start(activityId);
        } catch (final Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void stop(final Long activityId, final ActivityConstants.STOP_REASON reason, final String reasonDescription) throws ActivityServiceException {
        try {
            // The reason and its description are passed on as given.
            activitySelfBackupService.stop(activityId, reason, reasonDescription);
        } catch (final Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void remove(final Long activityId) throws ActivityServiceException {
        try {
            // Removes only the specific row that is linked to the activity.
            activitySelfBackupService.remove(activityId);
        } catch (final Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public Long createNew(final Activity activity, final ActivitySpecific specificActivity) throws ActivityServiceException {
        try {
            // The cast requires an ActivitySelfBackup. Any other ActivitySpecific fails with
            // ClassCastException, which is wrapped like every other failure.
            return activitySelfBackupService.createNew(activity, (ActivitySelfBackup) specificActivity);
        } catch (final Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public int getProgress(final Activity activity) throws ActivityServiceException {
        try {
            // Activities that are not running report full progress. A running one reports the
            // current self-backup's progress on the 10000 scale.
            return activitySelfBackupService.getProgress(activity);
        } catch (final Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public ActivitySpecificInfoDto getActivitySpecificInfo(final Activity activity) throws ActivityServiceException {
        try {
            return activitySelfBackupService.getSpecificInfo(activity);
        } catch (final Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void cleanCrashedRunningActivity(final Activity activity) throws ActivityServiceException {
        try {
            // The service only moves RUNNING activities to FAILED.
            activitySelfBackupService.cleanCrashedRunningActivity(activity);
        } catch (final Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
}
