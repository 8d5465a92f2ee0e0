/*
 * Turns the start and end events of recovery media operations into activity records, and answers
 * the activity core's per-type calls for them. The listeners register through the alerter at
 * startup. A start event creates an activity in PREPARATION whose ActivityBmr holds the operation
 * uuid, and the new activity id is put back on the event. The matching end event converts its
 * status and updates that activity. The ActivityBmr row, found by activity id, links each activity
 * to its live Operation, which stop and getProgress look up by uuid.
 */
package com.company.product.services.activity.core.integration.bmr.service;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEndCreateBootableMediaEvent;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEndGetIsoEvent;
import com.company.product.hypervisors.physical.bmr.core.events.BmrStartCreateBootableMediaEvent;
import com.company.product.hypervisors.physical.bmr.core.events.BmrStartGetIsoEvent;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.bmr.model.ActivityBmr;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.DatetimeUtils;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Keeps an activity for each bare metal recovery media operation. The start event gets its
 * activity created here and carries the activity id back to the operation, which records its
 * operation uuid once registered; the end event finishes the activity. Every failure comes out as
 * ActivityBmrServiceException.
 */
@Service
public class ActivityBmrService {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Generic data access used for every read, save and removal of ActivityBmr rows.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Injected as a lazy proxy, so the real ActivityService is resolved on its first call rather
     * than when this bean is built.
     */
    @Autowired
    @Lazy
    private ActivityService activityService;

    @Autowired
    private OperationService operationService;

    @PostConstruct
    private void init() {
        // Registers this bean's private listener methods with the alerter once injection is
        // complete, so the BMR events reach them.
        alerter.addListenersForInstance(this);
    }

    @EventListener
    private void onGetIsoStarted(BmrStartGetIsoEvent event) throws ActivityBmrServiceException {
        // The activity id travels back on the event object. The end handlers read it from their
        // own event, so the same id must reach them for the activity to be closed.
        event.setActivityId(create(Lang.get("activity.bmr.get.iso.name"), event.getOperationUuid()));
    }

    @EventListener
    private void onCreateBootableMediaStarted(BmrStartCreateBootableMediaEvent event) throws ActivityBmrServiceException {
        event.setActivityId(create(Lang.get("activity.bmr.create.bootable.media.name"), event.getOperationUuid()));
    }

    @EventListener
    private void onGetIsoEnded(BmrEndGetIsoEvent event) throws ActivityBmrServiceException {
        // The event status is converted to Activity.STATUS. If the conversion gives null, finish
        // leaves the activity unchanged.
        finish(event.getActivityId(), DtoHelperService.convertTo(Activity.STATUS.class, event.getStatus()), event.getReason());
    }

    @EventListener
    private void onCreateBootableMediaEnded(BmrEndCreateBootableMediaEvent event) throws ActivityBmrServiceException {
        finish(event.getActivityId(), DtoHelperService.convertTo(Activity.STATUS.class, event.getStatus()), event.getReason());
    }

    /**
     * The operation is started by the logged-in user; its activity is prepared until it runs.
     */
    private Long create(String name, String operationUuid) throws ActivityBmrServiceException {
        try {
            // The new ActivityBmr holds only the uuid at this point. Its activity link is filled
            // in by createNew below, just before saving.
            return activityService.createNew(name, Activity.TYPE.BMR, Activity.STATUS.PREPARATION, DatetimeUtils.getCurrentDatetime(),
                    new ActivityBmr().setOperationUuid(operationUuid), Activity.INITIATOR.USER, null);
        } catch (Throwable t) {
            throw new ActivityBmrServiceException(t);
        }
    }

    private void finish(Long activityId, Activity.STATUS status, String reason) throws ActivityBmrServiceException {
        try {
            // A missing id or status is skipped without an error, so an end event without an
            // activity id updates nothing.
            if (activityId != null && status != null) {
                activityService.update(activityId, status, reason, DatetimeUtils.getCurrentDatetime());
            }
        } catch (Throwable t) {
            throw new ActivityBmrServiceException(t);
        }
    }

    /**
     * Does nothing when no ActivityBmr exists for the given activity id.
     */
    public void updateActivityBmrOperationUuid(Long activityId, String operationUuid) throws ActivityBmrServiceException {
        try {
            ActivityBmr activityBmr = getByActivityId(activityId);
            if (activityBmr != null) {
                gr.save(activityBmr.setOperationUuid(operationUuid));
            }
        } catch (ActivityBmrServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ActivityBmrServiceException(t);
        }
    }

