/*
 * Adapts the generic activity-service integration contract to recovery activities by forwarding
 * each lifecycle, progress and info call to the injected ActivityRecoveryService. Every method has
 * the same shape: it delegates, returns the delegate's result unchanged, and turns any Throwable,
 * including runtime exceptions and Errors, into an ActivityServiceException. Callers therefore
 * only see the contract's checked exception.
 */
package com.company.product.services.activity.core.integration.recovery;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.ActivityServiceIntegration;
import com.company.product.services.activity.core.integration.recovery.model.ActivityRecovery;
import com.company.product.services.activity.core.integration.recovery.service.ActivityRecoveryService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ActivityRecoveryServiceIntegration implements ActivityServiceIntegration {
    @Autowired
    private ActivityRecoveryService activityRecoveryService;

    @Override
    public void start(final Long activityId) throws ActivityServiceException {
        try {
            activityRecoveryService.start(activityId);
        } catch (final Throwable t) {
            // Because the catch is on Throwable, Errors such as OutOfMemoryError are wrapped
            // rather than propagated as they are. The caught Throwable is handed to the
            // exception's constructor.
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void stop(final Long activityId, final ActivityConstants.STOP_REASON reason, final String reasonDescription) throws ActivityServiceException {
        try {
            activityRecoveryService.stop(activityId, reason, reasonDescription);
        } catch (final Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void remove(final Long activityId) throws ActivityServiceException {
        try {
            activityRecoveryService.remove(activityId);
        } catch (final Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public Long createNew(final Activity activity, final ActivitySpecific specificActivity) throws ActivityServiceException {
        try {
            // The cast expects an ActivityRecovery. Any other ActivitySpecific subtype throws
            // ClassCastException inside the try and surfaces as an ActivityServiceException. A
            // null passes the cast and reaches the service.
            return activityRecoveryService.createNew(activity, (ActivityRecovery) specificActivity);
        } catch (final Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public int getProgress(final Activity activity) throws ActivityServiceException {
        try {
            return activityRecoveryService.getProgress(activity);
        } catch (final Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public ActivitySpecificInfoDto getActivitySpecificInfo(final Activity activity) throws ActivityServiceException {
        try {
            // The contract method getActivitySpecificInfo maps onto the service's differently
            // named getSpecificInfo.
            return activityRecoveryService.getSpecificInfo(activity);
        } catch (final Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void cleanCrashedRunningActivity(final Activity activity) throws ActivityServiceException {
        try {
            activityRecoveryService.cleanCrashedRunningActivity(activity);
        } catch (final Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

}
