/*
 * Runs file indexing for a VM in a backup job as a job-object action that has a main step and a
 * cleanup step. run reads the source VM and checks the job option, the credential and the agent
 * host info. It asks the collect service to prepare the VM and list its volumes, then queues
 * runIndexing as a task and returns without waiting for it. runIndexing gives each volume an empty
 * CSV file and sends one task per volume to the transporter, and its listener buffers the returned
 * objects per disk and writes them in batches. A FileIndexingState stored in the job-object
 * context carries the VM, credential, host info, session, volumes and task between these steps,
 * and runCleanupAfterMainRun uses it to clean the VM, delete the temp files, cancel the task and
 * drop the state.
 */
package com.company.product.services.job.run.processing.action.jobObject.fileIndexing;

import com.company.product.api.plugin.features.indexing.call.FileIndexingProgressListener;
import com.company.product.api.plugin.features.indexing.model.FileIndexingObject;
import com.company.product.api.plugin.features.indexing.model.FileIndexingTask;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.i18n.Lang;
import com.company.product.services.indexing.core.FileIndexingService;
import com.company.product.services.indexing.core.FileSystemIndexWriterSession;
import com.company.product.services.indexing.core.call.CleanupRequest;
import com.company.product.services.indexing.core.call.PrepareRequest;
import com.company.product.services.indexing.core.call.PrepareResponse;
import com.company.product.services.indexing.core.collect.FileIndexingCollectService;
import com.company.product.services.indexing.core.dto.FileIndexingVolumeIndex;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventErrorFileIndexing1;
import com.company.product.services.job.run.processing.action.jobObject.events.EventErrorFileIndexing2;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.call.ExecuteCommandResponse;
import com.company.product.services.transporter.discovery.call.ExecuteFileIndexingCommandRequest;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.TaskFuture;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;
import com.company.util.common.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance each time this bean is requested under
 * BEAN_NAME.
 */
