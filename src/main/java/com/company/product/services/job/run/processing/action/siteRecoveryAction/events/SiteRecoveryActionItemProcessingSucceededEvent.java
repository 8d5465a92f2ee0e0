/*
 * Builds the persistent job event for when one item of a site recovery action completes
 * successfully. It records the job id and the VM's vid, and its description shows the item label,
 * the job name and the elapsed time.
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
    uuid = "8A8380815311675B015311675B100003",
    id = "job.site.recovery.action.item.processing.succeeded",
    isTransient = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO
    }
)
public class SiteRecoveryActionItemProcessingSucceededEvent extends AbstractJobEvent {

    public SiteRecoveryActionItemProcessingSucceededEvent(Job job, SiteRecoveryAction siteRecoveryAction,
            SourceObject actionObject, VirtualMachine vm, int secondsSpent) {
        // The label comes from combining the action, its action object and the VM, and it is
        // computed once for the description.
        String actionNameWithPosition = SiteRecoveryActionUtils.getActionItemNameWithPosition(siteRecoveryAction, actionObject, vm);

        setJobInfo(EventJobInfo.create(job.getId()));
        // Relates the event to the processed VM through its vid, alongside the job reference set
        // just above.
        setRelatedVids(InventoryTypeService.toVid(vm));
        setL7Title("event.site.recovery.action.item.processing.succeeded.title");
        // The duration is converted from seconds to milliseconds in long arithmetic before
        // formatting. For example, 600 s becomes 600000 ms, and a value that would pass the int
        // limit is not wrapped to a negative number.
        setL7Description("event.site.recovery.action.item.processing.succeeded.text",
                actionNameWithPosition,
                job.getName(),
                RenderingUtils.prettyMilliseconds((long) secondsSpent * 1000)
        );
    }
}
