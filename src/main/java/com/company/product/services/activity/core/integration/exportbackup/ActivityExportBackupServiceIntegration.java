/*
 * Lets the activity core drive export backup activities through the common integration interface
 * without depending on ActivityExportBackupService or its exceptions. Each method forwards its
 * arguments unchanged to the matching service method and returns the result as it is. Any
 * Throwable, errors and runtime exceptions included, is caught and becomes the cause of a new
 * ActivityServiceException, so callers handle one checked type and reach the original through
 * getCause.
 */
package com.company.product.services.activity.core.integration.exportbackup;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.ActivityServiceIntegration;
import com.company.product.services.activity.core.integration.exportbackup.model.ActivityExportBackup;
import com.company.product.services.activity.core.integration.exportbackup.service.ActivityExportBackupService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Passes the lifecycle of ExportBackup activities on to ActivityExportBackupService. Every failure reaches callers as ActivityServiceException.
 */
@Service
public class ActivityExportBackupServiceIntegration implements ActivityServiceIntegration {
    @Autowired
    private ActivityExportBackupService activityExportBackupService;

    @Override
    public void start(final Long activityId) throws ActivityServiceException {
        try {
            activityExportBackupService.start(activityId);
        } catch (final Throwable t) {
            // Wrapping happens for every Throwable, even an ActivityServiceException, so the
            // original failure may sit more than one cause deep.
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void stop(final Long activityId, final ActivityConstants.STOP_REASON reason, final String reasonDescription) throws ActivityServiceException {
        try {
            // Both the stop reason and its description are passed on unchanged. What they do is
            // decided by the service.
            activityExportBackupService.stop(activityId, reason, reasonDescription);
        } catch (final Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void remove(final Long activityId) throws ActivityServiceException {
        try {
            // Removal is keyed by the activity id, not by the ActivityExportBackup record's own
            // id.
            activityExportBackupService.remove(activityId);
        } catch (final Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public Long createNew(final Activity activity, final ActivitySpecific specificActivity) throws ActivityServiceException {
        try {
            // The cast expects an ActivityExportBackup. Any other ActivitySpecific raises
            // ClassCastException, which the catch turns into ActivityServiceException like every
            // other failure.
            return activityExportBackupService.createNew(activity, (ActivityExportBackup) specificActivity);
        } catch (final Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public int getProgress(final Activity activity) throws ActivityServiceException {
        try {
            return activityExportBackupService.getProgress(activity);
        } catch (final Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public ActivitySpecificInfoDto getActivitySpecificInfo(final Activity activity) throws ActivityServiceException {
        try {
            // The interface's getActivitySpecificInfo maps to the service's getSpecificInfo.
            return activityExportBackupService.getSpecificInfo(activity);
        } catch (final Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void cleanCrashedRunningActivity(final Activity activity) throws ActivityServiceException {
        try {
            // Called for activities that were still running when the server went down. The service
            // decides how to settle them.
            activityExportBackupService.cleanCrashedRunningActivity(activity);
        } catch (final Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
}
