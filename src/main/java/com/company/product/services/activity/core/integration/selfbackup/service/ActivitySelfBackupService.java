/*
 * Records each self-backup of the product as an activity and lets activities drive self-backups.
 * Start events create a running activity tied to the process uuid. Finished, stopped and failed
 * events find that row by process uuid and set COMPLETED, STOPPED or FAILED, and a failure also
 * stores the alarm's description. Running an activity again starts a fresh asynchronous
 * self-backup, and stopping one asks SelfBackupService to stop its current run. Progress comes
 * from SelfBackupService's current state, not from the activity's own process.
 */
package com.company.product.services.activity.core.integration.selfbackup.service;

import com.company.product.constants.CommonConstants;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.selfbackup.model.ActivitySelfBackup;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.selfbackup.core.call.StartBackupSystemRequest;
import com.company.product.services.selfbackup.core.call.StopBackupSystemRequest;
import com.company.product.services.selfbackup.core.dto.SelfBackupState;
import com.company.product.services.selfbackup.core.event.BackupSystemFailedAlarm;
import com.company.product.services.selfbackup.core.event.BackupSystemFinishedEvent;
import com.company.product.services.selfbackup.core.event.BackupSystemStartedEvent;
import com.company.product.services.selfbackup.core.event.BackupSystemStoppedEvent;
import com.company.product.services.selfbackup.core.model.SelfBackupOptions;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Keeps an activity for each backup of the product itself: the self-backup events create and
 * finish it, and running it again starts a new self-backup to the configured targets. Every
 * failure comes out as ActivitySelfBackupServiceException.
 */
@Service
public class ActivitySelfBackupService {

    @Autowired
    @Qualifier("AlerterSelfBackup")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Lazy
    private ActivityService activityService;

    /**
     * Injected as a lazy proxy, like ActivityService, so it is looked up only on the first call.
     */
    @Autowired
    @Lazy
    private SelfBackupService selfBackupService;

    @PostConstruct
    private void init() {
        // Runs after injection, so alerter is already set; the alerter is handed this bean so it
        // can register the event methods below.
        alerter.addListenersForInstance(this);
    }

    @EventListener
    private void onStarted(BackupSystemStartedEvent event) throws ActivitySelfBackupServiceException {
        try {
            // Events without an initiator are recorded as SYSTEM-started, whereas exports without
            // one default to USER.
            AbstractRequest.INITIATOR initiator = event.getInitiator() == null ? AbstractRequest.INITIATOR.SYSTEM : event.getInitiator();
            // The user id stays null when the event names no user.
            Long userId = event.getInitiatorUser() == null ? null : event.getInitiatorUser().getUserId();
            // The row is handed over unsaved and without its activity; createNew below is the
            // method that links and saves such a row.
            activityService.createNew(Lang.get("activity.selfbackup.name"), Activity.TYPE.BACKUP_SYSTEM, Activity.STATUS.RUNNING,
                    DatetimeUtils.getCurrentDatetime(), new ActivitySelfBackup().setProcessUuid(event.getProcessUuid()),
                    activityService.convertFrom(initiator), userId);
        } catch (Throwable t) {
            throw new ActivitySelfBackupServiceException(t);
        }
    }

    @EventListener
    private void onFinished(BackupSystemFinishedEvent event) throws ActivitySelfBackupServiceException {
        // Completed and stopped runs store no reason text; only failure alarms carry a
        // description.
        updateStatus(event.getProcessUuid(), Activity.STATUS.COMPLETED, null);
    }

    @EventListener
    private void onStopped(BackupSystemStoppedEvent event) throws ActivitySelfBackupServiceException {
        updateStatus(event.getProcessUuid(), Activity.STATUS.STOPPED, null);
    }

    @EventListener
    private void onFailed(BackupSystemFailedAlarm event) throws ActivitySelfBackupServiceException {
        updateStatus(event.getProcessUuid(), Activity.STATUS.FAILED, event.getDescription());
    }

    private void updateStatus(String processUuid, Activity.STATUS status, String reason) throws ActivitySelfBackupServiceException {
        try {
            // Null when no start event created a row for this process; the event is then dropped
            // without error.
            ActivitySelfBackup asb = gr.getSingleByAttribute(ActivitySelfBackup.class, null, "processUuid", processUuid);
            if (asb != null) {
                activityService.update(asb.getActivity().getId(), status, reason, DatetimeUtils.getCurrentDatetime());
            }
        } catch (Throwable t) {
            throw new ActivitySelfBackupServiceException(t);
        }
    }

