/*
 * Defines a non-transient alarm for a VMware discovery item, allowed at INFO, ERROR or WARNING
 * severity. The constructor sets the update-failed title with typeName and the text6 description,
 * which takes only two literal arguments. It then stores the item's id for getLParam; getRParam
 * returns the discovery-item type uuid.
 */
package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9EEF3D922965013D93053FBA0074",
    id = "vmware.discovery.item.free.esxi.version.not.supported",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING})
public class FreeEsxiVersionNotSupportedAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;

    // Static final, so every instance returns the same type uuid, fixed when the class
    // initializes.
    private static final Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();

    public FreeEsxiVersionNotSupportedAlarm(VmwareDiscoveryItem di, String typeName) {
        // Unlike the text5 alarm, the description below gets no typeName, only the two literals,
        // in that order, so the text6 message must expect exactly these two positional arguments.
        setL7Title("vmware.event.di.update.failed.title", typeName); // vmware.event.di.update.failed.title
        //5.5 & 8.0.2 are hardcoded
        setL7Description("vmware.event.di.update.failed.text6", "5.5", "8.0.2"); // vmware.event.di.update.failed.text6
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
