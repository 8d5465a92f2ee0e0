/*
 * Job-run action that, for flash boot and recovery jobs on physical machines, makes sure a
 * transporter is available before the main run goes on. When the job service says automatic
 * detection is needed at job start, it asks the physical transporter selection service to detect
 * transporters for the job's source objects. It stores that response in the run context and maps
 * it to stopped, failed-retriable or succeeded. Otherwise it stores a deferred-detection state and
 * succeeds. Any throwable is logged and turned into a failed response.
 */
package com.company.product.hypervisors.physical.job.run.action.job;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.job.run.action.transporter.PhysicalTransporterSelectionService;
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

/**
 * Prototype scope gives each lookup of this bean name a fresh instance.
 */
@Component(DetectTransporterAvailability.BEAN_NAME)
@Scope("prototype")
public class DetectTransporterAvailability extends AbstractJobAction implements SupportsMainRun {

   public static final String BEAN_NAME = "PhysicalDetectTransporterAvailability";

   @Autowired
   protected PhysicalTransporterSelectionService physicalTransporterSelectionService;

   private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
      Job.TYPE.FLASH_BOOT,
      Job.TYPE.RECOVERY_VMS,
      Job.TYPE.RECOVERY_VMS_FROM_TAPE);

   @Override
   public RunJobActionResponse run(RunJobActionRequest request) {
      try {
         JobRunContext jobRunContext = request.getContext();
         final Job job = gr.reattach(jobRunContext.getJob());
         assertSupportedJob(job, SUPPORTED_JOB_TYPE);

         List<? extends SourceObject> sourceObjects = getSourceObjects(job);

         if (jobService.isAutomaticDetectionRequiredOnJobStart(job.getType(), job.getJobOptions())) {
            TransporterDetectionResponse detectionResponse = physicalTransporterSelectionService.detectTransporters(
               (DetectTransportersRequest) new DetectTransportersRequest()
                  .setJob(job)
                  .setHvType(CommonConstants.HvType.VMWARE)
                  .setActivity(activity)
                  .setSourceObjects(sourceObjects)
                  .setStopListener(new DefaultStopListener() {
                     // Polls the run context on each check, so a stop requested while detection
                     // runs reaches the detection service.
                     @Override
                     public boolean isStopped() {
                        return jobRunContext.isStopped();
                     }
                  })
            );
            // The response is stored before its outcome is inspected, so the context holds it
            // whether the action stops, fails or succeeds.
            jobRunContext.addActionState(detectionResponse);

            // A stop wins over any transporter result; a detection that finds no transporter and
            // was not stopped fails but may be retried.
            if (detectionResponse.isStopped()) {
               return RunJobActionResponse.stopped();
            }
            else if (detectionResponse.hasAvailableTransporters()) {
               // good
            }
            else {
               return RunJobActionResponse
                  .failed(Lang.get("physical.services.jobrunner.job.action.transporter"))
                  .setCanRetry(true);
            }
         }
         else {
            // Detection is left for later: the action logs that, stores a deferred marker in the
            // context and succeeds.
            alerter.l7info(
               Options.prefixedBy(job),
               "physical.services.jobrunner.job.action.transporter.deferred.detection");
            jobRunContext.addActionState(TransporterDetectionResponse.deferredDetection());
         }
      }
      catch (Throwable t) {
         // Catching Throwable means errors as well as exceptions end as a failed response instead
         // of propagating.
         alerter.error(t);
         return RunJobActionResponse.failed(t);
      }

      return RunJobActionResponse.succeeded();
   }

   @Override
   public int getRunWeight(JobRunContext jobRunContext) {
      // Fixed weight for this action, independent of the run context.
      return 2;
   }

   private List<? extends SourceObject> getSourceObjects(Job job) {
      // Source objects come from the same job service that decides whether automatic detection is
      // needed.
      return jobService.getSourceObjects(job);
   }
}
