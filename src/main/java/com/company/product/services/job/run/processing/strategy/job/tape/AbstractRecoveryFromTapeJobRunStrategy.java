/*
 * Builds the ordered action lists for recovering backups from tape. getJobActions picks the
 * repository-target or VM-target branch from the job and throws for anything else. The repository
 * branch creates its main-run and post-run sequences from named beans through create, and reuses
 * several action instances in both phases. It then puts the post-run actions contributed by every
 * located integration at the front. The VM-target sequence is left to subclasses.
 */
package com.company.product.services.job.run.processing.strategy.job.tape;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.job.run.processing.strategy.job.integration.JobRunStrategyIntegration;
import com.company.product.utils.CollectionUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractRecoveryFromTapeJobRunStrategy extends AbstractJobRunStrategy {

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    @Override
    public GetJobActionsResponse getJobActions(final JobRunContext context) {

        // The repository check runs first, so a job for which both predicates were true would take
        // the repository branch.
        if (context.getJob().isRecoveryTapeBackupToRepository()) {
            return getRecoveryFromTapeToRepoJobActions();
        } else if (context.getJob().isRecoveryTapeBackupToVm()) {
            return getRecoveryFromTapeToVmJobActions();
        } else {
            // Any other job throws FeatureNotSupportedException naming the job type and target
            // storage type, so no actions are returned.
            throw new FeatureNotSupportedException(MessageFormat.format("unsupported job type: {0}, target storage type: {1}",
                    context.getJob().getType(), context.getJob().getTargetStorageType()));
        }
    }

    protected GetJobActionsResponse getRecoveryFromTapeToRepoJobActions() {

        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_REPO;

        // lockJob, refreshStorageInfo, declareJobState and runLocalExecutable are each created
        // once and placed in both lists, so the same object serves in the main run and in the
        // post-run phase.
        final JobAction lockJob = create(type, "LockJob");
        final JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        final JobAction declareJobState = create(type, "DeclareJobState");

        final JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        final JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");
        // The action is given a collection, built by CollectionUtils.arl, that holds only the
        // SAVEPOINT_RETENTION change type.
        applyJobEditChanges.configure(CollectionUtils.arl(JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));

        // Fetches every registered JobRunStrategyIntegration. Their post-run bean names become
        // actions with the same activity type as the built-in steps.
        final IntegrationHolder<JobRunStrategyIntegration> integrations = integrationLocatorService.getIntegrations(JobRunStrategyIntegration.class);
        final List additionalPostRunActionList = collectAdditionalPostRunActions(integrations.getIntegrations(), type);

        // The main list starts with lockJob and ends with RunExecutionSteps. The post list starts
        // with applyJobEditChanges and ends with ApplySaveSlot. Each element is cast, so a bean
        // that lacks the interface throws ClassCastException while the response is being built.
        final GetJobActionsResponse response = new GetJobActionsResponse(
                CollectionUtils.arl((SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) create(type, "CreateTapeCartridgeExecutionOrder"),
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(type, "RunExecutionSteps")
                ),
                CollectionUtils.arlm((SupportsPostRun) applyJobEditChanges,
                        (SupportsPostRun) create(type, "EjectTapeCartridge"),
                        (SupportsPostRun) create(type, "UnlockTapeResources"),
                        (SupportsPostRun) runLocalExecutable,
                        (SupportsPostRun) refreshStorageInfo,
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(type, "SendJobReport"),
                        (SupportsPostRun) lockJob,
                        (SupportsPostRun) create(type, "ApplySaveSlot")
                ));
        // Inserting at index 0 puts integration actions before applyJobEditChanges. For example,
        // one integration returning names A and B gives A, B, applyJobEditChanges,
        // EjectTapeCartridge and so on. With no contributions the list is unchanged.
        response.getPostRunActions().addAll(0, additionalPostRunActionList);

        return response;
    }

    /**
     * Called only for jobs where isRecoveryTapeBackupToRepository is false and
     * isRecoveryTapeBackupToVm is true.
     */
    public abstract GetJobActionsResponse getRecoveryFromTapeToVmJobActions();

    /**
     * Walks the integrations in the order the holder yields them, and each integration's names in
     * order. It calls create once per name, so a name listed twice is looked up twice. It returns
     * an empty list when there are no integrations or none lists a name.
     */
    private List collectAdditionalPostRunActions(final Collection<JobRunStrategyIntegration> integrations, final EventConstants.ACTIVITY type) {
        final List<SupportsPostRun> additionalPostRunActionList = new ArrayList<>();
        for (JobRunStrategyIntegration integration : integrations) {
            final List<String> postRunActionNames = integration.getPostRunActionNames();
            for (String beanName : postRunActionNames) {
                additionalPostRunActionList.add((SupportsPostRun) create(type, beanName));
            }
        }
        return additionalPostRunActionList;
    }
}
