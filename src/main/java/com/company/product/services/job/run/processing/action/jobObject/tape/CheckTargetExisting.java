/*
 * Job object action for recovering virtual machines from tape that fails the object if a target
 * already exists for it. It accepts only recovery-from-tape jobs that restore a tape backup into a
 * repository, then reattaches the source object. When a target vid is already recorded, it raises
 * a job alarm naming the object and fails. Every failure, including a caught Throwable, is
 * returned as not retryable.
 */
package com.company.product.services.job.run.processing.action.jobObject.tape;

import com.company.product.hypervisors.vcloud.job.run.action.jobObject.events.EventJoex142;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Checks whether a target already exists on job object level. Runs only for recovery of a tape backup to a repository.
 * If a target was created already, the job object fails.
 *
 */
@Component(CheckTargetExisting.BEAN_NAME)
@Scope("prototype")
public class CheckTargetExisting extends AbstractJobObjectTapeAction implements SupportsMainJoRun {

    private boolean run = false;

    public static final String BEAN_NAME = "CheckTargetExisting";

    /**
     * Only recovery-from-tape jobs pass the type check; the repository-target condition is tested
     * separately in run.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS_FROM_TAPE);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest jobObjectRequest) {
        Job job = jobObjectRequest.getContext().getJob();

        try {
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // A recovery-from-tape job of any other kind throws a JobRunnerException, which the
            // catch below turns into a non-retryable failure.
            if (!job.isRecoveryTapeBackupToRepository()) {
                throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.job.not.supported"));
            }

            SourceObject sourceObject = gr.reattach(jobObjectRequest.getContext().getSourceObject());

            // A non-null target vid means a target was already created for this object. The alarm
            // names the source object, and the failure is not retryable.
            if (sourceObject.getTargetVid() != null) {
                alerter.alarmError(EventConstants.SOURCE.JOB,
                        new EventJoex142(job, sourceObject, sourceObject.getName()));
                return RunJobObjectActionResponse.failed().setCanRetry(false);
            } else {
                return RunJobObjectActionResponse.succeeded();
            }
        } catch (Throwable t) {
            // Any Throwable from the checks or the lookup is logged and mapped to the same
            // non-retryable failure as an existing target.
            alerter.error(t);

            return RunJobObjectActionResponse.failed().setCanRetry(false);
        }
    }
}