    /**
     * Media are made on request of the user; an operation cannot be run again from its activity.
     */
    public void start(Long activityId) throws ActivityBmrServiceException {
        // Always throws. The FeatureNotSupportedException becomes the cause, which lets callers
        // tell this refusal apart from a storage failure.
        throw new ActivityBmrServiceException(new FeatureNotSupportedException("a recovery media operation cannot be run again: " + activityId));
    }

    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, String reasonDescription) throws ActivityBmrServiceException {
        try {
            ActivityBmr activityBmr = getByActivityId(activityId);
            // A missing record, a missing uuid, or a uuid that OperationService no longer returns
            // all make stop do nothing. Only reasonDescription is passed to the operation.
            Operation operation = activityBmr == null || activityBmr.getOperationUuid() == null ? null
                    : operationService.get(activityBmr.getOperationUuid());
            if (operation != null) {
                operation.stop(reasonDescription);
            }
        } catch (ActivityBmrServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ActivityBmrServiceException(t);
        }
    }

    public void remove(Long activityId) throws ActivityBmrServiceException {
        try {
            gr.removeByAttribute(ActivityBmr.class, null, "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityBmrServiceException(t);
        }
    }

    /**
     * Returns the id of the ActivityBmr, not of the Activity.
     */
    public Long createNew(Activity activity, ActivityBmr activityBmr) throws ActivityBmrServiceException {
        try {
            // The link must be set before saving because the ActivityId column is not nullable.
            activityBmr.setActivity(activity);
            return gr.save(activityBmr).getId();
        } catch (Throwable t) {
            throw new ActivityBmrServiceException(t);
        }
    }

    /**
     * A running operation shows its own progress, on the scale of 10000.
     */
    public int getProgress(Activity activity) throws ActivityBmrServiceException {
        // Any other status, such as FAILED, reports the full 10000, whether or not the operation
        // succeeded.
        if (activity.getStatus() != Activity.STATUS.RUNNING && activity.getStatus() != Activity.STATUS.PREPARATION) {
            return CommonConstants.PROGRESS_10000;
        }
        ActivityBmr activityBmr = getByActivityId(activity.getId());
        Operation operation = activityBmr == null || activityBmr.getOperationUuid() == null ? null
                : operationService.get(activityBmr.getOperationUuid());
        // An operation not yet registered, or one without a progress listener, counts as 0 rather
        // than as a failure.
        if (operation == null || operation.getProgressListener() == null) {
            return 0;
        }
        int progress = operation.getProgressListener().getCurrentProgress();
        // Low precision progress is a percent and is scaled by 100, so 45 becomes 4500 of 10000.
        // High precision values are returned as they are.
        return operation.getProgressListener().isHighPrecision() ? progress : progress * 100;
    }

    public ActivitySpecificInfoDto getSpecificInfo(Activity activity) throws ActivityBmrServiceException {
        ActivityBmr activityBmr = getByActivityId(activity.getId());
        // The specific uuid is the operation uuid, or null when no ActivityBmr row exists.
        // getProgress looks the row up a second time.
        return new ActivitySpecificInfoDto()
                .setProgress(getProgress(activity))
                .setSpecificType(Activity.TYPE.BMR.name())
                .setSpecificUuid(activityBmr == null ? null : activityBmr.getOperationUuid());
    }

    public ActivityBmr getByActivityId(Long activityId) throws ActivityBmrServiceException {
        try {
            // Joins through the alias activity so that the path activity.id can be matched against
            // the given id.
            return gr.getSingleByAttribute(ActivityBmr.class, Restriction.withAlias("activity"), "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityBmrServiceException(t);
        }
    }

    /**
     * An operation that was running when the server went down did not finish.
     */
    public void cleanCrashedRunningActivity(Activity activity) throws ActivityBmrServiceException {
        try {
            // Only RUNNING and PREPARATION activities become FAILED, with no reason and the
            // current time. Activities that already ended keep their status.
            if (activity.getStatus() == Activity.STATUS.RUNNING || activity.getStatus() == Activity.STATUS.PREPARATION) {
                activityService.update(activity.getId(), Activity.STATUS.FAILED, null, DatetimeUtils.getCurrentDatetime());
            }
        } catch (Throwable t) {
            throw new ActivityBmrServiceException(t);
        }
    }
}
