/*
 * Records each backup export as an activity and keeps it in step with the export's operation.
 * Start events for local, CIFS and NFS exports create a running activity whose specific row holds
 * the operation uuid, the location and the request as JSON. Finish events find that row by
 * operation uuid and move the activity to the event's status. The public methods serve the
 * activity framework: they stop the operation, report progress and details, save and remove rows,
 * and fail activities left running. The operation uuid is the only link between an export and its
 * activity, so a finish event only lands if a start event created the row first.
 */
package com.company.product.services.activity.core.integration.exportbackup.service;

import com.company.product.constants.CommonConstants;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.exportbackup.model.ActivityExportBackup;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.exportbackup.core.events.ExportToCifsFinishedEvent;
import com.company.product.services.exportbackup.core.events.ExportToCifsStartedEvent;
import com.company.product.services.exportbackup.core.events.ExportToLocalFinishedEvent;
import com.company.product.services.exportbackup.core.events.ExportToLocalStartedEvent;
import com.company.product.services.exportbackup.core.events.ExportToNfsFinishedEvent;
import com.company.product.services.exportbackup.core.events.ExportToNfsStartedEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;

import com.google.gson.Gson;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Keeps an activity for each export of backups: the export events create it with the export
 * request and finish it. A running export can be stopped from its activity. Every failure comes
 * out as ActivityExportBackupServiceException.
 */
@Service
public class ActivityExportBackupService {

    /**
     * Built once and shared by all listeners; a Gson instance keeps no per-call state, so one
     * serializer serves concurrent events.
     */
    private static final Gson gson = SerializationUtils.createGsonSerializer().create();

    @Autowired
    @Qualifier("AlerterExportBackup")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * Injected as a lazy proxy, so ActivityService is looked up on the first call rather than when
     * this bean is built.
     */
    @Autowired
    @Lazy
    private ActivityService activityService;

    @Autowired
    private OperationService operationService;

    @PostConstruct
    private void init() {
        // Runs after injection, so alerter is already set; the alerter is handed this bean so it
        // can register the event methods below.
        alerter.addListenersForInstance(this);
    }

    @EventListener
    private void onLocalStarted(ExportToLocalStartedEvent event) throws ActivityExportBackupServiceException {
        // Local export events carry no initiator, so passing null makes create record these
        // exports as user-started.
        create(event.getOperationUuid(), ExportBackupConstants.LOCATION.LOCAL, gson.toJson(event.getExportRequest()), null);
    }

    @EventListener
    private void onCifsStarted(ExportToCifsStartedEvent event) throws ActivityExportBackupServiceException {
        // The event's initiator is kept as given, and the whole export request is stored as JSON
        // in the row's details.
        create(event.getOperationUuid(), ExportBackupConstants.LOCATION.CIFS, gson.toJson(event.getExportRequest()), event.getInitiator());
    }

    @EventListener
    private void onNfsStarted(ExportToNfsStartedEvent event) throws ActivityExportBackupServiceException {
        create(event.getOperationUuid(), ExportBackupConstants.LOCATION.NFS, gson.toJson(event.getExportRequest()), event.getInitiator());
    }

    @EventListener
    private void onLocalFinished(ExportToLocalFinishedEvent event) throws ActivityExportBackupServiceException {
        // All three finish handlers share updateStatus, which matches only on the operation uuid,
        // so the location plays no part in finishing.
        updateStatus(event.getOperationUuid(), event.getStatus(), event.getReason());
    }

    @EventListener
    private void onCifsFinished(ExportToCifsFinishedEvent event) throws ActivityExportBackupServiceException {
        updateStatus(event.getOperationUuid(), event.getStatus(), event.getReason());
    }

    @EventListener
    private void onNfsFinished(ExportToNfsFinishedEvent event) throws ActivityExportBackupServiceException {
        updateStatus(event.getOperationUuid(), event.getStatus(), event.getReason());
    }

    /**
     * Exports without a known initiator were started by the user.
     */
    private void create(String operationUuid, ExportBackupConstants.LOCATION location, String details, AbstractRequest.INITIATOR initiator)
            throws ActivityExportBackupServiceException {
        try {
            // The row is built without its activity and handed over unsaved; createNew below is
            // the method that links and saves such a row.
            ActivityExportBackup activityExportBackup = new ActivityExportBackup()
                    .setOperationUuid(operationUuid)
                    .setLocation(location)
                    .setDetails(details);
            // The activity starts as RUNNING with the current time, and the initiator is converted
            // to the activity's own form before it is stored.
            activityService.createNew(Lang.get("activity.exportbackup.name"), Activity.TYPE.EXPORT_BACKUP, Activity.STATUS.RUNNING,
                    DatetimeUtils.getCurrentDatetime(), activityExportBackup,
                    activityService.convertFrom(initiator == null ? AbstractRequest.INITIATOR.USER : initiator), null);
        } catch (Throwable t) {
            // Any failure, from the message lookup or from activityService, is wrapped so that
            // callers see only this checked type.
            throw new ActivityExportBackupServiceException(t);
        }
    }

