/*
 * Post-run job action that checks license compliance for the job that just ran. It is a prototype
 * bean, so each request for it yields a new instance. postRun passes the job id to the licensing
 * service. It reports success when the check returns normally. On any error it logs the error,
 * raises an alarm for the job, and reports the step as skipped with the error's description, not
 * as failed.
 */
package com.company.product.hypervisors.nas.job.run.strategy.job;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.JobObjectService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.events.JobSaveSlotFailedAlarm;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The bean name constant has the same text as the name BackupJobRunStrategy passes to create for
 * its last post-run action.
 */
@Component(CheckNasLicenseCompliance.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class CheckNasLicenseCompliance extends AbstractJobAction implements SupportsPostRun {
    public static final String BEAN_NAME = "CheckNasLicenseCompliance";

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected JobService jobService;

    @Autowired
    protected JobObjectService jobObjectService;

    @Autowired
    private LicensingService licensingService;

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        JobRunContext context = request.getContext();
        try {
            // Only the job id is passed; the run context's other data takes no part in the check.
            licensingService.checkJobLicenseCompliance(context.getJob().getId());

            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // The alarm is raised under the JOB event source and is built from the context's job.
            alerter.alarmError(EventConstants.SOURCE.JOB, new JobSaveSlotFailedAlarm(context.getJob()));
            // The error description becomes the skip reason, so the post-run result carries it
            // without a failure status.
            return RunJobActionResponse.skipped(Utils.getDescription(t));
        }
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        // The weight is always 1, whatever the context.
        return 1;
    }
}
