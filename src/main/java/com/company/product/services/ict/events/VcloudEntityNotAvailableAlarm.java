/*
 * Builds a persistent, unique job alarm about an item that has a status string. The item's id and
 * type UUID become the left and right parameters, and its vid is the single related vid. The title
 * uses the item name, its type display name and the status, while the description uses only the
 * type display name.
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

@EventObject(uuid = "66067866cfde49169b6ac7779a74439b", id = "ict49", isTransient = false, unique = true, supportedSeverities = {
        PlatformEventConstants.SEVERITY.DEBUG,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING
})
public class VcloudEntityNotAvailableAlarm extends AbstractJobEvent implements ParameterAware {
    private Long objectId;
    private Long rParam;

    // status is not checked and goes only into the title; the constructor dereferences job and
    // item, so a null for either makes it throw.
    public VcloudEntityNotAvailableAlarm(Job job, Identifiable item, String status) {
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(item);
        this.objectId = item.getId();
        this.rParam = typeInfo.getTypeUuid();

        this.setJobInfo(EventJobInfo.create(job.getId()));
        this.setRelatedVids(InventoryTypeService.toVid(item));

        this.setL7Title("notification.ict49.title", item.getName(), typeInfo.getDisplayName(), status);
        // The description names the type alone, not the item, so alarms for items of the same type
        // share one description text.
        this.setL7Description("notification.ict49.text", typeInfo.getDisplayName());
    }

    public Long getLParam() {
        return objectId;
    }

    public Long getRParam() {
        return rParam;
    }
}
