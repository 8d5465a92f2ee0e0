/*
 * Critical event for one TransporterHost. Its title key receives the host's name and its
 * description key receives the host value. lParam records the host's id and rParam the transporter
 * resource type uuid. The annotation registers it as error60, non-transient.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "8A9E9EEF3D922965013D93053FBA0005",
        id = "error60", isTransient = false, isCritical = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class EventError60 extends AbstractEvent implements ParameterAware {
    public EventError60(TransporterHost th) {
        super();
        setL7Title("notification.error60.title", th.getName());
        setL7Description("notification.error60.text", th.getHost());
        lParam = th.getId();
    }

    // Final, so it must be assigned exactly once, and the constructor does that. The declaration
    // can sit below the constructor because instance fields are in scope throughout the class.
    private final Long lParam;

    @Override
    public Long getLParam() {
        return lParam;
    }

    // Final and static: resolved once at class initialization, and every error60 event shares it.
    private static final Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

    @Override
    public Long getRParam() {
        return rParam;
    }
}
