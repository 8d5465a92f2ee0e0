/*
 * Builds the persistent "sr22" job event for one site recovery action. The event is tied to the
 * job through its id. Its title gives the action's one-based number and display name, and its
 * description adds the job's vid and name.
 */
package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

@EventObject(
    uuid = "C0F5C4FCFB4D4997AC344C70F06CD0F9",
    id = "sr22",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING}
)
public class AlarmSr22 extends AbstractJobEvent {
    
    public AlarmSr22(Job job, SiteRecoveryAction srAction) {
        // getPosition is shifted by one so the text counts from 1. An action at position 0 is
        // reported as action 1, and one at position 4 as action 5.
        int actionPosition = srAction.getPosition() + 1;
        
        setJobInfo(EventJobInfo.create(job.getId()));
        
        setL7Title("notification.sr22.title",
            actionPosition,
            SiteRecoveryActionUtils.getActionName(srAction.getType())
        );
        
        // Repeats the title's number and action name, then adds the job's vid and the job's name.
        setL7Description("notification.sr22.text",
            actionPosition,
            SiteRecoveryActionUtils.getActionName(srAction.getType()),
            InventoryTypeService.toVid(job),
            job.getName()
        );
    }
}
