/*
 * After the run, reloads the job and sends the run report, using the JVM default time zone, to the
 * job's recipient list. This happens only if the job's options exist, have sending reports set to
 * true and name a non-blank recipient list; otherwise the step is skipped. Any throwable is logged
 * and fails the step.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.reporting.core.ReportingService;

import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Mails the report of the run to the recipients of the job, when its options ask for it.
 */
@Component(SendJobReport.BEAN_NAME)
@Scope("prototype")
public class SendJobReport extends AbstractJobAction implements SupportsPostRun {

    public static final String BEAN_NAME = "SendJobReport";

    @Autowired
    private ReportingService reportingService;

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        final JobRunContext context = request.getContext();
        try {
            // The job is loaded by id instead of taken from the context, so the options as
            // currently stored decide.
            final Job job = gr.get(Job.class, context.getJob().getId());
            final JobOptions options = job.getJobOptions();
            // A null sendReports flag counts as off, and a recipient list of only spaces counts as
            // empty. A non-blank list is passed on untrimmed.
            if (options == null || !Boolean.TRUE.equals(options.getSendReports())
                    || options.getRecipientList() == null || options.getRecipientList().trim().isEmpty()) {
                return RunJobActionResponse.skipped(Lang.get("services.jobrunner.job.action.report.not.requested"));
            }
            reportingService.createAndSendJobRunReport(job, options.getRecipientList(), DateTimeZone.getDefault());
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
