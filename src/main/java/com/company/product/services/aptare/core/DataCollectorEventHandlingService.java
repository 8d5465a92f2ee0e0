/*
 * Passes itself to the alerter once, at master-tenant startup, so that its annotated method
 * receives JobExecutionStepUpdatedEvent. For each update, inside the block given to gr.write, the
 * handler loads the step and skips it if it has not started. It then finds or creates the
 * JobExecutionStepLog for that step id and refills every column from the step, its job, source and
 * schedule, and the local host. Any failure goes to the alerter instead of propagating. Two static
 * helpers map the step state onto the log's current and last state.
 */
package com.company.product.services.aptare.core;

import com.company.product.services.aptare.core.log.model.JobExecutionStepLog;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.events.JobExecutionStepUpdatedEvent;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.NetUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Keeps the log the data collector reads: each job execution step, once it has started, gets one
 * row that follows the step's updates.
 */
@Service
public class DataCollectorEventHandlingService implements TenantLifecycleAware {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private DataCollectorService dataCollectorService;

    @Autowired
    @Qualifier("AlerterDataCollector")
    private Alerter alerter;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // The listener serves every tenant, so it is added once.
        if (request.isMasterTenant() && request.isStartup()) {
            alerter.addListenersForInstance(this);
        }
    }

    @EventListener
    private void onJobExecutionStepUpdated(JobExecutionStepUpdatedEvent event) {
        try {
            gr.write(() -> {
                JobExecutionStep step = gr.get(JobExecutionStep.class, event.getJobExecutionStepId());
                // A step with no start time gets no row yet; a later update after it starts
                // creates one.
                if (step == null || step.getStarted() == null) {
                    return;
                }
                // Looking the row up by step id makes repeated updates overwrite one row rather
                // than add rows; the created time is set only when the row is new.
                JobExecutionStepLog log = gr.getSingleByAttribute(JobExecutionStepLog.class, null, "jobExecutionStepId", step.getId());
                if (log == null) {
                    log = new JobExecutionStepLog().setJobExecutionStepId(step.getId()).setCreated(DatetimeUtils.getCurrentDatetime());
                }
                Job job = step.getJob();
                // If the source vid does not resolve to an Identifiable, the raw vid is written as
                // the name instead.
                Object source = InventoryUtils.get(gr, step.getSourceVid());
                Long scheduleId = step.getJobExecution().getJobExecutionScheduleId();
                // The schedule is optional: a null schedule id or a missing schedule leaves the
                // schedule column null.
                JobScheduleProperties schedule = scheduleId == null ? null : gr.get(JobScheduleProperties.class, scheduleId);
                gr.save(log.setName(source instanceof Identifiable ? ((Identifiable) source).getName() : step.getSourceVid())
                        .setServerHost(NetUtils.getHostname())
                        .setJobName(job.getName())
                        .setType(job.getType())
                        .setJobOptionsSummary(dataCollectorService.getJobOptionsSummary(job))
                        .setSchedule(schedule == null ? null : schedule.getScheduleName())
                        .setStartDate(step.getStarted())
                        .setEndDate(step.getFinished())
                        .setDuration(step.getDuration())
                        .setDataTransferred(step.getDataTransferred())
                        .setCurrentState(toCurrentState(step.getState()))
                        .setLastState(toLastState(step.getState())));
            });
        } catch (Throwable t) {
            // Catching Throwable keeps any failure, errors included, from propagating out of the
            // listener.
            alerter.error(t);
        }
    }

    /**
     * WAITING and RUNNING map to the same-named values; every other state, null included, becomes
     * NONE.
     */
    private static JobExecutionStepLog.CURRENT_STATE toCurrentState(JobExecutionStep.STATE state) {
        if (state == JobExecutionStep.STATE.WAITING) {
            return JobExecutionStepLog.CURRENT_STATE.WAITING;
        }
        return state == JobExecutionStep.STATE.RUNNING ? JobExecutionStepLog.CURRENT_STATE.RUNNING : JobExecutionStepLog.CURRENT_STATE.NONE;
    }

    private static JobExecutionStepLog.LAST_STATE toLastState(JobExecutionStep.STATE state) {
        // Terminal states are looked up in LAST_STATE by name, so each terminal step state needs a
        // LAST_STATE constant of the same name, or valueOf throws IllegalArgumentException, which
        // the listener's catch reports. Non-terminal and null states give NONE.
        return state != null && state.isTerminal() ? JobExecutionStepLog.LAST_STATE.valueOf(state.name()) : JobExecutionStepLog.LAST_STATE.NONE;
    }
}
