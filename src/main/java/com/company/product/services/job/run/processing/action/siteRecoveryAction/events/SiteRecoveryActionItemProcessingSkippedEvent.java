/*
 * Builds the persistent job event for a skipped item of a site recovery action. It is tied to the
 * job by id and to the VM through the VM's vid, which becomes the event's related vid.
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
 * Accepts the error, warning and info severities, while the numbered alarm events also accept
 * debug.
 */
@EventObject(
    uuid = "8A8380815311675B015311675B100005",
    id = "job.site.recovery.action.item.processing.skipped",
    isTransient = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO
    }
)
public class SiteRecoveryActionItemProcessingSkippedEvent extends AbstractJobEvent {

    public SiteRecoveryActionItemProcessingSkippedEvent(Job job, SiteRecoveryAction siteRecoveryAction,
            SourceObject actionObject, VirtualMachine vm) {
        // The label is built from the action, the action object and the VM. It becomes the first
        // description argument, followed by the job name.
        String actionNameWithPosition = SiteRecoveryActionUtils.getActionItemNameWithPosition(siteRecoveryAction, actionObject, vm);

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(vm));
        // The title key takes no arguments, so all skipped items share one title, and only the
        // description tells them apart.
        setL7Title("event.site.recovery.action.item.processing.skipped.title");
        setL7Description("event.site.recovery.action.item.processing.skipped.text",
                actionNameWithPosition,
                job.getName()
        );
    }
}
