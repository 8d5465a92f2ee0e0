/*
 * Defines the action plan for NAS backup jobs and registers it with the job runner. Once the bean
 * is constructed, init registers it for the BACKUP job type and the NAS hypervisor type.
 * getJobActions builds one list of main-run actions and one of post-run actions, all created with
 * the BACKUP activity. Several action objects are created once and placed in both lists, so one
 * instance handles both its main-run and post-run steps.
 */
package com.company.product.hypervisors.nas.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.CollectionUtils;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component("NasBackupJobRunStrategy")
public class BackupJobRunStrategy extends AbstractJobRunStrategy {

    @PostConstruct
    private void init() {
        // The runner receives the bean the factory returns for beanName, not this. A second
        // registration with the same type pair would depend on how register treats duplicates.
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.NAS,
                (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {
        // Every action created in this method uses the BACKUP activity.
        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;
        // These are kept in variables because five of them (lock, transporter load, storage
        // refresh, job state, local executable) appear in both lists as the same instance.
        // ApplyJobEditChanges appears only after the run and is kept here so it can be configured
        // first.
        JobAction lockJob = create(type, "LockJob");
        JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");
        // The edit-changes action is limited to two change types: diff tracking and savepoint
        // retention.
        applyJobEditChanges.configure(CollectionUtils.arl(
                JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING,
                JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION)
        );

        // Each action is cast to SupportsMainRun or SupportsPostRun as it is added. An action that
        // lacks the interface fails with ClassCastException while the lists are built, before
        // anything runs. In the post list, the lock action comes after report sending and the ICT
        // step, and the license check is placed last.
        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),

                        (SupportsMainRun) manageJobTransporterLoad,
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) refreshStorageInfo,

                        (SupportsMainRun) create(type, "NasRefreshJobInfrastructure"),
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(type, "RunExecutionSteps")
                ),
                CollectionUtils.arl(
                        (SupportsPostRun) applyJobEditChanges,
                        (SupportsPostRun) manageJobTransporterLoad,
                        (SupportsPostRun) runLocalExecutable,
                        (SupportsPostRun) refreshStorageInfo,
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(type, "SendJobReport"),
                        (SupportsPostRun) create(type, "RunIctAfterJobRun"),

                        (SupportsPostRun) lockJob,

                        (SupportsPostRun) create(type, "ApplySaveSlot"),
                        (SupportsPostRun) create(type, "CheckNasLicenseCompliance")
                )
        );
    }
}
