/*
 * Defines a non-transient alarm for a VMware discovery item, allowed at INFO, ERROR or WARNING
 * severity. The constructor sets the update-failed title with typeName. The text5 description is
 * given typeName followed by two literals. It then stores the item's id; the ParameterAware
 * getters return that id and the discovery-item type uuid.
 */
package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9EEF3D922965013D93053FBA0075",
    id = "vmware.discovery.item.version.not.supported",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING})
public class VmwareVersionNotSupportedAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;

    // Static final, so every instance returns the same type uuid, fixed when the class
    // initializes.
    private static final Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();

    public VmwareVersionNotSupportedAlarm(VmwareDiscoveryItem di, String typeName) {
        // The description below takes three positional arguments, typeName first, whereas the
        // text6 alarm passes only the two literals; keep the order aligned with the text5 message.
        setL7Title("vmware.event.di.update.failed.title", typeName); // vmware.event.di.update.failed.title
        //5.5 & 8.0.2 are hardcoded
        setL7Description("vmware.event.di.update.failed.text5", typeName, "5.5", "8.0.2"); // vmware.event.di.update.failed.text5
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
