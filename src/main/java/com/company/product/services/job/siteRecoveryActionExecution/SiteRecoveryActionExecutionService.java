/*
 * Persists, updates and removes the execution records of site recovery actions that belong to a
 * job execution. Work goes through the GenericResolver, and most methods wrap any Throwable in
 * SiteRecoveryActionExecutionServiceException. The stopped-or-failed update is the exception: it
 * only logs errors. Removal and that update also go through SiteRecoveryActionItemExecutionService
 * for the items of each action execution, so action and item records change together in one call.
 */
package com.company.product.services.job.siteRecoveryActionExecution;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.siteRecoveryActionExecution.call.ReportSiteRecoveryActionExecutionRequest;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SiteRecoveryActionExecutionService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private SiteRecoveryActionItemExecutionService siteRecoveryActionItemExecutionService;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    /**
     * Applies a partial report: null fields in the request leave the stored values alone. The
     * wrapped exception is a Throwable and rollbackFor covers Throwable, so any failure rolls the
     * transaction back.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void report(ReportSiteRecoveryActionExecutionRequest request) throws SiteRecoveryActionExecutionServiceException {
        try {
            SiteRecoveryActionExecution execution = gr.reattach(request.getSiteRecoveryActionExecution());
            // If the record cannot be reattached, the report is dropped and the caller gets no
            // error.
            if (execution == null) {
                return;
            }
            if (request.getProgress() != null) {
                execution.setProgress(request.getProgress());
            }
            if (request.getStarted() != null) {
                execution.setStarted(request.getStarted());
            }
            if (request.getState() != null) {
                execution.setState(request.getState());
                // Finished is stamped with the current time only when the reported state is
                // terminal. A report with progress 50 and a non-terminal state updates progress
                // and state but leaves finished untouched.
                if (request.getState().isTerminal()) {
                    execution.setFinished(DatetimeUtils.getCurrentDatetime());
                }
            }
            gr.save(execution);
        } catch (Throwable t) {
            throw new SiteRecoveryActionExecutionServiceException(t);
        }
    }

    public List<SiteRecoveryActionExecution> getByJobExecution(JobExecution jobExecution) throws SiteRecoveryActionExecutionServiceException {
        try {
            // Lists every execution linked to the job execution, using a descending id
            // restriction.
            return gr.getMultipleByAttribute(SiteRecoveryActionExecution.class, Restriction.desc("id"), "jobExecution", jobExecution);
        } catch (Throwable t) {
            throw new SiteRecoveryActionExecutionServiceException(t);
        }
    }

    public SiteRecoveryActionExecution getLastExecution(JobExecution jobExecution) throws SiteRecoveryActionExecutionServiceException {
        try {
            // Uses the same descending id restriction as getByJobExecution but asks for a single
            // row, so the result is the row that sorts first under that restriction.
            return gr.getSingleByAttribute(SiteRecoveryActionExecution.class, Restriction.desc("id"), "jobExecution", jobExecution);
        } catch (Throwable t) {
            throw new SiteRecoveryActionExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void removeByJobExecution(JobExecution jobExecution) throws SiteRecoveryActionExecutionServiceException {
        try {
            List<SiteRecoveryActionExecution> executions = getByJobExecution(jobExecution);
            // The item records of each action execution are removed before the action executions
            // themselves, inside the same transaction.
            for (SiteRecoveryActionExecution execution : executions) {
                siteRecoveryActionItemExecutionService.removeBySiteRecoveryActionExecution(execution);
            }
            gr.remove(executions);
        } catch (Throwable t) {
            throw new SiteRecoveryActionExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public SiteRecoveryActionExecution create(JobExecution jobExecution, SiteRecoveryAction siteRecoveryAction, SiteRecoveryActionExecution.STATE state) throws SiteRecoveryActionExecutionServiceException {
        try {
            SiteRecoveryActionExecution execution = new SiteRecoveryActionExecution().
                    setJobExecution(jobExecution).
                    setActionUuid(siteRecoveryAction.getUuid()).
                    setActionType(siteRecoveryAction.getType()).
                    setActionPosition(siteRecoveryAction.getPosition()).
                    setProgress(0).
                    setState(state);
            // A SKIPPED execution gets no start time, while every other initial state is stamped
            // with the current time; progress starts at 0 in both cases.
            if (state != SiteRecoveryActionExecution.STATE.SKIPPED) {
                execution.setStarted(DatetimeUtils.getCurrentDatetime());
            }
            return gr.save(execution);
        } catch (Throwable t) {
            throw new SiteRecoveryActionExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateActionExecutionStateOnJobExecutionStoppedOrFailed(JobExecution jobExecution, SiteRecoveryActionItemExecution.STATE state) {
        try {
            List<SiteRecoveryActionExecution> actionExecutions = getByJobExecution(jobExecution);
            // The job execution's finish time is the fallback finish time for both actions and
            // items; any finish time already set is kept.
            DateTime finished = jobExecution.getFinished();
            for (SiteRecoveryActionExecution actionExecution : actionExecutions) {
                if (SiteRecoveryActionExecution.STATE.isTerminal(actionExecution.getState())) {
                    continue;
                }
                actionExecution.setState(SiteRecoveryActionExecution.STATE.FAILED);
                if (actionExecution.getFinished() == null) {
                    actionExecution.setFinished(finished);
                }
                gr.save(actionExecution);

                List<SiteRecoveryActionItemExecution> actionItemExecutions = siteRecoveryActionItemExecutionService.getBySiteRecoveryActionExecution(actionExecution);
                for (SiteRecoveryActionItemExecution actionItemExecution : actionItemExecutions) {
                    if (SiteRecoveryActionItemExecution.STATE.isTerminal(actionItemExecution.getState())) {
                        continue;
                    }
                    actionItemExecution.setState(state);
                    if (actionItemExecution.getFinished() == null) {
                        actionItemExecution.setFinished(finished);
                    }
                    gr.save(actionItemExecution);
                }
            }
        } catch (Throwable t) {
            // Errors are logged through the alerter and not rethrown, so a failure part-way does
            // not reach the caller.
            alerter.error(t);
        }
    }

}
