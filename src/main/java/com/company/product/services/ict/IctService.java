/*
 * Drives ICT runs from two entry points: a batch pass over all stored jobs, which may be queued as
 * a background task, and a check of a single source object before it is processed. Both resolve an
 * IctServiceIntegration by hypervisor type through the integration locator and hand the request to
 * it. The batch pass filters jobs by the requested types and can be stopped between jobs. After a
 * hypervisor discovery it also refreshes the monitored items of each type. Single failures are
 * logged to the ICT alerter and never abort the pass.
 */
package com.company.product.services.ict;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.ict.call.RunIctOnJobRequest;
import com.company.product.services.ict.call.RunIctOnMonitoringRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.integration.IctServiceIntegration;
import com.company.product.services.ict.utility.IctOperationUtilityService;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Infrastructure change tracking: keeps the jobs in step with the inventory after discoveries,
 * job runs and changes of job groups, and checks each source object before it is processed. The
 * work is done by the integration of the hypervisor type of each job.
 */
@Service
public class IctService {

    /**
     * What made the ICT run.
     */
    public enum REASON {
        /**
         * Passed unchanged to each integration and used in the task name; only
         * AFTER_HYPERVISOR_DISCOVERY changes what the batch pass does here.
         */
        JOB_RUN,
        AFTER_HYPERVISOR_DISCOVERY,
        AFTER_REPOSITORY_DISCOVERY,
        AFTER_CREATED_BACKUP_OBJECT,
        AFTER_JOB_GROUP_CHANGE,
        AFTER_BACKUP_JOB_RUN,
        AFTER_BACKUP_COPY_JOB_RUN,
        AFTER_REPLICATION_JOB_RUN,
        AFTER_REPLICA_FAILOVER_JOB_RUN,
        AFTER_REPLICA_FAILBACK_JOB_RUN,
        AFTER_SITE_RECOVERY_RUN
    }

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterIct")
    private Alerter alerter;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private IctOperationUtilityService ictOperationUtilityService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * Runs the ICT on every job of the requested hypervisor types (all jobs when none is given);
     * a job that fails is logged and the others go on. After a hypervisor discovery the monitored
     * items of those types are updated too.
     */
    public void runIctOnAllJobs(RunIctOnAllJobsRequest request) throws IctServiceException {
        // The async path queues the task and returns at once, so the caller sees neither its
        // completion nor its failures.
        if (request.isAsync()) {
            // The task name is the translated text with the reason as its argument, and the task
            // runs with the account info captured here.
            taskExecutorService.queue(Lang.get("services.job.ict.task.name", request.getReason()), BasicAccountInfo.createCurrent(),
                    factory -> runOnAllJobs(request));
        } else {
            runOnAllJobs(request);
        }
    }

    /**
     * Checks a source object before it is processed, with the integration of the hypervisor type of
     * its job or site recovery action.
     */
    public RunIctOnSourceObjectResponse runIctOnSourceObject(RunIctOnSourceObjectRequest request) throws IctServiceException {
        // Not wrapped: whatever the integration throws reaches the caller.
        return getIntegration(request.getSourceObjectParent()).validateSourceObject(request);
    }

    private void runOnAllJobs(RunIctOnAllJobsRequest request) {
        for (Job job : gr.getAll(Job.class)) {
            // Checked before each job, so a stop ends the pass between jobs and also skips the
            // monitoring step.
            if (request.isStopped()) {
                return;
            }
            // An empty type list selects every job; otherwise only jobs of a listed type run.
            if (!request.getHvTypes().isEmpty() && !request.getHvTypes().contains(job.getHvType())) {
                continue;
            }
            try {
                // Each job goes through the integration chosen for it, so backup copy and site
                // recovery jobs go to the NONE integration.
                getIntegration(job).runIctOnJob(new RunIctOnJobRequest(job, request.getReason(), false));
            } catch (Throwable t) {
                // Any throwable is logged with the job's name and message, and the next job still
                // runs.
                alerter.l7error("services.job.ict.job.failed", job.getName(), t.getMessage());
            }
        }
        if (REASON.AFTER_HYPERVISOR_DISCOVERY.equals(request.getReason())) {
            // Iterates only the requested types, so a request with an empty type list updates no
            // monitored items.
            for (CommonConstants.HvType hvType : request.getHvTypes()) {
                // NONE has no hypervisor and so no monitored items to refresh.
                if (CommonConstants.HvType.NONE.equals(hvType)) {
                    continue;
                }
                try {
                    getIntegration(hvType).runIctOnMonitoring(new RunIctOnMonitoringRequest(request.getReason(), hvType, false));
                } catch (FeatureNotSupportedException e) {
                    // the hypervisor type has no monitored items
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * Backup copy and site recovery jobs go to the default integration (NONE), which checks their backups and hands
     * each site recovery action on to the integration of its type.
     */
    private IctServiceIntegration getIntegration(Identifiable sourceObjectParent) {
        // Only a Job can be sent to the default integration; other parents take the type that
        // ictOperationUtilityService finds.
        boolean toDefault = sourceObjectParent instanceof Job
                && (Job.TYPE.BACKUP_COPY == ((Job) sourceObjectParent).getType() || Job.TYPE.SITE_RECOVERY == ((Job) sourceObjectParent).getType());
        return getIntegration(toDefault ? CommonConstants.HvType.NONE : ictOperationUtilityService.getHvType(sourceObjectParent));
    }

    private IctServiceIntegration getIntegration(CommonConstants.HvType hvType) {
        // Integrations are looked up by type on every call.
        return integrationLocatorService.getIntegrations(IctServiceIntegration.class).get(hvType);
    }
}
