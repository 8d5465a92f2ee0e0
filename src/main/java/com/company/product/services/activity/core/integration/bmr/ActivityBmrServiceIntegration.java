/*
 * Adapts the Bmr activity service to the common integration interface, so the activity core can
 * drive Bmr activities without depending on ActivityBmrService or its exception type. Each method
 * makes exactly one call to the service with the same arguments and returns the result unchanged.
 * Any Throwable, errors and runtime exceptions included, is caught and becomes the cause of a new
 * ActivityServiceException.
 */
package com.company.product.services.activity.core.integration.bmr;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.ActivityServiceIntegration;
import com.company.product.services.activity.core.integration.bmr.model.ActivityBmr;
import com.company.product.services.activity.core.integration.bmr.service.ActivityBmrService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Passes the lifecycle of Bmr activities on to ActivityBmrService. Every failure reaches callers as ActivityServiceException.
 */
@Service
public class ActivityBmrServiceIntegration implements ActivityServiceIntegration {
    @Autowired
    private ActivityBmrService activityBmrService;

    @Override
    public void start(final Long activityId) throws ActivityServiceException {
        try {
            // ActivityBmrService.start always throws, so this method always ends in
            // ActivityServiceException.
            activityBmrService.start(activityId);
        } catch (final Throwable t) {
            // Catching Throwable means callers see a single checked type. The original failure
            // stays reachable through getCause.
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void stop(final Long activityId, final ActivityConstants.STOP_REASON reason, final String reasonDescription) throws ActivityServiceException {
        try {
            activityBmrService.stop(activityId, reason, reasonDescription);
        } catch (final Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void remove(final Long activityId) throws ActivityServiceException {
        try {
            // Removes by the activity id, not by the ActivityBmr record's own id.
            activityBmrService.remove(activityId);
        } catch (final Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public Long createNew(final Activity activity, final ActivitySpecific specificActivity) throws ActivityServiceException {
        try {
            // The cast expects an ActivityBmr. Passing any other ActivitySpecific raises
            // ClassCastException, which the catch below turns into ActivityServiceException.
            return activityBmrService.createNew(activity, (ActivityBmr) specificActivity);
        } catch (final Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public int getProgress(final Activity activity) throws ActivityServiceException {
        try {
            // A finished activity reports 10000. A running one reports its operation's progress,
            // or 0 when no operation is found.
            return activityBmrService.getProgress(activity);
        } catch (final Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public ActivitySpecificInfoDto getActivitySpecificInfo(final Activity activity) throws ActivityServiceException {
        try {
            // The interface's getActivitySpecificInfo maps to the service's getSpecificInfo, which
            // fills in progress, the type BMR and the operation uuid.
            return activityBmrService.getSpecificInfo(activity);
        } catch (final Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void cleanCrashedRunningActivity(final Activity activity) throws ActivityServiceException {
        try {
            activityBmrService.cleanCrashedRunningActivity(activity);
        } catch (final Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
}
