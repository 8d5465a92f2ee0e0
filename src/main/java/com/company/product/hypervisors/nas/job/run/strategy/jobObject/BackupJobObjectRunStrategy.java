/*
 * Registers the NAS backup run strategy with the job runner and, for a RUN request, builds the
 * ordered steps a backup job object goes through. At startup, init registers this bean under the
 * backup job type and the NAS hypervisor type. getJobObjectActions creates each step by name
 * through create and lists seven main-run steps in a fixed order. It then passes the
 * transporter-selection and data-copy instances again as post-run actions, so those two objects
 * take part in both phases.
 */
package com.company.product.hypervisors.nas.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component(value = "NasBackupJobObjectRunStrategy")
public class BackupJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    @PostConstruct
    private void init() {
        // The bean is fetched from the bean factory by its own name, so the registry holds the
        // container's instance rather than the raw this reference.
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.NAS, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public synchronized GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, final SourceObject sourceObject, final JobRunContext context) {
        // RUN is the only supported action type; any other value, including null, ends in
        // FeatureNotSupportedException.
        if (actionType != JobObjectRunStrategy.ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }

        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;
        // These two actions are kept in variables because the same instances are reused as
        // post-run actions below. Each must implement both SupportsMainJoRun and
        // SupportsPostJoRun, or a cast throws ClassCastException.
        final JobObjectAction selectAndLockTransporters = create(type, "NasSelectAndLockTransporters");
        final JobObjectAction backupDataCopy = create(type, "NasBackupDataCopy");

        final SupportsMainJoRun backupLockResources = (SupportsMainJoRun) create(type, "BackupLockResources");

        // The list order is the run order: preconditions before the lock, the resource lock, NAS
        // preconditions after the lock, transporter selection and locking, backup mode selection,
        // data copy, and finally the savepoint policy.
        final List<SupportsMainJoRun> runActions = CollectionUtils.arlm(
                (SupportsMainJoRun) create(type, "BackupEnforcePreconditionsBeforeLock"),
                backupLockResources,
                (SupportsMainJoRun) create(type, "NasBackupEnforcePreconditionsAfterLock"),
                (SupportsMainJoRun) selectAndLockTransporters,
                (SupportsMainJoRun) create(type, "SelectBackupMode"),
                (SupportsMainJoRun) backupDataCopy,
                (SupportsMainJoRun) create(type, "ApplySavepointPolicyToTargetObject")
        );

        // The post-run list holds the two instances created above, not new ones, so state gathered
        // during the main run is available to the post-run phase.
        return new GetJobObjectActionsResponse(runActions, CollectionUtils.arl((SupportsPostJoRun) selectAndLockTransporters, (SupportsPostJoRun) backupDataCopy));
    }
}
