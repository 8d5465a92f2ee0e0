/*
 * Keeps per-tenant job state in step with tenant lifecycle callbacks and with license-install and
 * bundle-import events. When the master tenant is enabled, it queues a unique six-hourly task that
 * kills expired job executions. At startup it also passes this instance to the alerter's
 * addListenersForInstance. After enable, the master tenant gets a ten-minute watchdog task, and
 * each normal tenant gets a one-off queued startup task. Disable delegates to the job execution
 * service, and destroy-type removal tears down each job's target VMs. Most work runs inside a
 * RunAsClosure bound to a tenant id, and many steps report failures through the alerter so that
 * later steps still run.
 */
package com.company.product.services.job.management.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.exceptions.JobExecutionServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.maintenance.core.events.BundleImportFinishedEvent;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.version.VersionService;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * This service is being a container for all Jobs listening related listeners.
 *
 */
@Service
public class JobEventHandlingService implements TenantLifecycleAware {

    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * Jobs alerter used for error reporting, l7info telemetry and license-reset messages; it is
     * also the object this instance is registered with in tenantEnable.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private JobExecutionService jobExecutionService;

    /**
     * Resolver used here only to load every Job and to save changed JobOptions.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private JobService jobService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private SavepointService savepointService;

    /**
     * The two conditions differ. Listener registration needs both startup and master tenant.
     * Scheduling the execution-removal task runs on every master-tenant enable, startup or not.
     */
    @Override
    public void tenantEnable(final TenantLifecycleRequest request) throws Exception
    {
        // Enabling listeners
        if (request.isStartup() && request.isMasterTenant()) {
            alerter.addListenersForInstance(this);
        }

        if (request.isMasterTenant()) {
            scheduleJobExecutionRemoval();
        }
    }

    /**
     * The two branches test separate conditions. Normal tenants get a single queued task built
     * from the startup-task name with null account info. The master tenant gets the periodic
     * watchdog, queued by its name through queueUnique.
     */
    @Override
    public void tenantAfterEnable(final TenantLifecycleRequest request)
    {
        // Queued so that it does not block enabling

        if (request.isNormalTenant()) {
            taskExecutorService.queue(Lang.get("services.job.task.startup"), null,
                    (factory) -> {
                        handleTenantAfterStartup(request);
                    });
        }

        if (request.isMasterTenant()) {
            // Queue watchdog task
            String watchdogTaskName = Lang.get("services.job.watchdog.task.name");
            // The period is every 10 minutes. A fresh random UUID is made on each call, and
            // beSilent is applied to the schedule.
            Schedule watchdogSchedule = Schedule
                    .createPeriodical(UUID.randomUUID(), watchdogTaskName, ScheduleConstants.EveryType.MINUTE, 10, null)
                    .beSilent();

            // Runs under the master system account rather than a tenant account.
            taskExecutorService.queueUnique(watchdogTaskName, BasicAccountInfo.createMasterSystem(), watchdogSchedule,
                    (TaskClosure)(factory) -> {
                        jobExecutionService.runPeriodicWatchdog();
                    });
        }
    }

    @Override
    public void tenantDisable(final TenantLifecycleRequest request) throws Exception
    {
        // execute has nothing to return, so it yields null. It is run through runAsNoException for
        // the request's tenant id.
        new RunAsClosure() {
            @Override
            public <T> T execute() throws JobExecutionServiceException
            {
                jobExecutionService.handleTenantDisable();
                return null;
            }
        }.runAsNoException(request.getTid());
    }

    @Override
    public void tenantRemove(final TenantRemoveLifecycleRequest request)
    {
        removeAllTenantData(request);
    }

