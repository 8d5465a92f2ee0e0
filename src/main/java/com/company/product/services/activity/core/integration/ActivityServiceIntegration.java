/*
 * Defines what the activity core asks of each activity type. Each implementation forwards these
 * calls to the service of one type and reports every failure as ActivityServiceException.
 * createNew receives the shared Activity together with the type's own ActivitySpecific record.
 * Later calls identify the activity either by its id or by the Activity itself.
 */
package com.company.product.services.activity.core.integration;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;

/**
 * The work an activity of one type hands to the service that knows that type: running it again,
 * stopping it, keeping its specific record, and reporting its progress and details.
 */
public interface ActivityServiceIntegration {

    /**
     * Runs the activity again. An implementation may refuse: the Bmr one always fails here.
     */
    void start(Long activityId) throws ActivityServiceException;

    /**
     * The reason and its description are handed to the type's service, which decides how they are
     * used.
     */
    void stop(Long activityId, ActivityConstants.STOP_REASON reason, String reasonDescription) throws ActivityServiceException;

    void remove(Long activityId) throws ActivityServiceException;

    /**
     * Stores the specific record of a new activity and returns its id.
     */
    Long createNew(Activity activity, ActivitySpecific specificActivity) throws ActivityServiceException;

    /**
     * The Bmr implementation reports progress on a scale of 10000, and gives 10000 for any
     * activity that is not running or in preparation.
     */
    int getProgress(Activity activity) throws ActivityServiceException;

    ActivitySpecificInfoDto getActivitySpecificInfo(Activity activity) throws ActivityServiceException;

    /**
     * Settles an activity that was still running when the server went down.
     */
    void cleanCrashedRunningActivity(Activity activity) throws ActivityServiceException;
}
