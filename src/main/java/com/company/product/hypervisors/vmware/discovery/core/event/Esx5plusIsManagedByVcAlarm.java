/*
 * Defines a non-transient event about one VMware discovery item, allowed at INFO, WARNING or ERROR
 * severity. The constructor builds the title from the item's name and uses a description key with
 * no arguments. It keeps the item's id, which getLParam returns; getRParam returns the
 * discovery-item type uuid.
 */
package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9EF33D9352D4013D9352D4430000",
        id = "vmware.di.update.esx.managed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class Esx5plusIsManagedByVcAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;

    // Static, so it is computed once when the class initializes and is returned by all instances
    // alike.
    private static Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();

    // di must be non-null: its name is read first, for the title, so a null item throws
    // NullPointerException before any field is set.
    public Esx5plusIsManagedByVcAlarm(VmwareDiscoveryItem di) {
        setL7Title("vmware.event.update.esx.managed.title7", di.getName());
        setL7Description("vmware.event.update.esx.managed.text7");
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
