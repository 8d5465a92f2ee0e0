/*
 * Defines a non-transient alarm for a VMware discovery item, allowed at INFO, ERROR or WARNING
 * severity. The constructor uses a cannot-refresh title with typeName and the text19 description
 * with the item's own host and port. It then keeps the item's id, which is returned through
 * getLParam alongside the discovery-item type uuid from getRParam.
 */
package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "4B90057AE02011EDB5EA0242AC120002",
    id = "vmware.discovery.item.cannot.refresh.viaproxy",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING})
public class VmwareCannotRefreshViaProxyAlarm extends AbstractEvent implements ParameterAware {
  
    private Long lParam;

    // Static, so one value, computed when the class initializes, serves all instances.
    private static Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();

    // Unlike the add-via-proxy alarm, host and port come from di itself, host first, so the text19
    // message's argument order must match.
    public VmwareCannotRefreshViaProxyAlarm(VmwareDiscoveryItem di,  String typeName) {
        setL7Title("vmware.event.di.cannot.refresh.title", typeName);
        setL7Description("vmware.event.di.update.failed.text19", di.getHost(), di.getPort());
        lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }

}
