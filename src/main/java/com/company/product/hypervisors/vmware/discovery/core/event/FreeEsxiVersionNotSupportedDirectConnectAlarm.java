/*
 * Defines a non-transient alarm for a VMware discovery item, allowed at INFO, ERROR or WARNING
 * severity. The constructor sets the update-failed title with typeName and the text11 description
 * with no arguments. It also records the item's id; the ParameterAware getters return that id and
 * the shared discovery-item type uuid.
 */
package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "772925AA446311EBB3780242AC130002",
    id = "vmware.unsupported.direct.connect",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING})
public class FreeEsxiVersionNotSupportedDirectConnectAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;

    // Static final: one value, fixed when the class initializes, returned by every instance.
    private static final Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();

    public FreeEsxiVersionNotSupportedDirectConnectAlarm(VmwareDiscoveryItem di, String typeName) {
        setL7Title("vmware.event.di.update.failed.title", typeName); // vmware.event.di.update.failed.title
        setL7Description("vmware.event.di.update.failed.text11");
        // di is used only here, after both messages are set; a null di throws NullPointerException
        // from the constructor.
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
