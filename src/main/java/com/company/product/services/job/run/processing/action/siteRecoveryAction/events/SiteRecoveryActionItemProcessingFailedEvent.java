/*
 * Builds the persistent job event for a failed item of a site recovery action. The event is linked
 * to the job by id and to the VM by its vid. Its description gives the item's label, the job name,
 * the time spent and the reason.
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
    uuid = "8A8380815311675B015311675B100002",
    id = "job.site.recovery.action.item.processing.failed",
    isTransient = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO
    }
)
public class SiteRecoveryActionItemProcessingFailedEvent extends AbstractJobEvent {

    public SiteRecoveryActionItemProcessingFailedEvent(Job job, SiteRecoveryAction siteRecoveryAction,
            SourceObject actionObject, VirtualMachine vm, String reason, int secondsSpent) {
        // The label is computed once from the action, the action object and the VM together,
        // before any setter runs.
        String actionNameWithPosition = SiteRecoveryActionUtils.getActionItemNameWithPosition(siteRecoveryAction, actionObject, vm);

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(vm));
        setL7Title("event.site.recovery.action.item.processing.failed.title");
        // Seconds are widened to long before being multiplied by 1000, so large values don't wrap.
        // For example, 90 s gives 90000 ms, and 3,000,000 s gives 3,000,000,000 ms, which is
        // beyond the int limit. The reason is passed through the inherited getReason rather than
        // used raw.
        setL7Description("event.site.recovery.action.item.processing.failed.text",
                actionNameWithPosition,
                job.getName(),
                RenderingUtils.prettyMilliseconds((long) secondsSpent * 1000),
                getReason(reason)
        );
    }
}