@Scope("prototype")
@Component(FileIndexingStartAction.BEAN_NAME)
public class FileIndexingStartAction extends AbstractJobObjectAction implements SupportsMainJoRun,
        SupportsCleanupJoRun {

    /**
     * Used as the component name, so lookups by name must use this exact string.
     */
    public static final String BEAN_NAME = "FileIndexingStartAction";

    /**
     * Число полученных пакетов, после которого накопленные данные сохраняются
     */
    private static final int PACK_COUNT_FOR_SAVE = 1000;

    @Autowired
    protected TaskExecutorService taskExecutorService;
    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;
    @Autowired
    protected RunAsService runAsService;
    @Autowired
    private FileIndexingCollectService fileIndexingCollectService;
    @Autowired
    private FileIndexingService fileIndexingService;
    /**
     * Each getObject call yields a ScriptExecution that is initialised for one VM, so prepare and
     * cleanup each get their own; the qualifier selects the "AgentScriptExecution" bean.
     */
    @Autowired
    @Qualifier("AgentScriptExecution")
    private ObjectFactory<ScriptExecution> scriptExecutionFactory;

    /**
     * Only BACKUP jobs pass the check made by assertSupportedJob at the start of run.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    /**
     * Every outcome is returned as a response rather than thrown: skipped for a missing option,
     * credential, agent or volumes and for any exception, failed for a repeated call, stopped for
     * a stop during preparation, and succeeded once the indexing task is queued.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobRunContext jobRunContext = request.getParentContext();
        JobObjectRunContext jobObjectRunContext = request.getContext();
        Job job = jobObjectRunContext.getJob();
        SourceObject sourceObject = jobObjectRunContext.getSourceObject();
        try {
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            ProgressListener pl = request.getJobObjectRunListener().getProgressListener();
            VirtualMachine sourceVm = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    VirtualMachine vm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                    gr.initialize(vm.getIpAddresses());
                    gr.initialize(vm.getVirtualDisks());
                    return (T) vm;
                }
            });

            // Both early skips return before any state is added, so cleanup later finds no
            // FileIndexingState and only removes nothing.
            if (!job.getJobOptions().getFileIndexing()) {
                alerter.l7info("services.job.indexing.skipped", sourceVm.getName(), "not selected option");
                return RunJobObjectActionResponse.skipped();
            }

            if (sourceObject.getFileIndexingCredentialVid() == null) {
                alerter.l7info("services.job.indexing.skipped", sourceVm.getName(), "not selected credentials");
                return RunJobObjectActionResponse.skipped();
            }

            // A state left by an earlier call in the same context makes this call fail without
            // replacing that state or queuing a second task.
            if (jobObjectRunContext.hasActionState(FileIndexingState.class)) {
                return RunJobObjectActionResponse.failed();
            }

            // The random UUID names this run's temp files: it is passed to createEmptyFiles in
            // runIndexing and to deleteFileIndexingTempFiles in cleanup.
            FileIndexingState state = new FileIndexingState(UUID.randomUUID().toString());

            // The state is added before any step that can fail, so the catch block can mark it
            // failed and cleanup can find it.
            jobObjectRunContext.addActionState(state);

            state.setSourceVm(sourceVm);
            // Indexing needs the agent host info, which prepareVmInfo turns into the transporter
            // host info.
            AgentHolder agentHolder = jobObjectRunContext.getActionState(AgentHolder.class);
            if ((agentHolder == null)
                    || (agentHolder.getHostInfo() == null)) {
                String errorReason = getInstallAgentErrorReason(job, agentHolder, sourceVm);
                state.setFailedState();
                return RunJobObjectActionResponse.skipped(errorReason);
            }

            String errorReason = prepareVmInfo(jobObjectRunContext, state, pl, sourceObject, agentHolder);
            // Checked before the error reason, so a stop during prepare is reported as stopped
            // even when prepare also returned a reason.
            if (pl.isStopped()) {
                // задание остановлено во время подготовки
                return RunJobObjectActionResponse.stopped();
            }
            if (!Strings.isEmpty(errorReason)) {
                state.setFailedState();
                sendFsi2Alarm(job, state.getSourceVm(), errorReason);
                return RunJobObjectActionResponse.skipped(errorReason);
            }
            // Prepare succeeded but yielded no volumes, so there is nothing to index; this is
            // reported as a skip with an FSI2 alarm.
            if (state.getFileIndexingVolumeIndexList().isEmpty()) {
                state.setFailedState();
                String reason = Lang.get("services.job.indexing.error.volumes.info");
                sendFsi2Alarm(job, state.getSourceVm(), reason);
                return RunJobObjectActionResponse.skipped(reason);
            }

            final BasicAccountInfo accountInfo = jobRunContext.getAccountInfo();
            // Guards against queuing a second task for the same state; cleanup sets the task back
            // to null after cancelling it.
            if (state.getTaskRunning() == null) {
                TaskFuture taskFuture = taskExecutorService.queue(Lang.get("services.job.indexing.task",
                        state.getSourceVm().getName()), accountInfo,
                        factory -> {
                            // Set inside the queued task so that events raised while it runs carry
                            // this job's id.
                            alerter.setJobInfo(EventJobInfo.create(job.getId()));
                            runIndexing(job, state, accountInfo, pl);
                        });
                state.setTaskRunning(taskFuture);
            }
            alerter.l7info("services.job.indexing.start", sourceVm.getName());
            // Succeeded means only that indexing was queued; its result is recorded in the state
            // by runIndexing and the listener.
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Prefers the cause's localized message and falls back to the throwable's own message,
            // so a wrapped exception reports the inner reason.
            String errorReason = null != t.getCause() && null != t.getCause().getLocalizedMessage() ? t.getCause().getLocalizedMessage() : t.getMessage();

            FileIndexingState state = jobObjectRunContext.getActionState(FileIndexingState.class);
            if (state != null) {
                state.setFailedState();
            }

            // When the failure happened before the VM was stored in the state, the alarm names the
            // source object instead.
            Identifiable sourceVm = (state != null && state.getSourceVm() != null) ? state.getSourceVm() : sourceObject;
            sendFsi1Alarm(job, sourceVm, errorReason);

            return RunJobObjectActionResponse.skipped(errorReason);
        }
    }

    /**
     * A powered-off or suspended VM gets a VM-off reason plus an FSI2 alarm; a missing holder or a
     * running VM without host info gets the agent-not-installed reason and no alarm here.
     */
    private String getInstallAgentErrorReason(Job job, AgentHolder agentHolder, VirtualMachine sourceVm) {
        String errorReason;
        if (agentHolder != null && (VmSummaryProvider.POWER_STATE.OFF.equals(agentHolder.getPowerState())
                || VmSummaryProvider.POWER_STATE.SUSPENDED.equals(agentHolder.getPowerState()))) {
            errorReason = Lang.get("services.job.indexing.error.vm.turn.off", sourceVm.getName());
            sendFsi2Alarm(job, sourceVm, errorReason);
        } else {
            errorReason = Lang.get("services.job.indexing.error.agent.not.installed");
        }
        return errorReason;
    }

    /**
     * Returns null when prepare succeeds and its reason otherwise; host info and credential are
     * stored in the state first, so cleanup can reuse the credential even if prepare fails.
     */
    private String prepareVmInfo(JobObjectRunContext jobObjectRunContext, FileIndexingState state, ProgressListener pl, SourceObject sourceObject, AgentHolder agentHolder) throws Exception {
        TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(agentHolder.getHostInfo());
        state.setTransporterHostInfo(transporterHostInfo);

        Credential credential = InventoryUtils.getExisting(gr, sourceObject.getFileIndexingCredentialVid());
        state.setCredential(credential);

        ScriptExecution scriptExecution = scriptExecutionFactory.getObject();
        scriptExecution.init(state.getSourceVm(), jobObjectRunContext);

        // The progress listener is passed as the stop listener so that prepare can see a job stop,
        // and disks marked SKIP are passed by SCSI id so that they are left out.
        PrepareRequest request = PrepareRequest.builder().vm(state.getSourceVm())
                .credential(state.getCredential())
                .scriptExecution(scriptExecution)
                .stopListener(pl)
                .skippedScsiIdList(getSkippedScsiIdList(sourceObject))
                .hvType(jobObjectRunContext.getJob().getHvType())
                .build();
        PrepareResponse prepareResult = fileIndexingCollectService.prepare(request);
        if (!prepareResult.isFailed()) {
            state.addDiskVolumeInfos(prepareResult.getDiskVolumeInfo());
            return null;
        } else {
            return prepareResult.getReason();
        }
    }

    /**
     * Collects the SCSI ids of virtual disks whose mapping type is SKIP; disks without a SCSI id
     * are left out, and on any error the ids gathered so far are returned after logging.
     */
    private List<String> getSkippedScsiIdList(SourceObject sourceObject) {
        List<String> skippedScsiIdList = new ArrayList<>();
        try {
            for (Map.Entry<String, ComponentMapping> entry : sourceObject.getComponentVidToMapping().entrySet()) {
                ComponentMapping componentMapping = entry.getValue();
                String sourceVid = componentMapping.getSourceVid();
                if (InventoryTypeService.isVirtualDisk(sourceVid)
                        && componentMapping.getType().equals(ComponentMapping.MAPPING_TYPE.SKIP)) {
                    VmVirtualDisk virtualDisk = InventoryUtils.getExisting(gr, sourceVid);
                    String scsiId = virtualDisk.getScsiId();
                    if (StringUtils.notEmpty(scsiId)) {
                        skippedScsiIdList.add(scsiId);
                        alerter.l7info("services.job.indexing.skipped.disk.information",
                                virtualDisk.getName(), scsiId);
                    }
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
        return skippedScsiIdList;
    }

    /**
     * FSI1 is used for failures after the task is queued and for exceptions caught in run.
     */
    private void sendFsi1Alarm(Job job, Identifiable sourceVm, String reason) {
        String sourceVid = InventoryTypeService.toVid(sourceVm);
        JobTypeDescriptor descriptor = eventRenderingService.describe(activity, job.getHvType(), sourceVid);
        alarm(new EventErrorFileIndexing1(job, sourceVm, descriptor, reason));
    }

    /**
     * FSI2 is used for failures found before indexing starts: a prepare error, no volumes, or a VM
     * that is off or suspended.
     */
    private void sendFsi2Alarm(Job job, Identifiable sourceVm, String reason) {
        String sourceVid = InventoryTypeService.toVid(sourceVm);
        JobTypeDescriptor descriptor = eventRenderingService.describe(activity, job.getHvType(), sourceVid);
        alarm(new EventErrorFileIndexing2(job, sourceVm, descriptor, reason));
    }

    /**
     * Runs inside the queued task; the session opened here is closed by try-with-resources when
     * the method exits.
     */
    private void runIndexing(Job job, FileIndexingState state, BasicAccountInfo accountInfo, StopListener stopListener) {
        long start = System.currentTimeMillis();
        // Reuses the session already in the state when there is one; otherwise a new one is
        // created.
        try (FileSystemIndexWriterSession session = createWriterSession(state)) {
            state.setSession(session);

            List<FileIndexingVolumeIndex> fileIndexingVolumeIndexList = state.getFileIndexingVolumeIndexList();
            // Disk UUIDs keep the order of the volume list, and the loop below assigns file i to
            // volume i, so createEmptyFiles must return one file per UUID in that same order.
            List<String> diskUuids = fileIndexingVolumeIndexList.stream().map(t -> t.getDiskVolume().getUuid()).collect(Collectors.toList());
            List<File> emptyFiles = session.createEmptyFiles(state.getUuid(), diskUuids);
            for (int i = 0; i < diskUuids.size(); i++) {
                fileIndexingVolumeIndexList.get(i).setCsvFile(emptyFiles.get(i));
            }

            // Built after the CSV files are assigned, because the listener looks up volumes by
            // UUID and writes to their CSV files.
            FileIndexingProgressListener listener = createListener(job, state, accountInfo, session);

            List<FileIndexingTask> fileIndexingTasks = new ArrayList<>();
            for (FileIndexingVolumeIndex item : state.getFileIndexingVolumeIndexList()) {
                fileIndexingTasks.add(item.createFileIndexingTask());
            }
            ExecuteFileIndexingCommandRequest request = new ExecuteFileIndexingCommandRequest()
                    .setTransporterHostInfo(state.getTransporterHostInfo())
                    .setFileIndexingTasks(fileIndexingTasks)
                    .setListener(listener)
                    .setStopListener(stopListener);

            // The response is sorted into success, stopped, or failed with its exit code; on
            // success the state is not changed here, because the listener's complete sets the
            // success state.
            ExecuteCommandResponse response = transporterDiscoveryService.executeFileIndexing(request);
            String status;
            if (response.isSuccess()) {
                status = "success";
            } else if (response.isStopped()) {
                status = "stopped";
                state.setFailedState();
                String reason = Lang.get("services.job.indexing.error.stopped");
                sendFsi1Alarm(job, state.getSourceVm(), reason);
            } else {
                status = "failed, code=" + response.getExitCode();
                state.setFailedState();
                String reason = Lang.get("services.job.indexing.error.failed");
                sendFsi1Alarm(job, state.getSourceVm(), reason);
            }
            // Covers the whole method including session setup; for example, a start of 1000 and an
            // end of 6000 logs 5000 ms.
            long spentTime = System.currentTimeMillis() - start;
            alerter.l7info("services.job.indexing.cmd.indexing.sent", state.getSourceVm().getName(), spentTime, status);
        } catch (Throwable t) {
            state.setFailedState();
            alerter.error(t);
            sendFsi1Alarm(job, state.getSourceVm(), t.getMessage());
        }
    }

    /**
     * Returns succeeded even when no state exists, as after an early skip; with a state it cleans
     * the VM with the same credential, deletes the temp CSV files, cancels the task if it is still
     * running and then drops the state.
     */
    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        JobObjectRunContext jobObjectRunContext = request.getContext();
        FileIndexingState state = jobObjectRunContext.getActionState(FileIndexingState.class);
        try {
            if (state != null && state.getSourceVm() != null) {

                ScriptExecution scriptExecution = scriptExecutionFactory.getObject();
                scriptExecution.init(state.getSourceVm(), jobObjectRunContext);

                // The stop listener reads the progress listener at each check, so a stop made
                // during cleanup is seen.
                CleanupRequest cleanupRequest = CleanupRequest.builder().vm(state.getSourceVm())
                        .credential(state.getCredential())
                        .scriptExecution(scriptExecution)
                        .stopListener(() -> request.getJobObjectRunListener().getProgressListener().isStopped())
                        .build();
                fileIndexingCollectService.cleanup(cleanupRequest);

                List<File> csvFiles = state.getFileIndexingVolumeIndexList().stream().map(FileIndexingVolumeIndex::getCsvFile).collect(Collectors.toList());
                if (state.getSession() != null) {
                    // Temp files are found by the run UUID and the volumes' CSV files and can only
                    // be deleted when a session was stored in the state.
                    state.getSession().deleteFileIndexingTempFiles(state.getUuid(), csvFiles);
                }

                // cancel(true) may interrupt the task's thread if it is still running; a finished
                // task is left alone.
                if (state.getTaskRunning() != null
                        && !state.getTaskRunning().getFuture().isDone()) {
                    state.getTaskRunning().getFuture().cancel(true);
                }
                state.setTaskRunning(null);
            }

            // Removed on every path, so a later run in the same context passes the repeated-call
            // check.
            jobObjectRunContext.removeActionState(FileIndexingState.class);

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Cleanup failures are marked as not retryable.
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Throws StorageFolderServiceException when creating a new session fails; runIndexing catches
     * it as a general failure.
     */
    private FileSystemIndexWriterSession createWriterSession(FileIndexingState state) throws StorageFolderServiceException {
        if (state != null && state.getSession() != null) {
            return state.getSession();
        } else {
            return fileIndexingService.createWriterSession();
        }
    }

    /**
     * Each listener keeps its own buffers and counters for one indexing run, and the start time
     * used for the finish log is taken when the listener is created.
     */
    private FileIndexingProgressListener createListener(Job job, FileIndexingState state, BasicAccountInfo accountInfo,
                                                        FileSystemIndexWriterSession session) {
        long start = System.currentTimeMillis();
        return new FileIndexingProgressListener() {

            long time = 0l;
            // countObjects sums the objects reported, countRequests counts reportProgress calls,
            // and countPack counts consumeDiskIndex calls since the last save.
            long countObjects = 0l;
            long countRequests = 0l;
            int countPack = 0;

            // data buffers objects per disk UUID until the next save; volumes is built once from
            // the state, and Collectors.toMap throws IllegalStateException on a duplicate UUID.
            Map<String, List<FileIndexingObject>> data = new HashMap<>();
            Map<String, FileIndexingVolumeIndex> volumes = state.getFileIndexingVolumeIndexList()
                    .stream()
                    .collect(Collectors.toMap(FileIndexingVolumeIndex::getUuid, item -> item));

            @Override
            public void consumeDiskIndex(String diskUuid, List<FileIndexingObject> objects) {
                // countPack counts calls, not objects: with PACK_COUNT_FOR_SAVE at 1000, the
                // 1000th call writes every buffered list, so 1000 calls of 50 objects write 50,000
                // objects at once.
                List<FileIndexingObject> list = data.computeIfAbsent(diskUuid, b -> new ArrayList<>());
                list.addAll(objects);
                countPack++;
                if (countPack >= PACK_COUNT_FOR_SAVE) {
                    countPack = 0;
                    // The full map is kept in passData and written before data is replaced with an
                    // empty map, so later calls fill a new buffer.
                    Map<String, List<FileIndexingObject>> passData = data;
                    saveData(passData);
                    data = new HashMap<>();
                }
            }

            // Writes each disk's objects to its volume's CSV file under the job's account; an
            // unknown UUID or a write error is logged and passed to fail, and it is not rethrown,
            // so consuming continues.
            private void saveData(Map<String, List<FileIndexingObject>> passData) {
                try {
                    runAsService.runAs(() -> {
                        for (Map.Entry<String, List<FileIndexingObject>> entry : passData.entrySet()) {
                            FileIndexingVolumeIndex fileIndexingData = volumes.get(entry.getKey());
                            session.write(fileIndexingData.getCsvFile(), entry.getValue());
                        }
                    }, accountInfo);
                } catch (Throwable t) {
                    alerter.error(t);
                    fail(Utils.getDescription(t));
                }
            }

            @Override
            public void complete() {
                state.setSuccessState();
                saveData(data);
                logProcessFinishInfo(true);
            }

            // Logs the time since the listener was created together with the request and object
            // counts.
            private void logProcessFinishInfo(boolean success) {
                String status = success ? "success" : "failure";
                long spentTime = System.currentTimeMillis() - start;
                alerter.l7info("services.job.indexing.collect.done", state.getSourceVm().getName(), spentTime,
                        countRequests, countObjects, status);
            }

            @Override
            public void fail(String reason) {
                state.setFailedState();
                logProcessFinishInfo(false);
                sendFsi1Alarm(job, state.getSourceVm(), reason);
            }

            @Override
            public void reportProgress(long time, int countObjects) {
                this.time += time;
                this.countObjects += countObjects;
                countRequests++;
            }
        };

    }

    /**
     * Weight is 1 when the job has file indexing enabled and 0 otherwise.
     */
    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        boolean willRun = willRun(jobObjectRunContext);
        return willRun ? 1 : 0;
    }

    /**
     * Uses the same check as the main run, so cleanup is weighted only for jobs that have file
     * indexing enabled.
     */
    @Override
    public int getCleanupRunWeight(JobObjectRunContext jobObjectRunContext) {
        boolean willRun = willRun(jobObjectRunContext);
        return willRun ? 1 : 0;
    }

    /**
     * Reads the file indexing option from the job returned by gr.reattach rather than from the
     * context's job directly.
     */
    private boolean willRun(JobObjectRunContext jobObjectRunContext) {
        Job job = gr.reattach(jobObjectRunContext.getJob());
        return job.getJobOptions().getFileIndexing();
    }

}
