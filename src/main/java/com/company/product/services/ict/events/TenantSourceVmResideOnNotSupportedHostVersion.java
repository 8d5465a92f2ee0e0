/*
 * Builds a persistent, unique job alarm that names a source item and a VM, using the same layout
 * as SourceVmResideOnNotSupportedHostVersion but its own uuid, id and message keys. The VM gives
 * the id and type UUID for the left and right parameters and the single related vid. The title and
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

@EventObject(uuid = "8A9E9ED13A5466D0013A550H3FE52901", id = "mt932", isTransient = false, unique = true, supportedSeverities = {
        PlatformEventConstants.SEVERITY.DEBUG,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING
})
public class TenantSourceVmResideOnNotSupportedHostVersion extends AbstractJobEvent implements ParameterAware {
    private Long objectId;
    private Long rParam;

    // Only vm goes through the type lookup, and sourceLu serves only as text; any null argument
    // makes construction throw.
    public TenantSourceVmResideOnNotSupportedHostVersion(Job job, Identifiable sourceLu, Identifiable vm) {
        TypeInfo vmType = InventoryTypeService.getTypeInfoFromInstance(vm);
        this.objectId = vm.getId();
        this.rParam = vmType.getTypeUuid();

        this.setJobInfo(EventJobInfo.create(job.getId()));
        this.setRelatedVids(InventoryTypeService.toVid(vm));

        this.setL7Title("notification.mt932.title",
                sourceLu.getName(),
                InventoryTypeService.getHumanDisplayName(sourceLu)
        );

        // Repeats the title's two arguments and adds job.getName() third.
        this.setL7Description("notification.mt932.text",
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
