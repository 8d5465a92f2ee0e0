/*
 * Defines a non-transient alarm for a VMware discovery item, allowed at INFO, ERROR or WARNING
 * severity. The constructor passes typeName to both the update-failed title and the text2
 * description. It then stores the item's id; the ParameterAware getters return that id and the
 * discovery-item type uuid.
 */
package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9EEF3D922965013D93053FBA0077",
    id = "vmware.discovery.item.cannot.edit.parameters",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING})
public class VmwareCannotEditParametersAlarm extends AbstractEvent implements ParameterAware {
  
    private Long lParam;

    // Static, so it is computed once when the class initializes and returned by all instances.
    private static Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();

    public VmwareCannotEditParametersAlarm(VmwareDiscoveryItem di, String typeName) {
        setL7Title("vmware.event.di.update.failed.title", typeName); // vmware.event.di.update.failed.title
        setL7Description("vmware.event.di.update.failed.text2", typeName);
        // di is touched only here, after both messages are set, so a null item throws
        // NullPointerException at this point.
        lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }

}
