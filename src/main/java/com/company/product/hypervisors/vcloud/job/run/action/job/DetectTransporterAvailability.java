/*
 * Checks, at the start of a vCloud backup, VM recovery or flash-boot job run, whether transporters
 * are available for the job's source objects. run collects the source objects including children
 * and skips when every one is a vApp. Otherwise it either asks VcloudTransporterSelectionService
 * to detect transporters now or records a deferred-detection marker. Either way a
 * TransporterDetectionResponse is stored in the JobRunContext, where later actions can read it.
 */
package com.company.product.hypervisors.vcloud.job.run.action.job;

import com.company.product.hypervisors.vcloud.job.run.action.transporter.VcloudTransporterSelectionService;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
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
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(DetectTransporterAvailability.BEAN_NAME)
@Scope("prototype")
public class DetectTransporterAvailability extends AbstractJobAction implements SupportsMainRun {

    public static final String BEAN_NAME = "VcloudDetectTransporterAvailability";

    @Autowired
    protected VcloudTransporterSelectionService vcloudTransporterSelectionService;

    /**
     * Only these three job types are passed to assertSupportedJob; ManageJobTransporterLoad
     * accepts a wider set that also includes replication and backup copy jobs.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE
            = CollectionUtils.set(new Job.TYPE[]{Job.TYPE.BACKUP, Job.TYPE.RECOVERY_VMS, Job.TYPE.FLASH_BOOT});

    @SuppressWarnings("unchecked")
    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            final JobRunContext jobRunContext = request.getContext();
            Job job = gr.reattach(jobRunContext.getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // The same list, children included, feeds both the all-vApp check below and the
            // detection request.
            List<? extends SourceObject> sourceObjects = jobService.getSourceObjectsIncludeChildren(job);

            // nothing to detect when the job contains only vApps
            if (VcloudJobUtils.areAllSourceObjectsVapp(sourceObjects)) {
                return RunJobActionResponse.skipped();
            }

            // Detection runs now only when the job service says the job type and options require
            // it at start; otherwise it is deferred and no transporter is checked here.
            if (jobService.isAutomaticDetectionRequiredOnJobStart(job.getType(), job.getJobOptions())) {
                // The stop listener reads jobRunContext on every isStopped call, so a stop
                // requested while detection is running is visible to the service; the result of
                // the chained setters is cast back to DetectTransportersRequest before it is
                // passed in.
                TransporterDetectionResponse detectionResponse = vcloudTransporterSelectionService.detectTransporters(
                        (DetectTransportersRequest) new DetectTransportersRequest()
                                .setJob(job)
                                .setHvType(job.getHvType())
                                .setActivity(activity)
                                .setSourceObjects(sourceObjects)
                                .setStopListener(new DefaultStopListener() {
                                    @Override
                                    public boolean isStopped() {
                                        return jobRunContext.isStopped();
                                    }
                                }));
                // The response is stored before its stop and availability flags are examined, so
                // the context holds it even when the action then reports stopped or failed.
                jobRunContext.addActionState(detectionResponse);

                if (detectionResponse.isStopped()) {
                    return RunJobActionResponse.stopped();
                }

                // Having no available transporter fails the action with a localized message, and
                // setCanRetry(true) marks the run as retryable rather than as a permanent failure.
                if (!detectionResponse.hasAvailableTransporters()) {
                    // We fail job due to unavailable transport mode. Job can be re-runned.
                    return RunJobActionResponse.failed(Lang.get("vcloud.services.jobrunner.job.action.transporter", new Object[0]))
                            .setCanRetry(true);
                }
            } else {
                alerter.l7info(Options.prefixedBy(new Identifiable[]{job}),
                        "vcloud.services.jobrunner.job.action.transporter.deferred.detection", new Object[0]);
                // The deferredDetection marker stands in for a real detection result, so the
                // context holds a TransporterDetectionResponse in this branch too.
                jobRunContext.addActionState(TransporterDetectionResponse.deferredDetection());
            }
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            // Any Throwable, including one from assertSupportedJob or the detection service, is
            // logged and turned into a failed response instead of propagating.
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    /**
     * Fixed weight of 2, independent of the context; the other actions in this package report 1.
     */
    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 2;
    }
}
