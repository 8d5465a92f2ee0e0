/*
 * Defines a non-transient alarm for a VMware discovery item, allowed at INFO, ERROR or WARNING
 * severity. The constructor sets the update-failed title with typeName and the text12 description
 * with no arguments. It stores the item's id and a type uuid that is looked up per instance rather
 * than taken from a constant.
 */
package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "8A8380814F07F854014F099D1EA21007", id = "vmware.discovery.no.permission", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class VmwareNoPermissionAlarm extends AbstractEvent implements ParameterAware {
    private Long lParam;
    // Instance field, unlike the static constant used by the other alarms, because its value
    // depends on the item given.
    private Long rParam;

    public VmwareNoPermissionAlarm(VmwareDiscoveryItem di, String typeName) {
        setL7Title("vmware.event.di.update.failed.title", typeName);
        setL7Description("vmware.event.di.update.failed.text12");
        lParam = di.getId();
        // The uuid comes from the type info InventoryTypeService resolves for this di instance, so
        // two alarms can return different values from getRParam.
        rParam = InventoryTypeService.getTypeInfoFromInstance(di).getType().getTypeUuid();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }

}
