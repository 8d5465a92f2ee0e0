/*
 * Builds a persistent, unique job alarm about an item taken from a NotAvailableItemInfo. Two
 * objects play separate parts. The item argument gives the related vid and the name in the title,
 * while luInfo.getItem() gives the left and right parameters and the name in the description. The
 * description also carries the descriptor's storage wording and a condition title built by
 * EventRenderingUtils.getConditionTitle from luInfo's condition.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.util.EventRenderingUtils;
import com.company.product.services.ict.model.NotAvailableItemInfo;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "BEA34E2917444579A433068DC4F1A39A", id = "ict12", isTransient = false, unique = true, supportedSeverities = {
        PlatformEventConstants.SEVERITY.DEBUG,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING
})
public class StorageNotAvailableAlarm extends AbstractJobEvent implements ParameterAware {

    private Long objectId;
    private Long rParam;

    // item and luInfo.getItem() can be different objects, so keep each in its role when editing:
    // getLParam and getRParam report luInfo's item, not item.
    public StorageNotAvailableAlarm(Job job, Identifiable item, NotAvailableItemInfo luInfo, JobTypeDescriptor descriptor) {
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(luInfo.getItem());
        this.objectId = luInfo.getItem().getId();
        this.rParam = typeInfo.getTypeUuid();
        this.setJobInfo(EventJobInfo.create(job.getId()));
        this.setRelatedVids(InventoryTypeService.toVid(item));

        // The condition is turned into text once here and then passed as a plain description
        // argument.
        String conditionString = EventRenderingUtils.getConditionTitle(luInfo.getCondition());

        this.setL7Title("notification.ict12.title", descriptor.getName(true), item.getName());
        this.setL7Description("notification.ict12.text", luInfo.getItem().getName(), descriptor.getStorage(false), conditionString);
    }

    @Override
    public Long getLParam() {
        return objectId;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
