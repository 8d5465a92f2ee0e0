/*
 * Links tape cartridge operations to the activity framework through ActivityTape rows keyed by
 * their activity's id. createNew attaches a row to its activity and saves it. getByActivityId
 * reads the row back for getSpecificInfo and cleanCrashedRunningActivity, and remove deletes it.
 * Progress comes from the activity's status alone, never from the row. Every method wraps any
 * Throwable other than its own exception type into ActivityTapeServiceException, so callers handle
 * one checked type.
 */
package com.company.product.services.activity.core.integration.tape.service;

import com.company.product.constants.CommonConstants;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.tape.model.ActivityTape;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Keeps the ActivityTape rows of the tape cartridge operations shown as activities. A tape
 * operation runs on its device once, so it can be neither run again nor stopped from its activity.
 * Every failure comes out as ActivityTapeServiceException.
 */
@Service
public class ActivityTapeService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Lazy
    private ActivityService activityService;

    /**
     * Always throws; the not-supported cause is wrapped so the caller sees the same exception type
     * as for every other failure here.
     */
    public void start(Long activityId) throws ActivityTapeServiceException {
        throw new ActivityTapeServiceException(new FeatureNotSupportedException("a tape operation cannot be run again: " + activityId));
    }

    /**
     * Always throws as well; reason and reasonDescription are not read.
     */
    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, String reasonDescription) throws ActivityTapeServiceException {
        throw new ActivityTapeServiceException(new FeatureNotSupportedException("a tape operation cannot be stopped: " + activityId));
    }

    public void remove(Long activityId) throws ActivityTapeServiceException {
        try {
            // Deletes by the activity's id, so the ActivityTape does not have to be loaded first.
            gr.removeByAttribute(ActivityTape.class, null, "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Returns the id of the ActivityTape, not of the Activity.
     */
    public Long createNew(Activity activity, ActivityTape activityTape) throws ActivityTapeServiceException {
        try {
            // The link is set before saving so the stored row points at its activity; the passed
            // activityTape is changed in place.
            activityTape.setActivity(activity);
            return gr.save(activityTape).getId();
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * A tape operation reports no progress of its own: it is complete once its activity ended.
     */
    public int getProgress(Activity activity) throws ActivityTapeServiceException {
        // Every status other than RUNNING counts as done: a running activity gives 0, while a
        // FAILED one gives PROGRESS_10000 just like a finished one.
        return activity.getStatus() == Activity.STATUS.RUNNING ? 0 : CommonConstants.PROGRESS_10000;
    }

    public ActivitySpecificInfoDto getSpecificInfo(Activity activity) throws ActivityTapeServiceException {
        try {
            ActivityTape activityTape = getByActivityId(activity.getId());
            ActivitySpecificInfoDto dto = new ActivitySpecificInfoDto().setProgress(getProgress(activity));
            // Without a row the result carries only the progress; a row with no run type gives an
            // empty specific type instead of failing on name().
            if (activityTape != null) {
                dto.setSpecificType(activityTape.getRunType() == null ? "" : activityTape.getRunType().name())
                        .setSpecificActivityRunType(activityTape.getRunType())
                        .setSpecificUuid(activityTape.getOperationUuid());
            }
            return dto;
        } catch (ActivityTapeServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    public ActivityTape getByActivityId(Long activityId) throws ActivityTapeServiceException {
        try {
            // Null when the activity has no ActivityTape row, which getSpecificInfo and
            // cleanCrashedRunningActivity rely on.
            return gr.getSingleByAttribute(ActivityTape.class, Restriction.withAlias("activity"), "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * A tape operation that was running when the server went down did not finish, so its activity
     * fails; without its ActivityTape the activity is removed.
     */
    public void cleanCrashedRunningActivity(Activity activity) throws ActivityTapeServiceException {
        try {
            // The missing-row check comes first, so an activity without tape data is removed
            // whatever its status. One with a row is marked FAILED, with the current time, only
            // while it is RUNNING; other statuses are left as they are.
            if (getByActivityId(activity.getId()) == null) {
                gr.remove(activity);
            } else if (activity.getStatus() == Activity.STATUS.RUNNING) {
                activityService.update(activity.getId(), Activity.STATUS.FAILED, null, DatetimeUtils.getCurrentDatetime());
            }
        } catch (ActivityTapeServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }
}
