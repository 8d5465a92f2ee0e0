/*
 * Builds a non-transient job event about one source inventory item, tied to the job by its id and
 * to the item by its vid. The constructor gathers everything from its arguments once. It stores
 * the item's id and its type uuid so the ParameterAware getters can hand them out as the left and
 * right parameters.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.util.EventRenderingUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "C0A70FEEFEBF22EDBE560242AC120003", id = "error.rtr22", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class EventRtr22 extends AbstractJobEvent implements ParameterAware {

    // Type uuid of the source item, resolved from the item instance at construction.
    private Long rParam;
    // Id of the source item, read directly from it.
    private Long lParam;

    public EventRtr22(Job job, Identifiable sourceItem, Hierarchical.CONDITION condition) {
        // The type is resolved from the runtime object, so sourceItem must be non-null and of a
        // type the inventory service knows.
        final TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(sourceItem);
        lParam = sourceItem.getId();
        rParam = typeInfo.getTypeUuid();
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceItem));
        // The condition is turned into its display title first because it fills the description's
        // second placeholder, after the item name.
        String msg = EventRenderingUtils.getConditionTitle(condition);
        setL7Title("vmware.event.real.time.replication.rtr22.title", sourceItem.getName());
        setL7Description("vmware.event.real.time.replication.rtr22.text", sourceItem.getName(), msg);
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
