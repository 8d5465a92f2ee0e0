/*
 * Stores and updates job execution steps: each step records the work done for one source object
 * within one job execution, together with its logical sub-steps. create decides between a full and
 * an incremental backup, then builds a step with zeroed counters and the logical steps supplied by
 * the hypervisor integration. It saves the step and publishes a created event. Later calls update
 * progress, data-copy counters, waiting status, transport details and logical-step states, either
 * by reattaching the step and saving it or through single DAO updates. Query methods wrap failures
 * in JobExecutionStepServiceException, while most reporting methods send errors to the alerter and
 * return normally. Removal methods also delete each removed step's verification screenshot file.
 */
package com.company.product.services.job.executionStep;

import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.IteratorCallback;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.event.EventConstants;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.call.ReportStepDataCopyProgressRequest;
import com.company.product.services.job.executionStep.call.ReportStepProgressRequest;
import com.company.product.services.job.executionStep.events.JobExecutionStepCreatedEvent;
import com.company.product.services.job.executionStep.events.JobExecutionStepUpdatedEvent;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.service.backupMode.SelectBackupModeService;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class JobExecutionStepService {

    @Autowired
    private GenericResolver gr;

    /**
     * Supplies the folder that holds verification screenshots, which are deleted when steps are
     * removed.
     */
    @Autowired
    protected StorageFolderService storageFolderService;

    @Autowired
    protected JobExecutionStepDao jobExecutionStepDao;

    @Autowired
    private SelectBackupModeService selectBackupModeService;

    /**
     * Receives created and updated events, log messages, and the errors swallowed by the reporting
     * methods.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    /**
     * Looks up the JobExecutionStepIntegration for the job's hypervisor type, which decides which
     * logical steps a new step gets.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    // Methods

    public JobExecutionStep create(final Job job, final JobExecution jobExecution,
                                   final SourceObject sourceObject,
                                   final JobExecutionStep.STATE initial, final JobExecutionStep.VERIFICATION_STATE initialVerification,
                                   final DateTime jobStarted, final Long jobScheduleId) throws JobExecutionStepServiceException {
        // Any failure, including one inside the write block, is rethrown as
        // JobExecutionStepServiceException, so no event is published for a step that was not
        // saved.
        try {
            // One-element arrays let the write lambda hand the saved step and its event back out,
            // since a lambda cannot assign to local variables.
            final JobExecutionStep result[] = new JobExecutionStep[1];
            JobExecutionStepCreatedEvent event[] = new JobExecutionStepCreatedEvent[1];

            SelectBackupModeResponse selectBackupModeResponse = null;
            // Backup-mode selection runs before and outside the write block. A null response or a
            // thrown error both fall through to the job execution's own full-backup flag.
            try {
                selectBackupModeResponse = selectBackupModeService.doSelectFullBackupMode(
                        jobExecution.getId(),
                        job,
                        sourceObject,
                        jobStarted,
                        true);
            } catch (Throwable ignorable) {
                // On failure the job execution's backup mode is used below.
            }

            final boolean runFullBackup = (selectBackupModeResponse != null) ? selectBackupModeResponse.isFullBackup() : jobExecution.isFullBackup();

            // Reattaching inside the write block gives a managed copy of the execution, so the new
            // step links to the persisted execution and job rather than to the caller's instances.
            gr.write(() -> {
                JobExecution localJobExecution = gr.reattach(jobExecution);
                Job localJob = localJobExecution.getJob();
                // Every counter starts at zero rather than null, so later progress reports and the
                // summing in reportLogicalStep work from a defined value.
                JobExecutionStep jobExecutionStep = new JobExecutionStep().setJobExecution(localJobExecution)
                        .setJob(localJob)
                        .setProgress(0).setProcessedItem(0L).setNewProcessedItem(0L)
                        .setSpeed(0L).setDataTransferredUncompressed(0L).setDataTransferred(0L)
                        .setDataTransferredUncompressedLastRetry(0L).setDataTransferredLastRetry(0L)
                        .setBandwidthLimit(0L)
                        .setDuration(0L)
                        .setState(initial)
                        .setSourceVid(sourceObject.getSourceVid()).setVerificationState(initialVerification)
                        .setStarted(jobStarted).setFullBackup(runFullBackup)
                        .setScheduleId(jobScheduleId);
                JobExecutionStepIntegration integration = integrationLocatorService.getIntegrations(JobExecutionStepIntegration.class)
                        .get(localJob.getHvType());
                // The inventory type is normally taken from the source vid. A source that the
                // backup-object-type lookup reports as a group mailbox is switched to the Office
                // 365 group type, so it gets that type's logical steps instead.
                HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromVid(sourceObject.getSourceVid()).getType();
                Integer objectType = Office365Utils.getBackupObjectType(
                        InventoryUtils.getExisting(gr, sourceObject.getSourceVid())
                );
                if (Objects.equals(JavaProtocolExtender.EntryType.GROUP_MAILBOX.getId(), objectType)) {
                    hasTypeId = Office365Constants.TYPE.OFFICE365_GROUP;
                }
                List<LogicalStep.STEP> steps = integration.getLogicalSteps(localJob.getType(), hasTypeId);
                // When the integration returns null or no steps, the step is saved with a null
                // logical-step list. Later logical-step methods then return without doing
                // anything.
                List<LogicalStep> logicalSteps = null;
                if (steps != null && !steps.isEmpty()) {
                    logicalSteps = new ArrayList<>();
                    for (LogicalStep.STEP step : steps) {
                        // Each logical step starts WAITING with zero counts and points back to its
                        // parent step, so the steps can be saved with the parent.
                        logicalSteps.add(new LogicalStep(step, LogicalStep.STATE.WAITING)
                                .setProcessedItem(Long.valueOf(0))
                                .setNewProcessedItem(Long.valueOf(0))
                                .setJobExecutionStep(jobExecutionStep));
                    }
                }
                jobExecutionStep.setLogicalSteps(logicalSteps);
                gr.save(jobExecutionStep);
                result[0] = jobExecutionStep;
                event[0] = new JobExecutionStepCreatedEvent(jobExecutionStep);
            });
            // The created event is published only after the write block has returned.
            alerter.eventInfo(EventConstants.SOURCE.JOB_EXECUTION, event[0]);
            return result[0];
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }

    /**
     * Errors are reported to the alerter and are never thrown to the caller, so a failed progress
     * report does not interrupt the job.
     */
    public void reportStepProgress(final ReportStepProgressRequest request) {
        try {
            final JobExecutionStepUpdatedEvent[] event = new JobExecutionStepUpdatedEvent[1];

            gr.write(() -> {
                // The event wraps the step object from the request, not a freshly loaded one.
                event[0] = new JobExecutionStepUpdatedEvent(request.getJobExecutionStep());

                // The finished time is stamped with the current time only when the reported state
                // is terminal. A null or non-terminal state passes null as the finished value.
                jobExecutionStepDao.update(request.getProgress(), request.getStarted(),
                        request.getState(),
                        ((request.getState() != null) && request.getState().isTerminal()) ? DateTime.now() : null,
                        request.getJobExecutionStep().getId());
            });
            alerter.eventInfo(EventConstants.SOURCE.JOB_EXECUTION, event[0]);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Updates the speed, transfer totals, per-retry totals, duration and bandwidth limit in one
     * DAO update keyed by the step id. No event is published, and errors go to the alerter.
     */
    public void reportStepDataCopyProgress(final ReportStepDataCopyProgressRequest request) {
        try {
            gr.write(() -> jobExecutionStepDao.update(request.getSpeed(),
                    request.getDataTransferred(), request.getDataTransferredUncompressed(),
                    request.getDataTransferredLastRetry(), request.getDataTransferredUncompressedLastRetry(),
                    request.getDuration(), request.getBandwidthLimit(),
                    request.getJobExecutionStep().getId()));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * REQUIRES_NEW runs this update in its own transaction. It commits or rolls back on its own,
     * separately from any transaction the caller has open.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class,
            propagation = Propagation.REQUIRES_NEW)
    public JobExecutionStep markWaiting(JobExecutionStep jobExecutionStep,
                                        JobExecutionStep.WAITING_REASON reason,
                                        String waitingForVid, DateTime startedWaiting, final Long waitingTimeout) throws JobExecutionStepServiceException {
        try {
            jobExecutionStep = gr.reattach(jobExecutionStep);

            jobExecutionStep.setState(JobExecutionStep.STATE.WAITING);
            jobExecutionStep.setWaitingReason(reason);
            jobExecutionStep.setWaitingForVid(waitingForVid);

            // When startedWaiting is null, the stored wait start and timeout are left as they
            // were, even if a timeout value is passed. Only the state, reason and vid are
            // overwritten.
            if (startedWaiting != null) {
                jobExecutionStep.setStartedWaiting(startedWaiting);
                jobExecutionStep.setWaitingTimeout(waitingTimeout);
            }

            return gr.save(jobExecutionStep);
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }

    /**
     * Clears only the waiting reason and wait start. The state, waitingForVid and waitingTimeout
     * stay unchanged, so the caller must set the next state separately.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class,
            propagation = Propagation.REQUIRES_NEW)
    public void markNotWaiting(JobExecutionStep jobExecutionStep) throws JobExecutionStepServiceException {
        try {
            jobExecutionStep = gr.reattach(jobExecutionStep);

            jobExecutionStep.setWaitingReason(null).setStartedWaiting(null);

            gr.save(jobExecutionStep);
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }

    /**
     * Sets the same state on all the given steps in a single DAO update, using only their ids. The
     * objects in the list are not changed in memory.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class,
            propagation = Propagation.REQUIRES_NEW)
    public void markStepsByState(List<JobExecutionStep> jobExecutionSteps, JobExecutionStep.STATE state) throws JobExecutionStepServiceException {
        try {
            jobExecutionStepDao.updateState(state,
                    jobExecutionSteps.stream()
                            .map(JobExecutionStep::getId)
                            .toArray(Long[]::new)
            );
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<JobExecutionStep> getByJob(Job job) throws JobExecutionStepServiceException {
        try {
            return gr.getMultipleByAttribute(JobExecutionStep.class, null,
                    "job", job);
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<String> getSourcesFromJobExecutionStepsForJob(Job job) throws JobExecutionStepServiceException {
        try {
            return jobExecutionStepDao.getSourcesFromJobExecutionStepsForJob(job);
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<JobExecutionStep> getByJobExecution(JobExecution jobExecution) throws JobExecutionStepServiceException {
        try {
            return gr.getMultipleByAttribute(JobExecutionStep.class, null,
                    "jobExecution", jobExecution);
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }

    /**
     * Builds its result from per-state count rows, each holding the state at index 0 and the count
     * at index 1. A state with no steps is absent from the map rather than mapped to zero, so
     * callers should treat a missing key as zero.
     */
    public Map<JobExecutionStep.STATE, Long> getSummary(JobExecution jobExecution) throws JobExecutionStepServiceException {
        try {
            Map<JobExecutionStep.STATE, Long> counters = new HashMap<>();
            List<Object[]> countPerState = gr.getInstanceCountByCategory(JobExecutionStep.class, null,
                    "state", "jobExecution", jobExecution);
            for (Object[] result : countPerState) {
                counters.put((JobExecutionStep.STATE) result[0], (Long) result[1]);
            }
            return counters;
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }

    /**
     * Each removed step is passed to the screenshot callback, which deletes its screenshot file.
     */
    public void removeByJob(Job job) throws JobExecutionStepServiceException {
        try {
            gr.removeByAttribute(JobExecutionStep.class,
                    getScreenshotRemovalCallback(), null,
                    "job", job);
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }

    public void removeByJobExecution(JobExecution jobExecution) throws JobExecutionStepServiceException {
        try {
            gr.removeByAttribute(JobExecutionStep.class,
                    getScreenshotRemovalCallback(), null,
                    "jobExecution", jobExecution);
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }

    /**
     * Removes only the steps matching both the job and the source vid, deleting their screenshots
     * as well.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void removeByJobAndSource(Job job, String sourceVid) throws JobExecutionStepServiceException {
        try {
            gr.removeByAttribute(JobExecutionStep.class,
                    getScreenshotRemovalCallback(), null,
                    "job", job, "sourceVid", sourceVid);
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }

    /**
     * Moves the step history of one source to a new vid. The save is skipped when no step carries
     * the old vid.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateSourceVid(Job job, String oldSourceVid, String newSourceVid) throws JobExecutionStepServiceException {
        try {
            List<JobExecutionStep> jobExecutionSteps = gr.getMultipleByAttribute(JobExecutionStep.class, null,
                    "job", job, "sourceVid", oldSourceVid);

            if (!jobExecutionSteps.isEmpty()) {
                for (JobExecutionStep jobExecutionStep : jobExecutionSteps) {
                    jobExecutionStep.setSourceVid(newSourceVid);
                }
                gr.save(jobExecutionSteps);
            }
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }

    /**
     * Only the file's name is stored. The removal callback later resolves that name inside the
     * screenshot folder.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateScreenshotPath(JobExecutionStep jobExecutionStep, File screenshot) {
        try {
            jobExecutionStep = gr.reattach(jobExecutionStep);
            jobExecutionStep.setVerificationScreenshotName(screenshot.getName());
            gr.save(jobExecutionStep);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateVerificationState(JobExecutionStep jobExecutionStep, JobExecutionStep.VERIFICATION_STATE verificationState) {
        try {
            jobExecutionStep = gr.reattach(jobExecutionStep);
            jobExecutionStep.setVerificationState(verificationState);
            gr.save(jobExecutionStep);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Any step that is not yet terminal takes the given state. Any unfinished verification is
     * closed with the matching terminal verification state. A step whose verification state is
     * null is left alone. A state that toTerminalVerificationState cannot map makes it throw,
     * which stops the loop; the error is reported and not rethrown.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateStepStateOnJobExecutionStoppedOrFailed(JobExecution jobExecution, JobExecutionStep.STATE state) {
        try {
            List<JobExecutionStep> jobExecutionSteps = getByJobExecution(jobExecution);

            for (JobExecutionStep jes : jobExecutionSteps) {
                if (!jes.getState().isTerminal()) {
                    jes.setState(state);
                }

                if (jes.getVerificationState() != null && !jes.getVerificationState().isTerminal()) {
                    jes.setVerificationState(toTerminalVerificationState(state));
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Stamps one shared timestamp on each terminal step that has no finished date yet. Steps that
     * are still non-terminal are skipped, so a step only gets a date here if
     * updateStepStateOnJobExecutionStoppedOrFailed has already moved it to a terminal state.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateFinishedOnJobExecutionStoppedOrFailed(JobExecution jobExecution) {
        try {
            DateTime now = DateTime.now();
            List<JobExecutionStep> jobExecutionSteps = getByJobExecution(jobExecution);
            for (JobExecutionStep jes : jobExecutionSteps) {
                if (jes.getState().isTerminal() && (jes.getFinished() == null)) {
                    jobExecutionStepDao.updateFinishedDate(now, jes.getId());
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Adds each reported transport mode to the step through addTransporterMode, then saves once.
     * isSource is not read here.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void reportTransportModes(JobExecutionStep jobExecutionStep, Collection<JobOptions.TRANSPORTER_MODE> transportModes, boolean isSource) {
        try {
            jobExecutionStep = gr.reattach(jobExecutionStep);

            for (JobOptions.TRANSPORTER_MODE transportMode : transportModes) {
                jobExecutionStep.addTransporterMode(transportMode);
            }
            gr.save(jobExecutionStep);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Host ids are turned into transporter vids before they are stored, so the step records
     * inventory vids rather than raw ids.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void reportUsedTransporters(final Long jobExecutionStepId, final Long sourceTransporterHostId, final Long targetTransporterHostId) {
        try {
            jobExecutionStepDao.updateUsedTransporters(jobExecutionStepId,
                    InventoryTypeService.toVid(ResourceConstants.TYPE.TRANSPORTER, sourceTransporterHostId),
                    InventoryTypeService.toVid(ResourceConstants.TYPE.TRANSPORTER, targetTransporterHostId));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Returns true when there is nothing to do or the update worked, and false when any error was
     * caught and reported.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public boolean reportLogicalStep(JobExecutionStep jobExecutionStep, List<LogicalStepInfo> logicalStepsInfo) {
        try {
            JobExecutionStep localJobExecutionStep = gr.reattach(jobExecutionStep);
            // The job is read from the caller's object and is used only to prefix the log
            // messages.
            Job job = jobExecutionStep.getJob();

            if (CollectionUtils.isNullOrEmpty(localJobExecutionStep.getLogicalSteps()) ||
                    CollectionUtils.isNullOrEmpty(logicalStepsInfo)) {
                return true;
            }

            // Builds a map from step kind to logical step. Collectors.toMap throws if two logical
            // steps share a kind, and the method then returns false.
            Map<LogicalStep.STEP, LogicalStep> logicalStepMap = localJobExecutionStep.getLogicalSteps()
                    .stream()
                    .collect(Collectors.toMap(LogicalStep::getStep, item -> item));

            // The totals are summed only over the steps named in this report, not over every
            // logical step. For example, a report of two steps where only the first counts toward
            // execution info, with processed 10 and new 3, sets the parent's totals to 10 and 3.
            long totalProcessedItem = 0;
            long totalNewProcessedItem = 0;
            for (LogicalStepInfo logicalStepInfo : logicalStepsInfo) {
                alerter.l7info(Options.prefixedBy(job),
                        "services.jobrunner.jo.action.vm.processing.report.logical.step",
                        jobExecutionStep.getSourceVid(), logicalStepInfo.toString());
                LogicalStep.STEP step = DtoHelperService.convertTo(LogicalStep.STEP.class, logicalStepInfo.getStep());
                LogicalStep.STATE state = DtoHelperService.convertTo(LogicalStep.STATE.class, logicalStepInfo.getState());

                // If a reported step kind has no entry in the map, the lookup gives null and the
                // exception that follows is caught below, so the method returns false.
                LogicalStep logicalStep = logicalStepMap.get(step);
                logicalStep.setState(state);
                // Start and finish dates and counts are copied only when reported. A null keeps
                // the stored value, while the state is always overwritten.
                if (logicalStepInfo.getStartedDate() != null) {
                    logicalStep.setStarted(logicalStepInfo.getStartedDate());
                }

                if (logicalStepInfo.getFinishedDate() != null) {
                    logicalStep.setFinished(logicalStepInfo.getFinishedDate());
                }

                if (logicalStepInfo.getProcessedItem() != null) {
                    logicalStep.setProcessedItem(logicalStepInfo.getProcessedItem());
                }

                if (logicalStepInfo.getNewProcessedItem() != null) {
                    logicalStep.setNewProcessedItem(logicalStepInfo.getNewProcessedItem());
                }

                if (logicalStep.isProcessExecutionInfo()) {
                    totalProcessedItem += logicalStep.getProcessedItem();
                    totalNewProcessedItem += logicalStep.getNewProcessedItem();
                }
            }
            localJobExecutionStep.setProcessedItem(totalProcessedItem).setNewProcessedItem(totalNewProcessedItem);
            gr.save(localJobExecutionStep);
            return true;
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    /**
     * Changes one logical step only while it is still unfinished. RUNNING stamps the start time,
     * and any other state stamps the finish time with the current time.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateLogicalStep(JobExecutionStep jobExecutionStep, LogicalStep.STEP step, LogicalStep.STATE state) {
        try {
            JobExecutionStep localJobExecutionStep = gr.reattach(jobExecutionStep);

            if (CollectionUtils.isNullOrEmpty(localJobExecutionStep.getLogicalSteps())) {
                return;
            }

            DateTime currentTime = DateTime.now();
            LogicalStep logicalStep = gr.getSingleByAttribute(LogicalStep.class, null,
                    "jobExecutionStep", jobExecutionStep, "step", step);

            if (!logicalStep.isNotFinishState()) {
                return;
            }

            logicalStep.setState(state);
            if (state.equals(LogicalStep.STATE.RUNNING)) {
                logicalStep.setStarted(currentTime);
            } else {
                logicalStep.setFinished(currentTime);
            }

            gr.save(logicalStep);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Converts the step's own state to a logical-step state and closes all open logical steps with
     * it. When no conversion exists, a warning is logged and no logical step is changed.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void finishLogicalStepRun(JobExecutionStep jobExecutionStep) {
        try {
            LogicalStep.STATE finishState = DtoHelperService.convertTo(LogicalStep.STATE.class, jobExecutionStep.getState());
            if (finishState == null) {
                alerter.l7warn("services.jobrunner.jo.action.vm.processing.logical.step.state.not.found",
                        jobExecutionStep.getState());
                return;
            }

            finishLogicalStepRun(jobExecutionStep, finishState);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Only logical steps that are still unfinished get the finish state and the shared current
     * time. Steps that have already finished keep their own state and time.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void finishLogicalStepRun(JobExecutionStep jobExecutionStep, LogicalStep.STATE finishState) {
        try {
            JobExecutionStep localJobExecutionStep = gr.reattach(jobExecutionStep);

            List<LogicalStep> logicalSteps = localJobExecutionStep.getLogicalSteps();
            DateTime currentTime = DateTime.now();

            if (CollectionUtils.isNullOrEmpty(logicalSteps)) {
                return;
            }

            for (LogicalStep logicalStep : logicalSteps) {
                if (logicalStep.isNotFinishState()) {
                    logicalStep.setState(finishState).setFinished(currentTime);
                    gr.save(logicalStep);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    // Helpers

    private IteratorCallback<JobExecutionStep> getScreenshotRemovalCallback() {
        // The one-element array lets the callback be assigned inside the try block and returned
        // after it. If the folder lookup throws, the error is reported and null is returned.
        final IteratorCallback<JobExecutionStep> callback[] = new IteratorCallback[1];

        try {
            File screenshotDir = storageFolderService.getFolder("screenshot-data");
            callback[0] = jobExecutionStep -> {
                String verificationScreenshotName = jobExecutionStep.getVerificationScreenshotName();
                // Steps without a screenshot name are skipped, so no file inside the folder itself
                // is targeted.
                if (!StringUtils.isEmpty(verificationScreenshotName)) {
                    CommonUtils.deleteIfExists(new File(screenshotDir, verificationScreenshotName), alerter);
                }
            };
        } catch (Exception e) {
            alerter.error(e);
        }

        return callback[0];
    }

    /**
     * Returns the execution's failed steps ordered by start time, newest first, without wrapping
     * errors.
     */
    public List<JobExecutionStep> getFailedSteps(final JobExecution jobExecution) {
        List<JobExecutionStep> jobExecutionSteps = gr.getMultipleByAttribute(JobExecutionStep.class, Restriction.desc("started"),
                "state", JobExecutionStep.STATE.FAILED, "jobExecution", jobExecution);
        return jobExecutionSteps;
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public JobExecutionStep.VERIFICATION_STATE getLastVerificationStateFor(String sourceVid, Long jobId) throws JobExecutionStepServiceException {
        try {
            return jobExecutionStepDao.getLastVerificationStateFor(sourceVid, jobId);
        } catch (final Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }

    /**
     * Looks only at the latest step for this job and source. No step at all counts as not failed.
     */
    public boolean checkLastFullFailed(Job job, String sourceVid) {
        JobExecutionStep jobExecutionStep = jobExecutionStepDao.getLastJobExecutionStepFor(job, sourceVid);
        return ((jobExecutionStep != null) && jobExecutionStep.isFailedWithFullBackup());
    }

    // Sets the full-backup flag of the given step and saves it.
    public JobExecutionStep updateLastRunBackupType(final JobExecutionStep jes, final boolean isFullBackup) throws Exception {

        // Returns the instance returned by gr.save for the reattached copy, not the object passed
        // in.
        return (JobExecutionStep) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                JobExecutionStep localJes = gr.reattach(jes);
                localJes.setFullBackup(isFullBackup);
                return (T) gr.save(localJes);
            }
        });
    }

    /**
     * Only STOPPED, FAILED, SUCCEEDED and SKIPPED have a matching verification state. Any other
     * state, such as WAITING, throws FeatureNotSupportedException.
     */
    private JobExecutionStep.VERIFICATION_STATE toTerminalVerificationState(JobExecutionStep.STATE state) {
        final JobExecutionStep.VERIFICATION_STATE verificationState;
        switch (state) {
            case STOPPED:
                verificationState = JobExecutionStep.VERIFICATION_STATE.STOPPED;
                break;

            case FAILED:
                verificationState = JobExecutionStep.VERIFICATION_STATE.FAILED;
                break;

            case SUCCEEDED:
                verificationState = JobExecutionStep.VERIFICATION_STATE.SUCCEEDED;
                break;

            case SKIPPED:
                verificationState = JobExecutionStep.VERIFICATION_STATE.SKIPPED;
                break;

            default:
                throw new FeatureNotSupportedException("unsupported state: " + state);
        }
        return verificationState;
    }

    /**
     * Returns the most recently started step of the execution whose state is in the given list, or
     * null when none matches.
     */
    public JobExecutionStep getLastStepByJobExecutionAndStates(JobExecution jobExecution, @NN List<JobExecutionStep.STATE> states) throws JobExecutionStepServiceException {
        try {
            List<JobExecutionStep> jesList = gr.getMultipleByAttribute(JobExecutionStep.class, Restriction.desc("started").max(1),
                    "jobExecution", jobExecution, "state", states);

            if (!CollectionUtils.isNotNullAndNotEmpty(jesList) || jesList.size() <= 0) {
                return null;
            }

            return jesList.get(0);
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }

    /**
     * Same as the previous method, but searches the job's steps whose source vid is one of the
     * given vids.
     */
    public JobExecutionStep getLastStepBySourceVidsAndStates(List<String> vidList, Job job, @NN List<JobExecutionStep.STATE> states) throws JobExecutionStepServiceException {
        try {
            List<JobExecutionStep> jesList = gr.getMultipleByAttribute(JobExecutionStep.class, Restriction.desc("started").max(1),
                    "job", job, "sourceVid", vidList, "state", states);

            if (!CollectionUtils.isNotNullAndNotEmpty(jesList) || jesList.size() <= 0) {
                return null;
            }

            return jesList.get(0);
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }

    /**
     * Orders by id, not start time, and returns at most two steps, newest first. The list may hold
     * fewer than two.
     */
    public List<JobExecutionStep> getTwoLastExecutionSteps(@NN Job job, @NN String sourceVid) throws JobExecutionStepServiceException {
        try {
            List<JobExecutionStep> jesList = gr.getMultipleByAttribute(JobExecutionStep.class, Restriction.desc("id").max(2),
                    "job", job, "sourceVid", sourceVid);

            return jesList;
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }
}
