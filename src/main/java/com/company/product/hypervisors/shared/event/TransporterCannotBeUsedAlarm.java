/*
 * Builds a persisted alarm saying that a transporter cannot be used for a discovery item. The
 * constructor sets a fixed title key and picks one of four description keys from the transporter
 * host's type, passing the host string as the message argument. It then records the item's id and
 * inventory type uuid, which the two getters return.
 */
package com.company.product.hypervisors.shared.event;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(
        uuid = "6L6CORG5PCRAG0MVMOSZAJKCVAZLWU76",
        id = "discovery.item.transporter.cannot.be.used",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class TransporterCannotBeUsedAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private Long rParam;

    public TransporterCannotBeUsedAlarm(DiscoveryItem di, String host, TransporterHost transporterHost) {
        setL7Title("universal.event.transporter.cannot.be.used.title");
        // AWS, NUTANIX, VMWARE and VMAGENT each map to their own text key. Any other type throws
        // FeatureNotSupportedException before the parameters are set, so no alarm is created.
        switch (transporterHost.getType()) {
            case AWS:
                setL7Description("universal.event.transporter.cannot.be.used.text1", host);
                break;
            case NUTANIX:
                setL7Description("universal.event.transporter.cannot.be.used.text2", host);
                break;
            case VMWARE:
                setL7Description("universal.event.transporter.cannot.be.used.text3", host);
                break;
            case VMAGENT:
                setL7Description("universal.event.transporter.cannot.be.used.text4", host);
                break;
            default:
                throw new FeatureNotSupportedException("Unsupported type: " + transporterHost.getType());
        }
        this.lParam = di.getId();
        // The type uuid is looked up through InventoryTypeService from the item instance.
        this.rParam = InventoryTypeService.getTypeInfoFromInstance(di).getType().getTypeUuid();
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
