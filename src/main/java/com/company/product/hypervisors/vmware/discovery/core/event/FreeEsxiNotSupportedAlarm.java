/*
 * Defines a non-transient alarm for a VMware discovery item, allowed at INFO, ERROR or WARNING
 * severity. The constructor uses the shared update-failed title key with typeName as its argument
 * and the text9 description with no arguments. It also stores the item's id, and the
 * ParameterAware getters return that id and the fixed discovery-item type uuid.
 */
package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9EEF3D922965013D93053FBA0071",
    id = "vmware.discovery.item.free.esxi.not.supported",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING})
public class FreeEsxiNotSupportedAlarm extends AbstractEvent implements ParameterAware {
  
    private Long lParam;

    // Static, so one value is shared by all instances and is fixed when the class initializes.
    private static Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();

    public FreeEsxiNotSupportedAlarm(VmwareDiscoveryItem di,  String typeName) {
        setL7Title("vmware.event.di.update.failed.title", typeName); // vmware.event.di.update.failed.title
        setL7Description("vmware.event.di.update.failed.text9");
        // The id is read after both messages are set, so a null di throws NullPointerException
        // here.
        lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }

}
