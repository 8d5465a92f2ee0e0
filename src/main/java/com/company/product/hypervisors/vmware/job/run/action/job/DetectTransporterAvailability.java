/*
 * Checks that the job is one of the supported types, then either runs transporter detection for
 * its source objects now or records that detection is deferred. When detection runs, the request
 * carries the job, its hypervisor type, the current activity, the source objects and a stop
 * listener tied to the run context, and the VMware transporter selection service handles it. The
 * detection response, or a deferred-detection placeholder, is stored as action state on the run
 * context for later actions. The result is stopped, failed and retryable when no transporter is
 * available, or succeeded, and any throwable becomes a failed response.
 */
package com.company.product.hypervisors.vmware.job.run.action.job;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.job.run.action.transporter.VmwareTransporterSelectionService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.company.product.services.job.management.core.model.Job.TYPE.BACKUP;
import static com.company.product.services.job.management.core.model.Job.TYPE.FLASH_BOOT;
import static com.company.product.services.job.management.core.model.Job.TYPE.RECOVERY_VMS;
import static com.company.product.services.job.management.core.model.Job.TYPE.RECOVERY_VMS_FROM_TAPE;
import static com.company.product.services.job.management.core.model.Job.TYPE.REPLICATION;
import static com.company.product.services.job.management.core.model.Job.TYPE.REPLICA_FAILBACK;
import static com.company.product.services.util.logging.Options.prefixedBy;
import static com.company.product.utils.CollectionUtils.set;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * Detects transporter availability for the current job run and all its source objects.
 */
@Component(DetectTransporterAvailability.BEAN_NAME)
@Scope(SCOPE_PROTOTYPE)
public class DetectTransporterAvailability extends AbstractJobAction implements SupportsMainRun {
    public static final String BEAN_NAME = "VmwareDetectTransporterAvailability";
    @Autowired
    protected VmwareTransporterSelectionService vmwareTransporterSelectionService;
    /**
     * Six job types pass the support check; any other type is rejected by assertSupportedJob
     * before source objects are read.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = set(
            BACKUP, REPLICATION, RECOVERY_VMS, FLASH_BOOT, REPLICA_FAILBACK, RECOVERY_VMS_FROM_TAPE
    );

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            Job job = jobRunContext.getJob();
            // The job returned by gr.reattach replaces the context's copy, and every later call in
            // this run uses it.
            job = gr.reattach(job);
            // If either assertion throws, the catch below reports it and turns it into a failed
            // response instead of letting it escape.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            assertSupportedRecoveryTapeBackupToVmJob(job);

            List<? extends SourceObject> sourceObjects = getSourceObjects(job);
            // The job service decides from the job type and options whether detection runs now;
            // otherwise only the deferred marker is recorded and the action still succeeds.
            if (jobService.isAutomaticDetectionRequiredOnJobStart(job.getType(), job.getJobOptions())) {
                TransporterDetectionResponse response = vmwareTransporterSelectionService.detectTransporters(
                        (DetectTransportersRequest) new DetectTransportersRequest()
                                .setJob(job)
                                .setHvType(job.getHvType())
                                .setActivity(activity)
                                .setSourceObjects(sourceObjects)
                                .setStopListener(new DefaultStopListener() {
                                    // Reads the run context's stop flag each time it is asked
                                    // rather than capturing it once, so a stop requested while
                                    // detection runs is reported to the service.
                                    @Override
                                    public boolean isStopped() {
                                        return jobRunContext.isStopped();
                                    }
                                })
                );
                // Stored before the outcome checks, so the response is in the context whichever of
                // the three results is returned.
                jobRunContext.addActionState(response);
                // The stop check comes first, so a stopped detection is reported as stopped even
                // when no transporter was found.
                if (response.isStopped()) {
                    return RunJobActionResponse.stopped();
                }
                if (!response.hasAvailableTransporters()) {
                    // Marked retryable, so missing transporters lead to a failure the job runner
                    // may retry rather than a final one.
                    return RunJobActionResponse.failed(Lang.get("vmware.services.jobrunner.job.action.transporter"))
                            .setCanRetry(true);
                }
            } else {
                alerter.l7info(prefixedBy(job), "vmware.services.jobrunner.job.action.transporter.deferred.detection");
                // The placeholder response takes the place of a real detection result in the
                // action state.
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
        // Relative weight of this action in the main run.
        return 2;
    }

    /**
     * For a replica failback to the original location, each source object's target LU VID is
     * overwritten in place with the original VM's LU VID; for all other jobs the list from the job
     * service is returned unchanged.
     */
    private List<? extends SourceObject> getSourceObjects(Job job) {
        List<? extends SourceObject> sourceObjects = jobService.getSourceObjects(job);
        if (job.getType() == Job.TYPE.REPLICA_FAILBACK
                && job.getJobOptions().getTargetLocationType() == JobOptions.TARGET_LOCATION_TYPE.ORIGINAL_LOCATION) {
            for (SourceObject sourceObject : sourceObjects) {
                sourceObject.setTargetLuVid(getFailbackOriginalLuVid(sourceObject));
            }
            return sourceObjects;
        } else {
            return sourceObjects;
        }
    }

    /**
     * @param sourceObject Source object with Replica VM as source
     * @return Original VM live location LU VID, or the current target LU VID if it is unknown
     */
    private String getFailbackOriginalLuVid(final SourceObject sourceObject) {
        // Reads the replica VM by its source VID inside gr.readAndReturn; when the VM is not
        // found, has no original info, or the read throws, the current target LU VID is kept, so
        // the value written back is never replaced by nothing.
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    VirtualMachine replicaVm = InventoryUtils.get(gr, sourceObject.getSourceVid());
                    if (replicaVm == null || replicaVm.getOriginalInfo() == null) {
                        return (T) sourceObject.getTargetLuVid();
                    } else {
                        return (T) replicaVm.getOriginalInfo().getLuVid();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return sourceObject.getTargetLuVid();
        }
    }

}
