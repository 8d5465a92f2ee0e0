/*
 * Defines a non-transient alarm for a VMware discovery item, allowed at INFO, ERROR or WARNING
 * severity. The constructor sets the update-failed title with typeName and the text3 description
 * with the item's host. It then keeps the item's id; getLParam returns that id and getRParam
 * returns the discovery-item type uuid.
 */
package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9EEF3D922965013D93053FBA0079",
    id = "vmware.discovery.item.cannot.connect",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING})
public class VmwareCannotConnectAlarm  extends AbstractEvent implements ParameterAware  {
    
    private Long lParam;

    // Static, so all instances share one value, set when the class initializes.
    private static Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();
    
    // typeName reaches only the title; the description's single argument is di's host, so a null
    // di throws NullPointerException before the title is used further.
    public VmwareCannotConnectAlarm(VmwareDiscoveryItem di,  String typeName) {
        setL7Title("vmware.event.di.update.failed.title", typeName); // vmware.event.di.update.failed.title
        setL7Description("vmware.event.di.update.failed.text3", di.getHost());
        lParam = di.getId();
    }


    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }

}
