/*
 * Keeps the job run queue, the pool of runner threads and the persisted job execution records, and
 * connects them. authorizeRuns creates the shared pool and queue once, queueJobRun puts RUN tasks
 * on that queue, and runner threads register and deregister the job they run through acceptJob and
 * releaseJob. While a job is registered, its per-tenant context lets stopJob, postJobMessage and
 * the live-status queries reach the runner that owns it. createExecution, startExecution,
 * reportExecutionProgress, finishExecution and the summary updates move an execution record from
 * CREATED to a final state. cleanupOrphans, tenant disable and shutdown use the same context map
 * to decide what is running and what must be stopped or closed.
 */
package com.company.product.services.job.jobExecution;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.closure.ExecuteParamClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.call.FinishJobExecutionRequest;
import com.company.product.services.job.jobExecution.call.QueueJobRunRequest;
import com.company.product.services.job.jobExecution.call.ReportExecutionProgressRequest;
import com.company.product.services.job.jobExecution.call.UpdateSummaryStatisticsRequest;
import com.company.product.services.job.jobExecution.dto.JobExecutionInfo;
import com.company.product.services.job.jobExecution.dto.LiveJobRunStatisticsInfo;
import com.company.product.services.job.jobExecution.events.JobExecutionCreatedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionFailedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionsRemovedEvent;
import com.company.product.services.job.jobExecution.exceptions.AlreadyRunningException;
import com.company.product.services.job.jobExecution.exceptions.ExecutionQueueFullException;
import com.company.product.services.job.jobExecution.exceptions.JobExecutionServiceException;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobExecution.model.JobExecutionContext;
import com.company.product.services.job.jobExecution.model.JobExecutionSummary;
import com.company.product.services.job.jobExecution.operations.KillExpiredJobExecutionsOperation;
import com.company.product.services.job.jobStatistics.JobStatisticsService;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.NextTriggeredRunInfo;
import com.company.product.services.job.management.core.events.JobSaveSlotAlarm;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.management.core.scheduling.JobSchedulingService;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.jobRunner.thread.JobRunnerThread;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionService;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Works as a base data providing service for job runs
 *
 */
@Service
public class JobExecutionService {

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private JobService jobService;

    @Autowired
    private JobStatisticsService jobStatisticsService;

    @Autowired
    private JobExecutionStepService jobExecutionStepService;

    @Autowired
    private JobSchedulingService jobSchedulingService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private BeanFactory beanFactory;

    @Autowired
    private RunAsService runAsService;

    @Autowired
    private JobExecutionDao jobExecutionDao;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    private SiteRecoveryActionExecutionService siteRecoveryActionExecutionService;

    @Autowired
    private KillExpiredJobExecutionsOperation killExpiredJobExecutionsOperation;

    @Autowired
    protected EventRenderingService eventRenderingService;

    @Autowired
    protected AuthenticationInfoService authenticationInfoService;

    /**
     * Monitor that guards every removal from and offer to taskQueue made by this class. It is
     * separate from the monitor on jobExecutionContextMap, so queue operations never wait for job
     * registration.
     */
    private final Object LOCK = new Object();

    /**
     * One bounded queue shared by all tenants and drained by every worker. It stays null until
     * authorizeRuns runs, and queueJobRun treats that null as a queue that cannot accept work.
     */
    private BlockingQueue<JobRunTask> taskQueue;

    /**
     * Worker pool shared by all tenants, built once in authorizeRuns; a null value means no worker
     * was started, and the shutdown paths then skip their stop and signal steps.
     */
    private List<JobRunnerThread> workers;

    /**
     * Per-tenant registry from job id to the context of the runner currently executing that job,
     * so at most one runner per job is allowed in a tenant. Callers synchronize on this
     * TenantLocal object itself, so one monitor covers the maps of all tenants.
     */
    private final TenantLocal<Map<Long, JobExecutionContext>> jobExecutionContextMap = new TenantLocal<Map<Long, JobExecutionContext>>() {

        @Override
        protected Map<Long, JobExecutionContext> initialValue() {
            // Initial capacity only; the map grows beyond 25 entries as more jobs register.
            return new HashMap<>(25);
        }
    };

    /**
     * Per-tenant flag that starts false and is set by authorizeRuns; acceptJob refuses every job
     * while it is false.
     */
    private final TenantLocal<AtomicBoolean> isAuthorized = new TenantLocal<AtomicBoolean>() {

        @Override
        protected AtomicBoolean initialValue() {
            // A new AtomicBoolean per tenant, so switching one tenant on does not switch on any
            // other.
            return new AtomicBoolean(false);
        }
    };

