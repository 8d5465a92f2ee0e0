/*
 * Builds a persistent job alarm about an item and its parent item. Both objects are resolved to
 * inventory type info. The item's id and type UUID become the left and right parameters, and both
 * vids are recorded as related. The title names the item and the parent with their type display
 * names, while the description names only the item. The annotation sets no unique flag, unlike
 * most alarms here.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A9E9ED63A645DC9013A645DDD9D0001", id = "ict8", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.DEBUG,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING
})
public class SourceLuMergedAvailableAlarm extends AbstractJobEvent implements ParameterAware {
    // Id of the item, not of the parent; getLParam returns it.
    private Long objectId;
    private Long rParam;

    public SourceLuMergedAvailableAlarm(Job job, Identifiable item, Identifiable parentItem) {
        TypeInfo itemType = InventoryTypeService.getTypeInfoFromInstance(item);
        // The parent's type is needed only for its display name in the title, and neither
        // parameter uses it.
        TypeInfo parentType = InventoryTypeService.getTypeInfoFromInstance(parentItem);
        this.objectId = item.getId();
        this.rParam = itemType.getTypeUuid();

        this.setJobInfo(EventJobInfo.create(job.getId()));
        // Two related vids are passed, the item first and then the parent.
        this.setRelatedVids(InventoryTypeService.toVid(item), InventoryTypeService.toVid(parentItem));

        this.setL7Title("notification.ict8.title", item.getName(), itemType.getDisplayName(), parentItem.getName(), parentType.getDisplayName());
        this.setL7Description("notification.ict8.text", item.getName(), itemType.getDisplayName());
    }

    public Long getLParam() {
        return objectId;
    }

    public Long getRParam() {
        return rParam;
    }
}
