/*
 * Builds the persistent job event for when processing of one item of a site recovery action stops.
 * The event is linked to the job by id and to the VM by vid. Its description lists the item label,
 * the job name and the time spent, formatted from seconds.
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
import com.company.product.utils.RenderingUtils;

@EventObject(
    uuid = "8A8380815311675B015311675B100004",
    id = "job.site.recovery.action.item.processing.stopped",
    isTransient = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO
    }
)
public class SiteRecoveryActionItemProcessingStoppedEvent extends AbstractJobEvent {

    public SiteRecoveryActionItemProcessingStoppedEvent(Job job, SiteRecoveryAction siteRecoveryAction,
            SourceObject actionObject, VirtualMachine vm, int secondsSpent) {
        // The label is derived from the action, the action object and the VM before the event's
        // fields are set.
        String actionNameWithPosition = SiteRecoveryActionUtils.getActionItemNameWithPosition(siteRecoveryAction, actionObject, vm);

        setJobInfo(EventJobInfo.create(job.getId()));
        // The VM's vid is the only related vid, so the event is attached to that VM in addition to
        // the job.
        setRelatedVids(InventoryTypeService.toVid(vm));
        setL7Title("event.site.recovery.action.item.processing.stopped.title");
        // secondsSpent is cast to long before being multiplied by 1000. Then 45 s becomes 45000
        // ms, and values above about 2,147,483 s cannot overflow the way int arithmetic would.
        setL7Description("event.site.recovery.action.item.processing.stopped.text",
                actionNameWithPosition,
                job.getName(),
                RenderingUtils.prettyMilliseconds((long) secondsSpent * 1000)
        );
    }
}
