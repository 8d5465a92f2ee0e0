/*
 * Creates and edits jobs from request dtos, and carries out the smaller edits on schedules,
 * retention policy and site recovery actions. Each edit applied to an existing job runs through
 * runEditOperation. It takes an exclusive EDIT lock on the job and runs a write closure that
 * reattaches, changes and saves the job. It then releases the lock, raises or dismisses the edited
 * alarm and sends a modified event. Full saves go through apply, which copies the dto onto the
 * job, merges containers, objects and actions by id, and calls the job-management integration for
 * each hv type. A running job is not touched: its dto is stored as JSON in the save slot, which
 * applySaveSlot feeds back through the same update path.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.api.services.job.management.dto.ComponentMappingDto;
import com.company.product.api.services.job.management.dto.JobContainerDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.management.dto.SourceObjectDto;
import com.company.product.api.services.job.management.dto.TransporterMappingDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobStatistics.model.JobStatistics;
import com.company.product.services.job.management.JobDtoConversionService;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.events.JobCreatedEvent;
import com.company.product.services.job.management.core.events.JobSaveSlotAlarm;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.JobContainer;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectComponentMapping;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.SaveJobRetentionPolicyRequest;
import com.company.product.services.job.management.core.call.SaveJobSchedulesRequest;
import com.company.product.services.job.management.core.call.SaveJobSchedulesResponse;
import com.company.product.services.job.management.core.events.JobEditedAlarm;
import com.company.product.services.job.management.core.events.JobModifiedEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class ManageJobOperation extends AbstractJobModificationOperation {

    /**
     * Renders the activity description carried by the created and modified events.
     */
    @Autowired
    protected EventRenderingService eventRenderingService;

    /**
     * Moves savepoint expiry when a job switches to schedule-based retention; its result is
     * returned from saveSchedules.
     */
    @Autowired
    private UpdateSavepointExpirationDateOnMigrateJobRetention updateSavepointExpirationDateOnMigrateJobRetention;

    @Autowired
    @Lazy
    private JobExecutionService jobExecutionService;

    /**
     * Builds the background task that removes forgotten targets.
     */
    @Autowired
    private JobOperationUtilityService jobOperationUtilityService;

    /**
     * Queues that removal task so it runs after the edit has been saved.
     */
    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * Creates a job from the dto, or updates the job with the dto's id. The edits of a job that
     * runs wait in its save slot and are applied once the run is over. Sources whose target is to
     * be forgotten lose it; with FORGET_REMOVE_TARGET the old target is removed in the background.
     */
    public Job saveJob(SaveJobRequest request, boolean licensed) throws JobServiceException {
        final JobDto dto = request.getDto();
        // A cloned request is treated as new even when its dto has an id, so it never updates the
        // job with that id.
        final boolean isNew = dto.getId() == null || request.isWasCloned();
        try {
            if (isNew) {
                // The new job is built, filled from the dto and saved inside one write closure,
                // without taking an edit lock.
                final Job job = gr.writeAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        return (T) gr.save(apply(dto, request, newJob(request, licensed), true));
                    }
                });
                // The created event is sent only after the write closure has returned the saved
                // job.
                alerter.eventInfo(EventConstants.SOURCE.JOB, new JobCreatedEvent(job, eventRenderingService.describe(
                        JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()), job.getHvType(), null)));
                return job;
            }

            final Job job = gr.get(Job.class, dto.getId());
            if (job == null) {
                throw new JobServiceException(Lang.get("services.job.not.found", dto.getId()));
            }
            // Saving over a running job is deferred: the dto is serialized whole with the shared
            // Gson instance, so a later save slot replaces an earlier one.
            if (jobExecutionService.isRunningNow(job)) {
                final String saveSlot = SerializationUtils.getSharedGsonInstance().toJson(dto);
                gr.write(() -> {
                    Job localJob = gr.reattach(job);
                    localJob.setSaveSlot(saveSlot);
                    gr.save(localJob);
                });
                alerter.alarmWarning(EventConstants.SOURCE.JOB, new JobSaveSlotAlarm(job));
                alerter.l7info(Options.prefixedBy(job), "services.job.save.slot.stored");
                // The job is read again so the caller sees the stored save slot.
                return gr.get(Job.class, job.getId());
            }

            return updateJob(job, request);
        } catch (JobServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Applies the edits kept in the save slot of a job whose run is over. The run still holds the
     * job at that point, so the check for a running job is left out.
     */
    public Job applySaveSlot(Job job, JobDto dto) throws JobServiceException {
        try {
            // The request carries only the dto and the job's own hv type, so apply keeps the hv
            // type the job already has.
            return updateJob(job, new SaveJobRequest().setDto(dto).setHvType(job.getHvType()));
        } catch (JobServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    private Job updateJob(Job job, SaveJobRequest request) throws Exception {
        final JobDto dto = request.getDto();
        // Filled inside the write and used after it, once the edit is saved, to queue the target
        // removal.
        final List<String> targetsToRemove = new ArrayList<>();
        runEditOperation(job, () -> gr.write(() -> {
            Job localJob = gr.reattach(job);
            // forgetTargets must run before apply because it clears the target on both the job
            // object and its dto; otherwise the copy in applyObjects would write the old target
            // back.
            targetsToRemove.addAll(forgetTargets(localJob, dto.getObjects()));
            gr.save(apply(dto, request, localJob, false));
        }));
        // Removal runs as a system task in the background, only when at least one target was
        // marked FORGET_REMOVE_TARGET.
        if (!targetsToRemove.isEmpty()) {
            TaskClosure closure = jobOperationUtilityService.createRemovalTaskForJobTargets(job, targetsToRemove,
                    BackupObject.REMOVE_ACTION.REMOVE_JOB);
            taskExecutorService.queue(Lang.get("services.job.task.remove.job.target", job.getName()), BasicAccountInfo.createSystem(), closure);
        }
        // Reads the job again to return the state the write saved.
        return gr.get(Job.class, job.getId());
    }

    private Job newJob(SaveJobRequest request, boolean licensed) {
        // One timestamp serves as both added and enabledSince; a disabled request gets disable
        // reason USER and an enabled one NONE. The collections start empty so apply can fill them.
        final DateTime now = DatetimeUtils.getCurrentDatetime();
        return new Job()
                .setUuid(UUID.randomUUID().toString())
                .setAdded(now)
                .setStatus(Job.STATUS.OK)
                .setEnabled(request.isEnabled())
                .setDisableReason(request.isEnabled() ? Job.DISABLE_REASON.NONE : Job.DISABLE_REASON.USER)
                .setEnabledSince(now)
                .setLicensed(licensed)
                .setEdited(false)
                .setStatistics(JobStatistics.newEmpty())
                .setJobOptions(new JobOptions())
                .setJobSchedules(new ArrayList<>())
                .setContainers(new ArrayList<>())
                .setObjects(new ArrayList<>())
                .setActions(new ArrayList<>());
    }

    /**
     * Applies the dto to the job. Containers, objects and actions are merged by id, so those that
     * stay are updated in place and those the dto no longer has are removed; a cloned job gets new
     * ones throughout.
     */
    private Job apply(JobDto dto, SaveJobRequest request, Job job, boolean isNew) throws Exception {
        // Cloning makes every container, object and action new, and passes the clone flag on to
        // populateSchedules.
        final boolean clone = request.isWasCloned();
        final Job.TYPE type = DtoHelperService.convertTo(Job.TYPE.class, dto.getType());
        job.setName(dto.getName())
                .setType(type)
                .setHvType(request.getHvType())
                .setTargetStorageType(DtoHelperService.convertTo(Job.TARGET_STORAGE_TYPE.class, dto.getTargetStorageType()))
                .setScheduleRetention(dto.isScheduleRetention())
                .setPrioritySchedule(dto.isPrioritySchedule())
                .setUpdated(DatetimeUtils.getCurrentDatetime());

        // A priority in the dto overrides whatever applyOptions copied into the options.
        applyOptions(job.getJobOptions(), dto.getOptions(), isNew);
        if (dto.getJobPriority() != null) {
            job.getJobOptions().setJobPriority(dto.getJobPriority());
        }
        // A null schedules array is treated as empty rather than leaving the schedules alone.
        populateSchedules(job.getJobSchedules(), dto.getSchedules() == null ? new ScheduleDto[0] : dto.getSchedules(), clone);
        // Containers go in before objects, because applyObjects finds each object's parent among
        // the job's current containers by source vid.
        applyContainers(job, dto.getContainers(), clone);
        applyObjects(job, dto, clone);
        applyActions(job, dto.getActions(), clone);
        // The policy rule group is kept only when the dto has at least one rule, and an existing
        // group is updated in place; a missing group or an empty rule array clears it.
        if (dto.getPolicyRuleGroup() != null && dto.getPolicyRuleGroup().getPolicyRules() != null
                && dto.getPolicyRuleGroup().getPolicyRules().length > 0) {
            job.setPolicyRuleGroup(DtoHelperService.updatePolicyRuleGroup(
                    job.getPolicyRuleGroup() == null ? new com.company.product.services.job.management.core.model.PolicyRuleGroup() : job.getPolicyRuleGroup(),
                    dto.getPolicyRuleGroup()));
        } else {
            job.setPolicyRuleGroup(null);
        }

        // A new job starts with no pending edits: the current differential tracking mode is set to
        // the chosen one, and each object's edit changes are applied at once.
        if (isNew) {
            job.getJobOptions().setDifferentialTrackingModeCurrent(job.getJobOptions().getDifferentialTrackingMode());
            for (JobObject jo : job.getObjects()) {
                jo.applyEditChanges();
            }
        }
        // Only an existing job with pending changes is flagged as edited; runEditOperation raises
        // or dismisses the alarm from this flag.
        job.setEdited(!isNew && job.hasEditChanges());
        return job;
    }

    private void applyOptions(JobOptions options, JobOptionsDto dto, boolean isNew) {
        // Without an options dto, only the retention policy step runs, and it gets a null policy.
        if (dto == null) {
            applyRetentionPolicy(isNew, options, null);
            return;
        }
        // Id, retention policy and transporter mapping are left out of the plain copy and handled
        // below.
        JobDtoConversionService.copyProperties(dto, options, "id", "retentionPolicy", "transporterMapping");
        // Each vid is resolved to a transporter host; a null vid gives a null host.
        options.setSourceTransporterHost(getTransporter(dto.getSourceTransporterVid()))
                .setTargetTransporterHost(getTransporter(dto.getTargetTransporterVid()))
                .setProxyTransporterHost(getTransporter(dto.getProxyTransporterVid()))
                .setSourceReplacementTransporterHost(getTransporter(dto.getSourceReplacementTransporterVid()))
                .setTargetReplacementTransporterHost(getTransporter(dto.getTargetReplacementTransporterVid()));
        // Mappings are rebuilt from the dto on every save, so each save makes new mapping entries;
        // a null mapping array leaves the list empty.
        options.getTransporterMapping().clear();
        if (dto.getTransporterMapping() != null) {
            for (TransporterMappingDto mappingDto : dto.getTransporterMapping()) {
                TransporterMapping mapping = JobDtoConversionService.copyProperties(mappingDto, new TransporterMapping(), "id");
                mapping.setTransporterHost(getTransporter(mappingDto.getTransporterVid()));
                mapping.setReplacementTransporterHost(getTransporter(mappingDto.getReplacementTransporterVid()));
                options.getTransporterMapping().add(mapping);
            }
        }
        applyRetentionPolicy(isNew, options, dto.getRetentionPolicy());
    }

    private TransporterHost getTransporter(String vid) {
        return vid == null ? null : InventoryUtils.get(gr, vid);
    }

    private void applyContainers(Job job, JobContainerDto[] dtos, boolean clone) {
        // Existing containers keyed by id, so the dto can name those to keep.
        final Map<Long, JobContainer> existing = new HashMap<>();
        for (JobContainer container : job.getContainers()) {
            existing.put(container.getId(), container);
        }
        final List<JobContainer> result = new ArrayList<>();
        if (dtos != null) {
            for (JobContainerDto dto : dtos) {
                // An existing container is reused only when not cloning and the dto's id is known;
                // otherwise a new one is made, so an unknown id creates a container.
                JobContainer container = !clone && dto.getId() != null && existing.containsKey(dto.getId())
                        ? existing.get(dto.getId()) : new JobContainer();
                JobDtoConversionService.copyProperties(dto, container, "id");
                result.add(container);
            }
        }
        // The list is replaced in dto order; containers the dto omits are dropped, and a null
        // array empties the list.
        job.getContainers().clear();
        job.getContainers().addAll(result);
    }

    private void applyObjects(Job job, JobDto dto, boolean clone) {
        final Map<Long, JobObject> existing = new HashMap<>();
        for (JobObject jo : job.getObjects()) {
            existing.put(jo.getId(), jo);
        }
        final Map<String, JobContainer> containers = new HashMap<>();
        for (JobContainer container : job.getContainers()) {
            // Keyed by source vid, so if two containers share one the later wins; an object whose
            // parent vid matches none gets a null parent.
            containers.put(container.getSourceVid(), container);
        }
        // One integration, chosen by the job's hv type, handles every object.
        final JobManagementIntegration integration = integrationLocatorService.getIntegrations(JobManagementIntegration.class).get(job.getHvType());
        final List<JobObject> result = new ArrayList<>();
        if (dto.getObjects() != null) {
            int position = 0;
            for (JobObjectDto objectDto : dto.getObjects()) {
                JobObject jo = !clone && objectDto.getId() != null && existing.containsKey(objectDto.getId())
                        ? existing.get(objectDto.getId()) : new JobObject();
                JobDtoConversionService.copyProperties(objectDto, jo, "id", "mappings", "parentContainerSourceVid", "position");
                // Position falls back to the index in the dto, e.g. the third object without a
                // position gets 2; the counter advances for every object, including those with
                // their own position.
                jo.setPosition(objectDto.getPosition() != null ? objectDto.getPosition() : position);
                jo.setParentContainer(containers.get(objectDto.getParentContainerSourceVid()));
                // Mappings are replaced only when the dto carries them; a null array keeps the
                // object's current mappings.
                if (objectDto.getMappings() != null) {
                    jo.updateComponentMappings(toComponentMappings(objectDto.getMappings()));
                }
                integration.updateJobObjectTargetStorages(job.getType(), jo);
                result.add(jo);
                position++;
            }
        }
        // Objects the dto omits are dropped from the job.
        job.getObjects().clear();
        job.getObjects().addAll(result);
        // Child objects are created or updated only after the whole object list is in place.
        for (JobObject jo : result) {
            integration.createOrUpdateChildJobObject(job, jo, dto);
        }
    }

    /**
     * Each dto becomes a JobObjectComponentMapping, with its type string converted to
     * MAPPING_TYPE.
     */
    private List<ComponentMapping> toComponentMappings(ComponentMappingDto[] dtos) {
        final List<ComponentMapping> mappings = new ArrayList<>();
        for (ComponentMappingDto dto : dtos) {
            JobObjectComponentMapping cm = new JobObjectComponentMapping();
            cm.setSourceIdentifier(dto.getSourceIdentifier());
            cm.setAvailabilityZoneVid(dto.getAvailabilityZoneVid());
            cm.setSecurityGroupVids(dto.getSecurityGroupVids());
            cm.setPrimaryIp(dto.getPrimaryIp());
            cm.setSourceVid(dto.getSourceVid())
                    .setTargetVid(dto.getTargetVid())
                    .setTarget(dto.getTarget())
                    .setType(DtoHelperService.convertTo(ComponentMapping.MAPPING_TYPE.class, dto.getType()));
            mappings.add(cm);
        }
        return mappings;
    }

    private void applyActions(Job job, SiteRecoveryActionDto[] dtos, boolean clone) {
        final Map<Long, SiteRecoveryAction> existing = new HashMap<>();
        for (SiteRecoveryAction action : job.getActions()) {
            existing.put(action.getId(), action);
        }
        final List<SiteRecoveryAction> result = new ArrayList<>();
        if (dtos != null) {
            int position = 0;
            for (SiteRecoveryActionDto dto : dtos) {
                // remove takes each matched action out of the map, so what is left afterwards is
                // the actions the dto dropped; an id that is not found yields null and a new
                // action.
                SiteRecoveryAction action = !clone && dto.getId() != null ? existing.remove(dto.getId()) : null;
                final boolean isNewAction = action == null;
                if (isNewAction) {
                    // A new action keeps the dto's uuid when one is given, otherwise it gets a
                    // random one.
                    action = new SiteRecoveryAction().setUuid(dto.getUuid() != null ? dto.getUuid() : UUID.randomUUID().toString());
                }
                JobDtoConversionService.copyProperties(dto, action, "id", "uuid", "options", "position");
                action.setPosition(dto.getPosition() != null ? dto.getPosition() : position);
                // An action of the job's hypervisor takes the job's hv type; the generic actions (wait, run job, ...)
                // carry NONE and reach the default integration.
                if (action.getHvType() == null) {
                    // For a job of hv type, say, HV1, an action type named HV1_START keeps HV1
                    // while one named WAIT gets NONE; an hv type that is already set is left as
                    // is.
                    action.setHvType(action.getType().name().startsWith(job.getHvType().name() + "_") ? job.getHvType() : CommonConstants.HvType.NONE);
                }
                // Options change only when the dto carries them, and whether the action is new is
                // passed to applyOptions as isNew.
                if (dto.getOptions() != null) {
                    if (action.getOptions() == null) {
                        action.setOptions(new JobOptions());
                    }
                    applyOptions(action.getOptions(), dto.getOptions(), isNewAction);
                }
                // Details go to the integration of the action's own hv type: they are created for
                // a new action and updated for an existing one.
                JobManagementIntegration integration = integrationLocatorService.getIntegrations(JobManagementIntegration.class).get(action.getHvType());
                if (isNewAction) {
                    integration.createSiteRecoveryActionDetails(action, dto);
                } else {
                    integration.updateSiteRecoveryActionDetails(action, dto);
                }
                result.add(action);
                position++;
            }
        }
        // Actions the dto left out lose their details, with physical items not kept.
        for (SiteRecoveryAction removed : existing.values()) {
            removeActionDetails(removed, false);
        }
        job.getActions().clear();
        job.getActions().addAll(result);
    }

    /**
     * Sources whose dto asks to forget their target lose it and their custom state. Returns the
     * targets whose data is to be removed as well.
     */
    private List<String> forgetTargets(Job job, JobObjectDto[] dtos) {
        final List<String> toRemove = new ArrayList<>();
        // With no object dtos, nothing is forgotten.
        if (dtos == null) {
            return toRemove;
        }
        for (JobObjectDto dto : dtos) {
            // Only dtos with both an id and a next run action count.
            if (dto.getNextRunAction() == null || dto.getId() == null) {
                continue;
            }
            for (JobObject jo : job.getObjects()) {
                // Objects without a target are skipped.
                if (dto.getId().equals(jo.getId()) && jo.getTargetVid() != null) {
                    // Only FORGET_REMOVE_TARGET queues the target for removal; any other next run
                    // action just forgets it.
                    if (dto.getNextRunAction() == SourceObjectDto.NEXT_RUN_ACTION.FORGET_REMOVE_TARGET) {
                        toRemove.add(jo.getTargetVid());
                    }
                    jo.setTargetVid(null);
                    jo.setCustomState(null);
                    // Clearing the dto's target keeps apply from copying the old target back.
                    dto.setTargetVid(null);
                }
            }
        }
        return toRemove;
    }

    public void resetSchedules(final Job job, List<JobScheduleProperties> jobSchedules) throws JobServiceException {
        runEditOperation(job, () -> gr.write(() -> {
            Job localJob = gr.reattach(job);
            // Only schedules whose id is in the given list are reset, and the job's own schedule
            // instances are the ones changed.
            List<Long> jobScheduleIds = jobSchedules.stream()
                    .map(JobScheduleProperties::getId)
                    .collect(Collectors.toList());

            for (JobScheduleProperties jobSchedule : localJob.getJobSchedules()) {
                if (jobScheduleIds.contains(jobSchedule.getId())) {
                    applyDefaultSchedule(jobSchedule);
                }
            }

            // The edited flag is set here but never cleared.
            if (localJob.getJobOptions().hasEditChanges()) {
                localJob.setEdited(true);
            }

            gr.save(localJob);
        }));
        alerter.l7info(Options.prefixedBy(job), "services.job.reset.schedule");
    }

    public SaveJobSchedulesResponse saveSchedules(SaveJobSchedulesRequest request) throws JobServiceException {
        // Holds the savepoint ids from the migration so they can leave the lambda; it stays null
        // when retention did not switch.
        AtomicReference<List<Long>> spList = new AtomicReference<>();
        runEditOperation(request.getJob(), () -> gr.write(() -> {
            Job job = gr.reattach(request.getJob());

            boolean hasChangedSavepointRetentionSettingSinceLastRun = false;
            // Only a switch from non-schedule to schedule retention migrates savepoints and marks
            // the setting as changed.
            if (!job.getScheduleRetention() && request.isScheduleRetention()) {
                spList.set(updateSavepointExpirationDateOnMigrateJobRetention.run(job));
                hasChangedSavepointRetentionSettingSinceLastRun = true;

                // A failed retention reset is reported but does not stop the save.
                try {
                    jobService.resetRetentionPolicyAfterSwitchToScheduleRetention(job.getJobOptions());
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }

            // Schedules are never treated as cloned here.
            populateSchedules(job.getJobSchedules(), request.getSchedules(), false);
            if (job.getJobOptions().hasEditChanges()) {
                job.setEdited(true);
            }
            job.setScheduleRetention(request.isScheduleRetention());
            job.setPrioritySchedule(request.isPrioritySchedule());

            // When no switch happened, the flag is derived from the new schedules.
            if (!hasChangedSavepointRetentionSettingSinceLastRun) {
                hasChangedSavepointRetentionSettingSinceLastRun = hasChangedSavepointRetentionSettingSinceLastRun(job, request.getSchedules(), null);
            }
            job.setHasChangedSavepointRetentionSettingSinceLastRun(hasChangedSavepointRetentionSettingSinceLastRun);
            gr.save(job);
        }));

        // A null schedules array is saved without a log entry.
        if (request.getSchedules() != null) {
            alerter.l7info(Options.prefixedBy(request.getJob()), "services.job.mini.edit.schedule",
                    RenderingUtils.prettyArray(request.getSchedules()));
        }
        return new SaveJobSchedulesResponse(spList.get());
    }

    public void saveRetentionPolicy(SaveJobRetentionPolicyRequest request) throws JobServiceException {
        runEditOperation(request.getJob(), () -> gr.write(() -> {
            Job job = gr.reattach(request.getJob());
            // The change flag is worked out before the policy is applied, because the comparison
            // needs the options as they still are. It is true only when last-run information
            // exists and the policy differs.
            boolean hasChangedSavepointRetentionSettingSinceLastRun = jobService.hasLastRunSavepointRetentionSettingInfo(job)
                    && hasEditRetentionPolicy(job.getJobOptions(), request.getRetentionPolicy());
            // The flag is overwritten on every save, so a save with an unchanged policy sets it
            // back to false.
            job.setHasChangedSavepointRetentionSettingSinceLastRun(hasChangedSavepointRetentionSettingSinceLastRun);
            applyRetentionPolicy(false, job.getJobOptions(), request.getRetentionPolicy());
            if (job.getJobOptions().hasEditChanges()) {
                job.setEdited(true);
            }
            gr.save(job);
        }));

        if (request.getRetentionPolicy() != null) {
            alerter.l7info(Options.prefixedBy(request.getJob()), "services.job.mini.edit.retention", request.getRetentionPolicy().toString());
        }
    }

    public void removeSiteRecoveryAction(SiteRecoveryAction action, final boolean keepPhysicalItems) throws JobServiceException {
        // The job is read before the lock is taken, because runEditOperation needs the job to lock
        // it.
        Job job = getJob(action);
        runEditOperation(job, () -> gr.write(() -> {
            Job localJob = gr.reattach(job);

            boolean removed = false;
            Iterator<SiteRecoveryAction> iterator = localJob.getActions().iterator();
            while (iterator.hasNext()) {
                SiteRecoveryAction siteRecoveryAction = iterator.next();

                // Actions after the removed one move up one place, e.g. positions 0, 1, 2, 3 with
                // 1 removed become 0, 1, 2; this holds only when the list is in position order.
                if (siteRecoveryAction.getId().equals(action.getId())) {
                    removeActionDetails(siteRecoveryAction, keepPhysicalItems);
                    iterator.remove();
                    removed = true;
                } else if (removed) {
                    siteRecoveryAction.setPosition(siteRecoveryAction.getPosition() - 1);
                }
            }

            gr.save(localJob);
        }));
    }

    public void changeSiteRecoveryActionPosition(SiteRecoveryAction action, Integer newPosition) throws JobServiceException {
        Job job = getJob(action);
        runEditOperation(job, () -> gr.write(() -> {
            Job localJob = gr.reattach(job);
            List<SiteRecoveryAction> actions = localJob.getActions();

            for (SiteRecoveryAction siteRecoveryAction : actions) {
                if (siteRecoveryAction.getId().equals(action.getId())) {
                    // The two actions swap places: the moved one takes newPosition, and the one
                    // already there takes the old position of the passed action. For example,
                    // moving A from 1 to 3 sends B from 3 to 1, and no other action is shifted.
                    siteRecoveryAction.setPosition(newPosition);
                } else if (siteRecoveryAction.getPosition().equals(newPosition)) {
                    siteRecoveryAction.setPosition(action.getPosition());
                }
            }

            gr.save(localJob);
        }));
    }

    private Job getJob(final SiteRecoveryAction action) throws JobServiceException {
        try {
            // Reads the action's job inside a read closure, reaching it through the reattached
            // action.
            Job job = gr.readAndReturn(new ExecuteAndReturnClosure() {

                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    SiteRecoveryAction localAction = gr.reattach(action);
                    return (T) gr.reattach(localAction.getJob());
                }
            });
            return job;
        } catch (Exception e) {
            throw new JobServiceException(e);
        }
    }


    /**
     * Wraps every edit: it takes an exclusive EDIT lock on the job, runs the closure, unlocks, and
     * then sends the alarms and events for the saved state.
     */
    private void runEditOperation(final Job job, ExecuteClosure closure) throws JobServiceException {
        LockResult lock = null;
        try {
            lock = lockService.lock(LockRequest.exclusive(job, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.EDIT));
            // A refused lock fails with the message key services.job.cant.lock before the closure
            // runs.
            LockUtils.assertLocked(lock, "services.job.cant.lock");

            closure.execute();

            lockService.unlock(lock);

            // The job is read again after the write so the alarm and the event reflect what was
            // saved.
            Job updatedJob = gr.reattach(job);
            // The edited alarm is raised while the job has pending edits and dismissed otherwise.
            if (updatedJob.getEdited()) {
                alerter.alarmWarning(EventConstants.SOURCE.JOB, new JobEditedAlarm(updatedJob));
            } else {
                alerter.dismissAlarmsWithName(updatedJob, JobEditedAlarm.class);
            }
            alerter.eventInfo(EventConstants.SOURCE.JOB, new JobModifiedEvent(updatedJob, eventRenderingService.describe(
                    JobUtils.toEventActivity(updatedJob.getType(), updatedJob.getTargetStorageType()),
                    updatedJob.getHvType(), null)));
        } catch (Throwable t) {
            // Any failure, from a refused lock to a failing closure, becomes a
            // JobServiceException, and the finally block releases the lock either way.
            throw new JobServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }
}
