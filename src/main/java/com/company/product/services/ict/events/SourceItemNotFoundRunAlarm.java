/*
 * Builds a persistent, unique job alarm for a source item named in a run. The constructor stores
 * the item's id and type UUID as the left and right parameters and links the event to the job id
 * and the item's vid. It fills localized title and description keys with the descriptor's job
 * name, the item name and the descriptor's source-object wording. The getters return those stored
 * values unchanged.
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

@EventObject(uuid = "8A83808153C63B8C0153C63B8C270000", id = "ict1", isTransient = false, unique = true, supportedSeverities = {
        PlatformEventConstants.SEVERITY.DEBUG,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING
})
public class SourceItemNotFoundRunAlarm extends AbstractJobEvent implements ParameterAware {
    private Long lParam;
    private Long rParam;

    // The type info and the id both come from the same sourceItem, so the two parameters always
    // describe one object; a null argument makes construction throw.
    public SourceItemNotFoundRunAlarm(Job job, Identifiable sourceItem, JobTypeDescriptor descriptor) {
        TypeInfo sourceItemType = InventoryTypeService.getTypeInfoFromInstance(sourceItem);
        this.lParam = sourceItem.getId();
        this.rParam = sourceItemType.getTypeUuid();

        this.setJobInfo(EventJobInfo.create(job.getId()));
        this.setRelatedVids(InventoryTypeService.toVid(sourceItem));

        // The title gets three arguments and the description two, and both end with the same
        // getSourceObject(false) value.
        this.setL7Title("notification.ict1.title", descriptor.getName(true), sourceItem.getName(), descriptor.getSourceObject(false));
        this.setL7Description("notification.ict1.text", sourceItem.getName(), descriptor.getSourceObject(false));
    }

    // Plain getters with no @Override, unlike some sibling alarms; they return what the
    // constructor stored.
    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