    /**
     * In single-tenant mode every tenant id passes the check. For example, with multitenancy off,
     * even the master tenant's id goes on to applyLicenseAttributes.
     */
    @EventListener
    private void onNewLicenseInstalled(final NewLicenseInstalledEvent event)
    {
        // The master tenant is skipped in multitenancy mode
        if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier())) {
            return;
        }

        applyLicenseAttributes(event.getTenantIdentifier());
    }

    /**
     * The try wraps the whole loop. If any tenant's runAs throws, the remaining tenants are not
     * visited and one error is sent to the alerter. Within a tenant, custom job states are cleaned
     * before the savepoint update runs.
     */
    @EventListener
    private void onBundleImportFinish(final BundleImportFinishedEvent event)
    {
        // Custom job states are cleaned up on all enabled tenants only when a reset was requested
        if (!event.isResetCustomState()) {
            return;
        }

        try {
            Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalTenants();
            for (String tid : enabledTenants.keySet()) {
                new RunAsClosure()
                {
                    @Override
                    public <T> T execute() throws Exception
                    {
                        jobService.cleanupCustomStatesForAllJobs();
                        savepointService.updateAfterProductUpgradeOrImportFinish();
                        return null;
                    }
                }.runAs(tid);
            }
        }
        catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Queues the expired-execution cleanup under the master system account every 6 hours. The
     * schedule uses a fresh random UUID and is silent.
     */
    private void scheduleJobExecutionRemoval()
    {
        // Local tasks
        String name = Lang.get("services.job.execution.task.name");
        taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
                Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.HOUR, 6, null).beSilent(), (TaskClosure)(factory) -> {
                    jobExecutionService.killExpiredJobExecutions();
        });

    }

    /**
     * Does nothing unless the request is a destroy. Otherwise it loads every Job of the tenant as
     * system and destroys each job's target VMs in list order.
     */
    private void removeAllTenantData(final TenantRemoveLifecycleRequest request)
    {
        if (request.isDestroy()) {
            new RunAsClosure()
            {
                @Override
                public <T> T execute() throws Exception
                {
                    List<Job> jobs = gr.getAll(Job.class);
                    for (Job job : jobs) {
                        jobService.destroyJobTargetVms(job);
                    }
                    return null;
                }
            }.runAsSystemNoException(request.getTid());
        }
    }

    /**
     * Order matters here. Orphans are cleaned first, then disabled jobs may be activated, then
     * runs are authorized and realtime replication resumed. Only after that are scheduled and
     * triggered jobs queued and savepoints updated. authorizeRuns and
     * resumeRealtimeReplicationJobs sit outside any try, so an exception from either ends execute
     * before the queuing and savepoint steps run.
     */
    private void handleTenantAfterStartup(final TenantLifecycleRequest request)
    {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                try {
                    jobExecutionService.cleanupOrphans();
                } catch (Throwable t) {
                    alerter.error(t);
                }

                // Determine the reason
                MultitenancyConstants.STATE_CHANGE_REASON reason = request.getReason();

                // Activate disabled jobs when the tenant was enabled by import, manually or by switch
                if (MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason)
                        || MultitenancyConstants.STATE_CHANGE_REASON.MANUAL.equals(reason)
                        || MultitenancyConstants.STATE_CHANGE_REASON.SWITCH.equals(reason)) {
                    try {
                        jobExecutionService.activateDisabledJobs();
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }

                // Authorizing job runs
                jobExecutionService.authorizeRuns();

                // Resume realtime replication jobs
                jobExecutionService.resumeRealtimeReplicationJobs();

                try {
                    // Queue scheduled jobs
                    jobExecutionService.queueScheduled();
                } catch (Throwable t) {
                    alerter.error(t);
                }

                try {
                    // Queue triggered jobs
                    jobExecutionService.queueTriggered();
                } catch (Throwable t) {
                    alerter.error(t);
                }


                try {
                    // Telemetry event for product version
                    boolean productUpdated = VersionService.isProductUpdated();
                    alerter.l7info("services.call.home.event.product.update.info",
                            productUpdated,
                            VersionService.getPreviousProductVersion(),
                            VersionService.getProductVersion().getShortVersion()
                    );

                    // On startup after a product update run the full savepoint update, otherwise only the retention approach update
                    if (request.isStartup()) {
                        // Only startup with a product update takes the full savepoint update.
                        // Every other case, including non-startup enables, takes the
                        // retention-approach update.
                        if (productUpdated) {
                            savepointService.updateAfterProductUpgradeOrImportFinish();
                        } else {
                            savepointService.updateJobDefaultRetentionApproach();
                        }
                    } else {
                        savepointService.updateJobDefaultRetentionApproach();
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                }

                return null;
            }
        }.runAsSystemNoException(request.getTid());
    }

    private void applyLicenseAttributes(final String tid)
    {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception
            {
                final boolean canSkipSwap = licensingService.canDo(LicensingConstants.PROPERTY.SYS_CAN_SKIP_SWAP, false);
                final boolean canSkipUnusedBlocks = licensingService.canDo(LicensingConstants.PROPERTY.SYS_CAN_SKIP_UNUSED_BLOCKS, false);
                final boolean canSkipUnallocatedSpace = licensingService.canDo(LicensingConstants.PROPERTY.SYS_CAN_SKIP_UNALLOCATED_SPACE, false);
                final boolean canUseEncryption = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_ENCRYPTION, false);
                final boolean canUseCompression = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_COMPRESSION, false);
                final boolean canUsePrePostScripts = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_PRE_POST_ACTIONS, false);
                final boolean canUseFlashBootVv = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_FLASH_VM_BOOT_VERIFICATION, false);
                final boolean canUseMalwareDetection = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_MALWARE_DETECTION, false);
                final boolean canUseFileIndexing = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_FILE_INDEXING, false);

                final boolean updateJobs = !(canUseEncryption && canUseCompression && canUsePrePostScripts
                        && canUseFlashBootVv && canSkipSwap && canSkipUnusedBlocks && canUseMalwareDetection
                        && canUseFileIndexing);
                // Reset the job options that the installed license does not allow
                if (updateJobs) {
                    List<Job> allJobs = gr.getAll(Job.class);
                    for (Job job : allJobs) {
                        // Once updateJobs is true, every job logs a reset message and has its
                        // options saved, even if its options already hold the reset values.
                        JobOptions jobOptions = job.getJobOptions();

                        if (!canUseEncryption) {
                            jobOptions.setEncryptionMode(JobOptions.ENCRYPTION_MODE.NONE);
                        }
                        if (!canUseCompression) {
                            jobOptions.setNetworkAccelerationMode(JobOptions.NETWORK_ACCELERATION_MODE.NONE);
                        }
                        if (!canUsePrePostScripts) {
                            jobOptions.setPreScriptExecutionMode(JobOptions.SCRIPT_EXECUTION_MODE.NEVER);
                            jobOptions.setPostScriptExecutionMode(JobOptions.SCRIPT_EXECUTION_MODE.NEVER);
                        }
                        // Only FLASH_BOOT jobs lose their VM verification type. Other job types
                        // keep theirs even when flash boot verification is not licensed.
                        if (!canUseFlashBootVv && job.getType().equals(Job.TYPE.FLASH_BOOT)) {
                            jobOptions.setVmVerificationType(JobOptions.VM_VERIFICATION_TYPE.NONE);
                        }

                        // Updating Unused Blocks and Swap options
                        if (!canSkipUnusedBlocks) {
                            jobOptions.setSkipUnusedBlocks(JobOptions.SKIP_UNUSED_BLOCKS.DISABLED);
                        }
                        if (!canSkipSwap) {
                            jobOptions.setSkipSwapFilesPartitions(JobOptions.SKIP_SWAP_FILES_PARTITIONS.DISABLED);
                        }

                        if (!canUseMalwareDetection) {
                            // Clearing the scan server id is what disables malware detection for
                            // the job here.
                            jobOptions.setScanServerId(null);
                        }

                        if (!canUseFileIndexing) {
                            jobOptions.setFileIndexing(false);
                        }

                        alerter.l7info(Options.prefixedBy(job), "services.job.resetting.license");

                        gr.save(jobOptions);
                    }
                }
                return null;
            }
        }.runAsSystemNoException(tid);
    }
}
