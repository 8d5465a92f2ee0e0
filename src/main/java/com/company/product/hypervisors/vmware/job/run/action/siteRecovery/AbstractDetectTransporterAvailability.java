/*
 * Checks whether VMware transporters are available before a site-recovery action goes on, with
 * subclasses choosing which source objects to check. The run method decides whether detection
 * happens now or is put off. It stores the detection result in the action run context and turns
 * the outcome into a stopped, a retryable failed or a succeeded response. Any Throwable is logged
 * and returned as a failed response rather than thrown on.
 */
package com.company.product.hypervisors.vmware.job.run.action.siteRecovery;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.job.run.action.transporter.VmwareTransporterSelectionService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.AbstractSiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.util.logging.Options;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Action used for transporter detection.
 **/
abstract class AbstractDetectTransporterAvailability extends AbstractSiteRecoveryAction implements SupportsMainSiteRecoveryActionRun {

    @Autowired
    protected VmwareTransporterSelectionService vmwareTransporterSelectionService;

    @Autowired
    protected JobService jobService;

    @Override
    public RunSiteRecoveryActionResponse run(final RunSiteRecoveryActionRequest request) throws Exception {
        try {
            Job job = gr.reattach(request.getJobRunContext().getJob());
            SiteRecoveryAction siteRecoveryAction = gr.reattach(request.getSiteRecoveryActionWithDetails());
            // Detection runs now when the action has no options at all, or when the job service
            // says this job type with these options needs automatic detection at job start; in
            // every other case it is put off.
            if (siteRecoveryAction.getOptions() == null || jobService.isAutomaticDetectionRequiredOnJobStart(job.getType(), siteRecoveryAction.getOptions())) {
                List<? extends SourceObject> sourceObjects = getSourceObjects(request);

                // The request passes the detailed action taken straight from the request, not the
                // reattached copy above.
                DetectTransportersRequest detectRequest = (DetectTransportersRequest) new DetectTransportersRequest()
                        .setJob(job)
                        .setSiteRecoveryAction(request.getSiteRecoveryActionWithDetails())
                        .setHvType(CommonConstants.HvType.VMWARE)
                        .setActivity(request.getActionRunContext().getActivity())
                        .setSourceObjects(sourceObjects)
                        .setStopListener(createStopListener(request));

                TransporterDetectionResponse detectionResponse = vmwareTransporterSelectionService.detectTransporters(detectRequest);
                // The response goes into the action run context before its outcome is checked, so
                // it is stored even when the step stops or fails.
                request.getActionRunContext().addActionState(detectionResponse);
                if (detectionResponse.isStopped()) {
                    return RunSiteRecoveryActionResponse.stopped();
                }
                if (!detectionResponse.hasAvailableTransporters()) {
                    // Having no available transporter is a failure marked as retryable, unlike the
                    // catch-all failure below, which sets no retry flag.
                    return RunSiteRecoveryActionResponse.failed(Lang.get("vmware.services.jobrunner.job.action.transporter")).setCanRetry(true);
                }
            } else {
                alerter.l7info(Options.prefixedBy(job), "vmware.services.jobrunner.job.action.transporter.deferred.detection");
                // A deferred-detection marker is stored instead, so the context holds a detection
                // response in both branches.
                request.getActionRunContext().addActionState(TransporterDetectionResponse.deferredDetection());
            }

            return RunSiteRecoveryActionResponse.succeeded();
        } catch (Throwable t) {
            // Catching Throwable means errors as well as exceptions become a failed response.
            alerter.error(t);
            return RunSiteRecoveryActionResponse.failed(t);
        }
    }

    /**
     * Package-private, so only subclasses in this package can supply the objects that detection
     * works on.
     */
    abstract List<? extends SourceObject> getSourceObjects(RunSiteRecoveryActionRequest request);

}
