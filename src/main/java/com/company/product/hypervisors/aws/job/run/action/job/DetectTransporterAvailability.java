/*
 * Checks whether transporters are available for a backup, replication, recovery or flash boot job
 * before it goes further. The job is reattached and validated. Then either
 * AwsTransporterSelectionService runs detection at once over the job's source objects, or a
 * deferred-detection marker is recorded instead. In both branches the outcome is stored on the
 * JobRunContext with addActionState, so it is held there for the rest of the run. A stopped run, a
 * run with no available transporter and any thrown error each map to a different
 * RunJobActionResponse.
 */
package com.company.product.hypervisors.aws.job.run.action.job;

import com.company.product.hypervisors.aws.job.run.transporter.AwsTransporterSelectionService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Detects transporters. If there is no transporter then job fails
 */
@Component(DetectTransporterAvailability.BEAN_NAME)
@Scope(value = ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
public class DetectTransporterAvailability extends AbstractJobAction implements SupportsMainRun {
    
    /**
     * Spring bean name of this action; with prototype scope each lookup of this name gets its own
     * instance.
     */
    public static final String BEAN_NAME = "AwsDetectTransporterAvailability";

    @Autowired
    protected AwsTransporterSelectionService awsTransporterSelectionService;

    /**
     * Supported job types must be here
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP,
            Job.TYPE.REPLICATION,
            Job.TYPE.RECOVERY_VMS,
            Job.TYPE.FLASH_BOOT,
            Job.TYPE.RECOVERY_VMS_FROM_TAPE
    );

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        // Every Throwable, including any exception from the two assert calls, is logged and
        // returned as a failed response, so run never throws to its caller.
        try {
            JobRunContext jobRunContext = request.getContext();
            Job job = gr.reattach(jobRunContext.getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            assertSupportedRecoveryTapeBackupToVmJob(job);

            List<? extends SourceObject> sourceObjects = jobService.getSourceObjects(job);

            // Whether detection runs now or is deferred is decided only from the job type and the
            // job options.
            if (jobService.isAutomaticDetectionRequiredOnJobStart(job.getType(), job.getJobOptions())) {
                // automatic detection
                TransporterDetectionResponse detectionResponse = awsTransporterSelectionService.detectTransporters(
                        new DetectTransportersRequest()
                                .setJob(job).setHvType(job.getHvType()).setActivity(activity)
                                .setSourceObjects(sourceObjects).setStopListener(new DefaultStopListener() {
                                    // Passes the run's stop flag to the detection service, so a
                                    // stop request on the job can end detection.
                                    @Override
                                    public boolean isStopped() {
                                        return jobRunContext.isStopped();
                                    }
                                })
                );
                jobRunContext.addActionState(detectionResponse);

                // Checked before availability, so a stopped detection returns a stopped response
                // rather than the no-transporter failure, whatever transporters it found.
                if (detectionResponse.isStopped()) {
                    return RunJobActionResponse.stopped();
                }

                // Missing transporters give a localized failure that is explicitly marked
                // retryable; the failure built in the catch block does not call setCanRetry.
                if (!detectionResponse.hasAvailableTransporters()) {
                    return RunJobActionResponse.failed(
                            Lang.get("aws.services.jobrunner.job.action.transporter"))
                            .setCanRetry(true);
                }
            } else {
                // dynamic detection - to be performed later after deployment
                alerter.l7info(Options.prefixedBy(job), "aws.services.jobrunner.job.action.transporter.deferred.detection");
                // Records a marker in place of a real detection response, so the context holds a
                // detection state in either branch.
                jobRunContext.addActionState(TransporterDetectionResponse.deferredDetection());
            }

            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // Constant weight, independent of the job run context passed in.
        return 2;
    }
}
