/*
 * Checks whether Nutanix transporters are available for a job before that job's main run
 * continues. It reattaches the job, rejects job types it does not support, then takes one of two
 * paths. In the first, it asks the Nutanix transporter selection service to detect transporters
 * now. In the second, it logs that detection is deferred and records a deferred result instead. On
 * both paths a TransporterDetectionResponse is stored in the run context as action state, keyed by
 * its type, so other actions can look it up. A user stop becomes a stopped result, no available
 * transporter becomes a retryable failure, and anything thrown is logged and reported as failed.
 */
package com.company.product.hypervisors.nutanix.job.run.action.job;

import com.company.product.hypervisors.nutanix.job.run.action.transporter.NutanixTransporterSelectionService;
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
import org.springframework.stereotype.Component;

@Component(DetectTransporterAvailability.BEAN_NAME)
public class DetectTransporterAvailability
    extends AbstractJobAction
    implements SupportsMainRun
{

    public static final String BEAN_NAME = "NutanixDetectTransporterAvailability";

    @Autowired
    protected NutanixTransporterSelectionService nutanixTransporterSelectionService;

    /**
     * Job types passed to assertSupportedJob; unlike the per-object transporter locking action,
     * this set also includes RECOVERY_VMS_FROM_TAPE.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
        Job.TYPE.BACKUP,
        Job.TYPE.REPLICATION,
        Job.TYPE.RECOVERY_VMS,
        Job.TYPE.RECOVERY_VMS_FROM_TAPE
    );

    @Override
    public RunJobActionResponse run(RunJobActionRequest request)
    {
        try
        {
            JobRunContext jobRunContext = request.getContext();

            // The job held by the context goes through gr.reattach, and the returned instance is
            // the one used for every later read in this method.
            Job job = gr.reattach(jobRunContext.getJob());

            // Both assertions sit inside the try, so if either throws, the catch below logs it and
            // turns it into a failed response.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            assertSupportedRecoveryTapeBackupToVmJob(job);

            List<? extends SourceObject> sourceObjects = jobService.getSourceObjects(job);

            // When detection is not required at job start, the else branch only logs and records a
            // deferred marker, and no detection call is made here.
            if (jobService.isAutomaticDetectionRequiredOnJobStart(job.getType(), job.getJobOptions()))
            {
                TransporterDetectionResponse detectionResponse = nutanixTransporterSelectionService.detectTransporters(
                    new DetectTransportersRequest()
                        .setJob(job)
                        .setHvType(job.getHvType())
                        .setActivity(activity)
                        .setSourceObjects(sourceObjects)
                        .setStopListener(new DefaultStopListener()
                        {
                            // Ties the detection's stop listener to the job run, reporting stopped
                            // whenever the run context does.
                            @Override
                            public boolean isStopped()
                            {
                                return jobRunContext.isStopped();
                            }
                        })
                );

                // save information about transporter detection response
                jobRunContext.addActionState(detectionResponse);

                // A stopped detection ends the action as stopped rather than failed, and its
                // response has already been stored above.
                if (detectionResponse.isStopped())
                {
                    return RunJobActionResponse.stopped();
                }

                // Without any available transporter the action fails, and the failure is flagged
                // as retryable.
                if (!detectionResponse.hasAvailableTransporters())
                {
                    // return failure with Retry option
                    return RunJobActionResponse
                        .failed(Lang.get("nutanix.services.jobrunner.job.action.transporter"))
                        .setCanRetry(true);
                }
            }
            else
            {
                alerter.l7info(Options.prefixedBy(job), "nutanix.services.jobrunner.job.action.transporter.deferred.detection");
                // A deferred marker is stored so that every succeeded return leaves a detection
                // response in the context, just as the detection path does.
                jobRunContext.addActionState(TransporterDetectionResponse.deferredDetection());
            }

            return RunJobActionResponse.succeeded();
        }
        catch (Throwable t)
        {
            // Catching Throwable means errors as well as exceptions, from the assertions or from
            // the service, are logged and become a failed response.
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    /**
     * Returns a constant 2 whatever the context holds.
     */
    @Override
    public int getRunWeight(JobRunContext jobRunContext)
    {
        return 2;
    }

}
