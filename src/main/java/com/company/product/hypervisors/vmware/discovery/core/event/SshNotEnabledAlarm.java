/*
 * Defines a non-transient alarm for a VMware discovery item, allowed at INFO, ERROR or WARNING
 * severity. The constructor fills the update-failed title with typeName and picks the text8
 * description with no arguments. It then stores the item's id, which getLParam returns; getRParam
 * returns the discovery-item type uuid.
 */
package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9EEF3D922965013D93053FBA0072",
    id = "vmware.discovery.item.ssh.not.enabled",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING})
public class SshNotEnabledAlarm extends AbstractEvent implements ParameterAware {
  
    private Long lParam;

    // Static, so all instances share this value, computed once when the class initializes.
    private static Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();

    public SshNotEnabledAlarm(VmwareDiscoveryItem di,  String typeName) {
        setL7Title("vmware.event.di.update.failed.title", typeName); // vmware.event.di.update.failed.title
        setL7Description("vmware.event.di.update.failed.text8");
        // A null di throws NullPointerException here, after the messages are already set.
        lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }

}
