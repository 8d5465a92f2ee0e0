/*
 * Defines a non-transient alarm for a VMware discovery item, allowed at INFO, ERROR or WARNING
 * severity. The constructor uses a cannot-add title with typeName as its argument. The text20
 * description gets the host and port of a separate transporter rather than those of the item. The
 * item's id and the discovery-item type uuid are returned through the ParameterAware getters.
 */
package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "61A1C4184FE5428483088495C674E20F",
    id = "vmware.cannot.add.viaproxyconnect",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING}
    )
public class VmwareCannotAddViaProxyConnectAlarm extends AbstractEvent implements ParameterAware  {
    
    private final Long lParam;

    // Static final, so every instance returns the same type uuid.
    private static final Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();
    
    // proxyTransporter must be non-null because its host and port are read, host first, for the
    // description; di is read only afterwards, for its id.
    public VmwareCannotAddViaProxyConnectAlarm(VmwareDiscoveryItem di,TransporterHost proxyTransporter,  String typeName) {
        setL7Title("vmware.event.di.cannot.add.title20", typeName);
        setL7Description("vmware.event.di.update.failed.text20", proxyTransporter.getHost(), proxyTransporter.getPort());
        lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
