/*
 * Builds a persistent, unique job alarm about a source item in a job. It stores the item's id and
 * type UUID as the left and right parameters and links the event to the job id and the item's vid.
 * It fills the title with the descriptor's job name, the item name and the source-object wording,
 * and the description with the item name and the same wording. Apart from the message keys and the
 * annotation values, the structure matches SourceItemNotFoundRunAlarm.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "88D13350-941F11EAAB120800200C9A66", id = "ict47", isTransient = false, unique = true, supportedSeverities = {
        PlatformEventConstants.SEVERITY.DEBUG,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING
})
public class UnlicensedItemAlarm extends AbstractJobEvent implements ParameterAware {
    private Long lParam;
    private Long rParam;

    // The id and the type UUID both come from sourceItem, so the parameters always describe that
    // one object; a null argument makes construction throw.
    public UnlicensedItemAlarm(Job job, Identifiable sourceItem, JobTypeDescriptor descriptor) {
        TypeInfo sourceItemType = InventoryTypeService.getTypeInfoFromInstance(sourceItem);
        this.lParam = sourceItem.getId();
        this.rParam = sourceItemType.getTypeUuid();

        this.setJobInfo(EventJobInfo.create(job.getId()));
        this.setRelatedVids(InventoryTypeService.toVid(sourceItem));

        // getSourceObject(false) is evaluated once for the title and again for the description.
        this.setL7Title("notification.ict47.title", descriptor.getName(true), sourceItem.getName(), descriptor.getSourceObject(false));
        this.setL7Description("notification.ict47.text", sourceItem.getName(), descriptor.getSourceObject(false));
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
