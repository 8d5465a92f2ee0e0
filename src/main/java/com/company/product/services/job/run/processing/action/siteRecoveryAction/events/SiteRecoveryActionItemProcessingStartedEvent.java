/*
 * Builds the persistent job event for when processing of one item of a site recovery action
 * begins. It links the event to the job by id and to the VM's vid, and names the item and the job
 * in the description.
 */
package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;

/**
 * Accepts error, warning and info severities only. Debug is not in the list, unlike the numbered
 * alarm events.
 */
@EventObject(
    uuid = "8A8380815311675B015311675B100001",
    id = "job.site.recovery.action.item.processing.started",
    isTransient = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO
    }
)
public class SiteRecoveryActionItemProcessingStartedEvent extends AbstractJobEvent {

    public SiteRecoveryActionItemProcessingStartedEvent(Job job, SiteRecoveryAction siteRecoveryAction,
            SourceObject actionObject, VirtualMachine vm) {
        // One label combines the action, the action object and the VM, and it is the only
        // item-specific text in the event.
        String actionNameWithPosition = SiteRecoveryActionUtils.getActionItemNameWithPosition(siteRecoveryAction, actionObject, vm);

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(vm));
        // The title has no arguments, so it reads the same for every item. The description carries
        // the label and the job name.
        setL7Title("event.site.recovery.action.item.processing.started.title");
        setL7Description("event.site.recovery.action.item.processing.started.text",
                actionNameWithPosition,
                job.getName()
        );
    }
}