    /**
     * Starts a new self-backup to the current targets; it gets an activity of its own.
     */
    public void start(Long activityId) throws ActivitySelfBackupServiceException {
        try {
            // Targets and password are read when start is called, so a rerun uses the current
            // settings, not those of the earlier run. With no options set, the password is null.
            SelfBackupOptions options = selfBackupService.getSelfBackupOptions();
            StartBackupSystemRequest request = new StartBackupSystemRequest(selfBackupService.getSelfBackupTargets(),
                    options == null ? null : options.getProtectionPassword());
            // Marked as user-started and async. No activity is created here, because onStarted
            // records each run from its start event.
            request.setInitiator(AbstractRequest.INITIATOR.USER);
            request.setAsync(true);
            selfBackupService.startBackupSystem(request);
        } catch (Throwable t) {
            throw new ActivitySelfBackupServiceException(t);
        }
    }

    /**
     * Only the running self-backup can be stopped; the stop does not wait for it to end.
     */
    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, String reasonDescription) throws ActivitySelfBackupServiceException {
        try {
            ActivitySelfBackup asb = getByActivityId(activityId);
            // The stop request names no process, so it acts on whatever self-backup
            // SelfBackupService is running. Checking this activity's status first keeps a stop on
            // an ended activity from reaching a newer run.
            if (asb != null && asb.getActivity().getStatus() == Activity.STATUS.RUNNING) {
                selfBackupService.stopBackupSystem(new StopBackupSystemRequest());
            }
        } catch (Throwable t) {
            throw new ActivitySelfBackupServiceException(t);
        }
    }

    public void remove(Long activityId) throws ActivitySelfBackupServiceException {
        try {
            // Deletes by the id of the linked activity. An id that matches nothing deletes
            // nothing.
            gr.removeByAttribute(ActivitySelfBackup.class, null, "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivitySelfBackupServiceException(t);
        }
    }

    /**
     * Returns the id of the ActivitySelfBackup, not of the Activity.
     */
    public Long createNew(Activity activity, ActivitySelfBackup activitySelfBackup) throws ActivitySelfBackupServiceException {
        try {
            // The row is linked before it is saved, because getByActivityId finds rows through
            // their activity's id.
            activitySelfBackup.setActivity(activity);
            return gr.save(activitySelfBackup).getId();
        } catch (Throwable t) {
            throw new ActivitySelfBackupServiceException(t);
        }
    }

    /**
     * A running activity shows the progress of the running self-backup, on the scale of 10000.
     */
    public int getProgress(Activity activity) throws ActivitySelfBackupServiceException {
        if (activity.getStatus() != Activity.STATUS.RUNNING) {
            // Any status other than RUNNING reports full progress.
            return CommonConstants.PROGRESS_10000;
        }
        // The state belongs to SelfBackupService, not to this activity's process. A running
        // activity reports 0 when no self-backup is running or no listener is set.
        SelfBackupState state = selfBackupService.getStateCopy();
        if (state.getState() != SelfBackupState.STATE.RUNNING || state.getProgressListener() == null) {
            return 0;
        }
        int progress = state.getProgressListener().getCurrentProgress();
        // A high-precision listener is already on the 10000 scale. A plain one counts in percent,
        // so 55 becomes 5500.
        return state.getProgressListener().isHighPrecision() ? progress : progress * 100;
    }

    public ActivitySpecificInfoDto getSpecificInfo(Activity activity) throws ActivitySelfBackupServiceException {
        try {
            ActivitySelfBackup asb = getByActivityId(activity.getId());
            return new ActivitySpecificInfoDto()
                    .setProgress(getProgress(activity))
                    .setSpecificType(Activity.TYPE.BACKUP_SYSTEM.name())
                    .setSpecificUuid(asb == null ? null : asb.getProcessUuid());
        } catch (ActivitySelfBackupServiceException e) {
            // Rethrown as is, so failures from getByActivityId or getProgress are not wrapped
            // twice.
            throw e;
        } catch (Throwable t) {
            throw new ActivitySelfBackupServiceException(t);
        }
    }

    public ActivitySelfBackup getByActivityId(Long activityId) throws ActivitySelfBackupServiceException {
        try {
            // Matches on the id of the joined activity, which is reached through the alias
            // activity.
            return gr.getSingleByAttribute(ActivitySelfBackup.class, Restriction.withAlias("activity"), "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivitySelfBackupServiceException(t);
        }
    }

    /**
     * A self-backup that was running when the server went down did not finish.
     */
    public void cleanCrashedRunningActivity(Activity activity) throws ActivitySelfBackupServiceException {
        try {
            if (activity.getStatus() == Activity.STATUS.RUNNING) {
                // Only RUNNING activities are set to FAILED, with the current time and no reason
                // text.
                activityService.update(activity.getId(), Activity.STATUS.FAILED, null, DatetimeUtils.getCurrentDatetime());
            }
        } catch (Throwable t) {
            throw new ActivitySelfBackupServiceException(t);
        }
    }
}
