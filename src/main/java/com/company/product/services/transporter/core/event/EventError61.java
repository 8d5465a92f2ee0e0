/*
 * Critical event for one TransporterHost whose description carries both address parts of the host.
 * The title key receives the host's name. lParam holds the host's id and rParam the transporter
 * resource type uuid. The annotation registers it as error61, non-transient.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "8A9E9EEF3D922965013D93088AB60006",
        id = "error61", isTransient = false, isCritical = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class EventError61 extends AbstractEvent implements ParameterAware {
    public EventError61(TransporterHost th) {
        super();
        setL7Title("notification.error61.title", th.getName());
        // Two arguments, the host first and then the port, fill this description key.
        setL7Description("notification.error61.text",
                th.getHost(), th.getPort());
        lParam = th.getId();
    }

    private Long lParam;

    @Override
    public Long getLParam() {
        return lParam;
    }

    // Read once when the class initializes and shared by every error61 event.
    private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

    @Override
    public Long getRParam() {
        return rParam;
    }
}
