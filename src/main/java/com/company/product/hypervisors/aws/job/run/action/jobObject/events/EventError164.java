/*
 * Builds the job event for a failure that involves a source disk and the transporter that handled
 * it. It may also carry a link for more information. The reason and link are normalized first, and
 * an empty reason is swapped for the link. The title, the description, the job id and two related
 * vids, VM and transporter, are then set from the final values.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.StringUtils;

/**
 * Persisted event with id error164, accepting WARNING and ERROR only.
 */
@EventObject(uuid = "8A8380814F172744014F174432AC0007",
    id = "error164",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError164 extends AbstractJobEvent {
    public EventError164(Job job, Identifiable sourceVm, Identifiable transporter, String reason, String learnMoreLink, JobTypeDescriptor descriptor) {
        // The parameter is overwritten with getReason's result, so the emptiness test below sees
        // the processed reason, not the raw argument.
        reason = getReason(reason);
        learnMoreLink = StringUtils.toEmpty(learnMoreLink);

        // Without a reason, the link is shown in its place
        if (org.apache.commons.lang3.StringUtils.isEmpty(reason)
                && org.apache.commons.lang3.StringUtils.isNotEmpty(learnMoreLink)) {
            // Example: a reason that is empty after getReason with the link "L" ends as reason "L"
            // and link "", so the link is not also shown in its own slot.
            reason = learnMoreLink;
            learnMoreLink = "";
        }

        setL7Title("notification.error164.title", descriptor.getName(true), sourceVm.getName(), descriptor.getSourceObject(false));
        // The transporter appears twice, as its vid and then its name, ahead of the reason and
        // link; the text under this key must use that order.
        setL7Description("notification.error164.text", descriptor.getSourceDisk(false), InventoryTypeService.toVid(transporter), transporter.getName(), reason, learnMoreLink);
        setJobInfo(EventJobInfo.create(job.getId()));
        // The transporter is linked as well as the VM, unlike the single-VM events in this
        // package.
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(transporter));
    }
}