    private void updateStatus(String operationUuid, ExportBackupConstants.OPERATION_STATUS status, String reason)
            throws ActivityExportBackupServiceException {
        try {
            // Looks the row up by operation uuid. The result is null when no start event created a
            // row, and the finish is then dropped without error.
            ActivityExportBackup aeb = gr.getSingleByAttribute(ActivityExportBackup.class, null, "operationUuid", operationUuid);
            if (aeb != null) {
                // DtoHelperService converts the export's status to Activity.STATUS, and the
                // event's reason is stored along with the current time.
                activityService.update(aeb.getActivity().getId(), DtoHelperService.convertTo(Activity.STATUS.class, status), reason,
                        DatetimeUtils.getCurrentDatetime());
            }
        } catch (Throwable t) {
            throw new ActivityExportBackupServiceException(t);
        }
    }

    /**
     * The stored request keeps no share password, so an export cannot be run again from its
     * activity.
     */
    public void start(Long activityId) throws ActivityExportBackupServiceException {
        throw new ActivityExportBackupServiceException(new FeatureNotSupportedException("an export cannot be run again: " + activityId));
    }

    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, String reasonDescription) throws ActivityExportBackupServiceException {
        try {
            ActivityExportBackup aeb = getByActivityId(activityId);
            // A missing row, or an operation that OperationService no longer returns, makes stop
            // do nothing.
            Operation operation = aeb == null ? null : operationService.get(aeb.getOperationUuid());
            if (operation != null) {
                operation.stop(reasonDescription);
            }
        } catch (ActivityExportBackupServiceException e) {
            // Rethrown as is, so a lookup failure from getByActivityId is not wrapped a second
            // time.
            throw e;
        } catch (Throwable t) {
            throw new ActivityExportBackupServiceException(t);
        }
    }

    public void remove(Long activityId) throws ActivityExportBackupServiceException {
        try {
            // Deletes by the id of the linked activity. An id that matches nothing deletes
            // nothing.
            gr.removeByAttribute(ActivityExportBackup.class, null, "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityExportBackupServiceException(t);
        }
    }

    /**
     * Returns the id of the ActivityExportBackup, not of the Activity.
     */
    public Long createNew(Activity activity, ActivityExportBackup activityExportBackup) throws ActivityExportBackupServiceException {
        try {
            // The row is linked to its Activity before it is saved, because later lookups find it
            // through that activity's id.
            activityExportBackup.setActivity(activity);
            return gr.save(activityExportBackup).getId();
        } catch (Throwable t) {
            throw new ActivityExportBackupServiceException(t);
        }
    }

    /**
     * A running export shows the progress of its operation, on the scale of 10000.
     */
    public int getProgress(Activity activity) throws ActivityExportBackupServiceException {
        if (activity.getStatus() != Activity.STATUS.RUNNING) {
            // Every status other than RUNNING reports full progress, so completed, failed and
            // stopped activities all show as done.
            return CommonConstants.PROGRESS_10000;
        }
        ActivityExportBackup aeb = getByActivityId(activity.getId());
        Operation operation = aeb == null ? null : operationService.get(aeb.getOperationUuid());
        if (operation == null || operation.getProgressListener() == null) {
            // An unknown operation, or one without a progress listener, reports 0.
            return 0;
        }
        int progress = operation.getProgressListener().getCurrentProgress();
        // A high-precision listener already counts on the 10000 scale. A plain one counts in
        // percent, so 42 becomes 42 * 100 = 4200.
        return operation.getProgressListener().isHighPrecision() ? progress : progress * 100;
    }

    public ActivitySpecificInfoDto getSpecificInfo(Activity activity) throws ActivityExportBackupServiceException {
        // The row is looked up here and once more inside getProgress.
        ActivityExportBackup aeb = getByActivityId(activity.getId());
        return new ActivitySpecificInfoDto()
                .setProgress(getProgress(activity))
                .setSpecificType(aeb == null || aeb.getLocation() == null ? "" : aeb.getLocation().name())
                .setSpecificUuid(aeb == null ? null : aeb.getOperationUuid());
    }

    public ActivityExportBackup getByActivityId(Long activityId) throws ActivityExportBackupServiceException {
        try {
            // Matches on the id of the joined activity, which is reached through the alias
            // activity.
            return gr.getSingleByAttribute(ActivityExportBackup.class, Restriction.withAlias("activity"), "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityExportBackupServiceException(t);
        }
    }

    /**
     * An export that was running when the server went down did not finish.
     */
    public void cleanCrashedRunningActivity(Activity activity) throws ActivityExportBackupServiceException {
        try {
            if (activity.getStatus() == Activity.STATUS.RUNNING) {
                // Only RUNNING activities change; an activity that has already ended keeps its
                // status. No reason text is stored.
                activityService.update(activity.getId(), Activity.STATUS.FAILED, null, DatetimeUtils.getCurrentDatetime());
            }
        } catch (Throwable t) {
            throw new ActivityExportBackupServiceException(t);
        }
    }
}