    /**
     * Shuts the current tenant down in a fixed order: queued tasks first so no worker picks up new
     * tenant work, then running jobs are signalled, then the method waits up to 300 seconds for
     * them to leave, and only after that are the tenant's jobs disabled. If any job is still held
     * by its runner when the wait ends, the method throws before any job is disabled.
     */
    public void handleTenantDisable() throws JobExecutionServiceException {
        String tenantIdentifier = MultitenancyInfoService.getTenantIdentifier();
        // first of all, remove all queued tenant tasks from the queue
        synchronized (LOCK) {
            // SHUTDOWN tasks are kept even though they carry no account, because the workers still
            // need them; only tenant RUN tasks are removed.
            if (taskQueue != null) {
                taskQueue.removeIf(t -> !JobRunTask.TYPE.SHUTDOWN.equals(t.getType())
                        && t.getAccountInfo().belongsToTenant(tenantIdentifier));
            }
        }
        // stop every running job of the tenant too
        Map<Long, JobRunnerThread> runningJobs = new HashMap<>(5); // default guess
        // One localized reason string is used for every job stopped here, so all stopped runs show
        // the same cause.
        String reason = Lang.get("services.job.execution.tenant.destroy.stop.reason");
        // The runner is copied into runningJobs before the tenant map is dropped, so the wait loop
        // below can still watch each thread after the registry entry is gone.
        synchronized (jobExecutionContextMap) {
            Map<Long, JobExecutionContext> jobRunMap = jobExecutionContextMap.get();
            for (Long jobId : jobRunMap.keySet()) {
                JobExecutionContext context = jobRunMap.get(jobId);
                context.getJobRunner().stopJob(jobId, context.getJobRunner(), JobRunTask.STOP_TYPE.ALL, null,
                        JobRunTask.STOP_REASON.TENANT_DISABLE, reason);
                runningJobs.put(jobId, context.getJobRunner());
            }
            // Dropping the tenant's context map and authorization flag together means no stale
            // context for this tenant remains to receive stop or message calls.
            jobExecutionContextMap.remove();
            isAuthorized.remove();
        }
        if (!runningJobs.isEmpty()) {
            alerter.l7info("services.job.execution.tenant.destroy.signal.sent",
                    tenantIdentifier, RenderingUtils.prettyMilliseconds(300000));
            // Polls every 500 ms, 600 times at most, which matches the 300000 ms announced in the
            // log line above.
            int counter = 0;
            // 300 seconds = 300000 millis
            // 600 * 0.5 = 300 seconds
            int maxCounterValue = 600;
            // counter++ is compared before it grows, so the loop runs exactly maxCounterValue
            // times unless every job leaves earlier.
            while (!runningJobs.isEmpty() && counter++ != maxCounterValue) {
                Iterator<Map.Entry<Long, JobRunnerThread>> iterator = runningJobs.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Long, JobRunnerThread> entry = iterator.next();
                    JobRunnerThread thread = entry.getValue();
                    Long jobId = entry.getKey();
                    JobRunTask task = thread.getCurrentTask();
                    // A job counts as finished once its thread is idle or has moved on to another
                    // job id; in both cases the entry is removed and no longer waited for.
                    if (task == null || !jobId.equals(task.getJob().getId())) {
                        iterator.remove();
                    }
                }
                if (!runningJobs.isEmpty()) {
                    Utils.sleepPeacefully(500);
                }
            }
            // If any runner still holds its job after the full wait, the tenant cannot be disabled
            // safely, so the method stops here and the jobs stay enabled.
            if (!runningJobs.isEmpty()) {
                throw new JobExecutionServiceException(Lang.get("services.job.execution.tenant.destroy.fail", tenantIdentifier));
            }
        }
        // Runs only after every tenant job has stopped; a failure to disable one job is logged and
        // the loop goes on to the next.
        List<Job> jobList = gr.getAll(Job.class);
        for (Job job : jobList) {
            try {
                if (job.getEnabledState()) {
                    jobService.setEnabledState(job, false, Job.DISABLE_REASON.TENANT_DISABLE);
                }
            } catch (JobServiceException e) {
                alerter.error(e);
            }
        }
    }

    /**
     * Container shutdown hook with four steps: clear the queue, ask each busy worker to stop, wait
     * up to 60 seconds while re-posting shutdown tasks, then interrupt whatever is still alive.
     */
    @PreDestroy
    private void destroyMe() {
        // The queue is cleared first so idle workers find no more RUN tasks and can only receive
        // the SHUTDOWN tasks posted below.
        synchronized (LOCK) {
            if (taskQueue != null) {
                taskQueue.clear();
            }
        }
        alerter.l7info("services.job.execution.destroy.start");
        // 1) order all to stop, broadcast shutdown to all
        if (workers != null) {
            String reason = Lang.get("services.job.execution.destroy.reason");
            // Only workers with a current task receive a shutdown call; idle workers are reached
            // through the SHUTDOWN tasks placed in the queue.
            for (JobRunnerThread jrt : workers) {
                JobRunTask currentTask = jrt.getCurrentTask();
                if (currentTask != null) {
                    AccountInfo accountInfo = currentTask.getAccountInfo();
                    // The shutdown call runs under the account that queued the task, so the stop
                    // is carried out in that task's tenant and user context.
                    runAsService.runAsNoException(() -> jrt.shutdown(jrt, JobRunTask.STOP_REASON.PRODUCT_SHUTDOWN,
                            reason), accountInfo);
                }
            }
            // Puts one SHUTDOWN task per worker on the queue so that workers waiting for work wake
            // up and exit.
            shutdownQueue();
        }
        // 2) wait through and take yields in while cycle instead outright interruptions
        alerter.l7info("services.job.execution.destroy.signal.sent", 60);
        boolean aliveLeft = true;
        // 60 seconds = 60000 millis
        // 120 * 0.5 = 60 seconds
        int counter = 0;
        int maxCounterValue = 120;
        // 120 rounds of 500 ms give the 60 seconds announced above; the loop ends early when no
        // worker thread is alive.
        while (aliveLeft && counter++ != maxCounterValue) {
            aliveLeft = false;
            if (workers != null) {
                for (JobRunnerThread jrt : workers) {
                    if (jrt.isAlive()) {
                        aliveLeft = true;
                        break;
                    }
                }
            }
            // SHUTDOWN tasks are offered again each round because an earlier offer may have
            // stopped on a full queue.
            if (aliveLeft) {
                shutdownQueue();
                Utils.sleepPeacefully(500);
            }
        }
        // 3) still alive? interrupt peacefully
        if (aliveLeft) {
            // Interruption is the last step, used only once the polite wait has run out with at
            // least one thread still alive.
            alerter.l7info("services.job.execution.destroy.alive.present");
            if (workers != null) {
                for (JobRunnerThread jrt : workers) {
                    Utils.interruptPeacefully(jrt);
                }
            }
        }
        // 4) done
        alerter.l7info("services.job.execution.destroy.done");
    }

    /**
     * Offers at most one SHUTDOWN task per worker, without blocking; if the queue fills, the
     * remaining tasks are simply not posted in this call, and the callers' wait loops call again
     * every 500 ms.
     */
    private void shutdownQueue() {
        synchronized (LOCK) {
            if (workers != null && taskQueue != null) {
                for (JobRunnerThread ignored : workers) {
                    JobRunTask task = new JobRunTask().setType(JobRunTask.TYPE.SHUTDOWN)
                            .setRunType(JobRunTask.RUN_TYPE.ALL).setScheduled(false);
                    // offer returns false on a full ArrayBlockingQueue instead of waiting, so this
                    // method never stalls a shutdown path.
                    if (!taskQueue.offer(task)) {
                        // queue is full, stop offering more
                        break;
                    }
                }
            }
        }
    }

    /**
     * Add a next run of a job to queue
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public void queueJobRun(QueueJobRunRequest request) throws JobExecutionServiceException {
        // Every failure, including the queue-full cases below, reaches the caller wrapped in
        // JobExecutionServiceException.
        try {
            Job job = gr.reattach(request.getJob());
            // The job is reattached so its current enabled state is read, not the state held by
            // the request's copy.
            if (!job.getEnabledForProcessing()) {
                throw new JobExecutionServiceException(Lang.get("services.job.execution.cannot.run3"));
            }
            JobRunTask.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType = request.getSiteRecoveryRunType();
            JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType = request.getRecoveryTimeObjectiveType();
            Integer recoveryTimeObjective = request.getRecoveryTimeObjective();
            // A site recovery job queued without a run type defaults to a TEST run and takes its
            // recovery time objective and objective type from the job's own options. An explicit
            // run type from the request keeps the request's objective values.
            if (job.isSiteRecovery() && siteRecoveryRunType == null) {
                siteRecoveryRunType = JobRunTask.SITE_RECOVERY_RUN_TYPE.TEST;
                recoveryTimeObjectiveType = DtoHelperService.convertTo(JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE.class,
                        job.getJobOptions().getRecoveryTimeObjectiveType());
                recoveryTimeObjective = job.getJobOptions().getRecoveryTimeObjective();
            }
            // A backup copy job whose target storage is TAPE always gets the ACTIVE full backup
            // mode; every other job uses the mode given in the request.
            JobRunTask.FULL_BACKUP_MODE fullBackupMode = Job.TYPE.BACKUP_COPY == job.getType()
                    && Job.TARGET_STORAGE_TYPE.TAPE == job.getTargetStorageType() ? JobRunTask.FULL_BACKUP_MODE.ACTIVE
                            : request.getFullBackupMode();
            JobRunTask task = new JobRunTask().setJob(job).setType(JobRunTask.TYPE.RUN)
                    .setDeadline(request.getDeadline()).setAccountInfo(request.getAccount())
                    .setInitiatedByInfo(request.getInitiatedBy()).setScheduled(request.isScheduled())
                    .setRunType(request.getRunType()).setSourceVids(request.getSourceVids())
                    .setBackupType(request.getBackupType()).setFullBackupMode(fullBackupMode)
                    .setSiteRecoveryRunType(siteRecoveryRunType)
                    .setRecoveryTimeObjectiveType(recoveryTimeObjectiveType)
                    .setRecoveryTimeObjective(recoveryTimeObjective).setFailoverType(request.getFailoverType())
                    .setJobScheduleId(request.getJobScheduleId())
                    .setUseLastRunSavepointRetentionSetting(request.isUseLastRunSavepointRetentionSetting())
                    .setCustomKeepSavepointCount(request.getCustomKeepSavepointCount())
                    .setCustomKeepSavepointType(request.getCustomKeepSavepointType())
                    .setResume(request.isResume());
            // offer is non-blocking, so a full queue is reported to the caller at once instead of
            // holding the caller or LOCK.
            synchronized (LOCK) {
                // A null queue means authorizeRuns has not built the pool yet; this is reported
                // with the same exception type as a full queue.
                if (taskQueue == null) {
                    throw new ExecutionQueueFullException(Lang.get("services.job.execution.cannot.run6"));
                }
                // The message carries the remaining capacity and the current size. For example,
                // with a 50-slot queue that is full, it reports 0 and 50.
                if (!taskQueue.offer(task)) {
                    throw new ExecutionQueueFullException(Lang.get("services.job.execution.cannot.run5",
                            taskQueue.remainingCapacity(), taskQueue.size()));
                }
            }
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Returns at most two executions of the job, newest first by id; cleanupZombieJob uses this to
     * close the runs that are still open.
     */
    public List<JobExecution> getTwoLastExecutions(Job job) throws JobExecutionServiceException {
        try {
            // Sorting by id in descending order treats a higher id as a later execution.
            return gr.getMultipleByAttribute(JobExecution.class, Restriction.desc("id").max(2), "job", job);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Picks the execution with the highest id, which isRunningNow relies on to find the current
     * run of a job.
     */
    public JobExecution getLastExecution(Job job) throws JobExecutionServiceException {
        try {
            return gr.getSingleByAttribute(JobExecution.class, Restriction.desc("id"), "job", job);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    public JobExecution getLastFailedExecutionInRange(Job job, DateTime start, DateTime finish)
            throws JobExecutionServiceException {
        try {
            return jobExecutionDao.getLastFailedExecutionInRange(job, start, finish);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<JobExecution> getFinishedExecutions(DateTime start, DateTime finish, int maxResults)
            throws JobExecutionServiceException {
        try {
            return jobExecutionDao.getFinishedExecutions(start, finish, maxResults);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<JobExecution> getRunningExecutions(int maxResults) throws JobExecutionServiceException {
        try {
            return jobExecutionDao.getRunningExecutions(maxResults);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<JobExecution> getSucceededExecutions(Job job, int maxResults) throws JobExecutionServiceException {
        try {
            return jobExecutionDao.getSucceededExecutions(job, maxResults);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<JobExecution> getExecutions(Job job, DateTime start, @N DateTime finish)
            throws JobExecutionServiceException {
        try {
            // A missing start is rejected, while a missing finish is replaced below; the rejection
            // is also wrapped in JobExecutionServiceException.
            if (start == null) {
                throw new FeatureNotSupportedException("start date must be present");
            }
            // A null finish means up to now, so the range stays open up to the moment of the call.
            if (finish == null) {
                finish = DatetimeUtils.getCurrentDatetime();
            }
            return jobExecutionDao.get(job, start, finish);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<DateTime> getExecutionDates(Job job, DateTime start, DateTime finish, List<JobExecution.STATE> states)
            throws JobExecutionServiceException {
        try {
            // Unlike getExecutions, both ends of the range are required here.
            if (start == null || finish == null) {
                throw new FeatureNotSupportedException("start and finish dates must be present");
            }
            return jobExecutionDao.getDates(job, start, finish, states);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Deletes the job's steps first, then for each execution its site recovery action executions,
     * and then the executions themselves. The ids are collected so that a single removal event can
     * be sent after the write block.
     */
    public void removeByJob(Job job) throws JobExecutionServiceException {
        try {
            List<Long> jobExecutionIdList = new ArrayList<>();
            // jobExecutionIdList is filled inside the lambda; the list variable is effectively
            // final, so the lambda can add to it.
            gr.write(() -> {
                jobExecutionStepService.removeByJob(job);

                List<JobExecution> jes = gr.getMultipleByAttribute(JobExecution.class, null, "job", job);
                for (JobExecution je : jes) {
                    siteRecoveryActionExecutionService.removeByJobExecution(je);
                    jobExecutionIdList.add(je.getId());
                }
                gr.remove(jes);
            });
            // No event is sent for a job that had no executions.
            if (!jobExecutionIdList.isEmpty()) {
                alerter.eventInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobExecutionsRemovedEvent(jobExecutionIdList));
            }
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Persists a new execution in state CREATED with added and started set to the same instant,
     * then runs the optional callback, raises the creation alarm and logs the record.
     * startExecution later moves the record to RUNNING.
     */
    public JobExecution createExecution(boolean isScheduled, Long jobScheduleId, Job job, JobExecution.RUN_TYPE runType,
            String[] sourceVids, JobExecution.BACKUP_TYPE backupType, JobExecution.FULL_BACKUP_MODE fullBackupMode,
            JobExecution.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType,
            JobExecution.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType,
            Integer recoveryTimeObjective, JobExecution.FAILOVER_TYPE failoverType, Integer customKeepSavepointCount,
            JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType,
            @N ExecuteParamClosure<JobExecution> afterExecutionCreated, boolean useLastRunSavepointRetentionSetting,
            Boolean resume) throws JobExecutionServiceException {
        try {
            // One-element arrays carry the saved execution and its event out of the lambda,
            // because a lambda cannot assign local variables of the enclosing method.
            JobExecutionCreatedEvent[] event = new JobExecutionCreatedEvent[1];
            JobExecution[] jobExecution = new JobExecution[1];
            gr.write(() -> {
                Job localJob = gr.reattach(job);
                JobExecutionSummary summary = new JobExecutionSummary().setScheduledRun(isScheduled);
                JobScheduleProperties schedule = null;
                // Both null and -1 mean there is no schedule, so JobUtils.renderJobScheduleName
                // receives a null schedule.
                if (jobScheduleId != null && jobScheduleId != -1) {
                    schedule = gr.get(JobScheduleProperties.class, jobScheduleId);
                }
                String jobScheduleName = JobUtils.renderJobScheduleName(schedule, isScheduled);
                summary.setScheduleName(jobScheduleName);
                DateTime now = DatetimeUtils.getCurrentDatetime();
                // A new random UUID is generated for each execution. Job priority is copied from
                // the job options, or left null when the job has no options.
                jobExecution[0] = new JobExecution().setName(localJob.getName())
                        .setUuid(UUID.randomUUID().toString()).setAdded(now).setStarted(now)
                        .setState(JobExecution.STATE.CREATED).setJob(localJob).setSummary(summary).setRunType(runType)
                        .setSourceVids(sourceVids).setBackupType(backupType).setFullBackupMode(fullBackupMode)
                        .setSiteRecoveryRunType(siteRecoveryRunType)
                        .setRecoveryTimeObjectiveType(recoveryTimeObjectiveType)
                        .setRecoveryTimeObjective(recoveryTimeObjective).setFailoverType(failoverType)
                        .setUseLastRunSavepointRetentionSetting(useLastRunSavepointRetentionSetting)
                        .setCustomKeepSavepointCount(customKeepSavepointCount)
                        .setCustomKeepSavepointType(customKeepSavepointType)
                        .setJobExecutionScheduleId(jobScheduleId)
                        .setJobPriority(localJob.getJobOptions() != null
                                ? localJob.getJobOptions().getJobPriority() : null)
                        .setIsResume(resume);
                gr.save(jobExecution[0]);
                // The event is built after save so that it carries the id of the saved execution;
                // it is raised only after the write block has completed.
                event[0] = new JobExecutionCreatedEvent(
                        isScheduled, localJob.getStatistics().getRunCount(), localJob, runType, backupType,
                        fullBackupMode, jobExecution[0].getId(), eventRenderingService.describe(
                                JobUtils.toEventActivity(localJob.getType(), localJob.getTargetStorageType()),
                                localJob.getHvType()));
            });
            // The callback receives the saved execution after the write block and before the alarm
            // is raised.
            if (afterExecutionCreated != null) {
                afterExecutionCreated.execute(jobExecution[0]);
            }
            alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, event[0]);
            alerter.l7info(Options.prefixedBy(job), "services.job.execution.job.execution.info",
                    StringUtils.toString(jobExecution[0]),
                    StringUtils.toString(jobExecution[0].getSummary()));
            return jobExecution[0];
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Sets the state to RUNNING and writes a new started time, replacing the creation instant set
     * in createExecution with the moment the run begins.
     */
    public void startExecution(JobExecution jobExecution) throws JobExecutionServiceException {
        try {
            gr.write(() -> {
                JobExecution localJobExecution = gr.reattach(jobExecution);
                localJobExecution.setState(JobExecution.STATE.RUNNING).setStarted(DatetimeUtils.getCurrentDatetime());
                gr.save(localJobExecution);
            });
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Applies a partial progress update: each field of the request is written only when it is
     * non-null, so a request that carries only progress leaves the counters and node lists as they
     * are.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void reportExecutionProgress(ReportExecutionProgressRequest request) throws JobExecutionServiceException {
        try {
            JobExecution je = gr.reattach(request.getJobExecution());
            JobExecutionSummary summary = je.getSummary();
            // The planned count is kept separately from the state counters and is changed only
            // when the request includes it.
            if (request.getPlannedJobObjects() != null) {
                summary.setVmPlannedCount(request.getPlannedJobObjects());
            }
            Map<JobExecutionStep.STATE, Integer> states = request.getStates();
            // The state counters come straight from the request map, not from the stored steps as
            // in updateSummaryCounters.
            if (states != null) {
                int vmOkCount = states.get(JobExecutionStep.STATE.SUCCEEDED);
                summary.setVmOkCount(vmOkCount).setVmFailedCount(states.get(JobExecutionStep.STATE.FAILED))
                        .setVmSkippedCount(states.get(JobExecutionStep.STATE.SKIPPED))
                        .setVmStoppedCount(states.get(JobExecutionStep.STATE.STOPPED))
                        .setVmWaitingCount(states.get(JobExecutionStep.STATE.WAITING));
            }
            if (request.getProgress() != null) {
                // Values above 10000 are clamped, so progress never exceeds the 10000 that
                // updateSummaryStatistics sets at completion; for example, 10500 is stored as
                // 10000.
                summary.setProgress(request.getProgress() > 10000 ? 10000 : request.getProgress());
            }
            if (request.getDataTransferred() != null) {
                summary.setDataTransferred(request.getDataTransferred());
            }
            if (request.getDataTransferredUncompressed() != null) {
                summary.setDataTransferredUncompressed(request.getDataTransferredUncompressed());
            }
            // A list that is present replaces the stored nodes entirely instead of being merged
            // into them.
            if (request.getUsedSourceTransporters() != null) {
                summary.getUsedSourceNodes().clear();
                summary.getUsedSourceNodes().addAll(request.getUsedSourceTransporters());
            }
            if (request.getUsedTargetTransporters() != null) {
                summary.getUsedTargetNodes().clear();
                summary.getUsedTargetNodes().addAll(request.getUsedTargetTransporters());
            }
            gr.save(summary);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Closes an execution with the given state and the current time. For FAILED or STOPPED runs
     * the steps are closed first, so that the counters recomputed afterwards reflect the final
     * step states; the stopping user is recorded when one is logged in.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public JobExecution finishExecution(FinishJobExecutionRequest request) throws JobExecutionServiceException {
        try {
            JobExecution jobExecution = gr.reattach(request.getJobExecution());
            JobExecution.STATE state = request.getState();
            jobExecution.setState(state).setFinished(DatetimeUtils.getCurrentDatetime());
            // failed or stopped run: mark its steps FAILED or STOPPED accordingly
            if (JobExecution.STATE.FAILED.equals(state) || JobExecution.STATE.STOPPED.equals(state)) {
                // A FAILED run moves its steps to FAILED and a STOPPED run moves them to STOPPED;
                // their finished times are then set as well.
                jobExecutionStepService.updateStepStateOnJobExecutionStoppedOrFailed(jobExecution,
                        JobExecution.STATE.FAILED.equals(state) ? JobExecutionStep.STATE.FAILED : JobExecutionStep.STATE.STOPPED);
                jobExecutionStepService.updateFinishedOnJobExecutionStoppedOrFailed(jobExecution);
            }
            // Recomputed after the step update above; doing this the other way round would count
            // the steps in their old states.
            updateSummaryCounters(jobExecution);
            // The user id is only set when a logged-in user is known; a stop with no user leaves
            // the field unchanged.
            if (JobExecution.STATE.STOPPED.equals(state)) {
                UserInfo ui = this.authenticationInfoService.getLoggedUserInfoCurrent();
                if (ui != null) {
                    jobExecution.setStoppedByUserId(ui.getId());
                }
            }
            return gr.save(jobExecution);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Records the final duration and speed and forces progress to 10000, the cap that
     * reportExecutionProgress also applies.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public JobExecutionSummary updateSummaryStatistics(UpdateSummaryStatisticsRequest request)
            throws JobExecutionServiceException {
        try {
            JobExecution jobExecution = gr.reattach(request.getJobExecution());
            JobExecutionSummary summary = jobExecution.getSummary();
            summary.setProgress(10000).setDuration(request.getDuration()).setSpeed(request.getSpeed());
            return gr.save(summary);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Rebuilds the five state counters from the stored steps, so the summary always matches the
     * steps regardless of earlier progress reports.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateSummaryCounters(JobExecution jobExecution) throws JobExecutionServiceException {
        try {
            // The counts are read before reattaching; a state with no steps is absent from the map
            // and becomes 0 through getCounter.
            Map<JobExecutionStep.STATE, Long> counters = jobExecutionStepService.getSummary(jobExecution);
            jobExecution = gr.reattach(jobExecution);
            JobExecutionSummary summary = jobExecution.getSummary();
            summary.setVmOkCount(getCounter(counters, JobExecutionStep.STATE.SUCCEEDED))
                    .setVmFailedCount(getCounter(counters, JobExecutionStep.STATE.FAILED))
                    .setVmSkippedCount(getCounter(counters, JobExecutionStep.STATE.SKIPPED))
                    .setVmStoppedCount(getCounter(counters, JobExecutionStep.STATE.STOPPED))
                    .setVmWaitingCount(getCounter(counters, JobExecutionStep.STATE.WAITING));
            gr.save(summary);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * A missing count becomes 0. A Long larger than the int range is narrowed by intValue.
     */
    private Integer getCounter(Map<JobExecutionStep.STATE, Long> counters, JobExecutionStep.STATE state) {
        Long value = counters.get(state);
        return value == null ? 0 : value.intValue();
    }

    /**
     * Returns false without error when the job has no registered runner in the current tenant;
     * otherwise the runner's own answer is returned.
     */
    public boolean stopJob(Job job, JobRunTask.STOP_TYPE stopType, @N String[] sourceVids,
            JobRunTask.STOP_REASON reason, String reasonDescription) throws JobExecutionServiceException {
        try {
            synchronized (jobExecutionContextMap) {
                JobExecutionContext context = jobExecutionContextMap.get().get(job.getId());
                if (context != null) {
                    return context.getJobRunner().stopJob(job.getId(), context.getJobRunner(), stopType,
                            sourceVids, reason, reasonDescription);
                } else {
                    return false;
                }
            }
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Same lookup as stopJob: the message goes only to the runner registered for this job, and the
     * method returns false if none is registered.
     */
    public boolean postJobMessage(Job job, CommonConstants.JOB_MESSAGE message) throws JobExecutionServiceException {
        try {
            synchronized (jobExecutionContextMap) {
                JobExecutionContext context = jobExecutionContextMap.get().get(job.getId());
                if (context != null) {
                    return context.getJobRunner().postJobMessage(job.getId(), context.getJobRunner(), message);
                } else {
                    return false;
                }
            }
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Registers the runner as the only executor of the job in the current tenant. It throws if
     * runs are not yet authorized, if either argument is null, or if another runner already holds
     * the job.
     */
    public void acceptJob(JobRunnerThread jobRunner, Job job) throws JobExecutionServiceException {
        if (job != null && jobRunner != null) {
            // The flag is set only by authorizeRuns, so a tenant that was never authorized cannot
            // start any job.
            if (!isAuthorized.get().get()) {
                throw new JobExecutionServiceException(Lang.get("services.job.execution.not.ready"));
            }
            synchronized (jobExecutionContextMap) {
                JobExecutionContext context = jobExecutionContextMap.get().get(job.getId());
                // The check and the put happen under the same lock, so two runners cannot both
                // register the same job id.
                if (context != null) {
                    throw new AlreadyRunningException(
                            Lang.get("services.job.execution.cant.accept", context.getJobRunnerName()));
                }
                // The context holds the runner; stopJob, postJobMessage and the live queries find
                // it here by job id.
                jobExecutionContextMap.get().put(job.getId(), new JobExecutionContext(jobRunner));
            }
        } else {
            throw new JobExecutionServiceException(Lang.get("services.job.execution.invalid.data"));
        }
    }

    /**
     * Null arguments are ignored.
     */
    public void releaseJob(JobRunnerThread jobRunnerThread, Job job) {
        if (job == null || jobRunnerThread == null) {
            return;
        }
        synchronized (jobExecutionContextMap) {
            JobExecutionContext context = jobExecutionContextMap.get().get(job.getId());
            // remove only if it belongs to the given job runner
            if (context != null && jobRunnerThread.equals(context.getJobRunner())) {
                // If another runner registered the same job after this one, a late release from
                // the earlier runner leaves that newer context in place.
                jobExecutionContextMap.get().remove(job.getId());
            }
        }
    }

    /**
     * Runs two independent follow-ups: dependent jobs are triggered only when the last state is
     * known, and discovery items are refreshed only when a collection is given.
     */
    public void runPostJobTasks(Job job, @N JobExecution.STATE lastExecutionState,
            @N JobExecution.RUN_TYPE lastExecutionRunType, @N Collection<String> diToUpdate) {
        if (lastExecutionState != null) {
            triggerChildJobs(job, lastExecutionState, lastExecutionRunType);
        }
        if (diToUpdate != null) {
            for (String diVid : diToUpdate) {
                // Vids that resolve to no item are skipped.
                DiscoveryItem di = (DiscoveryItem) InventoryUtils.get(gr, diVid);
                if (di != null) {
                    RefreshRequest refreshRequest = new RefreshRequest().setDiscoveryItem(di);
                    // The refresh is asynchronous and silent, started as a system request, and is
                    // skipped if the item's lock cannot be taken. A refresh error is logged and
                    // the loop goes on to the next item.
                    refreshRequest.setAsync(true).setSilent(true).setSkipOnLockFail(true)
                            .setInitiator(AbstractRequest.INITIATOR.SYSTEM);
                    try {
                        hypervisorDiscoveryService.refresh(refreshRequest);
                    } catch (HypervisorDiscoveryServiceException e) {
                        alerter.error(e);
                    }
                }

            }
        }
    }

    /**
     * Passes the finished job's vid, name, last state and run type to the scheduling service for
     * each dependent job. Any error is logged, not thrown to the caller.
     */
    private void triggerChildJobs(Job finishedJob, JobExecution.STATE lastExecutionState,
            JobExecution.RUN_TYPE lastExecutionRunType) {
        try {
            List<Job> jobsToTrigger = jobService.getTriggeredJobs(finishedJob);
            String triggeredJobVid = InventoryTypeService.toVid(finishedJob);
            for (Job job : jobsToTrigger) {
                // jobSchedulingService.scheduleTriggeredRun decides whether and when each
                // dependent job runs, based on the parent's outcome passed here.
                jobSchedulingService.scheduleTriggeredRun(job, triggeredJobVid, finishedJob.getName(),
                        lastExecutionState, lastExecutionRunType);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * True only when the current tenant's registry holds a context with a non-null runner for this
     * job.
     */
    public boolean isRunningNow(Job job) {
        synchronized (jobExecutionContextMap) {
            JobExecutionContext context = jobExecutionContextMap.get().get(job.getId());
            return context != null && context.getJobRunner() != null;
        }
    }

    /**
     * Narrows isRunningNow to the given sources: the job must be registered, its newest execution
     * must be RUNNING, and at least one step for a listed vid must not yet be terminal. Any error
     * is logged and gives false.
     */
    public boolean isRunningNow(Job job, List<String> sourceVids) {
        if (!isRunningNow(job)) {
            return false;
        }
        try {
            JobExecution lastExecution = getLastExecution(job);
            // The newest execution by id is checked, so the answer concerns only the current run.
            if (lastExecution == null || lastExecution.getState() != JobExecution.STATE.RUNNING) {
                return false;
            }
            List<JobExecutionStep> jobExecutionSteps = jobExecutionStepService.getByJobExecution(lastExecution);
            for (JobExecutionStep step : jobExecutionSteps) {
                // Steps whose source vid is not in the list are ignored, even when they are still
                // active.
                if (sourceVids.contains(step.getSourceVid())) {
                    if (!step.getState().isTerminal()) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    /**
     * Returns null when the job is not registered or its runner reports no statistics; otherwise
     * the runner's statistics are copied into a new LiveJobRunStatisticsInfo.
     */
    public LiveJobRunStatisticsInfo getLiveJobRunStatisticInfo(Job job) {
        JobRunStatistics statistics = null;
        synchronized (jobExecutionContextMap) {
            JobExecutionContext context = jobExecutionContextMap.get().get(job.getId());
            if (context != null && context.getJobRunner() != null) {
                statistics = context.getJobRunner().getLiveJobRunStatistics(job.getId(), context.getJobRunner());
                // Returning inside the synchronized block releases the monitor after the copy is
                // done.
                if (Objects.nonNull(statistics)) {
                    return new LiveJobRunStatisticsInfo().setDataCopyFinished(statistics.isDataCopyFinished())
                            .setDataCopyInProgress(statistics.isDataCopyInProgress())
                            .setDataCopyStarting(statistics.isDataCopyStarting())
                            .setFinalJobDataCopyReport(statistics.getFinalJobDataCopyReport())
                            .setJobLiveDataCopyReports(statistics.getJobLiveDataCopyReports())
                            .setJobStarted(statistics.getJobStarted());
                }
            }
        }
        return null;

    }

    /**
     * Asks the registered runner for its current action name, and returns null when the job is not
     * registered in this tenant.
     */
    public String getCurrentActionName(Job job) {
        synchronized (jobExecutionContextMap) {
            JobExecutionContext context = jobExecutionContextMap.get().get(job.getId());
            if (context != null && context.getJobRunner() != null) {
                return context.getJobRunner().getCurrentActionName(job.getId(), context.getJobRunner());
            }
            return null;
        }
    }

    /**
     * Counts registered jobs across all tenants by adding the size of each tenant's map in turn;
     * the one-element array lets the anonymous closure change the total.
     */
    public int getRunningCount() {
        final int[] jobCount = { 0 };
        synchronized (jobExecutionContextMap) {
            // jobExecutionContextMap.get() inside the closure is evaluated once for each tenant
            // visited by eachTenantNoException, and each time adds that tenant's map size to the
            // total.
            jobExecutionContextMap.eachTenantNoException(new RunAsClosure() {

                @Override
                public <T> T execute() throws Exception {
                    jobCount[0] += jobExecutionContextMap.get().size();
                    return null;
                }
            });
        }
        return jobCount[0];
    }

    /**
     * Schedules runs for each job that has a schedule and is enabled for processing. Jobs that are
     * not enabled are logged with their enabled and licensed flags; any exception is logged and
     * ends the pass.
     */
    public void queueScheduled() {
        try {
            List<Job> allJobs = jobService.getJobsWithSchedule();
            if (allJobs == null || allJobs.isEmpty()) {
                return;
            }
            alerter.l7info("services.job.execution.init.found.scheduled", allJobs.size());
            for (Job job : allJobs) {
                // A disabled or unlicensed job is skipped, so no run is scheduled for it until a
                // later pass.
                if (!job.getEnabledForProcessing()) {
                    alerter.l7info(Options.prefixedBy(job),
                            "services.job.execution.init.skipping.scheduled", job.getEnabledState(),
                            job.getLicensed());
                    continue;
                }
                jobSchedulingService.scheduleRuns(job);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Same pass as queueScheduled, but for jobs with a pending triggered run; their run is
     * scheduled again from the stored schedule properties.
     */
    public void queueTriggered() {
        try {
            List<NextTriggeredRunInfo> jobInfoList = jobService.getJobsWithNextTriggeredRun();
            if (jobInfoList == null || jobInfoList.isEmpty()) {
                return;
            }
            alerter.l7info("services.job.execution.init.found.triggered", jobInfoList.size());
            for (NextTriggeredRunInfo info : jobInfoList) {
                Job job = info.getJob();
                if (!job.getEnabledForProcessing()) {
                    alerter.l7info(Options.prefixedBy(job),
                            "services.job.execution.init.skipping.scheduled", job.getEnabledState(),
                            job.getLicensed());
                    continue;
                }
                jobSchedulingService.rescheduleTriggerRun(job, info.getJobScheduleProperties());
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Marks the current tenant as allowed to run jobs and, on the first call only, builds the
     * worker pool and queue shared by all tenants. The method is synchronized on the service, so
     * two first calls cannot create two pools.
     */
    public synchronized void authorizeRuns() {
        isAuthorized.get().set(true);
        // Later calls, for example for other tenants, only set their own flag and reuse the
        // existing workers and queue.
        if (workers == null) {
            final Integer[] max = new Integer[1];
            final Integer[] queueLength = new Integer[1];
            // The pool settings are read as the master system; the one-element arrays carry them
            // out of the closure.
            new RunAsClosure() {

                @Override
                public <T> T execute() throws Exception {
                    max[0] = settingsService.getIntegerValue("system.job.pool.thread.max");
                    queueLength[0] = settingsService.getIntegerValue("system.job.pool.queue.length");
                    return null;
                }
            }.runAsMasterSystemNoException();
            alerter.l7info("services.job.execution.info", queueLength[0], max[0]);
            workers = new ArrayList<>(max[0]);
            // ArrayBlockingQueue rejects a capacity below 1 with IllegalArgumentException. For
            // example, a length of 50 with 4 threads gives four workers draining one 50-slot
            // queue.
            taskQueue = new ArrayBlockingQueue<>(queueLength[0]);
            // Each worker is taken from the bean factory, receives the shared queue before start,
            // and is added to workers so that the shutdown paths can reach it.
            for (int i = 0; i < max[0]; i++) {
                JobRunnerThread t = (JobRunnerThread) beanFactory.getBean("JobRunnerThread");
                t.setQueue(taskQueue);
                workers.add(t);
                t.start();
            }
        }
    }

    /**
     * Re-enables jobs marked as must-be-enabled with the TENANT_ENABLE reason, but only while no
     * job of the tenant is registered. A failure on one job is logged and does not stop the
     * others.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void activateDisabledJobs() {
        try {
            synchronized (jobExecutionContextMap) {
                Map<Long, JobExecutionContext> contexts = jobExecutionContextMap.get();
                // With a non-empty registry the method does nothing, because at least one job is
                // still running in this tenant.
                if (contexts.isEmpty()) {
                    Collection<Job> jobs = gr.getAll(Job.class);
                    for (Job job : jobs) {
                        if (job.getMustBeEnabled()) {
                            try {
                                jobService.setEnabledState(job, true, Job.DISABLE_REASON.TENANT_ENABLE);
                            } catch (Throwable t) {
                                alerter.error(t);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Runs only while no job of the tenant is registered; every job whose stored status is still
     * RUNNING is then passed to cleanupZombieJob. A failure on one job is logged and the loop goes
     * on.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void cleanupOrphans() {
        try {
            synchronized (jobExecutionContextMap) {
                Map<Long, JobExecutionContext> contexts = jobExecutionContextMap.get();
                // An empty registry means no runner holds any job, so a RUNNING status cannot
                // belong to a live run.
                if (contexts.isEmpty()) {
                    Collection<Job> jobs = gr.getAll(Job.class);
                    for (Job job : jobs) {
                        if (Job.STATUS.RUNNING.equals(job.getStatus())) {
                            try {
                                cleanupZombieJob(job);
                            } catch (Throwable t) {
                                alerter.error(t);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Closes a job that has status RUNNING but no registered runner: its open executions are
     * finalized, its steps and counters are updated, the failure is recorded and the save slot is
     * released. Real-time replication and FlashBoot jobs follow special paths described below.
     */
    private void cleanupZombieJob(Job job) throws JobExecutionServiceException {
        try {
            synchronized (jobExecutionContextMap) {
                JobExecutionContext context = jobExecutionContextMap.get().get(job.getId());
                if (context != null) {
                    // The check repeats the caller's under the same lock, so a job registered in
                    // the meantime is left alone.
                    return; // it's alive, why are you bothering?
                }
                DateTime now = DatetimeUtils.getCurrentDatetime();

                // Only FlashBoot jobs are queried for running VMs; for every other type the count
                // is 0, so their open executions are marked FAILED.
                int totalFlashBootRunningVm =
                        job.getType() == Job.TYPE.FLASH_BOOT ? JobUtils.countFlashBootRunningVm(job) : 0;

                // FlashBoot job still has running VMs
                boolean flashBootRunning = totalFlashBootRunningVm > 0;

                // flashboot succeeded indicator
                boolean allFlashBootVmRunning = false;

                boolean isRealtimeReplication = job.getType() == Job.TYPE.REAL_TIME_REPLICATION;

                // realtime replication job is under normal condition, when it is RUNNING, we
                // simply update the db. No need to mark the job failed and allow the next
                // following job execution
                if (isRealtimeReplication) {
                    // Only the save slot is cleared. The status stays RUNNING, which is exactly
                    // the condition resumeRealtimeReplicationJobs uses to queue the job again.
                    try {
                        gr.write(() -> {
                            Job localJob = gr.reattach(job);
                            localJob.setSaveSlot(null);
                            gr.saveAndFlush(localJob);
                        });
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                    return;
                }

                // a FlashBoot job with running VMs is marked succeeded only when every source
                // object has a running VM, otherwise failed
                if (flashBootRunning) {
                    // Success requires one running VM per source object, children included. For
                    // example, 3 sources with 3 running VMs give SUCCEEDED, while 2 running VMs
                    // give FAILED.
                    int jobSourceCount = jobService.getSourceObjectsIncludeChildren(job).size();
                    allFlashBootVmRunning = totalFlashBootRunningVm == jobSourceCount;
                }

                // At most the two newest executions are examined, and ones already in a terminal
                // state are left unchanged.
                List<JobExecution> executions = getTwoLastExecutions(job);
                for (JobExecution je : executions) {
                    if (JobExecution.STATE.isTerminal(je.getState())) {
                        continue;
                    }
                    // Every open execution gets the same outcome, decided above for the whole job.
                    je.setState(allFlashBootVmRunning ? JobExecution.STATE.SUCCEEDED : JobExecution.STATE.FAILED);
                    // A run that never started takes its added time as its start, so the duration
                    // computed below has both ends.
                    if (je.getStarted() == null) {
                        je.setStarted(je.getAdded());
                    }
                    // Duration is computed only when the finish time is filled in here; an
                    // existing finish time keeps the stored duration.
                    if (je.getFinished() == null) {
                        je.setFinished(now);
                        Interval runDuration = new Interval(je.getStarted(), je.getFinished());
                        je.getSummary().setDuration(runDuration.toDurationMillis());
                    }
                    gr.save(je);
                    jobExecutionStepService.updateStepStateOnJobExecutionStoppedOrFailed(je,
                            JobExecutionStep.STATE.FAILED);
                    updateSummaryCounters(je);
                    if (job.isSiteRecovery()) {
                        siteRecoveryActionExecutionService.updateActionExecutionStateOnJobExecutionStoppedOrFailed(je,
                                SiteRecoveryActionItemExecution.STATE.FAILED);
                    }
                    // While FlashBoot VMs are still running, no failed-run statistics or failure
                    // event are recorded, and the job status is not changed below.
                    if (flashBootRunning) {
                        continue;
                    }
                    // A missing summary counts as an unscheduled run in the failure statistics.
                    boolean scheduledRun = je.getSummary() != null && je.getSummary().getScheduledRun();
                    jobStatisticsService.addFailedJobRunInfo(job, scheduledRun, je.getStarted(), je.getFinished());
                    JobTypeDescriptor descriptor = eventRenderingService.describe(
                            JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()), job.getHvType());
                    alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION,
                            new JobExecutionFailedEvent(job, null, 0, je.getId(), descriptor));
                }
                // A FlashBoot job with running VMs keeps its status; every other job reaching this
                // point is set to FAILED.
                if (!flashBootRunning) {
                    jobService.updateStatus(job, Job.STATUS.FAILED);
                }
                // Alarms of type JobSaveSlotAlarm for the job are dismissed before the slot is
                // cleared and saved.
                if (job.getSaveSlot() != null) {
                    alerter.dismissAlarmsWithName(job, JobSaveSlotAlarm.class);
                    job.setSaveSlot(null);
                    gr.saveAndFlush(job);
                }
                alerter.l7info("services.job.execution.cleaning.crashed.job", job.getName());
            }
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Resume real-time replication jobs that were "running" prior to server failure/shutdown
     */
    public void resumeRealtimeReplicationJobs() throws JobExecutionServiceException {
        // Each job that is RUNNING and of the real-time replication type is queued again with the
        // resume option. An exception from queueJobRun ends the loop and reaches the caller.
        Collection<Job> jobs = gr.getAll(Job.class);
        for (Job job : jobs) {
            if (Job.STATUS.RUNNING.equals(job.getStatus()) && job.getType() == Job.TYPE.REAL_TIME_REPLICATION) {
                // The request uses BasicAccountInfo.createSystem() and createCurrent() for its two
                // account arguments and is queued as an unscheduled ALL run.
                queueJobRun(new QueueJobRunRequest(job, BasicAccountInfo.createSystem(),
                        BasicAccountInfo.createCurrent(), null, false, JobRunTask.RUN_TYPE.ALL,
                        null, null, null, null,
                        null, null, null, null, null, null, false, true));
            }
        }
    }

    /**
     * Logs how many workers are busy, how many exist and how many tasks are queued; before
     * authorizeRuns it logs nothing.
     */
    public void runPeriodicWatchdog() {
        if (taskQueue != null && workers != null) {
            int queuedJobCount = taskQueue.size();
            int maxWorkerCount = workers.size();
            int activeWorkerCount = 0;
            for (JobRunnerThread jrt : workers) {
                // A worker counts as busy when it holds a current task, whatever the task type.
                if (jrt.getCurrentTask() != null) {
                    activeWorkerCount++;
                }
            }
            alerter.l7info("services.job.execution.dump.line", activeWorkerCount, maxWorkerCount,
                    queuedJobCount);
        }
    }

    /**
     * Asks every busy worker to stop under the account of its task, posts SHUTDOWN tasks, and
     * waits for the threads to end. It returns true when no worker is alive at the end and, unlike
     * destroyMe, never interrupts a worker.
     */
    public boolean stopAll(int timeout, JobRunTask.STOP_REASON reason, String reasonDescription) {
        if (workers != null) {
            for (JobRunnerThread jrt : workers) {
                JobRunTask currentTask = jrt.getCurrentTask();
                if (currentTask != null) {
                    AccountInfo accountInfo = currentTask.getAccountInfo();
                    runAsService.runAsNoException(() -> jrt.shutdown(jrt, reason, reasonDescription), accountInfo);
                }
            }
            shutdownQueue();
        }
        boolean aliveLeft = true;
        int counter = 0;
        // Polls every 500 ms; for example, a timeout of 30000 gives 60 rounds, about 30 seconds.
        int maxCounterValue = timeout / 500;
        while (aliveLeft && counter++ != maxCounterValue) {
            aliveLeft = false;
            if (workers != null) {
                for (JobRunnerThread jrt : workers) {
                    if (jrt.isAlive()) {
                        aliveLeft = true;
                        break;
                    }
                }
            }
            if (aliveLeft) {
                shutdownQueue();
                Utils.sleepPeacefully(500);
            }
        }
        // False means at least one worker thread was still alive when the last round ended.
        return !aliveLeft;
    }

    /**
     * Returns null when the range has no failed execution; otherwise returns the start time of the
     * last failed execution paired with that execution's failed steps.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public Pair<DateTime, List<JobExecutionStep>> getFailedStepsInDateRange(Job targetJob, DateTime startDate, DateTime finishDate)
            throws JobExecutionServiceException {
        JobExecution lastJobExecution = getLastFailedExecutionInRange(targetJob, startDate, finishDate);
        if (lastJobExecution == null) {
            return null;
        }
        return new ImmutablePair<>(lastJobExecution.getStarted(),
                jobExecutionStepService.getFailedSteps(lastJobExecution));
    }

    /**
     * Builds one bucket per day covering the days before endTime, counting each job once per
     * bucket by the state of its latest-started execution in that bucket.
     */
    @Transactional(readOnly = true)
    public List<JobExecutionInfo> getExecutionStatusInLastXDays(int days, DateTime endTime) throws JobExecutionServiceException  {
        try {
            // The window starts 1 ms after endTime minus the given number of days. For example,
            // with 3 days the buckets are [S, S+1d), [S+1d, S+2d) and [S+2d, S+3d), where S+3d is
            // endTime plus 1 ms.
            DateTime startTime = endTime.plusDays(-days).plusMillis(1);
            List<JobExecution> list = gr.getList(JobExecution.class, Filter.create(FilterCriterion.create("started", FilterCriterion.TYPE.GTE, startTime),
                    FilterCriterion.create("started", FilterCriterion.TYPE.LTE, endTime))).getList();
            List<JobExecutionInfo> executionInfo = new ArrayList<>();
            // A days value of 0 or less returns an empty list, because the loop body never runs.
            for (int i = 0; i < days; i++) {
                JobExecutionInfo info = new JobExecutionInfo();
                // Each bucket is labelled with the time one second before its end.
                info.setDate(startTime.plusDays(1).minusSeconds(1));
                final DateTime start = startTime;
                final DateTime end = startTime.plusDays(1);
                // Executions are filtered per bucket from the single list loaded above, so the
                // database is queried once for the whole window.
                Map<Job, List<JobExecution>> collect = list.stream()
                        .filter(je -> je.getStarted().compareTo(start) >= 0 && je.getStarted().compareTo(end) < 0)
                        .collect(Collectors.groupingBy(JobExecution::getJob));
                for (Job job : collect.keySet()) {
                    // Only the latest execution of a job in the bucket decides that job's state;
                    // earlier runs on the same day are not counted.
                    JobExecution.STATE state = collect.get(job).stream().max(Comparator.comparing(JobExecution::getStarted)).get().getState();
                    switch (state) {
                        case FAILED:
                            info.setFailCount(info.getFailCount() + 1);
                            break;
                        case SUCCEEDED:
                            info.setSuccessCount(info.getSuccessCount() + 1);
                            break;
                        case STOPPED:
                            info.setStopCount(info.getStopCount() + 1);
                            break;
                    }
                    // Every job in the bucket raises the total, including states outside the three
                    // counted above, so the total can exceed the sum of the three counters.
                    info.setCount(info.getCount() + 1);
                }
                executionInfo.add(info);
                // The next bucket starts where this one ends, so the buckets neither overlap nor
                // leave gaps.
                startTime = end;
            }
            return executionInfo;

        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Counts jobs by the state of their latest execution, limited to one group and its descendants
     * unless the root group is given, and also records how many jobs exist in that scope.
     */
    @Transactional(readOnly = true)
    public JobExecutionInfo getLatestExecutionStatus(Long groupId) throws JobExecutionServiceException {
        try {
            JobExecutionInfo filteredInfo = new JobExecutionInfo();
            List<JobExecutionInfo> executionInfo = jobExecutionDao.getLatestExecutionStatus();

            Map<Job, List<JobExecutionInfo>> collect = executionInfo.stream()
                    .collect(Collectors.groupingBy(JobExecutionInfo::getJob));
            int totalJob;
            List<Long> collectedIds = new ArrayList<>();
            // For a specific group, its id and every descendant group id are collected, and jobs
            // are counted only when their group is in that set.
            if (groupId != JobExecutionInfo.ROOT_GROUP) {
                collectedIds.add(groupId);
                this.getGroupIdsRelated(collectedIds, groupId);
                totalJob = gr.getMultipleByAttribute(Job.class, Restriction.withAlias("group"), "group.id", collectedIds).size();
            } else {
                totalJob = gr.getInstanceCount(Job.class);
            }
            filteredInfo.setTotalAvailableJob(totalJob);

            for (Job job : collect.keySet()) {
                // Jobs without a group are left out unless the root group was requested.
                if (groupId != JobExecutionInfo.ROOT_GROUP &&
                        (job.getGroup() == null || !collectedIds.contains(job.getGroup().getId()))) {
                    continue;
                }
                // The entry with the latest start decides the job's state; unlike the per-day
                // method, RUNNING is counted here too.
                JobExecution.STATE state = collect.get(job).stream().max(Comparator.comparing(JobExecutionInfo::getStarted)).get().getState();
                switch (state) {
                    case FAILED:
                        filteredInfo.setFailCount(filteredInfo.getFailCount() + 1);
                        break;
                    case SUCCEEDED:
                        filteredInfo.setSuccessCount(filteredInfo.getSuccessCount() + 1);
                        break;
                    case STOPPED:
                        filteredInfo.setStopCount(filteredInfo.getStopCount() + 1);
                        break;
                    case RUNNING:
                        filteredInfo.setRunningCount(filteredInfo.getRunningCount() + 1);
                        break;
                }
            }
            return filteredInfo;
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }

    }

    /**
     * Returns the job's last execution whose state is one of the given states, or passes any error
     * on wrapped in JobExecutionServiceException.
     */
    public JobExecution getLastExecutionByStates(@NN Job job, List<JobExecution.STATE> states) throws JobExecutionServiceException {
        try {
            return jobExecutionDao.getLastExecutionByStates(job, states);
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    /**
     * Runs the kill operation synchronously in the calling thread.
     */
    public void killExpiredJobExecutions() {
        killExpiredJobExecutionsOperation.run();
    }

    /**
     * Adds the ids of every group whose parent is groupId, then recurses into each of them, so the
     * whole subtree below the starting group is collected depth first.
     */
    private void getGroupIdsRelated(List<Long> collectedIds, Long groupId) {
        List<Group> list = gr.getMultipleByAttribute(Group.class, Restriction.withAlias("group"), "group.id", groupId);
        list.forEach(group -> {
            collectedIds.add(group.getId());
            if (group.getGroup() != null && group.getGroup().getId() != null) {
                // The recursion uses the child's id, so each level looks up the children of the
                // group just added.
                getGroupIdsRelated(collectedIds, group.getId());
            }
        });
    }
}
