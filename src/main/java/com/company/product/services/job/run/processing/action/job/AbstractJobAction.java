/*
 * Base for JobAction implementations: it holds the injected resolver, the job and dump alerters
 * and the job service, and it keeps the activity type that the caller sets. It supplies a stop and
 * a configure that do nothing and a post that only logs. Subclasses override what they need and
 * call the two assert helpers to reject jobs they cannot handle, each by throwing
 * JobRunnerException with a localized message.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.Collection;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Common class for {@link JobAction}
 *
 */
public abstract class AbstractJobAction implements JobAction {

    @Autowired
    protected GenericResolver gr;
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;
    @Autowired
    @Qualifier("AlerterDump")
    protected Alerter alerterDump;

    @Autowired
    protected JobService jobService;

    /**
     * Null until setActivityType is called; getActivityType returns whatever was stored last.
     */
    protected EventConstants.ACTIVITY activity;

    @Override
    public void setActivityType(EventConstants.ACTIVITY activity) {
        this.activity = activity;
    }

    @Override
    public EventConstants.ACTIVITY getActivityType() {
        return this.activity;
    }

    @Override
    public void stop(JobRunTask.STOP_TYPE stopType, Collection<String> sourceVids) {
        // Do nothing
    }

    @Override
    public void post(JobRunContext context, CommonConstants.JOB_MESSAGE message) {
        // Logs the message with the job as prefix and the concrete subclass name, so the log shows
        // which action received it; nothing else is done with the message.
        alerter.l7info(Options.prefixedBy(context.getJob()), "services.jobrunner.job.action.message.received", message, getClass().getSimpleName());
    }

    @Override
    public void configure(Object configuration) {
//does nothing
    }

    /**
     * Throws unless the job's type is in the given set; an empty set rejects every job.
     */
    protected void assertSupportedJob(Job job, Set<Job.TYPE> supportedJobType) throws JobRunnerException {
        if (!supportedJobType.contains(job.getType()))
            throw new JobRunnerException(Lang.get("services.jobrunner.job.action.not.supported"));
    }

    /**
     * Rejects recovery tape backup jobs unless they are also marked to-VM; jobs that are not
     * recovery tape backups always pass.
     */
    protected void assertSupportedRecoveryTapeBackupToVmJob(Job job) throws JobRunnerException {
        if (job.isRecoveryTapeBackup() && !job.isRecoveryTapeBackupToVm())
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.job.not.supported"));
    }
}
