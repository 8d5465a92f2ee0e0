/*
 * Creates, updates, lists and removes the per-item execution records attached to a site recovery
 * action execution. Most methods wrap failures in SiteRecoveryActionItemExecutionServiceException.
 * The removal by action and source and its lookup wrap failures in
 * JobExecutionStepServiceException instead, update does not wrap them at all, and
 * updateUnfinishedState only logs. SiteRecoveryActionExecutionService uses the listing and the
 * removal by action execution for its own removal and close-out.
 */
package com.company.product.services.job.siteRecoveryActionExecution;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.executionStep.JobExecutionStepServiceException;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.siteRecoveryActionExecution.call.ReportSiteRecoveryActionItemExecutionRequest;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SiteRecoveryActionItemExecutionService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    /**
     * Follows the same partial-update rules as the action-level report: null request fields are
     * skipped, a terminal state stamps finished with the current time, and an execution that
     * cannot be reattached is ignored.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void report(ReportSiteRecoveryActionItemExecutionRequest request) throws SiteRecoveryActionItemExecutionServiceException {
        try {
            SiteRecoveryActionItemExecution execution = gr.reattach(request.getSiteRecoveryActionItemExecution());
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
                if (request.getState().isTerminal()) {
                    execution.setFinished(DatetimeUtils.getCurrentDatetime());
                }
            }
            gr.save(execution);
        } catch (Throwable t) {
            throw new SiteRecoveryActionItemExecutionServiceException(t);
        }
    }

    public List<SiteRecoveryActionItemExecution> getBySiteRecoveryActionExecution(SiteRecoveryActionExecution siteRecoveryActionExecution) throws SiteRecoveryActionItemExecutionServiceException {
        try {
            // Passes null where the action-level listing passes a descending id restriction.
            return gr.getMultipleByAttribute(SiteRecoveryActionItemExecution.class, null, "siteRecoveryActionExecution", siteRecoveryActionExecution);
        } catch (Throwable t) {
            throw new SiteRecoveryActionItemExecutionServiceException(t);
        }
    }

    public void removeBySiteRecoveryActionExecution(SiteRecoveryActionExecution siteRecoveryActionExecution) throws SiteRecoveryActionItemExecutionServiceException {
        try {
            // Deletes every item record linked to the action execution;
            // SiteRecoveryActionExecutionService calls this before deleting the action execution
            // itself.
            gr.removeByAttribute(SiteRecoveryActionItemExecution.class, null, "siteRecoveryActionExecution", siteRecoveryActionExecution);
        } catch (Throwable t) {
            throw new SiteRecoveryActionItemExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void removeBySiteRecoveryActionAndSource(SiteRecoveryAction action,
                                                    String sourceVid) throws JobExecutionStepServiceException {
        try {
            // Looks up action executions by the action's uuid alone, so executions from every job
            // execution that ran this action are included.
            List<SiteRecoveryActionExecution> actionExecutions = getSiteRecoveryActionExecution(action);

            for (SiteRecoveryActionExecution actionExecution : actionExecutions) {
                // Only the items of that action execution whose itemVid equals sourceVid are
                // removed; all other items stay.
                gr.removeByAttribute(SiteRecoveryActionItemExecution.class, null, "siteRecoveryActionExecution", actionExecution, "itemVid", sourceVid);
            }
        } catch (Throwable t) {
            // Failures surface as JobExecutionStepServiceException, so callers must catch that
            // type rather than this service's own.
            throw new JobExecutionStepServiceException(t);
        }
    }

    public List<SiteRecoveryActionExecution> getSiteRecoveryActionExecution(SiteRecoveryAction action) throws JobExecutionStepServiceException {
        try {
            return gr.getMultipleByAttribute(SiteRecoveryActionExecution.class, null, "actionUuid", action.getUuid());
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public SiteRecoveryActionItemExecution create(
            SiteRecoveryActionExecution siteRecoveryActionExecution,
            String itemVid,
            String itemName,
            int position,
            SiteRecoveryActionItemExecution.STATE state) throws SiteRecoveryActionItemExecutionServiceException {
        try {
            SiteRecoveryActionItemExecution execution = new SiteRecoveryActionItemExecution().
                    setSiteRecoveryActionExecution(siteRecoveryActionExecution).
                    setPosition(siteRecoveryActionExecution.getActionPosition()).
                    setItemVid(itemVid).
                    setItemName(itemName).
                    setProgress(0).
                    setPosition(position).setState(state);
            // As with action executions, a SKIPPED item gets no start time and any other initial
            // state is stamped with the current time.
            if (state != SiteRecoveryActionItemExecution.STATE.SKIPPED) {
                execution.setStarted(DatetimeUtils.getCurrentDatetime());
            }
            return gr.save(execution);
        } catch (Throwable t) {
            throw new SiteRecoveryActionItemExecutionServiceException(t);
        }
    }

    /**
     * Saves the item as passed. It has no error wrapping and no transactional annotation of its
     * own, so failures from the resolver reach the caller unchanged.
     */
    public SiteRecoveryActionItemExecution update(SiteRecoveryActionItemExecution siteRecoveryActionItemExecution) {
        return gr.save(siteRecoveryActionItemExecution);
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateUnfinishedState(SiteRecoveryActionExecution siteRecoveryActionExecution,
                                      SiteRecoveryActionItemExecution.STATE finalSate) {
        try {
            List<SiteRecoveryActionItemExecution> executions = getBySiteRecoveryActionExecution(siteRecoveryActionExecution);
            // No items means nothing to save. The second check below also skips the save when
            // every item was already terminal.
            if (executions.isEmpty()) {
                return;
            }
            List<SiteRecoveryActionItemExecution> updatedExecutions = new ArrayList<>();
            for (SiteRecoveryActionItemExecution execution : executions) {
                if (execution.getState().isTerminal()) {
                    continue;
                }
                execution.setState(finalSate);
                execution.setFinished(DatetimeUtils.getCurrentDatetime());

                updatedExecutions.add(execution);
            }
            if (updatedExecutions.isEmpty()) {
                return;
            }
            // All changed items are saved in one call.
            gr.save(updatedExecutions);
        } catch (Throwable t) {
            // Errors are logged, not rethrown, so callers are not told that the update failed.
            alerter.error(t);
        }
    }
}
