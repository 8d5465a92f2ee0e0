/*
 * Defines a non-transient alarm for a VMware discovery item, allowed at INFO, ERROR or WARNING
 * severity. The constructor fills a confirm-to-proceed title with the item's host and then
 * typeName. The description gets typeName followed by two literals. The item's id and the
 * discovery-item type uuid are exposed through the ParameterAware getters.
 */
package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9EEF3D922965013D93053FBA0275",
    id = "vmware.discovery.item.confirm.to.proceed",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING})
public class VmwareConfirmToProceedAlarm extends AbstractEvent implements ParameterAware {
    private final Long lParam;

    // Static final, so every instance returns the same type uuid.
    private static final Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();

    public VmwareConfirmToProceedAlarm(VmwareDiscoveryItem di, String typeName) {
        // Argument order matters: the title takes host then typeName, and the description below
        // takes typeName then the two literals; swapping them would place the values in the wrong
        // message slots.
        setL7Title("vmware.event.di.update.confirm.to.proceed.title",di.getHost(), typeName);
        //5.5 & 8.0.2 are hardcoded
        setL7Description("vmware.event.di.update.confirm.to.proceed.text", typeName, "5.5", "8.0.2");
        lParam = di.getId();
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
