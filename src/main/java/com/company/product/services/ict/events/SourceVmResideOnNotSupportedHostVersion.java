/*
 * Builds a persistent, unique job alarm that names a source item and a VM. The VM supplies the
 * left and right parameters, its id and type UUID, and the only related vid. The title and
 * description name the source item with its human display name, and the description also adds the
 * job name. The getters return the stored values.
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

@EventObject(uuid = "8A9E9ED13A5466D0013A550400E52021", id = "ict36", isTransient = false, unique = true, supportedSeverities = {
        PlatformEventConstants.SEVERITY.DEBUG,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING
})
public class SourceVmResideOnNotSupportedHostVersion extends AbstractJobEvent implements ParameterAware {
    private Long objectId;
    private Long rParam;

    // The type lookup runs only on vm, while sourceLu is used only for text through getName and
    // getHumanDisplayName; a null argument makes construction throw.
    public SourceVmResideOnNotSupportedHostVersion(Job job, Identifiable sourceLu, Identifiable vm) {
        TypeInfo vmType = InventoryTypeService.getTypeInfoFromInstance(vm);
        this.objectId = vm.getId();
        this.rParam = vmType.getTypeUuid();

        this.setJobInfo(EventJobInfo.create(job.getId()));
        this.setRelatedVids(InventoryTypeService.toVid(vm));

        this.setL7Title("notification.ict36.title",
                sourceLu.getName(),
                InventoryTypeService.getHumanDisplayName(sourceLu)
        );

        // Same two leading arguments as the title, with job.getName() added as a third.
        this.setL7Description("notification.ict36.text",
                sourceLu.getName(),
                InventoryTypeService.getHumanDisplayName(sourceLu),
                job.getName()
        );

    }

    public Long getLParam() {
        return objectId;
    }

    public Long getRParam() {
        return rParam;
    }
}
