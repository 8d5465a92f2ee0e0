/*
 * Installs an agent on the source VM of backup, replication and failback job objects and removes
 * it again in cleanup. The main run first decides whether an agent is needed at all and reuses an
 * AgentHolder that the power-state check may return early. If installed agents may be used, an
 * existing agent is checked for feature support and, with agent-based VSS, locked; if they may
 * not, an existing agent makes the action skip. Otherwise PrepareSourceVmService installs the
 * agent and an AgentHolder is stored in the run context. runCleanupAfterMainRun reads that holder
 * to undo the install, then releases any lock kept in the context.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventErrorPvma2;
import com.company.product.hypervisors.hyperv.job.run.action.jobObject.events.EventError111;
import com.company.product.services.agent.AgentServiceConstants;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.PrepareSourceVmService;
import com.company.product.services.job.run.processing.service.vss.call.InstallAgentResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.core.call.LockTransporterForProcessingRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;

import java.text.MessageFormat;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(PrepareSourceVm.BEAN_NAME)
@Scope("prototype")
public class PrepareSourceVm extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsCleanupJoRun {

    public static final String BEAN_NAME = "PrepareSourceVm";

    @Autowired private PrepareSourceVmService prepareSourceVmService;
    @Autowired protected LockService lockService;
    @Autowired private TransporterService transporterService;

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE =
            CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.REPLICATION, Job.TYPE.REPLICA_FAILBACK);

    /**
     * MessageFormat pattern; lockVmAgent fills {0} with a fresh random UUID, so each call gets a
     * distinct lock owner text.
     */
    private static final String LOCK_OWNER = "Prepare source vm lock vm agent, uuid=[{0}].";

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request)
    {
        JobObjectRunContext jobObjectRunContext = request.getContext();
        Job job = jobObjectRunContext.getJob();
        SourceObject sourceObject = jobObjectRunContext.getSourceObject();
        // Read before the try so every catch branch can use it: alarms are raised only when a file
        // indexing credential VID is set, while errors are logged either way.
        String fileIndexingCredentialVid = sourceObject.getFileIndexingCredentialVid();
        try {

            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            boolean isNativeVssSupported = isNativeVssSupported(sourceObject);
            boolean isNativeScriptExecutionSupported = isNativeScriptExecutionSupported(sourceObject);
            boolean isAgentBasedVSSEnabled = job.getJobOptions().getApplicationAwareAgentMode()
                    == JobOptions.APP_AWARE_AGENT_MODE.ENABLED;
            // In this class isNativeVssSupported, isNativeScriptExecutionSupported and
            // isUseAgentBasedVSS all return false, so here the skip decision rests on
            // shouldSkipAgentInstallation with both native flags false; subclasses can override
            // them.
            boolean useAgentBasedVSS = isUseAgentBasedVSS(isAgentBasedVSSEnabled);

            if (!useAgentBasedVSS && prepareSourceVmService.shouldSkipAgentInstallation(
                    sourceObject, isNativeVssSupported, isNativeScriptExecutionSupported)) {
                return RunJobObjectActionResponse.skipped();
            }

            // A non-null holder is stored as action state and the run succeeds without installing;
            // cleanup finds this holder later like any other.
            AgentHolder prematureAgentHolder = prepareSourceVmService.checkVmPowerState(sourceObject);
            if (prematureAgentHolder != null) {
                jobObjectRunContext.addActionState(prematureAgentHolder);
                return RunJobObjectActionResponse.succeeded();
            }

            boolean useInstalledVmAgentsEnabled = job.getJobOptions().getUseInstalledVmAgents()
                    == JobOptions.USE_INSTALLED_VM_AGENTS.ENABLED;
            // Looks up an agent already registered for the source VM; null means none exists.
            TransporterHost vmAgent = transporterService.getByVmVid(sourceObject.getSourceVid());

            if (useInstalledVmAgentsEnabled) {
                if (vmAgent != null) {
                    boolean hasFeaturesUseAgentButPermanentAgentDoesNotSupport =
                            prepareSourceVmService.hasFeaturesUseAgentButPermanentAgentDoesNotSupport(
                                    sourceObject, isNativeScriptExecutionSupported);
                    // An existing agent that lacks a feature the job object needs fails the action
                    // outright.
                    if (hasFeaturesUseAgentButPermanentAgentDoesNotSupport) {
                        return RunJobObjectActionResponse.failed(Lang.get("services.jobrunner.jo.action.vm.agent.not.support.yet"));
                    }

                    if (isAgentBasedVSSEnabled) {
                        try {
                            // Locking applies only with agent-based VSS enabled: a refused lock
                            // raises an alarm with the lock's reason and returns that failed
                            // response, while an exception from locking becomes a failed response
                            // with no alarm.
                            RunJobObjectActionResponse responseLock = lockVmAgent(jobObjectRunContext);
                            if (responseLock.isFail()) {
                                Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                                alarm(new EventErrorPvma2(job, sourceItem, responseLock.getReason(),
                                        Lang.get("services.jobrunner.jo.action.os.quiscing.name")));
                                return responseLock;
                            }
                        } catch (Throwable t) {
                            return RunJobObjectActionResponse.failed(t);
                        }
                    }
                }
            } else {
                // When installed agents may not be used, an existing agent makes the action skip
                // with a message naming the VM.
                if (vmAgent != null) {
                    Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                    return RunJobObjectActionResponse.skipped(Lang.get("services.jobrunner.jo.action.vm.agent.already.exists",
                            sourceItem.getName()));
                }
            }

            // Reached in both branches of the installed-agent option; the lambda gives the install
            // a way to read the stop flag of the job's progress listener.
            InstallAgentResponse response = prepareSourceVmService.installAgent(
                    sourceObject, () -> request.getJobObjectRunListener().getProgressListener().isStopped());

            // No host info means no agent came of the install: the failure reason turns into an
            // alarm only when file indexing credentials are set, and the action skips with the
            // reason as its text.
            if (response.getHostInfo() == null) {
                if (fileIndexingCredentialVid != null) {
                    tryToProcessFailureReason(job, sourceObject, response);
                }
                return RunJobObjectActionResponse.skipped(String.valueOf(response.getFailureReason()));
            }

            // This holder is what runCleanupAfterMainRun looks for before removing the agent.
            jobObjectRunContext.addActionState(new AgentHolder(response.getHostInfo()));
        } catch (AgentServiceException ex) {
            if (fileIndexingCredentialVid != null) {
                String activityName = Lang.get("services.jobrunner.jo.action.os.install.agent.name");
                Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                AgentServiceConstants.REASON reason = ex.getReason();
                // A null reason is shown as a connection timeout message; otherwise the reason's
                // own description is used.
                String reasonMessage = Objects.isNull(reason)
                        ? Lang.get("services.jobrunner.jo.action.os.install.agent.connection.timeout")
                        : ex.getReason().getDescription(null, null);
                // Compares description texts: a match with ALREADY_EXISTS raises EventError111
                // with the already-installed text in place of the generic EventErrorPvma2.
                if (reasonMessage.equals(AgentServiceConstants.REASON.ALREADY_EXISTS.getDescription(null, null))) {
                    alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError111(activityName,
                            sourceItem.getName(), Lang.get("notification.error111.reason.agent.already.installed")));
                } else {
                    alarm(new EventErrorPvma2(job, sourceItem, reasonMessage, activityName));
                }
            }
            // Logged whether or not an alarm was raised above.
            alerter.error(ex);
        } catch (Throwable t) {
            if (fileIndexingCredentialVid != null) {
                Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                alarm(new EventErrorPvma2(job, sourceObject,
                        Lang.get("services.jobrunner.jo.action.os.install.agent.error.incorrect.credentials",
                                sourceItem.getName()), Lang.get("services.jobrunner.jo.action.os.install.agent.name")));
            }
            alerter.error(t);
        }
        // Every catch falls through to here, so an error still ends as stopped or succeeded rather
        // than failed.
        return isStopped() ? RunJobObjectActionResponse.stopped(): RunJobObjectActionResponse.succeeded();
    }

    /**
     * Turns an install failure reason into an alarm: VM_CREDENTIALS_MISSING gives an
     * incorrect-credentials alarm, VM_IP_ADDRESS_MISSING on a VMware VM goes to the hook, and any
     * other reason gives an invalid-domain alarm.
     */
    private void tryToProcessFailureReason(Job job, SourceObject sourceObject, InstallAgentResponse response) {
        alerter.l7info("services.jobrunner.jo.action.os.install.agent.error.detect", response.getFailureReason());
        VirtualMachine sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

        if (InstallAgentResponse.FAILURE_REASON.VM_CREDENTIALS_MISSING.equals(response.getFailureReason())) {
            alarm(new EventErrorPvma2(job, sourceItem,
                    Lang.get("services.jobrunner.jo.action.os.install.agent.error.incorrect.credentials", sourceItem.getName()),
                    Lang.get("services.jobrunner.jo.action.os.install.agent.name")));
        } else if(InstallAgentResponse.FAILURE_REASON.VM_IP_ADDRESS_MISSING.equals(response.getFailureReason()) &&
                sourceItem instanceof com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) {
            // With the default empty hook no alarm is raised for this case; only an exception
            // thrown by an override is logged and then alarmed as an invalid domain.
            try {
                tryToProcessVmWareFailureReason(sourceItem);
            } catch (Exception ex) {
                alerter.error(ex);
                alarm(new EventErrorPvma2(job, sourceItem,
                        Lang.get("services.jobrunner.jo.action.os.install.agent.error.invalid.domain"),
                        Lang.get("services.jobrunner.jo.action.os.install.agent.name")));
            }
        } else {
            alarm(new EventErrorPvma2(job, sourceItem,
                    Lang.get("services.jobrunner.jo.action.os.install.agent.error.invalid.domain"),
                    Lang.get("services.jobrunner.jo.action.os.install.agent.name")));
        }
    }

    protected void tryToProcessVmWareFailureReason(VirtualMachine sourceItem) throws Exception {
        // Hook for VMware-specific handling; does nothing by default
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request)
    {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();

            // Skips when the main run stored no AgentHolder or when installed agents are in use;
            // the finally block still releases locks in both cases.
            if (!jobObjectRunContext.hasActionState(AgentHolder.class)
                    || jobObjectRunContext.getJob().getJobOptions().getUseInstalledVmAgents() ==
                    JobOptions.USE_INSTALLED_VM_AGENTS.ENABLED) {
                return RunJobObjectActionResponse.skipped();
            }

            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            prepareSourceVmService.cleanupAgentInstall(
                    sourceObject, jobObjectRunContext.getActionState(AgentHolder.class));

        } catch (Throwable t) {
            alerter.error(t);
        } finally {
            // Runs on every path, including the early skip and caught errors, so a lock taken in
            // lockVmAgent is released here.
            unlockResources(request.getContext());
        }

        return isStopped() ? RunJobObjectActionResponse.stopped(): RunJobObjectActionResponse.succeeded();
    }

    /**
     * Default for the base class; subclasses can override it to change the skip decision in run.
     */
    protected boolean isNativeVssSupported(SourceObject sourceObject) {
        return false;
    }

    protected boolean isNativeScriptExecutionSupported(SourceObject sourceObject) {
        return false;
    }

    protected boolean isUseAgentBasedVSS(boolean agentBasedVSSEnabled) {
        return false;
    }

    /**
     * Locks the transporter host of the job object for processing and reports the outcome as a
     * response instead of throwing for a busy or missing agent.
     */
    private RunJobObjectActionResponse lockVmAgent(JobObjectRunContext context)
            throws TransporterServiceException {
        LockOwner lockOwner = LockOwner.create(MessageFormat.format(
                LOCK_OWNER, UUID.randomUUID().toString()));
        SourceObject sourceObject = context.getSourceObject();
        // The source object must be a JobObject here for the cast to succeed.
        String vmVid = ((JobObject) sourceObject).getTransporterHostVid();
        TransporterHost transporterHost;
        try {
            transporterHost = InventoryUtils.getExisting(gr, vmVid);
        } catch (ItemNoLongerExistsException e) {
            String reason = Lang.get("services.vm.agent.was.removed", sourceObject.getName());
            return RunJobObjectActionResponse.failed().setReason(reason);
        }
        LockTransporterForProcessingRequest sourceRequest = new LockTransporterForProcessingRequest(transporterHost,
                lockOwner,
                LockingConstants.LOCK_REASON.BACKUP_JOB_RUN, false, true, false);
        LockContainer lock = transporterService.lockTransporterForProcessing(sourceRequest);
        // Locks are stored in the context only when all of them are granted; unlockResources
        // releases them during cleanup.
        if (lock.areAllGranted()) {
            context.setLocks(lock);
            return RunJobObjectActionResponse.succeeded();
        }

        BlockingLockInfo blockingInfo = lock.getFirstBlockingLockInfo();
        String reason;
        // A block by another lock held for BACKUP_JOB_RUN gives the agent-busy message; any other
        // block names the blocking activity found by LockUtils.
        if (blockingInfo != null && blockingInfo.getLockReason() == LockingConstants.LOCK_REASON.BACKUP_JOB_RUN) {
            reason = Lang.get("services.jobrunner.jo.action.vm.agent.is.busy");
        } else {
            String activityName = LockUtils.getBlockingActivity(lock, gr);
            reason = Lang.get("common.lock.reason",
                    new Object[]{Lang.get("services.jobrunner.jo.action.vm.agent"), activityName});
        }
        return RunJobObjectActionResponse.failed().setReason(reason);
    }

    /**
     * Errors while unlocking are logged and not rethrown, so cleanup still returns its result; if
     * unlock throws, setLocks(null) is not reached.
     */
    private void unlockResources(JobObjectRunContext context) {
        try {
            cleanupLocks(context.getLocks());
            context.setLocks(null);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * A single container passed in becomes a one-element array, and null entries are skipped, so a
     * context without stored locks does nothing here.
     */
    private void cleanupLocks(LockContainer... locks) {
        for (LockContainer lock : locks) {
            if (lock != null) {
                lockService.unlock(lock);
            }
        }
    }
}
