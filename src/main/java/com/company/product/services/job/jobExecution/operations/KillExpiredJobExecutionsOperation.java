/*
 * Runs one cleanup pass: reads the ids of old executions in one read transaction, then deletes
 * each in its own write transaction, removing the dependent step records and site recovery action
 * executions before the execution itself. Failures are reported through the jobs alerter and never
 * thrown, and one summary message and one removal event go out only when something was deleted.
 */
package com.company.product.services.job.jobExecution.operations;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.jobExecution.JobExecutionDao;
import com.company.product.services.job.jobExecution.events.JobExecutionsRemovedEvent;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Removes the job executions that were added more days ago than the history keeps, with their
 * steps and site recovery action executions. Executions that have not ended stay.
 */
@Component
public class KillExpiredJobExecutionsOperation {

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private JobExecutionDao jobExecutionDao;
    @Autowired
    private JobExecutionStepService jobExecutionStepService;
    @Autowired
    private SiteRecoveryActionExecutionService siteRecoveryActionExecutionService;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    public void run() {
        try {
            // Number of days from the settings; with 30, executions older than now minus 30 days
            // become candidates.
            final int days = settingsService.getIntegerValue("system.job.executions.store.days");
            final DateTime olderThan = DatetimeUtils.getCurrentDatetime().minusDays(days);
            final List<Long> candidates = new ArrayList<>();
            // Only ids are collected here, so no entity from this read transaction is carried into
            // the writes below.
            gr.read(() -> candidates.addAll(jobExecutionDao.getOlderThan(olderThan)));

            final List<Long> removed = new ArrayList<>();
            for (Long id : candidates) {
                // A failure on one id is logged and the loop goes on with the next, leaving
                // earlier removals committed.
                try {
                    gr.write(() -> {
                        JobExecution je = gr.get(JobExecution.class, id);
                        // Re-read inside the write transaction: an execution removed in the
                        // meantime or not in a terminal state is skipped.
                        if (je == null || !JobExecution.STATE.isTerminal(je.getState())) {
                            return;
                        }
                        // Dependents are removed first, before the execution row they refer to.
                        jobExecutionStepService.removeByJobExecution(je);
                        siteRecoveryActionExecutionService.removeByJobExecution(je);
                        gr.remove(je);
                        removed.add(id);
                    });
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            if (!removed.isEmpty()) {
                alerter.l7info("services.job.execution.expired.removed", removed.size(), days);
                alerter.eventInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobExecutionsRemovedEvent(removed));
            }
        } catch (Throwable t) {
            // Catches failures in reading the setting or the candidates; the pass then ends
            // without throwing.
            alerter.error(t);
        }
    }
}
