/*
 * Blocks the job run inside waitForTransporterDeployments for the transporters deployed for the
 * job, passing the run's stop flag so the wait can be interrupted. The job is reattached and
 * checked against the supported types first. A normal return from the wait counts as success, and
 * any Throwable is logged and turned into a failed response.
 */
package com.company.product.hypervisors.aws.job.run.action.job;

import com.company.product.hypervisors.aws.job.run.transporter.AwsTransporterSelectionService;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.WaitForTransporterDeploymentsRequest;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Waits for the transporters deployed for the job
 */
@Component(WaitForTransporterDeployment.BEAN_NAME)
@Scope(value = ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
public class WaitForTransporterDeployment extends AbstractJobAction implements SupportsMainRun {

    /**
     * Name this component is registered under; unlike DetectTransporterAvailability it carries no
     * Aws prefix.
     */
    public static final String BEAN_NAME = "WaitForTransporterDeployment";
    
    @Autowired
    protected AwsTransporterSelectionService awsTransporterSelectionService;

    /**
     * Supported job types must be here
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP,
            Job.TYPE.RECOVERY_VMS,
            Job.TYPE.RECOVERY_VMS_FROM_TAPE
    );

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            Job job = gr.reattach(jobRunContext.getJob());
            // The set passed here is narrower than the one in DetectTransporterAvailability:
            // REPLICATION and FLASH_BOOT are not listed.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            assertSupportedRecoveryTapeBackupToVmJob(job);

            // The wait returns nothing and is not inspected; reaching the next line means success,
            // and only a thrown exception gives a failed response.
            awsTransporterSelectionService.waitForTransporterDeployments(new WaitForTransporterDeploymentsRequest()
                    .setJob(job).setStopListener(new DefaultStopListener() {
                        @Override
                        public boolean isStopped() {
                            return jobRunContext.isStopped();
                        }
                    })
            );
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // Same constant weight as the detection action.
        return 2;
    }
}
