/*
 * After a job run, copies edited job options into their current counterparts once every source
 * object has applied the change. It then saves the options, refreshes the job's edited flag and
 * dismisses the job-edited alarm when no edit changes remain. configure must be called first with
 * a List of JOB_CHANGE_TYPE values; until then the set is empty and postRun only saves and
 * refreshes. Savepoint retention and differential tracking are each handled only when present in
 * that set. Failures are logged and returned as a failed response instead of thrown.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.events.JobEditedAlarm;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component(ApplyJobEditChanges.BEAN_NAME)
@Scope("prototype")
public class ApplyJobEditChanges extends AbstractJobAction implements SupportsPostRun {

    public static final String BEAN_NAME = "ApplyJobEditChanges";

    @Autowired
    private JobService jobService;

    /**
     * Empty by default, so an instance that was never configured promotes neither change type;
     * each configure call replaces the set rather than adding to it.
     */
    private Set<JobRunStatistics.JOB_CHANGE_TYPE> supportedChanges = Collections.emptySet();

    @Override
    @SuppressWarnings("unchecked")
    public void configure(Object configuration) {
        // configuration must be a List, or the cast throws ClassCastException.
        registerSupportedChanges((List<JobRunStatistics.JOB_CHANGE_TYPE>) configuration);
    }

    private ApplyJobEditChanges registerSupportedChanges(List<JobRunStatistics.JOB_CHANGE_TYPE> registered) {
        // Copies into a set, so a change type listed twice is handled once.
        supportedChanges = new HashSet<>(registered);
        return this;
    }


    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            JobRunContext context = request.getContext();

            JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
            Job job = jobExecution.getJob();
            JobOptions options = job.getJobOptions();

            // Count of source objects including children; a change counts as fully applied only
            // when exactly this many tasks report it. With 4 sources and a SAVEPOINT_RETENTION
            // count of 3, the current retention values stay as they were.
            int mandatorySuccessLimit = jobService.getSourceObjectsIncludeChildren(job).size();

            JobRunStatistics jobRunStatistics = context.getJobRunStatistics();
            Map<JobRunStatistics.JOB_CHANGE_TYPE, Integer> appliedChanges = jobRunStatistics.getAppliedChanges();

            // preliminary check - make sure that all tasks were successful
            if (supportedChanges.contains(JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION)) {
                int count = appliedChanges.get(JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION);
                if (count == mandatorySuccessLimit) {
                    // Copies every configured retention value into its Current counterpart, so the
                    // current settings match the edited ones.
                    options
                            .setMaxSavepointCountCurrent(options.getMaxSavepointCount())
                            .setKeepDayCountCurrent(options.getKeepDayCount())
                            .setKeepWeekCountCurrent(options.getKeepWeekCount())
                            .setKeepMonthCountCurrent(options.getKeepMonthCount())
                            .setKeepYearCountCurrent(options.getKeepYearCount())
                            .setKeepImmutableCountCurrent(options.getKeepImmutableCount());
                }
            }

            // differential tracking mode
            if (supportedChanges.contains(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING)) {
                int count = appliedChanges.get(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING);
                if (count == mandatorySuccessLimit) {
                    options.setDifferentialTrackingModeCurrent(options.getDifferentialTrackingMode());
                }
            }

            // Saved whether or not any value was copied above.
            gr.save(job.getJobOptions());

            // The returned job replaces the local reference, so hasEditChanges reads the refreshed
            // state.
            job = jobService.updateEditedFlag(job);

            if (!job.hasEditChanges()) {
                // dismiss alarm
                alerter.dismissAlarmsWithName(jobExecution.getJob(), JobEditedAlarm.class);
            }

            return RunJobActionResponse.succeeded();
        }
        catch (Throwable t) {
            // Any failure is logged and turned into a failed response, so the caller gets the
            // outcome without an exception.
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        // Constant weight of 1, whatever the context.
        return 1;
    }

}
