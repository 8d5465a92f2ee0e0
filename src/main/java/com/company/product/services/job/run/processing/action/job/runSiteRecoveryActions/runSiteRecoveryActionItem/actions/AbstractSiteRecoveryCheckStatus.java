package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr1;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr2;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for check-status actions. Subclasses decide whether the VM state fits the action and call
 * one of the two hooks below. Each hook raises an alarm as an error from the job-execution source.
 */
public abstract class AbstractSiteRecoveryCheckStatus extends AbstractActionItemRunAction
        implements SupportsMainSiteRecoveryActionItemRun {
    @Autowired
    protected JobService jobService;

    @Autowired
    protected EventRenderingService eventRenderingService;

    /**
     * This method is called when the vm state is Normal.
     *
     * @param job job object from job running context.
     * @param vmId Vid of a VM.
     * @param jobTypeDescriptor job type descriptor
     */
    protected void vmInNormalState(Job job, String vmId, JobTypeDescriptor jobTypeDescriptor) {
        // An unexpected Normal state is reported with AlarmSr2. The VM is looked up by vid, so the
        // event gets whatever the inventory returns for that vid.
        BasicEvent event = new AlarmSr2(job, getVm(vmId), jobTypeDescriptor);
        raiseEvent(event);
    }

    /**
     * This method is called when the vm state is Failover.
     *
     * @param job job object from job running context.
     * @param vmId Vid of a VM.
     * @param jobTypeDescriptor job type descriptor
     */
    protected void vmInFailoverState(Job job, String vmId, JobTypeDescriptor jobTypeDescriptor) {
        // An unexpected Failover state is reported with AlarmSr1.
        BasicEvent event = new AlarmSr1(job, getVm(vmId), jobTypeDescriptor);
        raiseEvent(event);
    }

    private void raiseEvent(BasicEvent event) {
        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
    }

    /**
     * This is a plain inventory lookup with no existence check on the hypervisor.
     */
    protected Identifiable getVm(String vmId) {
        return (Identifiable) (InventoryUtils.get(gr, vmId));
    }
}
