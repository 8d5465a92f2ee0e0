/*
 * Job-linked event, marked unique in its annotation, about an arbitrary source item. The
 * constructor resolves the item's inventory type and keeps the item's id and type uuid as the left
 * and right parameters. It also attaches the job's id as job info and lists the item's vid as
 * related. The title takes no arguments, while the description names sourceLu.
 */
package com.company.product.hypervisors.nas.discovery.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A9E9EFF39E3765D0139E3784DC35151",
        id = "error308",
        isTransient = false,
        unique = true,
        supportedSeverities = { PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING })
public class EventError308 extends AbstractJobEvent implements ParameterAware {
    private Long objectId;
    // Per instance, unlike the static type uuid of the NAS item events, because it follows
    // whatever type sourceItem has.
    private Long rParam;

    public EventError308(Job job, Identifiable sourceLu, Identifiable sourceItem){
        // Runs first because rParam depends on it; job, sourceLu and sourceItem are each
        // dereferenced below, so all must be non-null.
        TypeInfo sourceItemType = InventoryTypeService.getTypeInfoFromInstance(sourceItem);
        this.objectId = sourceItem.getId();
        this.rParam = sourceItemType.getTypeUuid();
        this.setJobInfo(EventJobInfo.create(job.getId()));
        // Ties the event to the inventory object itself, in addition to the id and type uuid pair
        // returned by the getters.
        this.setRelatedVids(InventoryTypeService.toVid(sourceItem));
        this.setL7Title("notification.error308.title");
        this.setL7Description("notification.error308.text", sourceLu.getName());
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
